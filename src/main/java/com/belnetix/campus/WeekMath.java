/*
 * Converts between calendar dates and teaching weeks, with every week anchored to the Monday on or
 * before the class-start date. Dates travel as yyyy-MM-dd strings. parseDate turns them into
 * Calendars, normalizeToMonday snaps any day back to its Monday, and the week helpers count whole
 * days from that Monday. Most methods turn invalid input into an empty string, 0, 1 or -1 instead
 * of throwing.
 */
package com.belnetix.campus;

import com.belnetix.campus.data.AcademicCalendar;
import com.belnetix.campus.data.Timetable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** 教学周换算：按周一对齐学期开学周。 */
public final class WeekMath {
    /**
     * These bound openWeekSpan, and the upper bound also caps currentWeek.
     */
    public static final int OPEN_WEEKS_MIN = 30;
    public static final int OPEN_WEEKS_MAX = 99;
    private WeekMath() {}

    public static String effectiveStart(String classStart, String termId) {
        return effectiveStart(classStart, termId, true);
    }

    /**
     * Prefers the explicit start date, snapped to Monday. Otherwise, if allowed, it uses the term
     * with termId, or the term containing today, but only when termId is null or empty. An unknown
     * non-empty termId gives "". A term's classStart is returned without snapping.
     */
    public static String effectiveStart(String classStart, String termId,
                                        boolean allowTodayTerm) {
        String explicit = normalizeToMonday(classStart);
        if (!explicit.isEmpty()) return explicit;
        if (!allowTodayTerm) return "";
        AcademicCalendar.Term term = AcademicCalendar.termById(termId);
        if (term == null && (termId == null || termId.isEmpty())) {
            term = AcademicCalendar.termFor(todayDateLabel());
        }
        return term != null ? term.classStart : "";
    }

