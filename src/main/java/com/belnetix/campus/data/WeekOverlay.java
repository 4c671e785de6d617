/*
 * Computes one week's effective schedule by layering holiday rules and user adjustments over a
 * regular timetable that it never changes. build first walks the seven days of the requested week
 * through Holidays, marking whole days off and copying classes from a make-up source date. It then
 * walks timetable.adjusts, marking cancelled or moved-away sessions and adding copies of moved
 * sessions in their target week. Results live in public fields: cancelled is keyed by the
 * timetable's own Session objects, extras holds new copies, and two per-day arrays hold labels and
 * days off. matches and targetWeek are public so other code can apply the same adjustment rules.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 单周"有效课表"：在常规 Timetable 上叠加调课单（Timetable.Adjust）与
 * {@link Holidays} 节假日，算出某一周哪些课被取消、哪些课额外要上，以及各天的标签。
 *
 * <p>只读常规 {@code Timetable}，从不改动它。{@link #empty(int)} 给"本周无任何变化"的占位，
 * 避免调用方判 null。
 */
public final class WeekOverlay {

    /** 一节在本周被取消的课：原因标签 + 对应调课单 id。 */
    public static final class Mark {
        public final String label;     // "停课" / "已调走" / "放假"
        public final String adjustId;  // 对应 Adjust.id，找不到对应调课单时为 ""

        public Mark(String label, String adjustId) {
            this.label = label;
            this.adjustId = adjustId;
        }
    }

    /** 一节本周额外要讲的课，带来源标签与对应 Adjust.id（找不到对应调课单时为 ""）。 */
    public static final class Extra {
        public final Timetable.Course course;
        public final Timetable.Session session;
        public final String label;   // "调课" / "补课"
        public final String adjustId;
        public Extra(Timetable.Course course, Timetable.Session session, String label, String adjustId) {
            this.course = course;
            this.session = session;
            this.label = label;
            this.adjustId = adjustId;
        }
    }

    public final int week;
    /**
     * Keyed by object identity of the timetable's original sessions, so two sessions with equal
     * contents stay separate. A later put for the same session replaces an earlier mark.
     */
    public final Map<Timetable.Session, Mark> cancelled = new IdentityHashMap<>();
    /**
     * Filled in build order: holiday make-ups by day first, then moved sessions in adjustment
     * order. Each entry holds a fresh copy, never a timetable session.
     */
    public final List<Extra> extras = new ArrayList<>();
    /** index 1..7，本周该日的标签；null 表示普通日。 */
    public final String[] dayLabels = new String[8];
    /** index 1..7，true 表示整天不上课（放假）。 */
    public final boolean[] dayOff = new boolean[8];

    private WeekOverlay(int week) {
        this.week = week;
    }

    /** 本周无任何覆盖时用的占位，调用方免判空。 */
    public static WeekOverlay empty(int week) {
        return new WeekOverlay(week);
    }

    /**
     * dayOff is not checked because build never sets a day off without also setting that day's
     * label.
     */
    public boolean isEmpty() {
        if (!cancelled.isEmpty() || !extras.isEmpty()) return false;
        for (int d = 1; d <= 7; d++) if (dayLabels[d] != null) return false;
        return true;
    }

