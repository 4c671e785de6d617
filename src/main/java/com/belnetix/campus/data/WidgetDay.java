/*
 * Turns a day's class list into the widget's card model. build returns a message card for each
 * non-OK state. Otherwise it keeps today's classes that have not yet ended and makes up to a
 * width-dependent number of chips. It marks ongoing and next-up countdowns and folds the hidden
 * count into the last chip, falling back to tomorrow's first class when nothing remains.
 * nextRefreshMin tells the caller when the result next changes, and countdownText turns chip
 * fields into text at display time.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 桌面小组件的纯数据层：把当天的课（{@code List<DayPlan.Item>}）整理成卡片视图模型，
 * 并给出倒计时文字、下一次刷新时刻与宽度档位。
 *
 * <p>状态 {@code state}：
 * <ul>
 *   <li>{@link #NO_TIMETABLE} 没有课表</li>
 *   <li>{@link #NO_START} 不知道开学日期</li>
 *   <li>{@link #BEFORE} 还没开学</li>
 *   <li>{@link #OK} 正常态</li>
 *   <li>{@link #AFTER} 本学期的课已上完</li>
 * </ul>
 */
public final class WidgetDay {

    public static final int NO_TIMETABLE = 1;
    public static final int NO_START = 2;
    public static final int BEFORE = 3;
    public static final int OK = 0;
    public static final int AFTER = 4;

    /** 距上课分钟 ≤ 它时显示临近倒计时。 */
    public static final int SOON_MIN = 60;

    private WidgetDay() {}

    /** 宽度档位。 */
    public static final int WIDE = 0;
    public static final int MID = 1;
    public static final int NARROW = 2;

    /** 一节课卡。 */
    public static final class Chip {
        public static final int CD_NONE = 0;
        public static final int CD_LEFT = 1;
        public static final int CD_SOON = 2;
        /** 颜色索引。 */
        public int colorIndex;
        /** 降雨等级。 */
        public int rainLevel;
        public boolean ongoing;
        /** 课名。 */
        public String name = "";
        /** 时间（宽档含地点）；窄档有倒计时时清空。 */
        public String line = "";
        /** 右端标签：空 / "进行中" / "明天" / +N。 */
        public String tag = "";
        /** 倒计时类型：{@link #CD_NONE} 无 / {@link #CD_LEFT} 进行中剩余 / {@link #CD_SOON} 临近上课 */
        public int cdKind = CD_NONE;
        /**
         * The minute of day the countdown runs toward: the class end for CD_LEFT, the class start
         * for CD_SOON, or -1 when there is none.
         */
        public int cdMin = -1;
    }

    /** 小组件卡片。 */
    public static final class Card {
        /** 主句。 */
        public String title = "";
        /** 主句中数字的 [start,end) 索引；无数字为 -1。 */
        public int numStart = -1, numEnd = -1;
        /** 日期行，如 "7.13 / 第2周" 或 "7.11 周六"。 */
        public String sub = "";
        public final List<Chip> chips = new ArrayList<>();
        /** 未显示的课数（非 0 时 chips 末项 tag 已带 "+N"）。 */
        public int more;
        /** 提示小字。 */
        public String note = "";
    }

    /** 倒计时文字：进行中显示剩余分钟，临近显示多少分钟后上课。 */
    public static String countdownText(int kind, int cdMin, int nowMin) {
        // Negative differences clamp to 0, so a stale countdown shows 0 minutes rather than a
        // negative number.
        int d = Math.max(0, cdMin - nowMin);
        if (kind == Chip.CD_LEFT) return "还剩 " + d + " 分钟";
        if (kind == Chip.CD_SOON) return d + " 分钟后上课";
        return "";
    }

    /** 2026-07-13 → "7.13"；解析失败原样返回。 */
    public static String dot(String isoDate) {
        String[] p = isoDate == null ? new String[0] : isoDate.split("-");
        if (p.length != 3) return isoDate == null ? "" : isoDate;
        try {
            // Only the month is parsed as a number, so "2026-07-05" gives "7.05"; the day part is
            // kept as written.
            return Integer.parseInt(p[1]) + "." + p[2];
        } catch (NumberFormatException e) {
            return isoDate;
        }
    }

