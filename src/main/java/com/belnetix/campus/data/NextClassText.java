/*
 * Turns today's and tomorrow's DayPlan items into one reminder: a title, a detail line and an
 * optional countdown target. build decides the case from the items still remaining at nowMin: a
 * class in progress, the next class today, or tomorrow's first class when today is finished.
 * countdownLabel then turns the stored target minute into text for the current time. All times are
 * minutes since midnight.
 */
package com.belnetix.campus.data;

import java.util.List;

/**
 * 下一节课提醒的整段字——「正在上 / 下一节 / 明天第一节」标题 + 文字 + 倒数。
 * <p>
 * 没课时 {@link Notice#kind} = NONE，标题和文字为空串。
 */
public final class NextClassText {

    /**
     * Values for Notice.kind.
     */
    public static final int NONE = 0;
    public static final int CURRENT = 1;
    public static final int NEXT = 2;
    /** 明天第一节——今天已经没课了才出现 */
    public static final int TOMORROW = 3;

    private NextClassText() {
    }

    public static final class Notice {
        public int kind = NONE;
        public String title = "";
        public String text = "";
        /** 倒数的目标时刻（当天分钟数）；{@link #CURRENT} 时是下课时刻，-1 表示不显示倒数 */
        public int countdownMin = -1;
    }

    public static Notice build(List<DayPlan.Item> todayItems,
                               List<DayPlan.Item> tomorrowItems, int nowMin) {
        Notice notice = new Notice();
        // Only the first remaining item decides between in progress and upcoming. A second item is
        // only used for the "next" part of the text.
        List<DayPlan.Item> left = WidgetDay.remaining(todayItems, nowMin);
        if (!left.isEmpty()) {
            DayPlan.Item first = left.get(0);
            // A start at or before now means the class has already begun. For example, start 480
            // and now 500 gives CURRENT, and the countdown points to endMin.
            if (first.startMin <= nowMin) {
                notice.kind = CURRENT;
                notice.title = "正在上 · " + first.name;
                StringBuilder tail = new StringBuilder(Timetable.Session.formatHm(first.endMin))
                        .append(" 下课");
                if (!empty(first.location)) {
                    tail.append(" · ").append(first.location);
                }
                if (left.size() > 1) {
                    DayPlan.Item after = left.get(1);
                    tail.append(" · 下一节 ").append(Timetable.Session.formatHm(after.startMin))
                            .append(' ').append(after.name);
                }
                notice.text = tail.toString();
                notice.countdownMin = first.endMin;
                return notice;
            }
            notice.kind = NEXT;
            notice.title = "下一节 · " + first.name;
            notice.text = WidgetDay.line(first)
                    + (left.size() > 1 ? " · 今天还有 " + left.size() + " 门" : "");
            notice.countdownMin = first.startMin;
            // 超过一小时不显示倒数
            if (first.startMin - nowMin > WidgetDay.SOON_MIN) {
                notice.countdownMin = -1;
            }
            return notice;
        }
        // 今天没课了：显示明天第一节
        if (tomorrowItems != null && !tomorrowItems.isEmpty()) {
            DayPlan.Item first = tomorrowItems.get(0);
            notice.kind = TOMORROW;
            notice.title = "明天第一节 · " + first.name;
            notice.text = WidgetDay.line(first);
            notice.countdownMin = -1;
        }
        return notice;
    }

    /** 倒数的人话版，例如“还剩 35 分钟”“5 分钟后上课” */
    public static String countdownLabel(Notice notice, int nowMin) {
        if (notice == null || notice.countdownMin < 0) {
            return "";
        }
        // A negative difference becomes 0, so a class running past its end shows "还剩 0 分钟" rather
        // than a negative number.
        int diff = Math.max(0, notice.countdownMin - nowMin);
        return notice.kind == CURRENT
                ? "还剩 " + diff + " 分钟"
                : diff + " 分钟后上课";
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
