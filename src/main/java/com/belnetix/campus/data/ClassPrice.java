/*
 * Turns tuition into a joke about what one skipped class costs. parseTuition cleans the typed
 * amount, totalSections counts distinct (week, weekday, section) slots, perSection divides the
 * two, and teaseLine picks the priciest affordable unit and a template chosen by seed. All methods
 * are static and stateless, and they return 0 or an empty string on bad input.
 */
package com.belnetix.campus.data;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 「课价吐槽」：把学费换算成每节课的钱，再换算成吃的——
 * 那一节课不去，就等于倒了那么多钱。
 *
 * 全是纯函数，好单测。
 */
public final class ClassPrice {

    /** 单位及其单价：从便宜到贵排 */
    private static final String[] UNITS = {"瓶矿泉水", "个煎饼果子", "份食堂午饭", "杯奶茶", "杯咖啡", "张电影票"};
    /**
     * Parallel to UNITS by index, and it must stay ascending, because teaseLine keeps the last
     * index whose price fits.
     */
    private static final double[] PRICES = {2, 8, 12, 15, 25, 45};

    /** 模板：%s 填「N单位」，按 seed 取模选用 */
    private static final String[] TEMPLATES = {
            "翘掉这节 ≈ 倒掉%s",
            "赖床的代价 ≈ %s",
            "睡过这节 ≈ 把%s留在了被窝里",
            "这节不去 ≈ 白扔%s",
    };

    private ClassPrice() {}

    /** 是不是早八（从第 1 节开始、没自定义时间） */
    public static boolean isEarlyEight(Timetable.Session s) {
        return s != null && !s.hasCustomTime() && s.startSection == 1;
    }

    /**
     * 学费数值归一：去空白/逗号/¥/元，只认纯数字，拒非正数和 1e7 及以上。
     * @return 正有限数，非法返回 0
     */
    public static double parseTuition(String raw) {
        if (raw == null) return 0;
        String s = raw.replaceAll("[\\s,，¥￥元]", "");
        // Only digits with an optional fraction pass, so signs, exponents and words like NaN never
        // reach parseDouble. After the strip above, "¥ 5,000元" becomes "5000", but "1e5" gives 0.
        if (!s.matches("[0-9]+(\\.[0-9]+)?")) return 0;
        try {
            double v = Double.parseDouble(s);
            return (v > 0 && v < 1e7) ? v : 0;
        } catch (NumberFormatException e) { return 0; }
    }

    /** 每节课 = 学费 / 总节数；参数非法返回 0 */
    public static double perSection(double tuition, int totalSections) {
        if (!(tuition > 0) || totalSections <= 0) return 0;
        return tuition / totalSections;
    }

    /**
     * 换算成吃的：取单价不超过每节课钱的最贵单位，四舍五入算份数，不够 1 份也给 1。
     * @param seed 用于选模板
     * @return 如「翘掉这节 ≈ 倒掉一张电影票」
     */
    public static String teaseLine(double perSection, long seed) {
        if (!(perSection > 0)) return "";
        int idx = 0;
        // Keeps the last fitting price: 30 per class lands on 25, and anything under 2 stays at
        // index 0.
        for (int i = 0; i < PRICES.length; i++) if (PRICES[i] <= perSection) idx = i;
        // 30/25 = 1.2 rounds to 1, and 0.4/2 = 0.2 rounds to 0, so max forces at least one unit.
        long qty = Math.max(1, Math.round(perSection / PRICES[idx]));
        String meat = (qty == 1 ? "一" : String.valueOf(qty)) + UNITS[idx];
        String tpl = TEMPLATES[(int) Math.floorMod(seed, TEMPLATES.length)];
        return String.format(Locale.ROOT, tpl, meat);
    }

    /** 一学期按（周, 星期, 节次）去重后的总节数；课表为空或总周数小于 1 返回 0 */
    public static int totalSections(Timetable tt, int totalWeeks) {
        if (tt == null || tt.courses == null || totalWeeks < 1) return 0;
        Set<Long> seen = new HashSet<>();
        for (Timetable.Course c : tt.courses) {
            for (Timetable.Session s : c.sessions) {
                int end = Math.max(s.startSection, s.endSection);
                for (int w = 1; w <= totalWeeks; w++) {
                    if (!s.isActive(w)) continue;
                    for (int n = s.startSection; n <= end; n++) {
                        // The key packs week, weekday and section into one long, so sessions
                        // sharing a slot are counted once.
                        seen.add((w * 8L + s.dayOfWeek) * 1000L + n);
                    }
                }
            }
        }
        return seen.size();
    }

    /** 数字美化：<100 保留 1 位小数，≥100 取整 */
    public static String yuan(double v) {
        return v < 100 ? String.format(Locale.US, "%.1f", v) : String.valueOf(Math.round(v));
    }
}
