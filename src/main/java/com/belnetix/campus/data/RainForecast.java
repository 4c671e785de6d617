/*
 * Holds hourly rain probability and rainfall per date and hour, parsed from forecast JSON, and
 * answers whether a time window will see rain. url builds the request that matches parse. query
 * reads the stored hours, rates them with levelOf and returns an immutable Hit, whose level
 * selects the text and the streak and glow values. Freshness is measured from fetchedAt:
 * needsRefresh after 3 hours, and isExpired after 18 hours or when no data is held. An expired
 * forecast answers every query with NONE_HIT.
 */
package com.belnetix.campus.data;

/**
 * open-meteo 逐小时降水概率/雨量的解析结果，按「日期 + 小时」存放，只在内存里。
 * 不依赖 Android，本类只接受一段已经取回来的 JSON 文本。
 */
public final class RainForecast {

    /** 刷新间隔：3 小时。 */
    public static final long REFRESH_MS = 10_800_000L;
    /** 数据过期点：18 小时。 */
    public static final long EXPIRE_MS = 64_800_000L;

    // === 下雨等级（取 max(概率分档, 雨量分档)） ===
    public static final int NONE = 0;
    public static final int LIGHT = 1; // 小雨
    public static final int MID = 2;   // 中雨
    public static final int HEAVY = 3; // 大雨/暴雨

    /** 日期 "yyyy-MM-dd" → 24 个小时格。 */
    private final java.util.Map<String, HourSlot[]> days = new java.util.HashMap<>();
    /**
     * A value of zero or less counts as never fetched in both freshness checks.
     */
    private final long fetchedAt;

    private RainForecast(long fetchedAt) { this.fetchedAt = fetchedAt; }

    public long fetchedAt() { return fetchedAt; }

    /** 是否没有任何小时数据。 */
    public boolean isEmpty() {
        return days.isEmpty();
    }

    public boolean isExpired(long nowMs) {
        // The strict > means a forecast exactly 18 hours old is not yet expired, whereas
        // needsRefresh uses >= and fires at exactly 3 hours.
        return fetchedAt <= 0 || nowMs - fetchedAt > EXPIRE_MS || days.isEmpty();
    }

    public boolean needsRefresh(long nowMs) {
        return fetchedAt <= 0 || nowMs - fetchedAt >= REFRESH_MS;
    }

    /**
     * 构造 open-meteo forecast 的 URL（与 {@link #parse} 配对）。
     * 参数：
     *  - hourly=precipitation_probability,precipitation：逐小时降水概率 + 降水量
     *  - forecast_days=7：取 7 天
     *  - timezone=Asia/Shanghai：返回的 time 是北京时间
     */
    public static String url(double lat, double lon) {
        // Locale.US keeps a decimal point whatever the device locale is; %.2f rounds the
        // coordinates, so 28.12345 becomes 28.12.
        return String.format(java.util.Locale.US,
                "https://api.open-meteo.com/v1/forecast?latitude=%.2f&longitude=%.2f"
                        + "&hourly=precipitation_probability,precipitation&forecast_days=7"
                        + "&timezone=Asia/Shanghai",
                lat, lon);
    }

