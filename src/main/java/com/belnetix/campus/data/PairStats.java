/*
 * Compares two people's timetables for one week entirely in memory. compute first flattens each
 * timetable into a day-by-section grid with grid. It then walks both grids cell by cell to count
 * the union, the intersection and the same-building cells, using building to reduce each location
 * to a building name. It picks the most frequent shared building and calls commonFree per day to
 * find shared meal gaps. title runs last because it reads every count filled in before it. All
 * methods are static and share no state, and section arrays are indexed from 1.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 双人对照：拿两人各自的课表，
 * 重叠度、同楼、一起吃饭的日子，全在本机算。
 *
 * 设计契约：
 *  - 本类是纯逻辑层：不碰 Android（Context/Uri/View 一律不许出现），
 *    输入是课表 Timetable + 时间网格，输出是一个 Result 对象。
 *  - 节次下标从 1 开始，0 号位不用。
 *
 * 已知局限：
 *  - 重叠度是「按节次算」（同周 同 dayOfWeek 同 节次 都有课才算重合），
 *    没做跨周的加权。
 *  - 「饭点可约」是「两人在饭点窗口内的共同连续空档 ≥ MEAL_MIN」这个启发式窗口，
 *    不看楼栋远近。
 */
public final class PairStats {

    /** 饭点连续空档阈值：两人在饭点窗口内有 ≥ 这么多分钟连着都空才算「能约饭」。 */
    public static final int MEAL_MIN = 40;
    /** 午餐窗口（分钟制：起）：660 = 11:00。 */
    public static final int LUNCH_FROM = 660;
    /** 午餐窗口（分钟制：止）：840 = 14:00。 */
    public static final int LUNCH_TO = 840;
    /** 晚餐窗口（分钟制：起）：1020 = 17:00。 */
    public static final int DINNER_FROM = 1020;
    /** 晚餐窗口（分钟制：止）：1170 = 19:30。 */
    public static final int DINNER_TO = 1170;

    private PairStats() {}

    /** 全部结论，UI 只管读字段、画一张卡片。 */
    public static final class Result {
        /** 本次比对用的周次（原样回显给 UI）。 */
        public int week;
        /** 我这周有课的 (day×section) 格子数（去重：同格放一门算一格）。 */
        public int mySections;
        /** 对方这周有课的 (day×section) 格子数。 */
        public int theirSections;
        /** 两人都有课的 (day×section) 格子数（交集）。 */
        public int both;
        /** 任一人有课的格子数（并集，用来算百分比的分母）。 */
        public int either;
        /** 重叠度：both * 100 / either，0~100。either==0 时为 0。 */
        public int overlapPct;
        /** 同楼格子数：两人同 dayOfWeek/节次 都有课时，楼栋相同才计入。 */
        public int sameBuildingSections;
        /** 同楼格子里最常见的楼栋（如"质量楼"），没有则为空串。 */
        public String topBuilding = "";
        /** 两人在午餐窗口内共同连续空档 ≥ MEAL_MIN 的日子（1=周一..7=周日），可约午饭。 */
        public List<Integer> lunchDays = new ArrayList<>();
        /** 同上，晚餐窗口。 */
        public List<Integer> dinnerDays = new ArrayList<>();
        /** 称号，如「干饭搭子认证」。 */
        public String title = "";
        /** 一句锐评副标题。 */
        public String subtitle = "";
    }

    /**
     * 把一节课的地点抽「楼栋」——取到第一个数字之前的部分，
     * 并剥掉「(第一教学楼)」这类括号前缀、去掉末尾分隔符。
     * "质量楼-314"→"质量楼"；"(第一教学楼)5234"→""；"素质楼A101#"→"素质楼A"。
     */
    public static String building(String location) {
        // Null yields an empty building, which compute treats as never matching another building.
        if (location == null) return "";
        String loc = location.trim();
        // 剥掉开头的括号前缀（半角或全角括号）
        loc = loc.replaceAll("^[(（][^)）]*[)）]", "").trim();
        // 形如「3-301」「A3-301」的门牌：取横线前的楼号
        java.util.regex.Matcher dash = java.util.regex.Pattern
                .compile("^([A-Za-z]*\\d+)\\s*[-－—]\\s*\\d+").matcher(loc);
        // Only a Latin-letter-plus-digit prefix before a dash counts here, e.g. "a3 - 301" returns
        // "A3"; names starting with other text fall through to the digit scan below.
        if (dash.find()) return dash.group(1).toUpperCase(java.util.Locale.ROOT);
        // Scan to the first digit; for "(第一教学楼)5234" the bracket prefix is already stripped, so
        // the loop stops at 0 and the result is empty.
        int i = 0;
        while (i < loc.length() && !Character.isDigit(loc.charAt(i))) i++;
        // 纯楼名（无数字）就原样留；有数字则只保留数字前部分
        return loc.substring(0, i)
                .replaceAll("[\\s\\-－—_#]+$", "")
                .trim();
    }

