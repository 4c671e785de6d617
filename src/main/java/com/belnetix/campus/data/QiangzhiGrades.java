/*
 * Turns a grades page into a Grades result. It finds the table whose id is dataList and splits it
 * into rows and cells with regexes. The first non-empty row is the header, and header maps columns
 * by their text. Each later row becomes a CourseGrade, grouped by term into SemesterGrades.
 * extractionJs gives a WebView script that returns that same table's outerHTML or a marker string.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 强智教务的成绩页解析：页面自带 <table id="dataList">，
 * 列按「表头文字」定位（不靠固定下标）。只读、纯函数。
 */
public final class QiangzhiGrades {

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    /**
     * Captures the inner HTML of the first dataList table. Quotes around the id are optional, and
     * the lazy group stops at the first closing table tag.
     */
    private static final Pattern TABLE = Pattern.compile(
            "<table\\b[^>]*\\bid\\s*=\\s*[\"']?dataList[\"']?[^>]*>(.*?)</table>", FLAGS);
    /**
     * A row ends at the next row, the table end or the input end, so rows without a closing tr tag
     * still match.
     */
    private static final Pattern TR = Pattern.compile(
            "<tr\\b[^>]*>(.*?)(?=<tr\\b|</table>|$)", FLAGS);
    /**
     * Cells end the same way as rows, at the next td or th, the row end or the input end.
     */
    private static final Pattern CELL = Pattern.compile(
            "<(td|th)\\b[^>]*>(.*?)(?=<td\\b|<th\\b|</tr>|$)", FLAGS);
    /**
     * Matches a term such as 2023-2024-1 as two four-digit years and a one-digit term number.
     */
    private static final Pattern TERM_ID = Pattern.compile("(\\d{4})-(\\d{4})-(\\d)");

    private QiangzhiGrades() {}

    public static String gradesUrl(SchoolProfile p) {
        // The path is appended straight onto jwBase, so jwBase must end with a slash.
        return (p == null || p.jwBase == null || p.jwBase.isEmpty()) ? null
                : p.jwBase + "kscj/cjcx_list";
    }

    /** 供 WebView 在已登录会话里执行 */
    public static String extractionJs() {
        // The page's own table is returned only on cjcx_list without a kksj query. Otherwise the
        // script sends a synchronous POST with empty filters and xsfs=all to the /jsxsd/ base (i+7
        // spans that prefix). Results in order: the fetched table, '__NOPERM__' for a short
        // permission or evaluation notice, the page table, 'NOTABLE', or 'ERR:' plus the error.
        return "(function(){try{function pick(doc){var t=doc.getElementById('dataList');return t?t.outerHTML:'';}"
                + "var r=pick(document);if(r&&location.search.indexOf('kksj=')<0&&document.body&&/cjcx_list/.test(location.pathname))return r;"
                + "var p=location.pathname;var i=p.indexOf('/jsxsd/');var base=i>=0?p.substring(0,i+7):'/jsxsd/';"
                // 带默认筛选参数 POST 查询全部成绩
                + "var x=new XMLHttpRequest();x.open('POST',base+'kscj/cjcx_list',false);"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "x.send('kksj=&kcxz=&kcmc=&xsfs=all');var txt=x.responseText||'';"
                + "try{var d=new DOMParser().parseFromString(txt,'text/html');var r2=pick(d);if(r2)return r2;"
                + "var b=(d.body&&d.body.textContent)||'';"
                + "if(/无(操作)?权限|未开放|评教/.test(b)&&b.length<2000)return '__NOPERM__';}catch(e){}"
                + "if(r)return r;return 'NOTABLE';}catch(e){return 'ERR:'+e;}})()";
    }

    private static List<String> cells(String rowHtml) {
        ArrayList<String> out = new ArrayList<>();
        Matcher m = CELL.matcher(rowHtml);
        while (m.find()) out.add(QiangzhiSource.text(m.group(2)));
        return out;
    }

    private static String get(List<String> c, int i) {
        // A -1 index or a short row gives an empty string, so missing columns never throw.
        return (i >= 0 && i < c.size()) ? c.get(i) : "";
    }

    /** 列下标：0学期 1课程号 2课程名 3总评成绩 4学分 5绩点 6性质 7课程属性
     *  8考试性质 9开课单位 10教师（按表头关键词命中）*/
    public static int[] header(List<String> cells) {
        int[] idx = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        for (int i = 0; i < cells.size(); i++) {
            String c = cells.get(i).replace(" ", "");
            // Spaces are stripped before matching. The else-if chain assigns each cell to at most
            // one column, and the first cell to match a column keeps it.
            if (idx[0] < 0 && (c.contains("开课学期") || c.equals("学年学期") || c.equals("学期"))) idx[0] = i;
            else if (idx[1] < 0 && (c.contains("课程编号") || c.contains("课程代码") || c.equals("课程号"))) idx[1] = i;
            else if (idx[2] < 0 && c.contains("课程名称")) idx[2] = i;
            else if (idx[3] < 0 && (c.equals("成绩") || c.equals("总成绩") || c.equals("总评成绩") || c.equals("最终成绩") || c.equals("总评"))) idx[3] = i;
            else if (idx[4] < 0 && c.equals("学分")) idx[4] = i;
            else if (idx[5] < 0 && (c.equals("绩点") || c.equals("成绩绩点") || c.equals("学分绩点"))) idx[5] = i;
            else if (idx[6] < 0 && c.contains("课程性质")) idx[6] = i;
            else if (idx[7] < 0 && (c.contains("课程属性") || c.contains("课程类别"))) idx[7] = i;
            else if (idx[8] < 0 && (c.contains("考试性质") || c.contains("考核方式") || c.contains("成绩标识"))) idx[8] = i;
            else if (idx[9] < 0 && (c.contains("开课单位") || c.contains("开课学院"))) idx[9] = i;
            else if (idx[10] < 0 && (c.contains("教师") || c.contains("任课老师"))) idx[10] = i;
        }
        // Without a course-name or score column, every index is -1. parseHtml then reads an empty
        // name for every row and skips them all.
        if (idx[2] < 0 || idx[3] < 0) Arrays.fill(idx, -1); // 关键列缺失 → 不收
        return idx;
    }