    /** 按开学日期算今天是第几周；夹紧到 1..maxWeeks（最多 99）。 */
    public static int currentWeek(String classStart, int maxWeeks) {
        // Clamps the cap to 1..99, so a zero or negative maxWeeks still allows week 1. For
        // example, maxWeeks 120 gives 99.
        int hardMax = Math.max(1, Math.min(OPEN_WEEKS_MAX, maxWeeks));
        Calendar start = parseDate(normalizeToMonday(classStart));
        if (start == null) return 1;
        Calendar today = Calendar.getInstance();
        // Both dates are set to midnight so the time of day cannot shift the day count.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // Rounding absorbs the 23- or 25-hour days at daylight-saving changes. For example, a
        // start of Monday 03-02 and today 03-18 give 16 days, and floor(16/7)+1 = week 3.
        long diff = Math.round((today.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
        // Before the term starts, the result is week 1, not 0 or a negative number.
        if (diff < 0) return 1;
        return Math.max(1, Math.min(hardMax, (int) Math.floorDiv(diff, 7L) + 1));
    }

    /** 距离开学还有几天；已开学或无效则 0。 */
    public static int daysUntilStart(String classStart) {
        Calendar start = parseDate(normalizeToMonday(classStart));
        if (start == null) return 0;
        // Parsing today from its label gives a midnight time, matching start.
        Calendar today = parseDate(todayDateLabel());
        if (today == null) return 0;
        // Because start is snapped to Monday, a Wednesday start counts to that Monday. For
        // example, Monday 09-01 seen from 08-25 gives 7. A start today or earlier gives 0.
        long diff = Math.round((start.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
        return diff > 0 ? (int) diff : 0;
    }

    /**
     * Finds the earliest teaching slot across all sessions, ordered by week and then by weekday,
     * and returns its calendar date. Sessions without weeks and weeks below 1 are ignored.
     * dayOfWeek is clamped to 1 (Monday) through 7 (Sunday).
     */
    public static String firstCourseDate(String classStart, Timetable timetable) {
        Calendar monday = parseDate(normalizeToMonday(classStart));
        if (monday == null || timetable == null || timetable.courses == null) return "";
        int bestWeek = Integer.MAX_VALUE;
        int bestDay = 0;
        for (Timetable.Course course : timetable.courses) {
            if (course.sessions == null) continue;
            for (Timetable.Session session : course.sessions) {
                int day = Math.max(1, Math.min(7, session.dayOfWeek));
                if (session.weeks == null || session.weeks.isEmpty()) continue;
                for (int week : session.weeks) {
                    if (week < 1) continue;
                    if (week < bestWeek || (week == bestWeek && day < bestDay)) {
                        bestWeek = week;
                        bestDay = day;
                    }
                }
            }
        }
        // No usable week was found, so there is no first course.
        if (bestWeek == Integer.MAX_VALUE) return "";
        Calendar d = (Calendar) monday.clone();
        // Offset from the term Monday. For example, week 2 on day 3 (Wednesday) adds 7 + 2 = 9
        // days.
        d.add(Calendar.DAY_OF_YEAR, (bestWeek - 1) * 7 + bestDay - 1);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d.getTime());
    }

    public static String firstCourseLabel(String classStart, Timetable timetable) {
        String date = firstCourseDate(classStart, timetable);
        if (date.isEmpty()) return "暂无可计算的首节课";
        Calendar d = parseDate(date);
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes
        // names. An unparsable date falls back to Sunday.
        int dow = d == null ? Calendar.SUNDAY : d.get(Calendar.DAY_OF_WEEK);
        String[] names = {"日", "一", "二", "三", "四", "五", "六"};
        return shortDate(date) + " 周" + names[dow - 1];
    }

    /**
     * Both dates are snapped to Monday, so the rounded day difference is a whole number of weeks.
     * Unparsable input returns -1. Dates before the start also give 0 or negative weeks, for
     * example 0 for the week before.
     */
    public static int weekOfDate(String classStart, String dateLabel) {
        Calendar start = parseDate(normalizeToMonday(classStart));
        Calendar target = parseDate(normalizeToMonday(dateLabel));
        if (start == null || target == null) return -1;
        long diff = Math.round((target.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
        return (int) Math.floorDiv(diff, 7L) + 1;
    }

    /** 可翻看的周数：至少 30 周，已开学时比当前周多留 4 周，最多 99 周。 */
    public static int openWeekSpan(String classStart) {
        String today = todayDateLabel();
        // A missing start date or a missing today label counts as not started.
        int rawWeek = classStart == null || classStart.isEmpty() || today == null
                ? -1 : weekOfDate(classStart, today);
        // Once the term has started, the span keeps 4 weeks beyond the current one. For example,
        // current week 28 gives max(30, 32) = 32, and not started gives 30.
        int floor = rawWeek > 0 ? Math.max(OPEN_WEEKS_MIN, rawWeek + 4) : OPEN_WEEKS_MIN;
        return Math.min(OPEN_WEEKS_MAX, floor);
    }

    public static String normalizeToMonday(String anyDayIso) {
        Calendar c = parseDate(anyDayIso);
        if (c == null) return "";
        int dow = c.get(Calendar.DAY_OF_WEEK);
        // Sunday belongs to the week that began six days earlier, so weeks run Monday to Sunday. A
        // Sunday moves back 6 days and a Thursday back 3.
        int deltaToMonday = dow == Calendar.SUNDAY ? -6 : Calendar.MONDAY - dow;
        c.add(Calendar.DAY_OF_YEAR, deltaToMonday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    public static boolean isMonday(String iso) {
        Calendar c = parseDate(iso);
        return c != null && c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
    }

    public static Calendar parseDate(String iso) {
        if (iso == null || iso.trim().isEmpty()) return null;
        // A new formatter is made on each call because SimpleDateFormat is not safe to share
        // across threads.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
        // the next year.
        f.setLenient(false);
        try {
            java.util.Date d = f.parse(iso.trim());
            if (d == null) return null;
            // The Calendar uses the default time zone and holds midnight of the parsed day.
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    public static String todayDateLabel() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
    }

    public static int todayDayOfWeek() {
        int d = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return d == Calendar.SUNDAY ? 7 : d - 1;  // 周一=1..周日=7
    }

    public static String[] weekDates(String classStart, int week) {
        String[] out = new String[7];
        Calendar start = parseDate(normalizeToMonday(classStart));
        // Without a valid start date, counting begins at the Monday of the current week.
        if (start == null) {
            start = Calendar.getInstance();
            int dow = start.get(Calendar.DAY_OF_WEEK);
            start.add(Calendar.DAY_OF_YEAR,
                    dow == Calendar.SUNDAY ? -6 : Calendar.MONDAY - dow);
        }
        // A week below 1 is treated as week 1.
        start.add(Calendar.DAY_OF_YEAR, (Math.max(1, week) - 1) * 7);
        SimpleDateFormat md = new SimpleDateFormat("MM/dd", Locale.US);
        for (int i = 0; i < 7; i++) {
            out[i] = md.format(start.getTime());
            start.add(Calendar.DAY_OF_YEAR, 1);
        }
        return out;
    }

    /** 某教学周的周一 ISO 日期，空串=非法。 */
    public static String weekRangeStart(String classStart, int week) {
        Calendar monday = parseDate(normalizeToMonday(classStart));
        if (monday == null) return "";
        // Unlike weekDates, week is not clamped here, so week 0 gives the Monday before the term.
        monday.add(Calendar.DAY_OF_YEAR, (week - 1) * 7);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(monday.getTime());
    }

    /** 某教学周的周一→周日日期区间文案，如 "04/13 - 04/19"。 */
    public static String weekRangeLabel(String classStart, int week) {
        // Built on weekDates, so an invalid start shows the range counted from the current week's
        // Monday.
        String[] dates = weekDates(classStart, week);
        return dates[0] + " - " + dates[6];
    }

    /** 某个 ISO 日期换算为 M/d，非法返回空串。 */
    public static String shortDate(String iso) {
        Calendar c = parseDate(iso);
        if (c == null) return "";
        return new SimpleDateFormat("M/d", Locale.US).format(c.getTime());
    }
}
