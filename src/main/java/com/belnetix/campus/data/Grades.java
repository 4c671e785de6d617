/*
 * The grade book: semesters of course grades plus credit-weighted totals. fromJson and toJson read
 * and write grades.json (GradesStore keeps the file). parseFromDomRows reads the rows that
 * GradeGridQuery.readJs collects from the portal's grade grid. recomputeAll fills every semester's
 * totals and the overall summary; fromJson and parseFromDomRows call it before they return.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成绩本：按学期分组的课程成绩 + 绩点/加权汇总。
 */
public final class Grades {

    /**
     * 成绩表格一行里各列相对「学年」格的位置：学年 学期 课程代码 课程名称 课程性质 学分 成绩 成绩备注
     * 绩点 成绩性质 是否作废 是否学位课 开课学院 课程标记 课程类别 课程归属 教学班 任课教师。
     * 行首的序号列、隐藏列会让下标整体后移，所以从第一个「2023-2024」样的格子起算。
     */
    private static final int COL_TERM = 1;
    /**
     * Offsets from the year cell y; offset 7, the score note column, is read by nothing below.
     */
    private static final int COL_CODE = 2;
    private static final int COL_NAME = 3;
    private static final int COL_NATURE = 4;
    private static final int COL_CREDIT = 5;
    private static final int COL_SCORE = 6;
    /**
     * Grade point sits at offset 8 because the score note column comes between it and the score.
     */
    private static final int COL_POINT = 8;
    private static final int COL_EXAM = 9;
    private static final int COL_COLLEGE = 12;
    private static final int COL_CATEGORY = 14;
    /**
     * The teacher column is the last one read; cell returns "" when a short row ends before it.
     */
    private static final int COL_TEACHER = 17;

    /** 汇总：绩点、加权成绩按学分加权；学分只算通过的课。 */
    public static final class Summary {
        /**
         * Rounded to two decimals by summarize; 0 when no course has both a positive credit and a
         * grade point.
         */
        public double gpa;
        public double weightedScore;
        public double totalCredit;
        /**
         * Counts every passed course, zero-credit ones included, unlike the averages.
         */
        public int passedCount;
    }

    /** 一个学期的成绩。id 形如 2023-2024-1，认不出学期时为「未知学期」。 */
    public static final class SemesterGrades {
        public String id = "";
        public String name = "";
        public List<CourseGrade> courses = new ArrayList<>();
        /**
         * These three stay stale until recompute or recomputeAll runs after the courses change.
         */
        public double gpa;
        public double weightedScore;
        public double totalCredit;

        /** 重算本学期的绩点、加权成绩和已得学分。 */
        public void recompute() {
            // Only the semester's averages and credit are kept; the Summary's passedCount is
            // dropped here.
            Summary s = summarize(courses);
            gpa = s.gpa;
            weightedScore = s.weightedScore;
            totalCredit = s.totalCredit;
        }
    }

    /** 一门课的成绩。score 是原文（可能是「优秀」这类等级），scoreValue 是它的数值（不是数字时为 null）。 */
    public static final class CourseGrade {
        public String code = "";
        public String name = "";
        public String score = "";
        /**
         * Null when the score is a grade word, which leaves the course out of the weighted score
         * and makes evaluatePassed judge the text instead.
         */
        public Double scoreValue;
        public Double gradePoint;
        /**
         * A course with credit 0 stays out of both averages but still counts as passed and earned.
         */
        public double credit;
        public boolean isPassed;
        public String nature = "";
        public String category = "";
        public String examType = "";
        public String college = "";
        public String teacher = "";
    }

    /**
     * parseFromDomRows sorts this newest first; fromJson keeps the order of the file.
     */
    public List<SemesterGrades> semesters = new ArrayList<>();
    /**
     * Replaced as a whole by recomputeAll, so it is stale until that runs.
     */
    public Summary summary = new Summary();
    /** 最近一次同步时间（yyyy-MM-dd'T'HH:mm:ssXXX）；"" = 从未同步。 */
    public String updatedAt = "";

    public Grades() {}

    public int totalCourseCount() {
        int n = 0;
        for (SemesterGrades s : semesters) n += s.courses.size();
        return n;
    }

    /** 重算每个学期和全部学期的汇总。 */
    public void recomputeAll() {
        // Pools the courses of all semesters, so the overall GPA weighs courses by credit, not
        // semesters: 2 credits at 4.0 and 4 credits at 3.0 give (8 + 12) / 6 = 3.33.
        List<CourseGrade> all = new ArrayList<>();
        for (SemesterGrades s : semesters) {
            s.recompute();
            all.addAll(s.courses);
        }
        summary = summarize(all);
    }

