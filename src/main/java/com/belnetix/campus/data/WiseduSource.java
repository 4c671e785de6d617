/*
 * Turns a timetable read from the Wisedu online service hall (金智网上办事大厅) into a
 * JwglxtFetcher.Result. extractionJs builds a script that runs inside the logged-in page. The
 * script returns either a status string starting with ERR:, NOAPP or NODATA, or JSON holding the
 * term plus one of three row lists: rows, grad or dom. parse handles the status strings and the
 * term, then sends rows through bitmap-week parsing and grad or dom through the text slot parsers.
 * Both paths group sessions into courses keyed by name and teacher, merge overlaps and assign
 * colours. detect scores a URL and page from 0 to 100.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 金智网上办事大厅的适配器。
 * 课表接口挂在大厅自己的应用路径上：/jwapp/sys/{app}/modules/ 或 /gsapp/sys/{app}/modules/。
 */
public final class WiseduSource implements TimetableSource {

    public static final String LABEL = "金智";

    /**
     * Finds a term id such as "2023-2024-2" anywhere in the text; the groups are the two years and
     * the term digit.
     */
    private static final Pattern TERM_ID = Pattern.compile("(\\d{4})-(\\d{4})-(\\d)");
    /**
     * Reads one list segment: an optional weekday character, a section range, then "节", a week
     * expression and the rest as location. For "一3-4节 1-16周 A101" the groups are 一, 3, 4, "1-16周"
     * and "A101".
     */
    private static final Pattern LIST_SEG =
            Pattern.compile("([一二三四五六日天])?\\s*(\\d+)(?:-(\\d+))?节\\s*([\\d\\-,，周]+(?:[(（][单双][)）])?)\\s*(.*)");