    /**
     * 解析 open-meteo forecast JSON 成 RainForecast。输入容错：空/非法 JSON、缺 hourly、
     * probability 与 precipitation 缺失或为 null（按"该小时无降水信号"处理）、
     * time 格式不符（非 "yyyy-MM-ddTHH:mm"）——全部就地跳过/返回 null，不抛。
     * 因为 时区=Asia/Shanghai，time 字符串本身就是本地时间，substring(0,10)+substring(11,13)
     * 直接取到"日期 + 小时"，不做任何时区转换。
     */
    public static RainForecast parse(String json, long fetchedAt) {
        if (json == null || json.trim().isEmpty()) return null;
        org.json.JSONObject hourly;
        try {
            org.json.JSONObject root = new org.json.JSONObject(json);
            hourly = root.optJSONObject("hourly");
        } catch (Exception e) {
            return null;
        }
        if (hourly == null) return null;
        org.json.JSONArray times = hourly.optJSONArray("time");
        if (times == null || times.length() == 0) return null;
        org.json.JSONArray prob = hourly.optJSONArray("precipitation_probability");
        org.json.JSONArray mm = hourly.optJSONArray("precipitation");
        RainForecast out = new RainForecast(fetchedAt);
        int n = times.length();
        for (int i = 0; i < n; i++) {
            String t = times.optString(i, "");
            // From the form yyyy-MM-ddTHH:mm, the first ten characters become the date and
            // characters 11–12 the hour.
            if (t.length() < 13 || t.charAt(10) != 'T') continue; // 非 "yyyy-MM-ddTHH:..." 形
            String date = t.substring(0, 10);
            int hour;
            try {
                hour = Integer.parseInt(t.substring(11, 13));
            } catch (NumberFormatException e) {
                continue;
            }
            if (hour < 0 || hour > 23) continue;
            // The probability and amount arrays are indexed with the same i as time; missing
            // arrays or null entries count as 0.
            int p = prob == null || prob.isNull(i) ? 0 : prob.optInt(i, 0);
            double m = mm == null || mm.isNull(i) ? 0 : mm.optDouble(i, 0);
            HourSlot[] day = out.days.get(date);
            // Each date's 24-hour array is created on first use; hours that never appear stay null
            // and are skipped by query.
            if (day == null) { day = new HourSlot[24]; out.days.put(date, day); }
            day[hour] = new HourSlot(Math.max(0, Math.min(100, p)), Math.max(0, m));
        }
        // Returns null rather than an empty instance, so callers never hold a forecast without
        // hours.
        return out.days.isEmpty() ? null : out;
    }

    /**
     * 查询某天 [startMinute, endMinute) 窗口的下雨结论（分钟数从 00:00 算起），
     * key 是 "yyyy-MM-dd"。过期、日期无效或窗口为空时返回 NONE_HIT。
     */
    public Hit query(String dateKey, int startMinute, int endMinute, long nowMs) {
        if (isExpired(nowMs) || dateKey == null || !Dates.valid(dateKey)
                || endMinute <= startMinute) return Hit.NONE_HIT;
        HourSlot[] day = days.get(dateKey);
        if (day == null) return Hit.NONE_HIT;
        int h1 = Math.max(0, Math.min(23, startMinute / 60));
        // The end is exclusive. Example: 08:00–09:40 is 480–580 minutes, giving h1 = 8 and h2 =
        // 579/60 = 9. For 480–540, h2 = 539/60 = 8, so only hour 8 is read.
        int h2 = Math.max(h1, Math.min(23, (endMinute - 1) / 60));
        int maxProb = 0;
        double maxMm = 0;
        int maxLevelByHour = NONE;
        boolean any = false;
        for (int h = h1; h <= h2; h++) {
            HourSlot s = day[h];
            if (s == null) continue;
            any = true;
            if (s.prob > maxProb) maxProb = s.prob;
            if (s.mm > maxMm) maxMm = s.mm;
            int lv = levelOf(s.prob, s.mm);
            if (lv > maxLevelByHour) maxLevelByHour = lv;
        }
        if (!any) return Hit.NONE_HIT;
        // 等级取各小时等级与窗口峰值概率/雨量等级中的较大者
        int level = Math.max(maxLevelByHour, levelOf(maxProb, maxMm));
        if (level <= NONE) return new Hit(NONE, maxProb, maxMm);
        return new Hit(level, maxProb, maxMm);
    }

    /** 单小时 {概率%, 毫米/小时}。prob/mm 缺省用 0（表示该小时无降水信号）。 */
    public static final class HourSlot {
        final int prob;
        final double mm;
        public HourSlot(int prob, double mm) { this.prob = prob; this.mm = mm; }
    }

    /** 概率分档（≥90 大雨 / ≥60 中雨 / ≥30 小雨）与雨量分档（≥4 / ≥1.5 / ≥0.5 mm）取较大者。 */
    public static int levelOf(int prob, double mm) {
        // Example: a probability of 45 rates LIGHT and 2.0 mm rates MID, so the result is MID.
        int byProb = prob >= 90 ? HEAVY : prob >= 60 ? MID : prob >= 30 ? LIGHT : NONE;
        int byMm = mm >= 4.0 ? HEAVY : mm >= 1.5 ? MID : mm >= 0.5 ? LIGHT : NONE;
        return Math.max(byProb, byMm);
    }

