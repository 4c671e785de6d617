/*
 * Decides whether a timetable still holds any class on or after today by comparing each session's
 * weeks and weekday, and each move or makeup adjustment, with the current week and weekday derived
 * through Dates. It also computes the next search moment LOOKAHEAD_DAYS days ahead and filters
 * day-plan items by start minute. All methods are static and share no state.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 选课提醒的「下次搜索时间」计算，以及判断时间表里是否还有未来课次。
 *
 * <p>{@link #LOOKAHEAD_DAYS} 决定下次搜索时间往后推多远。
 */
public final class ReminderSchedule {

    /** 下次搜索时间往后推的天数。 */
    public static final int LOOKAHEAD_DAYS = 8;

    /**
     * No instances; every member is static.
     */
    private ReminderSchedule() {}

    /**
     * 本学期（本周 + 之后）时间表里是否还存在「潜在的未来课次」。
     *
     * <ul>
     *   <li>timetable 为 null、日期非法、或算出的周次 / 星期无效 → 返回 false。
     *   <li>常规课程：任一 session 只要落在「本周今天及以后或之后各周」就算有课（weeks 为空当恒有课）。
     *   <li>{@code move} 调课：目标周 &gt; 当前周，或目标周 == 当前周且调到今天及以后（或未给出星期）→ 算有课。
     *   <li>{@code makeup} 补课：补课日 ≥ 今天 → 算有课。
     * </ul>
     *
     * @param termStart 校历开学日 "yyyy-MM-dd"
     * @param today 今天 "yyyy-MM-dd"
     */
    public static boolean hasPotentialFutureClass(
            Timetable timetable, String termStart, String today) {
        if (timetable == null || !Dates.valid(termStart) || !Dates.valid(today)) return false;
        int curWeek = Dates.weekOf(termStart, today);
        int curDow = Dates.dayOfWeek(today);
        if (curWeek <= 0 || curDow <= 0) return false; // 无效起止日：视为已结束，停止
        List<Timetable.Course> courses = timetable.courses;
        if (courses != null) {
            for (Timetable.Course c : courses) {
                if (c == null || c.sessions == null) continue;
                for (Timetable.Session se : c.sessions) {
                    // Skips sessions whose weekday is outside 1..7. Unless the session has a
                    // custom time, it also skips sections outside 1..16 and spans ending before
                    // they start; for example, start 3 with end 2, or an end of 17, is skipped.
                    if (se == null
                            || se.dayOfWeek < 1
                            || se.dayOfWeek > 7
                            || !se.hasCustomTime()
                                    && (se.startSection < 1
                                            || se.endSection < se.startSection
                                            || se.endSection >= 17)) {
                        continue;
                    }
                    if (se.weeks == null || se.weeks.isEmpty()) return true;
                    for (int w : se.weeks) {
                        // With current week 5 on Wednesday (curDow 3), week 6 passes on any day,
                        // while week 5 passes only for dayOfWeek 3..7. A session today therefore
                        // counts even if its hours are over.
                        if (w > curWeek || (w == curWeek && se.dayOfWeek >= curDow)) return true;
                    }
                }
            }
        }
        List<Timetable.Adjust> adjusts = timetable.adjusts;
        if (adjusts != null) {
            for (Timetable.Adjust a : adjusts) {
                if (a == null) continue;
                // The dates are compared as strings. This orders them by date for zero-padded
                // yyyy-MM-dd values, and a makeup dated today still counts.
                if ("makeup".equals(a.type) && Dates.valid(a.date) && a.date.compareTo(today) >= 0) {
                    return true;
                }
                if ("move".equals(a.type)) {
                    int tw = WeekOverlay.targetWeek(a);
                    // The target day falls back to the original day when toDay is not positive. A
                    // td of 0 means no day was given, and the check below accepts it as any day of
                    // the target week.
                    int td = a.toDay > 0 ? a.toDay : a.day;
                    if (tw > curWeek || (tw == curWeek && (td == 0 || td >= curDow))) return true;
                }
            }
        }
        // Reached only when nothing lies ahead, so an empty timetable yields false.
        return false;
    }

    /** 给定当前时刻，下次被调度搜索的绝对时刻（+ {@link #LOOKAHEAD_DAYS} 天）。 */
    public static long nextSearchAt(long nowMillis) {
        // Calendar adds calendar days in the default time zone, keeping the time of day. Across a
        // daylight-saving change, the gap can differ from 8 × 24 hours.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nowMillis);
        c.add(Calendar.DATE, LOOKAHEAD_DAYS);
        return c.getTimeInMillis();
    }

    /** 返回所有 {@code startMin} 与给定值完全相同的条目；items 为 null 时返回空列表。 */
    public static List<DayPlan.Item> sameStart(List<DayPlan.Item> items, int startMin) {
        // Always returns a new mutable list, with matches kept in input order.
        ArrayList<DayPlan.Item> out = new ArrayList<>();
        if (items == null) return out;
        for (DayPlan.Item it : items) {
            if (it.startMin == startMin) out.add(it);
        }
        return out;
    }
}