    /** 宽档的课卡行：时段 + 地点。 */
    public static String line(DayPlan.Item it) {
        String s = Timetable.Session.formatHm(it.startMin)
                + " - " + Timetable.Session.formatHm(it.endMin);
        return it.location == null || it.location.isEmpty() ? s : s + "  " + it.location;
    }

    /** 中、窄档的课卡行：仅时段。 */
    public static String timeRange(DayPlan.Item it) {
        return Timetable.Session.formatHm(it.startMin)
                + " - " + Timetable.Session.formatHm(it.endMin);
    }

    /**
     * 下一个时间拐点的分钟（课的开始或结束）；今日无后续拐点 ⇒ -1。
     */
    public static int nextBoundary(List<DayPlan.Item> today, int nowMin) {
        if (today == null) return -1;
        int best = -1;
        for (DayPlan.Item it : today) {
            // Both starts and ends after nowMin count, so a class that has started but not ended
            // contributes its end.
            if (it.startMin > nowMin && (best < 0 || it.startMin < best)) best = it.startMin;
            if (it.endMin > nowMin && (best < 0 || it.endMin < best)) best = it.endMin;
        }
        return best;
    }

    /**
     * 下一次刷新的分钟：下一个拐点与"某节课开始前 60 分钟"中最早的那个。
     */
    public static int nextRefreshMin(List<DayPlan.Item> today, int nowMin) {
        int b = nextBoundary(today, nowMin);
        if (today == null) return b;
        for (DayPlan.Item it : today) {
            // For example, with a class at 600 and now at 500, the next boundary is 600, but 540
            // starts the soon countdown, so the refresh is at 540.
            int soon = it.startMin - SOON_MIN;
            if (soon > nowMin && (b < 0 || soon < b)) b = soon;
        }
        return b;
    }

    /** 今天尚未结束的课。 */
    public static List<DayPlan.Item> remaining(List<DayPlan.Item> today, int nowMin) {
        ArrayList<DayPlan.Item> out = new ArrayList<>();
        if (today == null) return out;
        // Keeps ongoing classes too, in the given list order.
        for (DayPlan.Item it : today) if (it.endMin > nowMin) out.add(it);
        return out;
    }

    /**
     * 显示宽度 → 档位：≥230×scale 为 WIDE，≥185×scale 为 MID，否则 NARROW；
     * 宽度未知（≤0）时按 WIDE。scale 小于 1 时按 1 计。
     */
    public static int widthLevel(int widthDp, float scale) {
        // For example, a scale of 1.2 needs 276 for WIDE and 222 for MID.
        float s = Math.max(1f, scale);
        if (widthDp <= 0) return WIDE;
        if (widthDp >= 230f * s) return WIDE;
        if (widthDp >= 185f * s) return MID;
        return NARROW;
    }

    /**
     * @param state    见类注释。
     * @param rawDate  当天日期(ISO)。
     * @param weekNow  当前周次。
     * @param openDate 开学日期，用于 BEFORE 的提示。
     * @param maxShown 最多显示几节课。
     */
    public static Card build(int state, String rawDate, int weekNow, String openDate,
                             List<DayPlan.Item> todayAll, List<DayPlan.Item> tomorrow,
                             int nowMin, int maxShown) {
        // Uses the WIDE layout.
        return build(state, rawDate, weekNow, openDate, todayAll, tomorrow, nowMin, maxShown, WIDE);
    }