    /** 各等级的雨丝条数。 */
    public static int streakCount(int level) {
        return level == HEAVY ? 18 : level == MID ? 11 : level == LIGHT ? 6 : 0;
    }

    public static int streakAlpha(int level) {
        return level == HEAVY ? 160 : level == MID ? 128 : level == LIGHT ? 96 : 0;
    }

    public static float streakLenDp(int level) {
        return level == HEAVY ? 12f : level == MID ? 9f : level == LIGHT ? 6f : 0f;
    }

    public static float glowStrength(int level) {
        return level == HEAVY ? 1.00f : level == MID ? 0.70f : level == LIGHT ? 0.45f : 0f;
    }

    public static String levelName(int level) {
        return level == HEAVY ? "大雨" : level == MID ? "中雨" : level == LIGHT ? "小雨" : "不下雨";
    }

    public static final int RAIN_BLUE_DAY = 0xFF5B7FA6;
    public static final int RAIN_BLUE_NIGHT = 0xFF8FB3DA;

    // 小组件下雨 chip 位图：固定 240×46dp、密度 1.0。
    public static final int WIDGET_CHIP_W_DP = 240;
    public static final int WIDGET_CHIP_H_DP = 46;
    public static final float WIDGET_CHIP_DENSITY = 1.0f;
    public static final int WIDGET_MAX_CHIPS = 8;
    public static final int BINDER_SAFE_BYTES = 1_000_000;

    /** chip 位图像素尺寸，按固定密度 WIDGET_CHIP_DENSITY 计算。 */
    public static int[] widgetChipSizePx(float density) {
        // With WIDGET_CHIP_DENSITY at 1.0, the result is {240, 46}.
        return new int[]{Math.round(WIDGET_CHIP_W_DP * WIDGET_CHIP_DENSITY),
                Math.round(WIDGET_CHIP_H_DP * WIDGET_CHIP_DENSITY)};
    }

    /** 按每像素 4 字节估算全部 chip 位图的总字节数。 */
    public static int widgetTotalBitmapBytes(int chipCount, float density) {
        int[] size = widgetChipSizePx(density);
        // Example: 8 chips × 240 × 46 × 4 = 353,280 bytes. A negative count yields 0.
        return Math.max(0, chipCount) * size[0] * size[1] * 4;
    }

    /** Hit：给小组件"提醒"胶囊喂的结论。level 0 = 不下雨（NONE）。 */
    public static final class Hit {
        public static final Hit NONE_HIT = new Hit(NONE, 0, 0);
        public final int level;    // NONE / LIGHT / MID / HEAVY
        public final int maxProb;  // 窗口内最高降水概率 0-100
        public final double maxMm; // 窗口内最大降水量 mm/h

        public Hit(int level, int maxProb, double maxMm) {
            // Every field is clamped, so a Hit always has a level of 0–3, a probability of 0–100
            // and an amount of at least 0.
            this.level = Math.max(0, Math.min(3, level));
            this.maxProb = Math.max(0, Math.min(100, maxProb));
            this.maxMm = Math.max(0, maxMm);
        }

        public boolean isRaining() { return level > NONE; }

        /** 胶囊主文案（短）：有概率报概率、没概率报等级。 */
        public String summaryText() {
            if (level <= NONE) return "";
            // Example: maxProb 65 gives "65% 可能下雨"; maxProb 0 with level MID gives "可能下中雨".
            return maxProb > 0 ? maxProb + "% 可能下雨" : "可能下" + levelName(level);
        }

        /** 概要 + 等级 + 雨量 + 带伞提醒。 */
        public String detailText() {
            if (level <= NONE) return "";
            StringBuilder b = new StringBuilder(summaryText()).append(" · ").append(levelName(level));
            // Amounts below 0.1 mm/h are left out of the text; the rest are shown with one decimal
            // and a decimal point.
            if (maxMm >= 0.1) b.append(String.format(java.util.Locale.US, "（约 %.1f mm/h）", maxMm));
            b.append("，记得带伞");
            return b.toString();
        }
    }
}
