/*
 * Resolves per-date class corrections from two sources: the timetable's own adjust records,
 * checked first, and the built-in day-off and make-up list DAYS, which the static initializer
 * fills once. DAYS is a public, mutable list shared by every caller, and lookup reads it in
 * insertion order.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 节假日排课校正。
 *
 * <p>内置法定节假日的放假日与调休补课日；课表自身的调休记录（{@code Timetable.adjusts}）优先于内置数据。
 */
public final class Holidays {

    /** 一天的校正信息。补课日 {@link #off} 为 false。 */
    public static final class Day {
        public final String date;       // ISO yyyy-MM-dd
        public final String label;      // 展示标签
        public final boolean off;       // true = 放假日（停课）
        public final String fromDate;   // 补课日按哪一天的课表上课；放假日为 ""

        public Day(String date, String label, boolean off, String fromDate) {
            this.date = date;
            this.label = label;
            this.off = off;
            this.fromDate = fromDate;
        }
    }

    public static final List<Day> DAYS = new ArrayList<>();

    private Holidays() {}

    /**
     * 查询 date 当天的校正信息。课表调休记录优先于内置集合（后添加的覆盖先添加的）；补课记录
     * 带上其 fromDate。date 形如 yyyy-MM-dd；无命中返回 null。
     * 仅收录有影响的日子——普通正常日天然不命中。
     */
    public static Day lookup(Timetable t, String date) {
        // A null or empty date returns null before any source is read, so a blank date never
        // matches an entry.
        if (date == null || date.isEmpty()) return null;
        if (t != null) {
            // The loop runs backwards, so when several adjust records share a date, the one added
            // last decides.
            for (int i = t.adjusts.size() - 1; i >= 0; i--) {
                Timetable.Adjust a = t.adjusts.get(i);
                if (date.equals(a.date)) {
                    // A record whose type is neither off nor makeup is skipped, which lets an
                    // earlier record or DAYS answer instead.
                    if ("off".equals(a.type)) {
                        return new Day(date, a.note.isEmpty() ? "放假" : a.note, true, "");
                    }
                    if ("makeup".equals(a.type)) {
                        return new Day(date, a.note.isEmpty() ? "补课" : a.note, false, a.fromDate);
                    }
                }
            }
        }
        // The first entry with the date wins, so an entry appended to DAYS later cannot override
        // one added earlier.
        for (Day d : DAYS) {
            if (d.date.equals(date)) return d;
        }
        return null;
    }

    /**
     * Adds one day-off entry per day from start to end inclusive. The string comparison works
     * because zero-padded yyyy-MM-dd text sorts in date order. An end before the start adds
     * nothing, and a start one day before the end adds two entries.
     */
    private static void off(String dateStr, String endStr, String label) {
        String d = dateStr;
        while (d.compareTo(endStr) <= 0) {
            DAYS.add(new Day(d, label, true, ""));
            d = Dates.addDays(d, 1);
        }
    }

    // 2026 中秋、国庆放假及调休补课
    static {
        off("2026-09-25", "2026-09-27", "中秋");
        off("2026-10-01", "2026-10-07", "国庆");
        // Make-up days have off set to false and name the date whose timetable they follow.
        DAYS.add(new Day("2026-09-20", "国庆调休", false, "2026-10-06"));
        DAYS.add(new Day("2026-10-10", "国庆调休", false, "2026-10-07"));
        // 2027 元旦
        off("2027-01-01", "2027-01-01", "元旦");
    }
}
