/*
 * Seeds the on-device stores with demo data and never touches the network. seedAll runs the
 * timetable seed, then the grades seed, then records a sync time. Grades are built in code from
 * fixed course records. The timetable is a hard-coded JSON string passed through the same parser a
 * live sync uses, so it reaches the store in the normal parsed form. Both seeds load what is
 * already stored, merge the demo data into it and save the result.
 */
package com.belnetix.campus;

import android.content.Context;

import com.belnetix.campus.data.Grades;
import com.belnetix.campus.data.GradesStore;
import com.belnetix.campus.data.JwglxtFetcher;
import com.belnetix.campus.data.TimetableStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Demo seeding.
 * Writes a timetable (parsed exactly like a live sync) and sample
 * grades into the on-device stores. Nothing touches the network.
 */
public final class DemoData {

    /**
     * Private so the class is used only through its static methods.
     */
    private DemoData() {}

    /**
     * Fills every CourseGrade field from the arguments, except examType and isPassed, which are
     * fixed so every demo course shares the same exam type and counts as passed.
     */
    private static Grades.CourseGrade grade(String code, String name, String score,
                                            Double value, double credit,
                                            Double gp, String nature) {
        Grades.CourseGrade c = new Grades.CourseGrade();
        c.code = code;
        c.name = name;
        c.score = score;
        c.scoreValue = value;
        c.credit = credit;
        c.gradePoint = gp;
        c.nature = nature;
        c.examType = "正常考试";
        c.isPassed = true;
        return c;
    }

    /**
     * Seeds the timetable first, then grades, and stamps the last-sync time only after both have
     * run. Locale.US keeps the "MM-dd HH:mm" digits in ASCII whatever the device locale.
     */
    public static void seedAll(Context ctx) {
        seedTimetable(ctx);
        seedGradesOnly(ctx);
        Prefs.setLastSyncTime(ctx, new SimpleDateFormat(
                "MM-dd HH:mm", Locale.US).format(new Date()));
    }

    /**
     * Builds two semesters of four courses each, marks the grades as demo data, and merges them
     * into any stored grades rather than replacing them.
     */
    public static void seedGradesOnly(Context ctx) {
        Grades demo = new Grades();
        Grades.SemesterGrades s1 = new Grades.SemesterGrades();
        s1.id = "2025-2026-2";
        s1.name = "2025-2026 学年第2学期";
        s1.courses.add(grade("DK2104ZB", "构造地质学", "93", 93.0, 3.5, 4.3, "必修"));
        s1.courses.add(grade("DK2108ZB", "结晶学与矿物学", "91", 91.0, 4.0, 4.1, "必修"));
        s1.courses.add(grade("DK2112ZB", "岩石学（岩浆岩与变质岩）", "86", 86.0, 3.5, 3.6, "必修"));
        s1.courses.add(grade("DK2119ZW", "古生物学与地史学", "84", 84.0, 3.0, 3.4, "必修"));

        Grades.SemesterGrades s2 = new Grades.SemesterGrades();
        s2.id = "2024-2025-1";
        s2.name = "2024-2025 学年第1学期";
        s2.courses.add(grade("DK1101ZB", "专业导论", "88", 88.0, 1.0, 3.8, "必修"));
        s2.courses.add(grade("DK7002ZW", "普通地质学", "75", 75.0, 3.0, 2.5, "必修"));
        s2.courses.add(grade("GG1002ZB", "高等数学 A(一)", "90", 90.0, 5.0, 4.0, "必修"));
        // The score here is a text label rather than a number, so the numeric value 95.0 is passed
        // separately and does not come from the score string.
        s2.courses.add(grade("TY1001ZB", "大学体育（太极拳）", "优秀", 95.0, 1.0, 4.5, "必修"));

        demo.semesters.add(s1);
        demo.semesters.add(s2);
        // Called only after both semesters are attached, so the recomputation sees all eight
        // courses.
        demo.recomputeAll();

        // Stored grades are passed to merge first and the demo set second, and the merged result
        // is what gets saved.
        GradesStore.save(ctx, GradesStore.merge(GradesStore.load(ctx), demo));
        Prefs.setGradesDemo(ctx, true);
    }

