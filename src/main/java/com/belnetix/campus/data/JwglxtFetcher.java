/*
 * Turns the teaching-system timetable JSON into a Timetable and reports problems through Result
 * counters and warnings instead of exceptions. parse reads the optional xsxx semester block, then
 * walks kbList, grouping records into courses by class id (or name plus teacher) and adding one
 * session per record unless an identical one exists. mergeOverlaps then folds same-name sessions
 * that share a day, the same sections and at least one week, and mergeTeachers keeps per-week
 * teachers when the two sides differ. Finally CourseColorAssigner runs over the whole timetable.
 * The public helpers clean, parseInt, parseDouble and parseSections normalise the raw fields.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 教务（jwglxt）课表 JSON 解析器。
 *
 * <p>kbList 中的记录按 jxb_id（教学班 ID）归并为同一课程（无 jxb_id 时按课程名 + 教师），
 * 每条记录带 xqj（星期几）/ jcor（节次区间，如 "3-5"）/ zcd（周次描述）、cdmc（教室）、xm（教师），
 * 生成一个上课时段。最后合并同名课程中同一时段且周次有交集的重复时段。
 */
public final class JwglxtFetcher {

    /**
     * ok() needs at least one course after merging. rawRecords counts every kbList entry,
     * including those skipped later.
     */
    public static final class Result {
        public Timetable timetable = new Timetable();
        public int courseCount;
        public int rawRecords;
        public int failedWeekExpr;
        public int mergedDuplicates;
        public List<String> warnings = new ArrayList<>();
        public boolean ok() { return courseCount > 0; }
    }

    private JwglxtFetcher() {}

    /**
     * 解析教务返回的课表 JSON（kbList 数组）。
     *
     * @param json 教务接口响应 JSON 字符串
     * @return 解析结果
     */
    public static Result parse(String json) {
        Result result = new Result();
        // Empty input yields an empty Result with one warning, so ok() is false.
        if (json == null || json.trim().isEmpty()) {
            result.warnings.add("响应为空");
            return result;
        }

        JSONObject root;
        try {
            root = new JSONObject(json);
        } catch (Exception e) {
            result.warnings.add("JSON 解析失败: " + e.getMessage());
            return result;
        }

        JSONObject xsxx = root.optJSONObject("xsxx");
        // The semester block is optional. Without it the semester keeps the Timetable defaults.
        if (xsxx != null) {
            String xnm = xsxx.optString("XNM", "");
            String xqm = xsxx.optString("XQM", "");
            String xnmc = xsxx.optString("XNMC", "");
            String xqmmc = xsxx.optString("XQMMC", "");
            result.timetable.semester.id = buildSemesterId(xnm, xqm);
            result.timetable.semester.name = xnmc + " 学年第" + xqmmc + "学期";
            result.timetable.semester.totalWeeks = SemesterMetaPolicy.DEFAULT_WEEKS;
        }

        JSONArray kbList = root.optJSONArray("kbList");
        // Returning here may leave the semester filled but the timetable without courses.
        if (kbList == null) {
            result.warnings.add("响应中没有 kbList");
            return result;
        }

        result.rawRecords = kbList.length();

        // LinkedHashMap keeps first-seen order, so course order follows kbList.
        LinkedHashMap<String, Timetable.Course> byKey = new LinkedHashMap<>();

        for (int i = 0; i < kbList.length(); i++) {
            JSONObject rec = kbList.optJSONObject(i);
            if (rec == null) continue;

            String name = clean(rec.optString("kcmc", ""));
            if (name.isEmpty()) continue;
            String teacher = clean(rec.optString("xm", ""));
            String clsId = clean(rec.optString("jxb_id", ""));

            // Example keys: class id A1 gives "jwglxt_A1", and no id with name X and teacher T
            // gives "jwglxt_X_T".
            String key = clsId.isEmpty() ? ("jwglxt_" + name + "_" + teacher) : ("jwglxt_" + clsId);

            Timetable.Course course = byKey.get(key);
            if (course == null) {
                course = new Timetable.Course();
                course.key = key;
                course.name = name;
                course.teacher = teacher;
                // Credit, category and exam type come only from the first record of each key.
                // Later records with the same key add sessions only.
                course.credit = parseDouble(rec.optString("xf", "0"));
                course.category = clean(rec.optString("kcbj", ""));
                course.examType = clean(rec.optString("khfsmc", ""));
                course.source = "jwglxt";
                course.colorIndex = Math.abs(key.hashCode()) % 8;
                byKey.put(key, course);
            }

            Timetable.Session session = new Timetable.Session();
            // A missing xqj defaults to "0", which parses to day 0. The fallback 1 applies only to
            // non-numeric text.
            session.dayOfWeek = parseInt(rec.optString("xqj", "0"), 1);

            // jcor is preferred and jc is used only when jcor is empty after cleaning.
            String jcRaw = clean(rec.optString("jcor", ""));
            if (jcRaw.isEmpty()) jcRaw = clean(rec.optString("jc", ""));
            int[] range = parseSections(jcRaw);
            session.startSection = range[0];
            session.endSection = range[1];

            String weeksRaw = clean(rec.optString("zcd", ""));
            if (weeksRaw.isEmpty()) weeksRaw = clean(rec.optString("zcmc", ""));
            session.weeksRaw = weeksRaw;
            // The weeks the parser returned are kept even when it reports failure; the failure
            // only adds a count and a warning.
            WeekRange.Parsed pr = WeekRange.parse(weeksRaw);
            session.weeks.addAll(pr.weeks);
            if (!pr.ok()) {
                result.failedWeekExpr++;
                result.warnings.add("周次解析失败: '" + weeksRaw + "' (" + name + ")");
            }

            session.location = clean(rec.optString("cdmc", ""));
            session.campus = clean(rec.optString("xqmc", ""));
            session.roomType = clean(rec.optString("kclbmc", ""));
            session.teacher = teacher;

            // This duplicate check compares the raw week text, so records whose week text differs
            // but whose weeks overlap are left for mergeOverlaps.
            if (!containsSession(course, session)) {
                course.sessions.add(session);
            }
        }

        List<Timetable.Course> merged = new ArrayList<>(byKey.values());
        // Merging can empty and remove whole courses, so courseCount is taken afterwards.
        result.mergedDuplicates = mergeOverlaps(merged);
        if (result.mergedDuplicates > 0) {
            result.warnings.add("合并了 " + result.mergedDuplicates + " 个同名同时段的重复时段");
        }

        result.timetable.courses.addAll(merged);
        CourseColorAssigner.assign(result.timetable);
        result.courseCount = result.timetable.courses.size();
        return result;
    }

