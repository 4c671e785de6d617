/*
 * Keeps the fun module's settings in a private SharedPreferences file named "fun". Tuition is
 * stored as the text the user typed and is parsed by ClassPrice on every read. Each absence book
 * is stored as JSON under a key built from the semester id and is always loaded, changed and saved
 * back whole. The verdict toggle is a plain boolean. All writes use apply, so they are queued
 * rather than written before the call returns.
 */
package com.belnetix.campus.fun;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnetix.campus.data.AbsenceBook;
import com.belnetix.campus.data.ClassPrice;
import com.belnetix.campus.data.Timetable;

import java.util.Set;

/**
 * fun 模块的持久化：
 * ① 学费原文 ② 缺勤册 ③ 成绩判词开关。
 */
public final class FunPrefs {
    private FunPrefs() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("fun", Context.MODE_PRIVATE);
    }

    // ① 学费 ----------------------------------------------------------
    public static String tuitionRaw(Context c) { return sp(c).getString("tuition", ""); }
    public static double tuition(Context c) { return ClassPrice.parseTuition(tuitionRaw(c)); }
    public static void setTuitionRaw(Context c, String raw) {
        // Null is stored as an empty string, and other input is trimmed before it is saved.
        sp(c).edit().putString("tuition", raw == null ? "" : raw.trim()).apply();
    }

    // ② 缺勤册（按学期隔离）-----------------------------------------------
    private static String absenceKey(Timetable tb) {
        // If the timetable, its semester or the semester id is missing, the key becomes
        // "absence_". All such timetables then share one book.
        String id = (tb == null || tb.semester == null || tb.semester.id == null) ? "" : tb.semester.id;
        return "absence_" + id;
    }
    public static AbsenceBook absence(Context c, Timetable tb) {
        // A semester that has no saved book passes an empty string to fromJson.
        return AbsenceBook.fromJson(sp(c).getString(absenceKey(tb), ""));
    }
    public static void saveAbsence(Context c, Timetable tb, AbsenceBook b) {
        sp(c).edit().putString(absenceKey(tb), b.toJson()).apply();
    }
    /** 课程改名后把旧名下的记录挪到新名下；有变动才保存。 */
    public static void renameAbsence(Context c, Timetable tb,
                                     String oldName, String newName) {
        AbsenceBook b = absence(c, tb);
        // rename reports whether anything changed, which avoids writing when the old name had no
        // records.
        if (b.rename(oldName, newName, tb)) saveAbsence(c, tb, b);
    }
    /** 该周需要提醒的课程键。 */
    public static Set<String> absenceWarnings(Context c,
            Timetable tb, int week) {
        return absence(c, tb).warnKeys(tb, week);
    }

    // ③ 成绩判词开关，默认开
    public static boolean verdictOn(Context c) {
        // The toggle defaults to true until the user changes it.
        return sp(c).getBoolean("grade_verdict", true);
    }
    public static void setVerdictOn(Context c, boolean on) {
        sp(c).edit().putBoolean("grade_verdict", on).apply();
    }
}