    /**
     * 提取脚本：先 dqxnxq.do 取学期，再调课表接口；每一步的状态码都记进诊断信息。
     */
    @Override
    public String extractionJs(SchoolProfile school, String schoolYear, String termCode) {
      // 指定了学年时按学期代码拼出学期串：YYYY-(YYYY+1)-N
      String forced = "";
      // Only a four-digit year forces a term; otherwise forced stays empty and the script looks
      // the term up itself.
      if (schoolYear != null && schoolYear.matches("\\d{4}")) {
        int y = Integer.parseInt(schoolYear);
        // termCode "12" maps to term 2, "16" to term 3, anything else to 1; year "2023" with
        // termCode "12" gives "2023-2024-2". The result holds only digits and hyphens, so it can sit inside the
        // quoted JS literal as is.
        int termNo = "12".equals(termCode) ? 2 : ("16".equals(termCode) ? 3 : 1);
        forced = y + "-" + (y + 1) + "-" + termNo;
      }
        // The script posts with synchronous XHR so the function can return its result directly. A
        // /gsapp/sys/ path is checked first. There it takes the last term row flagged SFDQXQ 1, or
        // else the term with the lowest PX, then queries xsjxrwcx. Otherwise it tries the page's
        // own jwapp app and then wdkb. For each app, the term is the forced one, or dqxnxq, or one
        // derived from the month: August or later gives Y-(Y+1)-1, February to July gives
        // (Y-1)-Y-2, and January gives (Y-1)-Y-1. Each endpoint returns the first datas entry that
        // has rows.
        String js = ""
                + "(function(){"
                + "try{"
                + "var p=location.pathname;"
                + "function post(u,b){var x=new XMLHttpRequest();x.open('POST',u,false);"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded;charset=UTF-8');"
                + "x.send(b||'');return {s:x.status,t:x.responseText||''};}"
                + "function js(t){try{return JSON.parse(t);}catch(e){return null;}}"
                // gsapp 应用：先查学期列表取当前学期，再按学期查课表
                + "var g=p.indexOf('/gsapp/sys/');"
                + "if(g>=0){var gb=location.origin+p.substring(0,g)+'/gsapp/sys/'"
                + "+p.substring(g+11).split('/')[0]+'/modules/xskcb/';"
                + "var tq=js(post(gb+'kfdxnxqcx.do').t),terms=[];"
                + "try{terms=tq.datas.kfdxnxqcx.rows;}catch(e){}"
                + "if(!terms.length)return 'NODATA|gsapp kfdxnxqcx';"
                + "var cur=null;for(var t=0;t<terms.length;t++){"
                + "if(terms[t].SFDQXQ==='1'||terms[t].SFDQXQ===1){cur=terms[t];}}"
                + "if(!cur){terms.sort(function(a,b){return (a.PX||0)-(b.PX||0);});cur=terms[0];}"
                + "var gr=js(post(gb+'xsjxrwcx.do','XNXQDM='+encodeURIComponent(cur.XNXQDM)).t),grows=null;"
                + "try{grows=gr.datas.xsjxrwcx.rows;}catch(e){}"
                + "if(!grows)return 'NODATA|gsapp xsjxrwcx';"
                + "return JSON.stringify({term:String(cur.XNXQDM),"
                + "termName:cur.XNXQDM_DISPLAY||'',grad:grows});}"
                // 先试页面当前应用，再试 wdkb
                + "var i=p.indexOf('/jwapp/sys/');"
                + "if(i<0)return 'NOAPP|'+location.host+p;"
                + "var root=location.origin+p.substring(0,i)+'/jwapp/sys/';"
                + "var app=p.substring(i+11).split('/')[0];"
                + "var apps=[app];if(app!=='wdkb')apps.push('wdkb');"
                + "var diag=[];"
                + "for(var a=0;a<apps.length;a++){"
                + "var base=root+apps[a]+'/modules/';"
                + "var term='" + forced + "';"
                // 已指定学期时跳过查询当前学期
                + "if(!term){"
                + "var q=post(base+'jshkcb/dqxnxq.do');"
                + "var o=js(q.t);try{term=o.datas.dqxnxq.rows[0].DM;}catch(e){}"
                + "diag.push(apps[a]+' dqxnxq '+q.s);}"
                + "if(!term){var d=new Date(),y=d.getFullYear(),m=d.getMonth()+1;"
                + "term=(m>=8?y:y-1)+'-'+(m>=8?y+1:y)+'-'+(m>=2&&m<8?2:1);}"
                + "var eps=['xskcb/xskcb.do','xskcb/cxxszhxqkb.do'];"
                + "for(var e=0;e<eps.length;e++){"
                + "var r=post(base+eps[e],'XNXQDM='+encodeURIComponent(term));"
                + "var j=js(r.t);"
                + "diag.push(apps[a]+' '+eps[e]+' '+r.s+' '+r.t.length+'B');"
                + "if(j&&j.datas){var rows=null;"
                + "for(var k in j.datas){if(j.datas[k]&&j.datas[k].rows){rows=j.datas[k].rows;break;}}"
                + "if(rows)return JSON.stringify({term:term,rows:rows});}"
                + "}}"
                // 接口都没有数据时，退回读取页面表格
                + "var rowsEl=document.querySelectorAll('table tbody tr'),dom=[];"
                + "for(var r2=0;r2<rowsEl.length;r2++){var td=rowsEl[r2].querySelectorAll('td');"
                + "if(td.length>6&&/节/.test(td[6].textContent))dom.push({name:td[2].textContent.trim(),"
                + "teacher:td[4].textContent.trim(),tl:td[6].textContent.trim()});}"
                + "if(dom.length){var tn=document.querySelector('#dqxnxqkclb');"
                + "return JSON.stringify({term:'',termName:tn?tn.textContent.trim():'',dom:dom});}"
                + "return 'NODATA|'+diag.join(' ; ');"
                + "}catch(e){return 'ERR:'+e;}"
                + "})()";
        // The page-table fallback keeps only rows with more than six cells whose seventh cell
        // mentions 节, taking cells three, five and seven. The diag entries collected on the way
        // end up after "NODATA|", and parse shows them.
        return js;
    }