    /**
     * 新学期在前。形如 2023-2024-1 的 id 定宽，按字符串倒序即按时间倒序；认不出的学期排在最前，
     * 最后一个总是最早的学年（HistorySync.earliestGradeYear 读它）。
     */
    public void sortSemestersDescending() {
        semesters.sort((a, b) -> {
            boolean ka = isTermId(a.id), kb = isTermId(b.id);
            // A recognised id against an unrecognised one returns 1, which puts the recognised one
            // after.
            if (ka != kb) return ka ? 1 : -1;
            // Recognised ids compare in reverse, so 2024-2025-1 comes before 2023-2024-2;
            // unrecognised ids compare equal, and the stable List.sort keeps them in their
            // existing order.
            return ka ? b.id.compareTo(a.id) : 0;
        });
    }

    private static boolean isTermId(String id) {
        // Needs the full three-part form; a parsed id with an empty term, such as 2023-2024-,
        // fails and sorts first.
        return id != null && id.matches("\\d{4}-\\d{4}-\\d");
    }

    /**
     * GPA 和加权成绩只算学分大于 0 的课：GPA 取有绩点的课，加权成绩取有数值成绩的课；
     * 已得学分和通过门数只算通过的课。
     */
    private static Summary summarize(List<CourseGrade> courses) {
        double pointSum = 0, pointCredit = 0, scoreSum = 0, scoreCredit = 0, earned = 0;
        int passed = 0;
        for (CourseGrade c : courses) {
            // A course missing either the credit or the grade point adds nothing to the GPA sums.
            if (c.credit > 0 && c.gradePoint != null) {
                pointSum += c.gradePoint * c.credit;
                pointCredit += c.credit;
            }
            if (c.credit > 0 && c.scoreValue != null) {
                scoreSum += c.scoreValue * c.credit;
                scoreCredit += c.credit;
            }
            if (c.isPassed) {
                passed++;
                earned += c.credit;
            }
        }
        Summary s = new Summary();
        // The guard gives 0 instead of the NaN that 0 / 0 would produce when no course qualifies.
        s.gpa = pointCredit > 0 ? round2(pointSum / pointCredit) : 0;
        s.weightedScore = scoreCredit > 0 ? round2(scoreSum / scoreCredit) : 0;
        // Earned credit is rounded too, so sums like 0.1 + 0.2 read as 0.3.
        s.totalCredit = round2(earned);
        s.passedCount = passed;
        return s;
    }