    /**
     * 在 [dayFrom, dayTo) 这一天的分钟范围里，找两人「都没课」的**最长连续空档**（分钟）。
     */
    public static int commonFree(String[] mine, String[] theirs, int[] secStart, int[] secEnd,
                                 int dayFrom, int dayTo) {
        // Each slot of busy stands for one minute of the window; the lunch window 660..840 gives
        // 180 slots.
        int total = dayTo - dayFrom;
        boolean[] busy = new boolean[total];
        for (int s = 1; s < mine.length && s < secStart.length && s < secEnd.length; s++) {
            // A minute is blocked if either person has class, so a section is skipped only when
            // both cells are null; an empty-string location still counts as a class.
            if (mine[s] == null && theirs[s] == null) continue;
            int from = Math.max(dayFrom, secStart[s]);
            int to = Math.min(dayTo, secEnd[s]);
            // Sections are clipped to the window, so a section ending before dayFrom gives from >
            // to and marks nothing. E.g. a section 690..735 in the lunch window marks slots
            // 30..74, leaving free runs of 30 and 105 minutes, so the result is 105.
            for (int m = from; m < to; m++) busy[m - dayFrom] = true;
        }
        int run = 0;
        int best = 0;
        for (int i = 0; i < total; i++) {
            // One pass tracks the current free run and the longest run seen so far.
            if (busy[i]) run = 0; else run++;
            if (run > best) best = run;
        }
        return best;
    }

    /** 把一个人某周的课按「周几 × 节次」摊成格子，地点存格子里。 */
    public static String[][] grid(Timetable t, int week, int maxSection) {
        // Row 0 and column 0 stay unused, so days 1..7 and sections 1..maxSection index directly;
        // a null timetable yields an all-null grid, meaning no classes at all.
        String[][] g = new String[8][maxSection + 1];
        if (t == null || t.courses == null) return g;
        for (Timetable.Course c : t.courses) {
            for (Timetable.Session s : c.sessions) {
                // Sessions with a weekday outside 1..7 or inactive in this week are ignored.
                if (s.dayOfWeek < 1 || s.dayOfWeek > 7 || !s.isActive(week)) continue;
                // The section range is clipped to 1..maxSection, so a session starting past the
                // last known section adds nothing.
                for (int k = Math.max(1, s.startSection); k <= Math.min(maxSection, s.endSection); k++) {
                    // The first non-empty location wins a cell, but an empty one may be replaced
                    // by a later session's location; null locations are stored as "" so the cell
                    // still reads as occupied.
                    if (g[s.dayOfWeek][k] == null || g[s.dayOfWeek][k].isEmpty()) {
                        g[s.dayOfWeek][k] = s.location == null ? "" : s.location;
                    }
                }
            }
        }
        return g;
    }