    /**
     * Sessions match only on day, both section bounds and identical weeksRaw text.
     */
    private static boolean containsSession(Timetable.Course course, Timetable.Session s) {
        for (Timetable.Session t : course.sessions) {
            if (t.dayOfWeek != s.dayOfWeek) continue;
            if (t.startSection != s.startSection || t.endSection != s.endSection) continue;
            if (t.weeksRaw.equals(s.weeksRaw)) return true;
        }
        return false;
    }

    private static boolean intersects(List<Integer> a, List<Integer> b) {
        for (Integer w : a) if (b.contains(w)) return true;
        return false;
    }

    /** 合并同名课程中星期、节次相同且周次有交集的时段，返回合并的时段数。 */
    public static int mergeOverlaps(List<Timetable.Course> courses) {
        // Example: two same-name courses, each with one Monday session in sections 1-2, cover
        // weeks 1-8 and 5-12. The first session becomes weeks 1-12, the second course is removed,
        // and the method returns 1.
        int merged = 0;
        for (int a = 0; a < courses.size(); a++) {
            Timetable.Course ca = courses.get(a);
            // b starts at a so that a course's own sessions are also compared with each other.
            for (int b = a; b < courses.size(); b++) {
                Timetable.Course cb = courses.get(b);
                if (!ca.name.equals(cb.name)) continue;
                for (int i = 0; i < ca.sessions.size(); i++) {
                    Timetable.Session sa = ca.sessions.get(i);
                    // Within one course j starts after i, so no session is merged with itself and
                    // no pair is checked twice.
                    for (int j = ca == cb ? i + 1 : 0; j < cb.sessions.size(); j++) {
                        Timetable.Session sb = cb.sessions.get(j);
                        if (sa.dayOfWeek != sb.dayOfWeek) continue;
                        if (sa.startSection != sb.startSection || sa.endSection != sb.endSection) continue;
                        if (!intersects(sa.weeks, sb.weeks)) continue;
                        // 按周记录任课老师，不丢单侧信息
                        mergeTeachers(sa, sb, ca.teacher, cb.teacher);
                        boolean addedWeeks = false;
                        for (Integer w : sb.weeks) {
                            if (!sa.weeks.contains(w)) { sa.weeks.add(w); addedWeeks = true; }
                        }
                        Collections.sort(sa.weeks);
                        // The raw text grows only when new weeks were added. sa "1-8" plus sb
                        // "5-12" gives "1-8,5-12", while an sb whose weeks are a subset leaves it
                        // unchanged.
                        if (addedWeeks && !sb.weeksRaw.isEmpty() && !sa.weeksRaw.equals(sb.weeksRaw)) {
                            sa.weeksRaw = sa.weeksRaw.isEmpty() ? sb.weeksRaw : (sa.weeksRaw + "," + sb.weeksRaw);
                        }
                        sa.location = joinDistinct(sa.location, sb.location, " / ");
                        // The session sa absorbs sb, and later comparisons use its widened weeks.
                        // The j-- keeps the session that shifts into slot j from being skipped.
                        cb.sessions.remove(j);
                        j--;
                        merged++;
                    }
                }
            }
        }
        // Removing from the end keeps the remaining indexes valid.
        for (int k = courses.size() - 1; k >= 0; k--) {
            if (courses.get(k).sessions.isEmpty()) courses.remove(k);
        }
        return merged;
    }

