/*
 * Builds one date's class list and answers, for a minute of day supplied by the caller, which
 * class is on, which comes next and whether the day is over. of() resolves the week and weekday
 * through Dates and applies that week's WeekOverlay cancellations and extras. It converts each
 * session with item() against the starts/ends bell schedule, then sorts by start time. current,
 * next and doneFor scan that sorted list.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 某一天的课程安排。纯函数、无副作用、不碰系统时钟——「现在」永远是外部传进来的分钟数。
 */
public final class DayPlan {

    /** 今天的一节课，分钟数好做区间比较 */
    public static final class Item {
        public String name = "";
        /** 上课地点，没有就空 */
        public String location = "";
        /** 起止分钟数，左闭右开：起包含、止不包含 */
        public int startMin;
        public int endMin;
        public int colorIndex;
        /** 第几节（"第3节" 或 "3-4节"），便于界面显示；自定义时间的课为空 */
        public String sections = "";
        /** 降雨等级 */
        public int rainLevel;
        /** 调课/临时加的课标签，普通课空 */
        public String tag = "";

        /** 起止文字，24 小时制 */
        public String timeLabel() {
            return Timetable.Session.formatHm(startMin) + "-" + Timetable.Session.formatHm(endMin);
        }
    }

    private DayPlan() {}

    /**
     * 取 date 这天（ymd）的课表，按开始时间排序。日期非法、周次小于 1 或没课返回空列表。
     */
    public static List<Item> of(Timetable tt, String semesterStartYmd, String date,
                                int[] starts, int[] ends) {
        List<Item> out = new ArrayList<>();
        if (tt == null || !Dates.valid(semesterStartYmd) || !Dates.valid(date)) return out;
        int week = Dates.weekOf(semesterStartYmd, date);
        if (week < 1) return out;
        int dow = Dates.dayOfWeek(date);
        // Built once per call for this week, and both its cancellations and its extras are applied
        // below.
        WeekOverlay ov = WeekOverlay.build(tt, semesterStartYmd, week);
        for (Timetable.Course c : tt.courses) {
            for (Timetable.Session s : c.sessions) {
                if (s.dayOfWeek != dow || !s.isActive(week)) continue;
                // 停课的跳过
                if (ov.cancelled.containsKey(s)) continue;
                Item it = item(c, s, starts, ends);
                if (it != null) out.add(it);
            }
        }
        // 调课搬过来/临时加的课也列入当天，并带上标签
        for (WeekOverlay.Extra e : ov.extras) {
            if (e.session.dayOfWeek != dow) continue;
            Item it = item(e.course, e.session, starts, ends);
            if (it == null) continue;
            it.tag = e.label != null ? e.label : "";
            out.add(it);
        }
        // Equal start times fall back to name order, so the result does not depend on the order of
        // courses in tt.
        Collections.sort(out, (a, b) -> a.startMin != b.startMin
                ? Integer.compare(a.startMin, b.startMin) : a.name.compareTo(b.name));
        return out;
    }

    /** 把一节 Session 转成 Item（自定义时间用其 HH:MM；否则按节次查作息表）。非法（节次越界/时间反向）返回 null */
    private static Item item(Timetable.Course c, Timetable.Session s, int[] starts, int[] ends) {
        Item it = new Item();
        it.name = c.name != null ? c.name : "";
        it.location = s.location != null ? s.location.trim() : "";
        it.colorIndex = c.colorIndex;
        if (s.hasCustomTime()) {
            it.startMin = Timetable.Session.minutesOf(s.timeStart);
            it.endMin = Timetable.Session.minutesOf(s.timeEnd);
        } else {
            // 节次合法性：startSection>=1 且不越出作息表，否则返回 null
            int sec0 = s.startSection, sec1 = Math.max(s.startSection, s.endSection);
            // The bell arrays are indexed by section number, so index 0 is unused; for example,
            // arrays of length 13 allow sections 1 to 12.
            if (sec0 < 1 || sec1 >= starts.length || sec1 >= ends.length) return null;
            it.startMin = starts[sec0];
            it.endMin = ends[sec1];
            // Sections 3 to 4 give "3-4节". A reversed range such as 5 to 2 was clamped above and
            // shows "第5节".
            it.sections = sec0 == sec1 ? "第" + sec0 + "节" : sec0 + "-" + sec1 + "节";
        }
        // 本质合法性：start 负或 end<=start 是脏数据，丢弃而非显示垃圾时间
        if (it.startMin < 0 || it.endMin <= it.startMin) return null;
        return it;
    }

    /** now(分钟,0-1439) 正在上的课；不在课内（课间/午休/放学后）返回 null */
    public static Item current(List<Item> items, int nowMinutes) {
        for (Item it : items) {
            // Returns the first hit in list order, so with overlapping classes the
            // earliest-starting one wins. The end is exclusive, so at minute 580 a class ending at
            // 580 is no longer current.
            if (it.startMin <= nowMinutes && nowMinutes < it.endMin) return it;
        }
        return null;
    }

    /** now 之后第一节没开始的课；没有（今天全上完）返回 null */
    public static Item next(List<Item> items, int nowMinutes) {
        for (Item it : items) {
            // Relies on the ascending sort from of(). The strict comparison means a class starting
            // exactly now is reported by current, not here.
            if (it.startMin > nowMinutes) return it;
        }
        return null;
    }

    /** 今天是不是"课全上完了"：没有一节还没结束——用"结束"而非"开始"判，上课途中不误报"下课啦" */
    public static boolean doneFor(List<Item> items, int nowMinutes) {
        // An empty list counts as done.
        for (Item it : items) if (it.endMin > nowMinutes) return false;
        return true;
    }
}
