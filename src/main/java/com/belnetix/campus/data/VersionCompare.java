/*
 * Orders version strings by their first three numeric fields. parse drops one leading v, cuts at
 * the first character that is neither digit nor dot, splits on dots and fills a three-slot array
 * that defaults to zero. compare walks the slots in order and returns at the first difference.
 */
package com.belnetix.campus.data;

/**
 * 版本比较（纯 Java，可单测）。
 *
 * 规则：去掉前导 v，取前三段数字按段比较，每段 Integer.parseInt。任一段格式非法按 0 算。
 * 仅比三段数字，不管 -betaN 这类后缀。
 */
public final class VersionCompare {
    private VersionCompare() {
    }

    /** a 是否严格新于 b */
    public static boolean isNewer(String a, String b) {
        return compare(a, b) > 0;
    }

    /** 比较 a、b：>0 a 新、0 相等、<0 b 新 */
    public static int compare(String a, String b) {
        int[] pa = parse(a);
        int[] pb = parse(b);
        for (int i = 0; i < 3; i++) {
            // Fields compare as numbers, so 1.10.0 against 1.9.5 differs at index 1 and is
            // positive.
            if (pa[i] != pb[i]) return Integer.compare(pa[i], pb[i]);
        }
        return 0;
    }

    /** 解析为 [主, 次, 补丁]，去前导 v，缺段补 0，非法按 0 */
    public static int[] parse(String v) {
        if (v == null) return new int[]{0, 0, 0};
        String s = v.trim();
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);
        // 只取数字与点部分（遇到 - 之类后缀即停）
        int end = s.length();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isDigit(c) && c != '.') {
                end = i;
                break;
            }
        }
        // For v2.1-beta3 the core is 2.1, which compares equal to 2.1.0.
        String core = s.substring(0, end);
        String[] parts = core.split("\\.");
        int[] out = {0, 0, 0};
        for (int i = 0; i < Math.min(3, parts.length); i++) {
            try {
                // An empty part from "1..2" or from an empty core, or a run of digits too large
                // for int, throws here and is counted as 0.
                out[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                out[i] = 0;
            }
        }
        return out;
    }
}