    /** 位图周次：第 i 位为 '1' 表示第 i 周，最多看 60 位。 */
    public static TreeSet<Integer> bitmapWeeks(String bitmap) {
        // Any character other than 0 or 1 gives an empty set. Position 0 is week 1, so "0110"
        // gives {2, 3}.
        TreeSet<Integer> out = new TreeSet<>();
        if (bitmap == null || !bitmap.matches("[01]+")) return out;
        for (int i = 0; i < bitmap.length() && i < 60; i++) {
            if (bitmap.charAt(i) == '1') out.add(i + 1);
        }
        return out;
    }

    /**
     * Maps 一 to 1 through 日 to 7, and 天 also to 7. Anything else gives 0, which the slot parsers
     * reject with their day > 0 check.
     */
    private static int dayOf(String s) {
        int i = "一二三四五六日".indexOf(s);
        if (i < 0 && "天".equals(s)) i = 6;
        return i + 1;
    }

    /**
     * A null or non-numeric string falls back to dflt, because the NullPointerException from trim
     * is caught as well.
     */
    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the first key whose value is present, not JSON null, not blank and not the literal
     * text "null". With {"KCM":"","KCMC":"Math"}, str(o, "KCM", "KCMC") gives "Math"; if no key
     * qualifies it gives "".
     */
    private static String str(JSONObject o, String... keys) {
        for (String k : keys) {
            Object v = o.opt(k);
            if (v != null && v != JSONObject.NULL) {
                String s = String.valueOf(v).trim();
                if (!s.isEmpty() && !"null".equals(s)) return s;
            }
        }
        return "";
    }