    /** 合并两侧任课老师：老师不同时按周记录，不丢老师信息。 */
    private static void mergeTeachers(Timetable.Session sa, Timetable.Session sb,
                                      String courseTeacherA, String courseTeacherB) {
        // 每侧有效老师 = 时段自身的老师，为空时取所属课程的老师
        String ta = sa.teacher.isEmpty() ? courseTeacherA : sa.teacher;
        // Each side's effective teacher is the session's own teacher, or the course's teacher when
        // that is empty.
        String tb = sb.teacher.isEmpty() ? courseTeacherB : sb.teacher;
        // When sb has no teacher, only sb's per-week entries are copied, and they never overwrite
        // sa's.
        if (tb == null || tb.isEmpty()) {
            for (Map.Entry<Integer, String> e : sb.weekTeachers.entrySet()) {
                sa.weekTeachers.putIfAbsent(e.getKey(), e.getValue());
            }
            return;
        }
        if (tb.equals(ta)) {
            for (Map.Entry<Integer, String> e : sb.weekTeachers.entrySet()) {
                sa.weekTeachers.putIfAbsent(e.getKey(), e.getValue());
            }
            return;
        }
        // 教师不同：周数多的一侧老师作为默认 teacher，另一侧的周次按周记录老师
        if (sb.weeks.size() > sa.weeks.size() && !sa.weeks.isEmpty()) {
            for (Integer w : sa.weeks) sa.weekTeachers.putIfAbsent(w, ta);
            sa.teacher = tb;
        } else {
            for (Integer w : sb.weeks) sa.weekTeachers.put(w, tb);
        }
        // sb's own per-week entries are applied last and take precedence.
        for (Map.Entry<Integer, String> e : sb.weekTeachers.entrySet()) {
            sa.weekTeachers.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Returns a unchanged if b already appears as a separated part. "A / B" plus "B" stays "A /
     * B", while plus "C" it becomes "A / B / C".
     */
    private static String joinDistinct(String a, String b, String sep) {
        if (b == null || b.isEmpty()) return a == null ? "" : a;
        if (a == null || a.isEmpty()) return b;
        for (String part : a.split(Pattern.quote(sep))) {
            if (part.equals(b)) return a;
        }
        return a + sep + b;
    }

    /** 根据响应中的 XNM + XQM 构建内部学期标识。 */
    public static String buildSemesterId(String xnm, String xqm) {
        // A four-digit numeric xnm N becomes "N-(N+1)", and any other text is used as it is.
        String year = xnm;
        if (xnm.length() == 4) {
            try {
                int y = Integer.parseInt(xnm);
                year = y + "-" + (y + 1);
            } catch (NumberFormatException ignored) {}
        }
        // xqm "3" maps to term 1, "12" to 2 and "16" to 3, and any other value falls back to term
        // 1.
        String term = "1";
        switch (xqm) {
            case "12": term = "2"; break;
            case "16": term = "3"; break;
            case "3":  term = "1"; break;
        }
        return year + "-" + term;
    }

    public static String clean(String s) {
        if (s == null) return "";
        // Decodes a few HTML entities and turns no-break and ideographic spaces into plain spaces
        // before trimming. A null input returns "".
        return s.replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace('\u00A0', ' ')
                .replace('\u3000', ' ')
                .trim();
    }

    public static int parseInt(String s, int fallback) {
        if (s == null) return fallback;
        // The text is trimmed before parsing. Only null or non-numeric input returns the fallback.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    public static double parseDouble(String s) {
        if (s == null) return 0;
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * 解析节次范围字符串。
     * @return [startSection, endSection]
     */
    public static int[] parseSections(String jc) {
        if (jc == null || jc.isEmpty()) return new int[]{1, 1};
        // Keeps only digits and dashes. "第3-5节" becomes "3-5", which gives [3,5].
        String digits = jc.replaceAll("[^0-9\\-]", "");
        if (digits.isEmpty()) return new int[]{1, 1};

        int dash = digits.indexOf('-');
        // A dash is only treated as a range separator when it is neither first nor last. "-3" and
        // "3-" fall through to the single path and give [3,3].
        if (dash > 0 && dash < digits.length() - 1) {
            int a = parseInt(digits.substring(0, dash), 1);
            // The end falls back to the start when it is not a number. "3-5-7" leaves "5-7" after
            // the dash, which fails to parse, so the result is [3,3].
            int b = parseInt(digits.substring(dash + 1), a);
            // Reversed ranges are swapped, so "5-3" gives [3,5].
            if (a > b) { int t = a; a = b; b = t; }
            return new int[]{a, b};
        }
        int single = parseInt(digits.replace("-", ""), 1);
        return new int[]{single, single};
    }
}