    /**
     * 主入口：算两人对照。
     *
     * @param mine        我的课表
     * @param theirs      对方课表
     * @param week        本次比对用的周次，回显到 Result.week
     * @param daysInRange 算饭点的天数（从周一起，限制在 1..7）
     * @param secStart    各节开始分钟（下标 = 节次）
     * @param secEnd      各节结束分钟
     */
    public static Result compute(Timetable mine, Timetable theirs,
                                 int week, int daysInRange, int[] secStart, int[] secEnd) {
        Result r = new Result();
        r.week = week;
        // The section count is the shorter time array minus the unused slot 0; arrays of length 13
        // give sections 1..12.
        int maxSec = Math.max(0, Math.min(secStart.length, secEnd.length) - 1);
        String[][] a = grid(mine, week, maxSec);
        String[][] b = grid(theirs, week, maxSec);

        Map<String, Integer> buildingCount = new HashMap<>();
        // 周一到周日（1..7）
        for (int d = 1; d <= 7; d++) {
            for (int s = 1; s <= maxSec; s++) {
                boolean ma = a[d][s] != null;
                boolean mb = b[d][s] != null;
                if (ma) r.mySections++;
                if (mb) r.theirSections++;
                if (ma || mb) r.either++;
                if (ma && mb) r.both++;
                // 同楼：取地点的楼栋部分比较
                if (ma && mb) {
                    String ba = building(a[d][s]);
                    String bb = building(b[d][s]);
                    // Empty building names never match, so cells whose location had no building
                    // part are not counted as the same building.
                    if (!ba.isEmpty() && ba.equals(bb)) {
                        r.sameBuildingSections++;
                        buildingCount.merge(ba, 1, Integer::sum);
                    }
                }
            }
        }
        // Rounded percentage, e.g. both 3 and either 8 give 37.5, which rounds to 38.
        r.overlapPct = r.either == 0 ? 0 : Math.round(r.both * 100f / r.either);

        // 次数最多的楼栋；次数相同取字典序较小的
        int topCount = 0;
        for (Map.Entry<String, Integer> e : buildingCount.entrySet()) {
            // Counts are at least 1, so the first entry always beats the initial 0; on equal
            // counts the key is compared with the current leader, so the result does not depend on
            // HashMap iteration order.
            if (e.getValue() > topCount
                    || (e.getValue() == topCount && e.getKey().compareTo(r.topBuilding) < 0)) {
                topCount = e.getValue();
                r.topBuilding = e.getKey();
            }
        }

        // 午饭/晚饭：前 daysInRange 天（至少 1 天、至多 7 天）各算两人共同连续空档 ≥ MEAL_MIN 的日子
        for (int day = 1; day <= Math.max(1, Math.min(7, daysInRange)); day++) {
            int lunchFree = commonFree(a[day], b[day], secStart, secEnd, LUNCH_FROM, LUNCH_TO);
            if (lunchFree >= MEAL_MIN) r.lunchDays.add(day);
            int dinnerFree = commonFree(a[day], b[day], secStart, secEnd, DINNER_FROM, DINNER_TO);
            if (dinnerFree >= MEAL_MIN) r.dinnerDays.add(day);
        }

        // ===== 称号：roast 风格，按优先级匹配 =====
        title(r);
        return r;
    }

    /**
     * 称号 + 锐评副标题：按优先级从高到低查一遍，先中先定。
     * roast 风格：短、狠、有梗。
     */
    private static void title(Result r) {
        // meal totals lunch and dinner days and only affects the final fallback subtitle.
        int meal = r.lunchDays.size() + r.dinnerDays.size();
        if (r.either == 0) {
            r.title = "两张白纸";
            r.subtitle = "这周谁都没课，约就完事了";
        } else if (r.theirSections == 0) {
            r.title = "等 TA 交课表";
            r.subtitle = "对方的课表还是空的，先让 TA 同步一下再来";
        } else if (r.mySections == 0) {
            r.title = "先交你的课表";
            r.subtitle = "你的课表还是空的，先去同步一下再来";
        } else if (r.overlapPct >= 60) {
            r.title = "连体婴课表";
            r.subtitle = "上课在一起，下课也在一起";
        } else if (r.sameBuildingSections >= 4) {
            r.title = "教学楼室友";
            r.subtitle = "同一栋楼里，各自努力";
        } else if (r.lunchDays.size() >= 4) {
            r.title = "干饭搭子认证";
            r.subtitle = r.overlapPct >= 30
                    ? "一半的课一起熬，饭也一起吃"
                    : "课不一样，饭点一样";
        } else if (r.overlapPct >= 30) {
            r.title = "半个同桌";
            r.subtitle = "一半的课，一起熬";
        } else if (r.overlapPct >= 10) {
            r.title = "偶尔擦肩";
            r.subtitle = "走廊里点个头的交情";
        } else {
            r.title = "平行宇宙";
            r.subtitle = meal > 0 ? "课表不相交，饭点还能见" : "你上课我下课，完美错开";
        }
    }
}