    /** 路径是否为成绩页 */
    public static boolean isGradesPage(String pathLike) {
        if (pathLike == null) return false;
        String s = pathLike.toLowerCase(Locale.ROOT);
        // Lower-casing makes the /kscj/ check case-insensitive.
        return s.contains("/kscj/");
    }

    /** 按分数或等级制成绩折算绩点 */
    public static Double levelPoint(String scoreText, Double scoreVal) {
        if (scoreVal != null) {
            if (scoreVal < 60) return 0d;
            // Scores from 60 up map to (score-50)/10, clamped to 1..5. For example, 85 gives 3.5,
            // 60 gives 1.0, 100 gives 5.0, and 58 gives 0.
            return Grades.round2(Math.min(5.0, Math.max(1.0, (scoreVal - 50.0) / 10.0)));
        }
        if (scoreText == null) return null;
        String s = scoreText.trim();
        // Failing text must be checked first, because 不及格 contains 及格 and would otherwise score
        // 1.5.
        if (s.contains("不及格") || s.contains("不合格")) return 0d;
        if (s.contains("优")) return 4.5;
        if (s.contains("良")) return 3.5;
        if (s.contains("中")) return 2.5;
        if (s.contains("及格") || s.contains("合格")) return 1.5;
        return null;
    }

    public static Grades parseHtml(String html) {
        Grades out = new Grades();
        if (html == null || html.isEmpty()) return out;
        try {
            Matcher t = TABLE.matcher(html);
            // With no dataList table, the whole input is scanned for rows.
            String body = t.find() ? t.group(1) : html;
            LinkedHashMap<String, Grades.SemesterGrades> bySem = new LinkedHashMap<>();
            Matcher r = TR.matcher(body);
            int[] col = null;
            while (r.find()) {
                List<String> cells = cells(r.group(1));
                if (cells.isEmpty()) continue;
                // The first non-empty row is fixed as the header, and later header-like rows are
                // never rescanned.
                if (col == null) { col = header(cells); continue; }
                String name = get(cells, col[2]);
                // This skips blank names and header rows repeated inside the body.
                if (name.isEmpty() || "课程名称".equals(name)) continue;
                String scoreText = get(cells, col[3]);
                String termText = get(cells, col[0]);
                Matcher tm = TERM_ID.matcher(termText);
                String semId, semName;
                if (tm.find()) {
                    semId = tm.group(1) + "-" + tm.group(2) + "-" + tm.group(3);
                    // 2023-2024-1 gives id 2023-2024-1 and name 2023-2024 学年第1学期.
                    semName = tm.group(1) + "-" + tm.group(2) + " 学年第" + tm.group(3) + "学期";
                } else {
                    // An unmatched term keeps its raw text as both id and name. A blank term is
                    // grouped under 未知学期.
                    semId = termText.isEmpty() ? "未知学期" : termText;
                    semName = semId;
                }
                Grades.SemesterGrades sem = bySem.get(semId);
                if (sem == null) {
                    sem = new Grades.SemesterGrades();
                    sem.id = semId; sem.name = semName;
                    bySem.put(semId, sem);
                }
                Grades.CourseGrade g = new Grades.CourseGrade();
                g.code = get(cells, col[1]);
                g.name = name;
                g.score = scoreText;
                g.scoreValue = Grades.tryParseDouble(scoreText);
                g.credit = JwglxtFetcher.parseDouble(get(cells, col[4]));
                g.gradePoint = Grades.tryParseDouble(get(cells, col[5]));
                // 无绩点列时按成绩折算
                if (g.gradePoint == null) g.gradePoint = levelPoint(scoreText, g.scoreValue);
                g.nature = get(cells, col[6]);
                g.category = get(cells, col[7]);
                g.examType = get(cells, col[8]);
                g.college = get(cells, col[9]);
                g.teacher = get(cells, col[10]);
                g.isPassed = Grades.evaluatePassed(scoreText, g.scoreValue);
                sem.courses.add(g);
            }
            // The LinkedHashMap keeps first-seen term order until the descending sort.
            out.semesters.addAll(bySem.values());
            out.sortSemestersDescending();
            out.recomputeAll();
        } catch (RuntimeException ignored) {
            // 解析失败 → 空结果
        }
        return out;
    }
}