    /**
     * Builds JSON in the shape the live parser expects: an "xsxx" object plus a "kbList" array of
     * course entries. A course can appear several times under one jxb_id, once per weekly slot;
     * for example, JXB002 has three entries.
     */
    public static void seedTimetable(Context ctx) {
        String fake = "{"
                + "\"xsxx\":{\"XNM\":\"2026\",\"XQM\":\"3\",\"XNMC\":\"2026-2027\",\"XQMMC\":\"1\"},"
                + "\"kbList\":["
                // Mon
                + "{\"kcmc\":\"地学信息三维可视化\",\"xqj\":\"1\",\"jcor\":\"1-2\",\"zcd\":\"10-13周\","
                + "\"cdmc\":\"3-114\",\"xm\":\"教师A\",\"xf\":\"2.0\",\"jxb_id\":\"JXB001\",\"xqmc\":\"广兰校园\",\"kcbj\":\"主修\"},"
                + "{\"kcmc\":\"地球化学\",\"xqj\":\"1\",\"jcor\":\"3-4\",\"zcd\":\"5-12周\","
                + "\"cdmc\":\"4-305\",\"xm\":\"教师B\",\"xf\":\"3.0\",\"jxb_id\":\"JXB002\",\"xqmc\":\"广兰校园\",\"kcbj\":\"主修\"},"
                + "{\"kcmc\":\"数字地质学\",\"xqj\":\"1\",\"jcor\":\"5-6\",\"zcd\":\"6-11周\","
                + "\"cdmc\":\"4-424\",\"xm\":\"教师C\",\"xf\":\"2.0\",\"jxb_id\":\"JXB003\",\"xqmc\":\"广兰校园\",\"kcbj\":\"主修\"},"
                // Tue
                + "{\"kcmc\":\"矿床学\",\"xqj\":\"2\",\"jcor\":\"1-2\",\"zcd\":\"7-13周\","
                + "\"cdmc\":\"4-620\",\"xm\":\"教师D\",\"xf\":\"3.5\",\"jxb_id\":\"JXB004\",\"xqmc\":\"广兰校园\",\"kcbj\":\"主修\"},"
                + "{\"kcmc\":\"文献检索与科技论文写作\",\"xqj\":\"2\",\"jcor\":\"3-4\",\"zcd\":\"5-8周\","
                + "\"cdmc\":\"4-620\",\"xm\":\"教师E\",\"xf\":\"1.5\",\"jxb_id\":\"JXB005\",\"xqmc\":\"广兰校园\",\"kcbj\":\"主修\"},"
                + "{\"kcmc\":\"成矿构造学\",\"xqj\":\"2\",\"jcor\":\"3-4\",\"zcd\":\"9-16周\","
                + "\"cdmc\":\"3-420\",\"xm\":\"教师F\",\"xf\":\"2.0\",\"jxb_id\":\"JXB006\",\"xqmc\":\"广兰校园\",\"kcbj\":\"主修\"},"
                // Wed
                + "{\"kcmc\":\"地球化学\",\"xqj\":\"3\",\"jcor\":\"3-4\",\"zcd\":\"5-12周\","
                + "\"cdmc\":\"4-422\",\"xm\":\"教师B\",\"xf\":\"3.0\",\"jxb_id\":\"JXB002\",\"xqmc\":\"广兰校园\",\"kcbj\":\"主修\"},"
                + "{\"kcmc\":\"数字地质学\",\"xqj\":\"3\",\"jcor\":\"5-6\",\"zcd\":\"6-10周\","
                + "\"cdmc\":\"4-422\",\"xm\":\"教师C\",\"xf\":\"2.0\",\"jxb_id\":\"JXB003\",\"xqmc\":\"广兰校园\",\"kcbj\":\"主修\"},"
                // Thu
                + "{\"kcmc\":\"成矿构造学\",\"xqj\":\"4\",\"jcor\":\"1-2\",\"zcd\":\"9-16周\","
                + "\"cdmc\":\"3-105\",\"xm\":\"教师F\",\"xf\":\"2.0\",\"jxb_id\":\"JXB006\",\"xqmc\":\"广兰校园\",\"kcbj\":\"主修\"},"
                + "{\"kcmc\":\"矿床学\",\"xqj\":\"4\",\"jcor\":\"3-4\",\"zcd\":\"7-13周\","
                + "\"cdmc\":\"4-622\",\"xm\":\"教师D\",\"xf\":\"3.5\",\"jxb_id\":\"JXB004\",\"xqmc\":\"广兰校园\",\"kcbj\":\"主修\"},"
                + "{\"kcmc\":\"文献检索与科技论文写作\",\"xqj\":\"4\",\"jcor\":\"5-6\",\"zcd\":\"5-8周\","
                + "\"cdmc\":\"4-322\",\"xm\":\"教师E\",\"xf\":\"1.5\",\"jxb_id\":\"JXB005\",\"xqmc\":\"广兰校园\",\"kcbj\":\"主修\"},"
                + "{\"kcmc\":\"地学信息三维可视化\",\"xqj\":\"4\",\"jcor\":\"5-6\",\"zcd\":\"10-13周\","
                + "\"cdmc\":\"3-217\",\"xm\":\"教师A\",\"xf\":\"2.0\",\"jxb_id\":\"JXB001\",\"xqmc\":\"广兰校园\",\"kcbj\":\"主修\"},"
                // Fri
                + "{\"kcmc\":\"地球化学\",\"xqj\":\"5\",\"jcor\":\"1-2\",\"zcd\":\"5-12周\","
                + "\"cdmc\":\"4-422\",\"xm\":\"教师B\",\"xf\":\"3.0\",\"jxb_id\":\"JXB002\",\"xqmc\":\"广兰校园\",\"kcbj\":\"主修\"},"
                + "{\"kcmc\":\"矿床学\",\"xqj\":\"5\",\"jcor\":\"5-6\",\"zcd\":\"7-13周\","
                + "\"cdmc\":\"4-421\",\"xm\":\"教师D\",\"xf\":\"3.5\",\"jxb_id\":\"JXB004\",\"xqmc\":\"广兰校园\",\"kcbj\":\"主修\"}"
                + "]}";

        JwglxtFetcher.Result r = JwglxtFetcher.parse(fake);
        // On a parse failure nothing is stored, and the current week is left unchanged because
        // this return comes before it is set.
        if (!r.ok()) return;
        for (int i = 0; i < r.timetable.courses.size(); i++) {
            // Colours are assigned by list position, wrapping around the palette. With an 8-entry
            // palette, for example, the ninth course (i = 8) gets colour 0 again.
            r.timetable.courses.get(i).colorIndex = i % TimetableView.PALETTE_BG.length;
        }
        // The stored timetable is loaded first and the parsed demo timetable is merged into it, so
        // data already on the device is passed to merge rather than overwritten outright.
        TimetableStore.save(ctx, TimetableStore.merge(TimetableStore.load(ctx), r.timetable));
        // Jump to week 10 of the seeded term.
        Prefs.setCurrentWeek(ctx, 10);
    }
}