    /**
     * Only raw course data is written; the semester totals and summary are left out and rebuilt by
     * fromJson.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        // A null updatedAt is written as "", the never-synced value.
        root.put("updatedAt", updatedAt == null ? "" : updatedAt);
        JSONArray terms = new JSONArray();
        for (SemesterGrades s : semesters) {
            JSONObject t = new JSONObject();
            t.put("id", s.id);
            t.put("name", s.name);
            JSONArray list = new JSONArray();
            for (CourseGrade c : s.courses) {
                JSONObject o = new JSONObject();
                o.put("code", c.code);
                o.put("name", c.name);
                o.put("score", c.score);
                // A null value is left out; fromJson reads a missing key back as null.
                if (c.scoreValue != null) o.put("scoreValue", (double) c.scoreValue);
                if (c.gradePoint != null) o.put("gradePoint", (double) c.gradePoint);
                o.put("credit", c.credit);
                o.put("isPassed", c.isPassed);
                o.put("nature", c.nature);
                o.put("category", c.category);
                o.put("examType", c.examType);
                o.put("college", c.college);
                o.put("teacher", c.teacher);
                list.put(o);
            }
            t.put("courses", list);
            terms.put(t);
        }
        root.put("semesters", terms);
        return root;
    }

    /** 读 grades.json；不是 JSON 时抛 JSONException。汇总不存盘，读完重算。 */
    public static Grades fromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        Grades g = new Grades();
        g.updatedAt = root.optString("updatedAt", "");
        JSONArray terms = root.optJSONArray("semesters");
        // A missing or non-array semesters key leaves the book empty instead of failing.
        for (int i = 0; terms != null && i < terms.length(); i++) {
            JSONObject t = terms.optJSONObject(i);
            // Entries that are not objects are skipped, both here and for courses below.
            if (t == null) continue;
            SemesterGrades s = new SemesterGrades();
            s.id = t.optString("id", "");
            s.name = t.optString("name", "");
            JSONArray list = t.optJSONArray("courses");
            for (int j = 0; list != null && j < list.length(); j++) {
                JSONObject o = list.optJSONObject(j);
                if (o == null) continue;
                CourseGrade c = new CourseGrade();
                c.code = o.optString("code", "");
                c.name = o.optString("name", "");
                c.score = o.optString("score", "");
                c.scoreValue = optDouble(o, "scoreValue");
                c.gradePoint = optDouble(o, "gradePoint");
                // A missing credit reads as 0, which keeps the course out of both averages.
                c.credit = o.optDouble("credit", 0);
                // Pass state is read as stored and not worked out again from the score; a missing
                // value means not passed.
                c.isPassed = o.optBoolean("isPassed", false);
                c.nature = o.optString("nature", "");
                c.category = o.optString("category", "");
                c.examType = o.optString("examType", "");
                c.college = o.optString("college", "");
                c.teacher = o.optString("teacher", "");
                s.courses.add(c);
            }
            g.semesters.add(s);
        }
        // Rebuilds the totals that toJson never writes.
        g.recomputeAll();
        return g;
    }

    private static Double optDouble(JSONObject o, String key) {
        // A missing key, JSON null, or a value that cannot be read as a number all give null,
        // never NaN.
        if (!o.has(key) || o.isNull(key)) return null;
        double v = o.optDouble(key, Double.NaN);
        return Double.isNaN(v) ? null : v;
    }

    /**
     * 解析 {@link GradeGridQuery#readJs} 的结果 {"rows":[[格子文字…]…],"records":n}。
     * 每行从「学年」格（形如 2023-2024）起按固定列序取值；没有学年格或课程名为空的行不收，
     * 这样门数对不上 records，调用方就不会用这份不完整的结果。读不了时返回空成绩。
     */
    public static Grades parseFromDomRows(String data) {
        Grades out = new Grades();
        JSONArray rows;
        try {
            // Text that is not JSON gives empty grades; a missing rows key gives the same through
            // the loop guard below.
            rows = new JSONObject(data).optJSONArray("rows");
        } catch (Exception e) {
            return out;
        }
        // Keeps the first-seen order of semesters and gathers a semester's rows even when they are
        // not next to each other.
        LinkedHashMap<String, SemesterGrades> bySem = new LinkedHashMap<>();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            if (row == null) continue;
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.length(); j++) cells.add(JwglxtFetcher.clean(row.optString(j, "")));
            int y = -1;
            for (int j = 0; j < cells.size(); j++) {
                // The first year-like cell anchors the row: with a serial column and a hidden
                // column in front it is at index 2, so the name is read from index 5.
                if (cells.get(j).matches("\\d{4}-\\d{4}")) { y = j; break; }
            }
            if (y < 0) continue;
            String name = cell(cells, y + COL_NAME);
            if (name.isEmpty()) continue;
            String term = cell(cells, y + COL_TERM);
            // Year and term joined by a dash, so 2023-2024 and 1 give 2023-2024-1; an empty term
            // gives an id that isTermId rejects.
            String semId = cells.get(y) + "-" + term;
            SemesterGrades sem = bySem.get(semId);
            if (sem == null) {
                sem = new SemesterGrades();
                sem.id = semId;
                sem.name = cells.get(y) + " 学年第" + term + "学期";
                bySem.put(semId, sem);
            }
            CourseGrade g = new CourseGrade();
            g.code = cell(cells, y + COL_CODE);
            g.name = name;
            g.nature = cell(cells, y + COL_NATURE);
            g.credit = JwglxtFetcher.parseDouble(cell(cells, y + COL_CREDIT));
            g.score = cell(cells, y + COL_SCORE);
            // A grade word such as 优秀 is not a number, so scoreValue stays null.
            g.scoreValue = tryParseDouble(g.score);
            g.gradePoint = tryParseDouble(cell(cells, y + COL_POINT));
            g.examType = cell(cells, y + COL_EXAM);
            g.college = cell(cells, y + COL_COLLEGE);
            g.category = cell(cells, y + COL_CATEGORY);
            g.teacher = cell(cells, y + COL_TEACHER);
            // Pass state comes from the score alone, not from any portal column.
            g.isPassed = evaluatePassed(g.score, g.scoreValue);
            sem.courses.add(g);
        }
        out.semesters.addAll(bySem.values());
        // Sorting comes before recomputing; recomputeAll does not depend on order, but callers see
        // the newest semester first.
        out.sortSemestersDescending();
        out.recomputeAll();
        return out;
    }

    private static String cell(List<String> cells, int i) {
        // Short rows give "" for cells they lack; i is never negative, since y is at least 0.
        return i < cells.size() ? cells.get(i) : "";
    }

    public static double round2(double v) {
        // Rounds to two decimals: 3.3333 becomes 333.33, rounds to 333, and gives 3.33.
        return Math.round(v * 100.0) / 100.0;
    }

    /** 数字文本 → Double；空或不是数字返回 null。 */
    public static Double tryParseDouble(String s) {
        // Trims first, so blank or all-space text gives null as well.
        if (s == null || s.trim().isEmpty()) return null;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 是否通过：有数值时 ≥ 60 即通过；等级制看文字，「不及格/不合格/不通过」先判为不通过
     * （它们都含「及格/合格/通过」），「优秀/良好/中等/及格/合格/通过」为通过，其余文字不算通过。
     */
    public static boolean evaluatePassed(String scoreText, Double value) {
        // A numeric score decides alone: 60 passes and 59.5 fails, whatever the text says.
        if (value != null) return value >= 60;
        if (scoreText == null) return false;
        String s = scoreText.trim();
        // Checked first because 不及格, 不合格 and 不通过 contain 及格, 合格 and 通过, which would otherwise read
        // as passes below.
        if (s.contains("不及格") || s.contains("不合格") || s.contains("不通过")) return false;
        // Any other text, and an empty score, counts as not passed.
        return s.contains("优秀") || s.contains("良好") || s.contains("中等")
                || s.contains("及格") || s.contains("合格") || s.contains("通过");
    }
}
