/*
 * Builds one shared snapshot of the timetable, the semester start and the clock times for sections
 * 1–16, then flattens any date into class items through DayPlan, so the reminder alarm and the
 * widget see the same classes. Callers load a Ctx once and then walk days with midnight, addDays
 * and ymd. They turn each item's minute offsets into wall-clock millis with at. Every helper uses
 * the default Calendar and time zone, so ymd and midnight for one instant always name the same
 * local day.
 */
package com.belnetix.campus;

import android.content.Context;

import com.belnetix.campus.data.Dates;
import com.belnetix.campus.data.DayPlan;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 课表事实共享：DayPlan 展平的当日课程时间线，被课间提醒闹钟（{@link ClassReminder}）
 * 与课表桌面小组件共用，保证两者看到的"现在和下一节"同源。
 *
 * 业务口径（节次/周次等）都收口在 {@link DayPlan}。
 */
final class ClassPlans {

    /** 展课快照：课表 + 学期起算 + 节次挂钟表，组件与闹钟共用。 */
    public static final class Ctx {
        /**
         * Null when TimetableStore has nothing, in which case load passes an empty semester id to
         * WeekMath.
         */
        Timetable t;
        String start = "";
        int[] secStart, secEnd;
        int totalWeeks;
    }

    private ClassPlans() {}

    /** 读课表快照：取数 + 学期起算 + 可自定义节次挂钟（1–16 节）。闹钟与组件同源。 */
    public static Ctx load(Context c) {
        Ctx x = new Ctx();
        x.t = TimetableStore.load(c);
        x.start = WeekMath.effectiveStart(Prefs.semesterStartDate(c),
                x.t != null && x.t.semester != null ? x.t.semester.id : "",
                Schools.current(c).isEcut());
        ScheduleSettings s = ScheduleSettingsStore.load(c);
        // Sized 17 so section numbers 1–16 index directly; slot 0 stays 0.
        x.secStart = new int[ScheduleSettings.MAX_SECTIONS + 1];
        x.secEnd = new int[ScheduleSettings.MAX_SECTIONS + 1];
        for (int sec = 1; sec <= ScheduleSettings.MAX_SECTIONS; sec++) {
            x.secStart[sec] = s.startMinutes(sec);
            x.secEnd[sec] = s.endMinutes(sec);
        }
        x.totalWeeks = Prefs.totalWeeks(c);
        return x;
    }

    /** 某时刻的 ymd（本地日期）。 */
    public static String ymd(long millis) {
        // A fresh formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    /** 某时刻往后偏移 days 天的毫秒。 */
    public static long addDays(long dayZeroMillis, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayZeroMillis);
        // Adding calendar days instead of 86,400,000 ms keeps the result on local midnight across
        // daylight-saving changes.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    /** 当日(零点)起，某分钟偏移换算为实际时刻毫秒。 */
    public static long at(long dayZeroMillis, int minutes) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayZeroMillis);
        // Seconds and milliseconds are kept from dayZeroMillis, so callers pass a midnight value;
        // e.g. 490 → 8:10.
        c.set(Calendar.HOUR_OF_DAY, minutes / 60);
        c.set(Calendar.MINUTE, minutes % 60);
        return c.getTimeInMillis();
    }

    /** 展平某日（与课表桌面小组件口径一致）。 */
    public static List<DayPlan.Item> day(Ctx x, String ymd) {
        return DayPlan.of(x.t, x.start, ymd, x.secStart, x.secEnd);
    }

    /** 某时刻当日零点的毫秒。 */
    public static long midnight(long fromMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(fromMillis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** 某时刻在当日的分钟偏移（0–1439）。 */
    public static int nowMinutes(long fromMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(fromMillis);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /**
     * 按两时刻相差的天数措辞：
     *   0 → "今天"、1 → "明天"、<7 → 星期、其它 → 月日 + 星期。
     */
    public static String dayName(long nowMillis, long dayZeroMillis, String ymd) {
        // The gap is taken from now's local midnight and rounded to whole days, so the time of day
        // of now does not matter; e.g. day zero two midnights ahead → 2 → weekday; negative offsets
        // also fall to the weekday branch.
        int off = (int) Math.round((dayZeroMillis - midnight(nowMillis)) / 86_400_000d);
        String wd = Dates.cnDay(Dates.dayOfWeek(ymd));
        if (off == 0) return "今天";
        if (off == 1) return "明天";
        if (off < 7) return wd;
        return Dates.md(ymd) + " " + wd;
    }
}