    /**
     * 宽度感知重载：width 为 WIDE/MID/NARROW；NARROW 时最多显示 2 节课并用更短的文字。
     */
    public static Card build(int state, String rawDate, int weekNow, String openDate,
                             List<DayPlan.Item> todayAll, List<DayPlan.Item> tomorrow,
                             int nowMin, int maxShown, int width) {
        Card c = new Card();
        String cnToday = Dates.cnDay(Dates.dayOfWeek(rawDate));
        // The week number is shown only in the OK state with a real week. Otherwise the weekday
        // name is shown, if known.
        c.sub = (state == OK && weekNow >= 1)
                ? dot(rawDate) + " / 第" + weekNow + "周"
                : dot(rawDate) + (cnToday.isEmpty() ? "" : " " + cnToday);
        // Unknown state values fall through to the OK layout, the same as OK itself.
        switch (state) {
            case NO_TIMETABLE:
                c.title = "还没有课表";
                c.note = "打开烫梨同步一下，这里就会列出今天的课";
                return c;
            case NO_START:
                c.title = "还不知道哪天开学";
                c.note = "在烫梨里设一下开学日期就能显示";
                return c;
            case BEFORE:
                c.title = "还没开学";
                c.note = Dates.valid(openDate)
                        ? "开学见，第 1 周从 " + dot(openDate) + " 开始" : "开学见";
                return c;
            case AFTER:
                c.title = "这学期的课上完啦";
                c.note = "放假愉快，新学期课表同步后会显示在这";
                return c;
            default:
                break;
        }

        // A maxShown below 1 still shows one class.
        int limit = Math.max(1, maxShown);
        if (width == NARROW) limit = Math.min(limit, 2);
        List<DayPlan.Item> rem = remaining(todayAll, nowMin);
        if (!rem.isEmpty()) {
            String dayPrefix = cnToday.isEmpty() ? "" : cnToday + " · ";
            String pre = width == NARROW ? dayPrefix + "还有 " : "今日" + cnToday + "，还有 ";
            String n = String.valueOf(rem.size());
            c.title = pre + n + (width == NARROW ? " 门" : " 门课要上");
            // Marks the count's index range inside title. For example, NARROW with no weekday name
            // gives pre "还有 " of length 3; a count of 4 then gives [3,4).
            c.numStart = pre.length();
            c.numEnd = pre.length() + n.length();
            int shown = Math.min(limit, rem.size());
            c.more = rem.size() - shown;
            boolean gotNext = false;
            for (int i = 0; i < shown; i++) {
                DayPlan.Item it = rem.get(i);
                Chip ch = chip(it, width);
                // rem only holds classes with endMin > nowMin, so startMin <= nowMin means the
                // class is under way.
                boolean ongoing = it.startMin <= nowMin;
                ch.ongoing = ongoing;
                if (ongoing) {
                    ch.tag = width == NARROW ? "" : "进行中";
                    ch.cdKind = Chip.CD_LEFT;
                    ch.cdMin = it.endMin;
                } else if (!gotNext) {
                    // 只有下一节未开始的课可能显示临近倒计时
                    gotNext = true;
                    // Only within SOON_MIN minutes; a first upcoming class that starts later gets
                    // no countdown.
                    if (it.startMin - nowMin <= SOON_MIN) {
                        ch.cdKind = Chip.CD_SOON;
                        ch.cdMin = it.startMin;
                    }
                }
                // Narrow chips show countdown text in place of the time line.
                if (width == NARROW && ch.cdKind != Chip.CD_NONE) ch.line = "";
                c.chips.add(ch);
            }
            if (c.more > 0) {
                // 未显示的课数并入最后一张课卡的 tag
                Chip last = c.chips.get(c.chips.size() - 1);
                // For example, a last tag of "进行中" with 2 hidden classes becomes "进行中 · +2"; an
                // empty tag becomes "+2".
                last.tag = last.tag.isEmpty() ? "+" + c.more : last.tag + " · +" + c.more;
            }
            return c;
        }

        // Distinguishes a day without classes from one whose classes have all ended.
        c.title = todayAll == null || todayAll.isEmpty() ? "今天没课" : "今天的课上完了";

        if (tomorrow == null || tomorrow.isEmpty()) {
            c.note = "明天也没课，好好休息";
            return c;
        }
        // Only the first item of tomorrow's list is shown, and it gets no countdown.
        Chip next = chip(tomorrow.get(0), width);
        next.tag = "明天";
        c.chips.add(next);
        return c;
    }

    /** 宽档走 line 行（含地点），中、窄档走 timeRange 行。 */
    private static Chip chip(DayPlan.Item it, int width) {
        Chip c = new Chip();
        c.name = it.name;
        c.line = width == WIDE ? line(it) : timeRange(it);
        c.colorIndex = it.colorIndex;
        c.rainLevel = it.rainLevel;
        return c;
    }
}
