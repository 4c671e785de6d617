/*
 * Converts between "yyyy-MM-dd" strings and day counts since 1970-01-01 in UTC, and builds weekday
 * and teaching-week arithmetic on top of that count. Every method parses through epochDay. Its
 * Long.MIN_VALUE failure value is turned into "", 0 or false by the callers. Teaching weeks start
 * on the Monday of the week containing semesterStart. For days on or after that Monday, dateOf(s,
 * weekOf(s, d), dayOfWeek(d)) gives d back.
 */
package com.belnetix.campus.data;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/** 纯日期换算，无 android 依赖（为兼容用 Calendar）。 */
public final class Dates {
    private Dates() {}

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** "yyyy-MM-dd" → 距 1970-01-01 的天数（UTC），失败返回 Long.MIN_VALUE。 */
    public static long epochDay(String yyyyMMdd) {
        if (yyyyMMdd == null) return Long.MIN_VALUE;
        String[] p = yyyyMMdd.trim().split("-");
        if (p.length != 3) return Long.MIN_VALUE;
        try {
            int y = Integer.parseInt(p[0]);
            int m = Integer.parseInt(p[1]);
            int d = Integer.parseInt(p[2]);
            // This only rejects obvious values; a day 31 in a 30-day month is caught by the check
            // below.
            if (m < 1 || m > 12 || d < 1 || d > 31) return Long.MIN_VALUE;
            Calendar c = new GregorianCalendar(UTC);
            c.clear();
            c.set(y, m - 1, d);
            // The calendar is lenient, so "2023-02-30" rolls over to March 2; the day-of-month
            // mismatch then rejects it.
            if (c.get(Calendar.DAY_OF_MONTH) != d) return Long.MIN_VALUE;
            // floorDiv keeps dates before 1970 correct: 1969-12-31 gives -1, not 0.
            return Math.floorDiv(c.getTimeInMillis(), 86400000L);
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }

    public static String ofEpochDay(long epochDay) {
        Calendar c = new GregorianCalendar(UTC);
        // Works for both directions of addDays, since negative counts land before 1970 in the same
        // UTC calendar.
        c.setTimeInMillis(epochDay * 86400000L);
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    public static String addDays(String yyyyMMdd, int n) {
        long e = epochDay(yyyyMMdd);
        return e == Long.MIN_VALUE ? "" : ofEpochDay(e + n);
    }

    /** 1=周一 ... 7=周日 */
    public static int dayOfWeek(String yyyyMMdd) {
        long e = epochDay(yyyyMMdd);
        if (e == Long.MIN_VALUE) return 0;
        // 1970-01-01 是周四。周四 epochDay=0
        return (int) Math.floorMod(e + 3L, 7L) + 1;
    }

    public static boolean valid(String yyyyMMdd) {
        return epochDay(yyyyMMdd) != Long.MIN_VALUE;
    }

    /** 某一日期所在教学周（1 基）。开学日所在周即第 1 周。 */
    public static int weekOf(String semesterStart, String day) {
        long s = epochDay(semesterStart);
        long d = epochDay(day);
        if (s == Long.MIN_VALUE || d == Long.MIN_VALUE) return 0;
        // Steps back to the Monday of the start week, e.g. a Wednesday start (dow 3) moves back 2
        // days.
        long monToDate = (long) (dayOfWeek(semesterStart) - 1);
        long start = s - monToDate;
        // Days before that Monday give week 0 or a negative week: one day earlier gives
        // floorDiv(-1, 7) + 1 = 0.
        return (int) Math.floorDiv(d - start, 7L) + 1;
    }

    private static final String[] CN = {"", "一", "二", "三", "四", "五", "六", "日"};

    /** 1=周一 ... 7=周日，越界返回 ""。 */
    public static String cnDay(int isoDow) {
        return (isoDow >= 1 && isoDow <= 7) ? ("周" + CN[isoDow]) : "";
    }

    /** "yyyy-MM-dd" → "M月d日" 显示；不是三段时原样返回。 */
    public static String md(String iso) {
        String[] p = iso == null ? new String[0] : iso.split("-");
        if (p.length != 3) return iso == null ? "" : iso;
        // Parsing drops leading zeros, so "2024-03-05" becomes "3月5日". Non-numeric parts throw
        // NumberFormatException.
        return Integer.parseInt(p[1]) + "月" + Integer.parseInt(p[2]) + "日";
    }

    /** 某周某天的绝对日期（周一=1）。semesterStart 所在周为第 1 周。 */
    public static String dateOf(String semesterStart, int week, int isoDow) {
        long s = epochDay(semesterStart);
        // week 0 is rejected, so week 0 from weekOf maps back to "".
        if (s == Long.MIN_VALUE || week == 0 || isoDow < 1 || isoDow > 7) return "";
        long firstMonday = s - (long) (dayOfWeek(semesterStart) - 1);
        return ofEpochDay(firstMonday + (week - 1) * 7L + (isoDow - 1));
    }
}