    /** 中文周次表达式：1-9周、11-17周(单)、第3周、3,5,7。 */
    public static TreeSet<Integer> textWeeks(String expr) {
        // Each match adds one range. Parity comes from a 单 or 双 right after the number or in
        // parentheses, so "11-17周(单)" gives 11, 13, 15, 17 and "3,5,7" gives three single weeks. A
        // reversed range or one ending past 60 is dropped whole.
        TreeSet<Integer> out = new TreeSet<>();
        if (expr == null) return out;
        Pattern pat = Pattern.compile("(\\d+)(?:-(\\d+))?\\s*(单|双)?\\s*周?\\s*(?:[(（](单|双)[)）])?");
        Matcher m = pat.matcher(expr);
        while (m.find()) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2) == null ? from : Integer.parseInt(m.group(2));
            String parity = m.group(3) != null ? m.group(3) : m.group(4);
            if (to < from || to > 60) continue;
            for (int w = from; w <= to; w++) {
                if ("单".equals(parity) && w % 2 == 0) continue;
                if ("双".equals(parity) && w % 2 == 1) continue;
                out.add(w);
            }
        }
        return out;
    }

    /**
     * Adds URL and page markers, subtracts 40 for markers of other timetable systems, and clamps
     * the result to 0..100. A URL with /jwapp/sys/ and wdkb scores 80; adding "jwapp/sys" in the
     * HTML gives 105, which is clamped to 100.
     */
    @Override
    public int detect(String url, String html) {
        String u = url == null ? "" : url.toLowerCase(Locale.ROOT);
        int s = u.contains("/jwapp/sys/") || u.contains("/gsapp/sys/") ? 55 : 0;
        if (u.contains("wdkb")) s += 25;
        if (u.contains("ehall")) s += 20;
        if (u.contains("/portal/html/select_role") || u.contains("/new/index.html")) s += 20;
        if (html != null) {
            if (html.contains("jwapp/sys")) s += 25;
            if (html.contains("ehall") || html.contains("网上办事")) s += 10;
            // 带有其他教务系统课表特征的页面减分
            if (html.contains("kbtable") || html.contains("kbcontent") || html.contains("jwglxt")) s -= 40;
        }
        return Math.max(0, Math.min(100, s));
    }

    @Override
    public String timetableUrl(SchoolProfile school) {
        // Returns null for every school.
        return null;
    }

    @Override
    public boolean isLoginPage(String url) {
        return false;
    }

    /**
     * The status prefixes are checked before any JSON parsing. For NODATA, the text after the
     * 7-character "NODATA|" is shown, cut to 400 characters.
     */
    @Override
    public JwglxtFetcher.Result parse(String jsonText) {
        JwglxtFetcher.Result result = new JwglxtFetcher.Result();
        if (jsonText == null || jsonText.trim().isEmpty() || jsonText.startsWith("ERR:")) {
            result.warnings.add("没读到课表，请确认已经登录并打开了「我的课表」。");
            return result;
        }
        if (jsonText.startsWith("NOAPP")) {
            result.warnings.add(OPEN_APP_HINT);
            return result;
        }
        if (jsonText.startsWith("NODATA")) {
            result.warnings.add("打开了金智应用，但课表接口没回数据："
                    + "请在「我的课表」里等课表显示出来再导入。");
            if (jsonText.length() > 7) {
                String detail = jsonText.substring(7);
                result.warnings.add("试过: " + (detail.length() > 400 ? detail.substring(0, 400) : detail));
            }
            return result;
        }
        JSONObject root;
        try {
            root = new JSONObject(jsonText);
        } catch (Exception e) {
            result.warnings.add("课表数据格式不对");
            return result;
        }
        // 学期：term 形如 YYYY-YYYY-N
        Matcher tm = TERM_ID.matcher(root.optString("term", ""));
        if (tm.find()) {
            result.timetable.semester.id = tm.group(1) + "-" + tm.group(2) + "-" + tm.group(3);
            result.timetable.semester.name = tm.group(1) + "-" + tm.group(2)
                    + " 学年第" + tm.group(3) + "学期";
        }
        // find(0) resets the matcher, so termName replaces the built name only when term held no
        // valid id.
        if (!tm.find(0) && !root.optString("termName", "").isEmpty()) {
            result.timetable.semester.name = root.optString("termName", "");
        }
        // Without an id, one is taken from the name. "2023-2024学年第二学期" backtracks to 二 after "学年第"
        // and gives "2023-2024-2"; 1 or 一 gives term 1, and anything else gives term 2.
        if (result.timetable.semester.id == null || result.timetable.semester.id.isEmpty()) {
            Pattern pat = Pattern.compile("(\\d{4})-(\\d{4})\\D{0,6}([12一二])");
            Matcher m = pat.matcher(result.timetable.semester.name == null ? "" : result.timetable.semester.name);
            if (m.find()) result.timetable.semester.id = m.group(1) + "-" + m.group(2) + "-"
                    + ("1一".contains(m.group(3)) ? "1" : "2");
        }

        // gsapp 课表和页面表格都是文本形式的上课时间，另行解析
        if (root.has("grad") || root.has("dom")) return parseText(result, root);
        JSONArray rows = root.optJSONArray("rows");
        Map<String, Timetable.Course> courses = new LinkedHashMap<>();
        int maxWeek = 0;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            String name = str(r, "KCM", "KCMC");
            int day = parseInt(str(r, "SKXQ", "XQ"), 0);
            int start = parseInt(str(r, "KSJC", "KSJCDM"), 0);
            int end = parseInt(str(r, "JSJC", "JSJCDM"), start);
            // Rows missing a name, a weekday from 1 to 7 or a positive start section are skipped
            // and not counted in rawRecords. The end section defaults to the start when JSJC is
            // absent.
            if (name.isEmpty() || day < 1 || day > 7 || start <= 0) {
                continue;
            }
            if (end < start) end = start;
            result.rawRecords++;
            // The SKZC bitmap takes precedence, and ZCMC text is used only when the bitmap yields
            // nothing. A row with no weeks still counts in rawRecords but also in failedWeekExpr.
            TreeSet<Integer> weeks = bitmapWeeks(str(r, "SKZC"));
            String zcmc = str(r, "ZCMC");
            if (weeks.isEmpty() && !zcmc.isEmpty()) {
                // 没有位图时按中文周次解析
                WeekRange.Parsed p = WeekRange.parse(zcmc);
                if (p.ok()) weeks.addAll(p.weeks);
            }
            if (weeks.isEmpty()) {
                result.failedWeekExpr++;
                continue;
            }
            if (weeks.last() > maxWeek) maxWeek = weeks.last();

            String teacher = str(r, "SKJS", "JSXM");
            String location = str(r, "JASMC", "JASDM");
            // Rows with the same name and teacher share one course, so credit comes from the first
            // such row only.
            String key = "wisedu_" + name + "_" + teacher;
            Timetable.Course course = courses.get(key);
            if (course == null) {
                course = new Timetable.Course();
                course.key = key;
                course.name = name;
                course.teacher = teacher;
                course.credit = parseDouble(str(r, "XF"));
                course.source = "jwglxt";
                courses.put(key, course);
            }
            Timetable.Session s = new Timetable.Session();
            s.dayOfWeek = day;
            s.startSection = start;
            s.endSection = end;
            s.weeks.addAll(weeks);
            s.weeksRaw = WeekRange.compress(s.weeks);
            s.location = location;
            s.teacher = teacher;
            course.sessions.add(s);
        }
        // The week count never drops below the default, even when every course ends earlier.
        result.timetable.semester.totalWeeks = Math.max(SemesterMetaPolicy.DEFAULT_WEEKS, maxWeek);
        List<Timetable.Course> merged = new ArrayList<>(courses.values());
        // mergeOverlaps runs on the grouped courses before they enter the timetable, and its count
        // is reported as mergedDuplicates.
        result.mergedDuplicates = JwglxtFetcher.mergeOverlaps(merged);
        result.timetable.courses.addAll(merged);
        CourseColorAssigner.assign(result.timetable);
        result.courseCount = result.timetable.courses.size();
        if (result.courseCount == 0) {
            result.warnings.add("这学期的课表是空的；如果不对，请在「我的课表」里切到本学期再导入。");
        }
        return result;
    }

    /** 解析出的一段上课时间：星期、节次、周次和地点。 */
    public static final class Slot {
        int day;
        int start;
        int end;
        TreeSet<Integer> weeks = new TreeSet<>();
        String location = "";
    }

    // 形如 1-16周 星期三 [3-4节] 地点
    private static final Pattern GRAD_SEG =
            Pattern.compile("(.+?周)\\s*星期([一二三四五六日天])\\s*\\[(\\d+)(?:-(\\d+))?节\\](.*)");

    /**
     * The text is split on ASCII or full-width semicolons. A segment that fails the pattern or the
     * slot checks is dropped silently, and the caller must pass non-null text.
     */
    public static List<Slot> parseGradSlots(String timeText) {
        List<Slot> out = new ArrayList<>();
        for (String seg : timeText.split(";|；")) {
            Matcher m = GRAD_SEG.matcher(seg.trim());
            if (!m.find()) continue;
            Slot s = new Slot();
            s.day = dayOf(m.group(2));
            s.start = Integer.parseInt(m.group(3));
            s.end = m.group(4) == null ? s.start : Integer.parseInt(m.group(4));
            s.weeks = textWeeks(m.group(1));
            s.location = m.group(5).trim();
            if (s.day > 0 && s.end >= s.start && !s.weeks.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * "周一3-4节 1-16周 A101,周三5-6节 2-8周(双) B202" splits at ",周". The leading 周 of the first segment
     * is stripped, which gives Monday sections 3-4, weeks 1-16, and Wednesday sections 5-6, weeks
     * 2, 4, 6, 8.
     */
    public static List<Slot> parseListSlots(String timeText) {
        List<Slot> out = new ArrayList<>();
        // 按「,周」和分号拆段，每段形如 一3-4节 1-16周 地点
        for (String line : timeText.split(",周|，周|;|；")) {
            line = line.trim();
            if (line.startsWith("周")) line = line.substring(1);
            Matcher m = LIST_SEG.matcher(line);
            if (!m.find() || m.group(1) == null) continue; // 没有星期的段跳过
            Slot s = new Slot();
            s.day = dayOf(m.group(1));
            s.start = Integer.parseInt(m.group(2));
            s.end = m.group(3) == null ? s.start : Integer.parseInt(m.group(3));
            s.weeks = textWeeks(m.group(4));
            s.location = m.group(5).trim();
            if (s.day > 0 && s.end >= s.start && !s.weeks.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * Used both for the NOAPP warning and as the fallback in emptyHint.
     */
    static final String OPEN_APP_HINT =
            "这是金智网上办事大厅：请先选「学生」身份，在大厅里搜索并打开「我的课表」，"
            + "等课表显示出来后再点「导入此页课表」。";

    // 解析 gsapp 的 grad 行或页面表格的 dom 行
    private static JwglxtFetcher.Result parseText(JwglxtFetcher.Result result, JSONObject root) {
        Timetable table = result.timetable;
        boolean grad = root.has("grad");
        JSONArray rows = root.optJSONArray(grad ? "grad" : "dom");
        Map<String, Timetable.Course> courses = new LinkedHashMap<>();
        int maxWeek = 0;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            String name = grad ? str(r, "KCMC", "KCM") : r.optString("name", "").trim();
            String teacher = grad ? str(r, "RKJS", "SKJS") : r.optString("teacher", "").trim();
            String tl = grad ? str(r, "PKSJDD") : r.optString("tl", "").trim();
            if (name.isEmpty() || tl.isEmpty()) continue;
            List<Slot> slots = grad ? parseGradSlots(tl) : parseListSlots(tl);
            if (slots.isEmpty()) {
                // Text mentioning 自由 that yields no slots is skipped without counting as a failed
                // week expression.
                if (!tl.contains("自由")) result.failedWeekExpr++;
                continue;
            }
            String key = "wisedu_" + name + "_" + teacher;
            Timetable.Course course = courses.get(key);
            if (course == null) {
                course = new Timetable.Course();
                course.key = key;
                course.name = name;
                course.teacher = teacher;
                course.source = "jwglxt";
                courses.put(key, course);
            }
            for (Slot slot : slots) {
                // Here rawRecords counts each slot rather than each row, so one row with two time
                // segments adds two.
                result.rawRecords++;
                if (slot.weeks.last() > maxWeek) maxWeek = slot.weeks.last();
                Timetable.Session s = new Timetable.Session();
                s.dayOfWeek = slot.day;
                s.startSection = slot.start;
                s.endSection = slot.end;
                s.weeks.addAll(slot.weeks);
                s.weeksRaw = WeekRange.compress(s.weeks);
                s.location = slot.location;
                s.teacher = teacher;
                course.sessions.add(s);
            }
        }
        table.semester.totalWeeks = Math.max(SemesterMetaPolicy.DEFAULT_WEEKS, maxWeek);
        List<Timetable.Course> merged = new ArrayList<>(courses.values());
        result.mergedDuplicates = JwglxtFetcher.mergeOverlaps(merged);
        table.courses.addAll(merged);
        CourseColorAssigner.assign(table);
        result.courseCount = table.courses.size();
        if (result.courseCount == 0) {
            result.warnings.add("这学期的课表是空的；如果不对，请在「我的课表」里切到本学期再导入。");
        }
        return result;
    }

    @Override
    public String emptyHint(JwglxtFetcher.Result r) {
        // The first warning from parse is preferred, and the app hint is used when there are none.
        if (r != null && !r.warnings.isEmpty()) return r.warnings.get(0);
        return OPEN_APP_HINT;
    }

    @Override
    public String label() {
        return LABEL;
    }

    @Override
    public SchoolProfile.Vendor vendor() {
        // Reports the generic OTHER vendor.
        return SchoolProfile.Vendor.OTHER;
    }

    @Override
    public boolean isLoggedInPage(String url) {
        // Returns false for every URL.
        return false;
    }
}