    /**
     * 构出第 {@code week} 周的有效课表：先按节假日标出放假与补课，再叠加本周的停课/调课单。
     *
     * @param timetable 常规课表。
     * @param baseDate  该课表的开学日期(ISO)；无效时不做节假日派生，仅应用调课单。
     * @param week      要渲染的第几周(1 基)。
     */
    public static WeekOverlay build(Timetable timetable, String baseDate, int week) {
        WeekOverlay o = new WeekOverlay(week);
        // A null timetable gives the same result as empty(week).
        if (timetable == null) return o;

        // ---- 0. 节假日：放假与补课驱动本周覆盖
        if (Dates.valid(baseDate)) {
            for (int d = 1; d <= 7; d++) {
                String iso = Dates.dateOf(baseDate, week, d);
                Holidays.Day day = Holidays.lookup(timetable, iso);
                if (day == null) continue;
                if (day.off) {
                    // 整天放假：本星期标签 + 当天全部课停课
                    o.dayOff[d] = true;
                    o.dayLabels[d] = day.label;
                    // Every session on that weekday that is active this week is marked. The mark
                    // carries the id of the first adjustment dated this day, or "" if there is
                    // none.
                    String dayAdjId = userAdjustId(timetable, iso);
                    for (Timetable.Course c : timetable.courses) {
                        for (Timetable.Session s : c.sessions) {
                            if (s.dayOfWeek == d && s.isActive(week)) {
                                o.cancelled.put(s, new Mark("放假", dayAdjId));
                            }
                        }
                    }
                } else if (Dates.valid(day.fromDate)) {
                    // 补课：把 fromDate 那天的课搬到本周第 d 天
                    int srcWeek = Dates.weekOf(baseDate, day.fromDate);
                    int srcDay = Dates.dayOfWeek(day.fromDate);
                    o.dayLabels[d] = "补" + Dates.cnDay(srcDay);
                    String makeupAdjId = userAdjustId(timetable, iso);
                    for (Timetable.Course c : timetable.courses) {
                        for (Timetable.Session s : c.sessions) {
                            if (s.dayOfWeek != srcDay || !s.isActive(srcWeek)) continue;
                            // 跳过已被停课/调课单取消的节次
                            if (findCancel(timetable, c, s, srcWeek) != null) continue;
                            // The copy is limited to this week only: week 5 gives weeks [5] and
                            // weeksRaw "5周", so it never appears in other weeks.
                            Timetable.Session moved = s.copy();
                            moved.dayOfWeek = d;
                            moved.weeks.clear();
                            moved.weeks.add(week);
                            moved.weeksRaw = week + "周";
                            // 该周的任课老师跟到目标周
                            String teacher = s.weekTeachers.get(srcWeek);
                            moved.weekTeachers.clear();
                            if (teacher != null) moved.weekTeachers.put(week, teacher);
                            o.extras.add(new Extra(c, moved, "补课", makeupAdjId));
                        }
                    }
                }
            }
        }

        // ---- 1. 叠加本周的调课单
        adjusts:
        for (Timetable.Adjust a : timetable.adjusts) {
            boolean isCancel = "cancel".equals(a.type);
            boolean isMove = "move".equals(a.type);
            // Adjustments of any other type are ignored here.
            if (!isCancel && !isMove) continue;

            // (a) 被取消/调走的原节次：标记 + 原因
            if (a.week == week) {
                for (Timetable.Course c : timetable.courses) {
                    if (!c.name.equals(a.name)) continue;
                    for (Timetable.Session s : c.sessions) {
                        if (!matches(a, s, week)) continue;
                        o.cancelled.put(s, new Mark(isCancel ? "停课" : "已调走", a.id));
                    }
                }
            }

            // (b) move 在目标周：把原 session 复制后挪到目标 (周,星期,时段)
            if (isMove && targetWeek(a) == week) {
                for (Timetable.Course c : timetable.courses) {
                    if (!c.name.equals(a.name)) continue;
                    for (Timetable.Session s : c.sessions) {
                        // Sources are matched against the adjustment's own week, not the week
                        // being rendered, because the class leaves that week and appears in the
                        // target week.
                        if (!matches(a, s, a.week)) continue;
                        Timetable.Session moved = s.copy();
                        // A toDay of 0 keeps the original weekday.
                        moved.dayOfWeek = a.toDay > 0 ? a.toDay : s.dayOfWeek;
                        // 优先用时间覆盖；否则用节次覆盖
                        if (a.hasToTime()) {
                            moved.timeStart = a.toTimeStart;
                            moved.timeEnd = a.toTimeEnd;
                        } else if (a.toStart > 0) {
                            int len = s.endSection - s.startSection; // 保留原课时长
                            moved.startSection = a.toStart;
                            // Without a usable toEnd, the original length is kept: a session over
                            // sections 3-4 moved with toStart 7 and toEnd 0 becomes 7-8. The clock
                            // times are then cleared, so only the new sections describe the slot.
                            moved.endSection = a.toEnd >= a.toStart ? a.toEnd : a.toStart + len;
                            moved.timeStart = "";
                            moved.timeEnd = "";
                        }
                        if (!a.toLocation.isEmpty()) moved.location = a.toLocation;
                        moved.weeks.clear();
                        moved.weeks.add(week);
                        moved.weeksRaw = week + "周";
                        String teacher = s.weekTeachers.get(a.week);
                        moved.weekTeachers.clear();
                        if (teacher != null) moved.weekTeachers.put(week, teacher);
                        o.extras.add(new Extra(c, moved, "调课", a.id));
                        // Only the first matching session is copied per adjustment. Further
                        // sessions matched by the same adjustment are still marked in (a) but get
                        // no extra.
                        continue adjusts; // 每条调课单只挪一次
                    }
                }
            }
        }
        return o;
    }

    /** 若该周 (course,session) 被某条 cancel/move 停课/调走了，返回该 Adjust；否则 null。 */
    private static Timetable.Adjust findCancel(Timetable t, Timetable.Course c, Timetable.Session s, int week) {
        // Applies the same filter as step 1(a), but for any week, and returns the first matching
        // adjustment.
        for (Timetable.Adjust a : t.adjusts) {
            if (!"cancel".equals(a.type) && !"move".equals(a.type)) continue;
            if (a.week != week) continue;
            if (!c.name.equals(a.name)) continue;
            if (matches(a, s, week)) return a;
        }
        return null;
    }

    /**
     * A session matches when it is active in the week, falls on a.day, and its section range
     * overlaps a.start..a.end. A day of 0 means any day, a start of 0 means any sections, and an
     * end below start means the single section start. For example, start 3 with end 0 matches a
     * session over sections 2-4 but not one over 5-6.
     */
    public static boolean matches(Timetable.Adjust a, Timetable.Session s, int week) {
        if (!s.isActive(week)) return false;
        if (a.day > 0 && s.dayOfWeek != a.day) return false;
        if (a.start > 0) {
            int end = a.end >= a.start ? a.end : a.start;
            if (s.endSection < a.start || s.startSection > end) return false;
        }
        return true;
    }

    /**
     * A toWeek of 0 means the move stays in the adjustment's own week.
     */
    public static int targetWeek(Timetable.Adjust a) {
        return a.toWeek > 0 ? a.toWeek : a.week;
    }

    /** 在调课单列表里找出日期为 date 的那条的 id；没有则返回 ""。 */
    private static String userAdjustId(Timetable t, String date) {
        // The first adjustment with that date wins, whatever its type.
        for (Timetable.Adjust a : t.adjusts) {
            if (date.equals(a.date)) return a.id;
        }
        return "";
    }
}
