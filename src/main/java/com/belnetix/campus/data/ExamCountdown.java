/*
 * Date helpers for exam reminders. upcoming keeps events that are named, valid, not yet past,
 * inside an optional window and not hidden by id, then sorts them and trims to limit. isExam
 * classifies titles by keyword. nextCourseDates walks every teaching week through WeekOverlay to
 * find each course's earliest class date from today on. remainingDays gives day differences
 * through Dates.epochDay.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 考试临近 — 纯函数，无 Android 依赖，可单测。
 */
public final class ExamCountdown {

    /** 一项考试/重要事件：name=事件名，date=yyyy-MM-dd。id=事件 id（如有），空串=无 id */
    public static final class Event {
        /** 事件 ID（空/null=无 id）。有 id 的按 id 屏蔽 */
        public final String id;
        public final String name;
        public final String date;
        public Event(String name, String date) { this("", name, date); }
        public Event(String id, String name, String date) {
            // Nulls become empty strings so the filters can call trim and compareTo without
            // checks. An empty id is never matched against hideKeys.
            this.id = id != null ? id : "";
            this.name = name != null ? name : "";
            this.date = date != null ? date : "";
        }
    }

    private ExamCountdown() {}

    public static List<Event> upcoming(List<Event> events, String nowYmd, int limit) {
        // A window of 0 and null hide keys switch both filters off.
        return upcoming(events, nowYmd, limit, 0, null);
    }

    public static List<Event> upcoming(List<Event> events, String nowYmd, int limit,
                                       int windowDays, Set<String> hideKeys) {
        List<Event> out = new ArrayList<>();
        if (events == null || !Dates.valid(nowYmd)) return out;
        for (Event e : events) {
            if (e == null) continue;
            if (e.name.trim().isEmpty() || !Dates.valid(e.date)) continue;
            int days = remainingDays(nowYmd, e.date);
            // Today gives 0 and is kept. With windowDays 7, an event 8 days out is dropped and one
            // 7 days out is kept.
            if (days < 0) continue;
            if (windowDays > 0 && days > windowDays) continue;                 // 只看近 windowDays 天
            // 有 id 的按 id 屏蔽
            if (hideKeys != null && !e.id.isEmpty() && hideKeys.contains(e.id)) continue;
            out.add(e);
        }
        // String order matches date order for zero-padded yyyy-MM-dd. The sort is stable, so
        // events on the same day keep their input order.
        java.util.Collections.sort(out, (a, b) -> a.date.compareTo(b.date));
        // Truncates in place; a negative limit is treated as 0 and empties the list.
        if (out.size() > Math.max(0, limit)) out.subList(Math.max(0, limit), out.size()).clear();
        return out;
    }

    /** 容量：reason 为 0 时 2，否则 1 */
    public static int capacity(int reason) { return reason == 0 ? 2 : 1; }

    /** 判断标题是否像考试（忽略大小写与空格）；null 返回 false */
    public static boolean isExam(String subject) {
        if (subject == null) return false;
        // Lower-cases the title and drops ASCII and full-width spaces, so "CET 4" becomes "cet4"
        // before matching.
        String s = subject.toLowerCase(java.util.Locale.ROOT).replace(" ", "").replace("　", "");
        // 四六级：单关键字（如用户填 "四级"）
        if (s.equals("四级") || s.equals("六级")) return true;
        // ncre：计算机等级考试
        if (s.equals("ncre") || s.matches(".*ncre(一级|二级|三级|四级)?考试.*")) return true;
        if (s.matches(".*cet-?([46]|四六级).*")) return true;
        if (s.contains("四六级") || s.contains("英语四级") || s.contains("英语六级")) return true;
        if (s.matches(".*英语.*[四六]级.*") || s.matches(".*[四六]级.*英语.*")) return true;
        // 计算机二级、全国计算机等级、考研
        if (s.contains("计算机二级") || s.contains("全国计算机等级")) return true;
        if (s.contains("考研") || s.contains("研究生入学考试")) return true;
        // 其它公共考试：国考、普通话水平测试
        if (s.contains("国考") || s.contains("国家公务员考试") || s.contains("普通话水平测试")) return true;
        // 通用关键字：包含"考试"（单只 = 考试 不算）/"测验"/检测/期中/期末
        if (s.contains("考试") && !s.equals("考试")) return true;
        if (s.contains("测验")) return true;
        if (s.matches(".*(随堂|单元|阶段|期中|期末)检测.*")) return true;
        if (s.contains("期中") || s.contains("期末")) return true;
        return false;
    }

    private static void keepEarlier(Map<Timetable.Course, String> earliest, Timetable.Course course,
                                    String date, String endYmd) {
        // Dates before endYmd are ignored. Callers pass today, so a class today still counts.
        if (date.compareTo(endYmd) < 0) return;
        String cur = earliest.get(course);
        if (cur == null || date.compareTo(cur) < 0) earliest.put(course, date);
    }

    public static String nextCourseDate(Timetable tt, Timetable.Course course, String startYmd,
                                        int totalWeeks, String nowYmd) {
        // Builds the map for every course and picks one; to look up several courses, call
        // nextCourseDates once.
        return nextCourseDates(tt, startYmd, totalWeeks, nowYmd).getOrDefault(course, "");
    }

    public static Map<Timetable.Course, String> nextCourseDates(Timetable tt, String startYmd,
                                                                int totalWeeks, String nowYmd) {
        // Keyed by reference, so lookups need the very Course instances from tt.courses.
        IdentityHashMap<Timetable.Course, String> earliest = new IdentityHashMap<>();
        if (tt == null || !Dates.valid(startYmd) || !Dates.valid(nowYmd)) return earliest;
        // Scans at most 99 weeks; a non-positive totalWeeks also means 99.
        int maxWeek = totalWeeks > 0 ? Math.min(totalWeeks, WeekRange.MAX_WEEK) : WeekRange.MAX_WEEK;
        for (int week = 1; week <= maxWeek; week++) {
            WeekOverlay overlay = WeekOverlay.build(tt, startYmd, week);
            for (Timetable.Course course : tt.courses) {
                for (Timetable.Session s : course.sessions) {
                    // Only weekdays 1 to 7 are turned into dates through Dates.dateOf.
                    if (s.dayOfWeek < 1 || s.dayOfWeek > 7) continue;
                    if (!s.isActive(week)) continue;
                    if (overlay.cancelled.containsKey(s)) continue;
                    keepEarlier(earliest, course, Dates.dateOf(startYmd, week, s.dayOfWeek), nowYmd);
                }
            }
            for (WeekOverlay.Extra extra : overlay.extras) {
                Timetable.Session s = extra.session;
                if (s.dayOfWeek < 1 || s.dayOfWeek > 7) continue;
                // Extras skip the isActive check and count for whatever week the overlay was built
                // for.
                keepEarlier(earliest, extra.course, Dates.dateOf(startYmd, week, s.dayOfWeek), nowYmd);
            }
        }
        return earliest;
    }

    /** todayYmd→targetYmd 之间相差的自然日数（target 较早时为负）；解析失败返回 -1 */
    public static int remainingDays(String todayYmd, String targetYmd) {
        if (!Dates.valid(todayYmd) || !Dates.valid(targetYmd)) return -1;
        // Invalid input yields -1, the same value as yesterday, so callers such as upcoming
        // validate dates first.
        return (int) (Dates.epochDay(targetYmd) - Dates.epochDay(todayYmd));
    }
}
