/*
 * Converts between week-range text and sorted lists of week numbers in 1..99. parse strips
 * everything but digits, dashes and separators, then expands each comma part. It filters the weeks
 * by the 单/双 marker and returns a Parsed holding the sorted list, the parity and the trimmed text.
 * isActive builds on parse, and compress does the reverse for a list. Invalid parts are skipped
 * one by one rather than failing the whole expression.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 周次表达式（如 {@code 1-5,8,10-12}）与周次集合的互转。
 *
 * <p>语法：整数、{@code a-b} 区间、逗号分隔并集、{@code 单}/{@code 双}
 * 奇偶修饰（作用于整个表达式）。周次合法范围 1..99。
 */
public final class WeekRange {

    public static final int MAX_WEEK = 99;

    /** 表达式长度上限：超长输入截断后不再解析。 */
    private static final int MAX_EXPRESSION_CHARS = 4096;

    private WeekRange() {}

    /**
     * 集合压成紧凑表达式：连续合并为区间，单个值输出 {@code a}，否则 {@code a-b}，
     * 组间逗号。空集→{@code ""}。
     */
    public static String compress(List<Integer> weeks) {
        if (weeks == null || weeks.isEmpty()) return "";
        List<Integer> s = sortedDistinct(weeks);
        StringBuilder sb = new StringBuilder();
        int runStart = s.get(0), runEnd = runStart;
        // Runs one step past the end so the last run gets written out; v is then -1 and serves
        // only as a throwaway run start. For example, [3,1,2,5] is sorted to 1,2,3,5 and prints
        // "1-3,5".
        for (int i = 1; i <= s.size(); i++) {
            boolean end = i == s.size();
            int v = end ? -1 : s.get(i);
            // The MAX_VALUE check keeps runEnd + 1 from overflowing.
            if (!end && runEnd != Integer.MAX_VALUE && v == runEnd + 1) {
                runEnd = v;
                continue;
            }
            if (sb.length() > 0) sb.append(',');
            sb.append(runStart);
            if (runStart != runEnd) sb.append('-').append(runEnd);
            runStart = v;
            runEnd = v;
        }
        return sb.toString();
    }

    /**
     * 该表达式在本周是否活跃？解析不出任何周次时视为全周活跃。
     */
    public static boolean isActive(String expr, int week) {
        Parsed p = parse(expr);
        // An empty, unparsable or too long expression counts as active in every week. So does one
        // whose parity filter leaves nothing.
        return !p.ok() || p.contains(week);
    }

    /** 解析表达式 → 排序去重的合法周次集合（1..99）+ 是否含奇偶修饰。 */
    public static Parsed parse(String expr) {
        // Too long input yields an empty list, so isActive treats it as every week.
        if (expr != null && expr.length() > MAX_EXPRESSION_CHARS)
            return new Parsed(new ArrayList<>(), false, null, expr.substring(0, MAX_EXPRESSION_CHARS).trim());
        String raw = expr == null ? "" : expr.trim();
        if (raw.isEmpty()) return new Parsed(new ArrayList<>(), false, null, raw);

        // "单"优先于"双"
        boolean odd = false, even = false;
        // If both markers are present, 单 wins and 双 is ignored.
        if (raw.contains("单")) { odd = true; }
        else if (raw.contains("双")) { even = true; }
        boolean hasParity = odd || even;
        Boolean parity = odd ? Boolean.TRUE : (even ? Boolean.FALSE : null);

        // 只保留数字、连字符与逗号（含全角逗号、顿号），其余字符一律丢弃。奇偶修饰已在上面拿走。
        StringBuilder n = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Separators are normalised to ASCII commas so the split below sees a single
            // delimiter. All other characters vanish, so "第1-3周" becomes "1-3".
            if ((c >= '0' && c <= '9') || c == '-') n.append(c);
            else if (c == ',' || c == '，' || c == '、') n.append(',');
        }
        String s = n.toString();
        if (s.isEmpty()) return new Parsed(new ArrayList<>(), hasParity, parity, raw);

        ArrayList<Integer> out = new ArrayList<>();
        for (String part : s.split(",")) {
            if (part.isEmpty()) continue;
            int dash = part.indexOf('-');
            // A dash at the very start or end is not a range: "-5" and "3-" fall to the
            // single-value branch with the dashes removed. "1-2-3" fails to parse its right side
            // and is skipped.
            if (dash > 0 && dash < part.length() - 1) {
                Integer a = toInt(part.substring(0, dash));
                Integer b = toInt(part.substring(dash + 1));
                if (a == null || b == null) continue;
                int lo = Math.min(a, b), hi = Math.max(a, b);
                // A range reaching outside 1..99 is dropped whole rather than clipped, so "0-3"
                // adds nothing.
                if (lo < 1 || hi > MAX_WEEK || (long) hi - lo > MAX_WEEK - 1) continue;
                // Counts up from lo and stops when it reaches hi.
                for (int w = lo; ; w++) {
                    addDistinct(out, w);
                    if (w == hi) break;
                }
            } else {
                Integer v = toInt(part.replace("-", ""));
                if (v != null && v > 0 && v <= MAX_WEEK) addDistinct(out, v);
            }
        }
        // 奇偶修饰过滤集合
        ArrayList<Integer> filtered = new ArrayList<>();
        if (odd || even) {
            for (int w : out) {
                // For example, "1-8单" keeps 1,3,5,7 and "1-8双" keeps 2,4,6,8.
                boolean isOdd = w % 2 == 1;
                if (odd ? isOdd : !isOdd) filtered.add(w);
            }
            out = filtered;
        }
        List<Integer> sorted = sortedDistinct(out);
        return new Parsed(sorted, hasParity, parity, raw);
    }

    /** 解析结果：排序去重集合 + 修饰元信息 + 原文。 */
    public static final class Parsed {
        public final List<Integer> weeks;
        public final boolean hasParity;
        /** 奇偶修饰：TRUE=单周 FALSE=双周 null=无修饰。 */
        public final Boolean oddOnly;
        public final String raw;

        public Parsed(List<Integer> w, boolean p, Boolean o, String raw) {
            weeks = w; hasParity = p; oddOnly = o; this.raw = raw;
        }

        public boolean ok() { return !weeks.isEmpty(); }
        public boolean contains(int w) { return weeks.contains(w); }
        /**
         * weeks is sorted, so its first and last entries are the extremes. An empty list gives 0
         * for both.
         */
        public int min() { return weeks.isEmpty() ? 0 : weeks.get(0); }
        public int max() { return weeks.isEmpty() ? 0 : weeks.get(weeks.size() - 1); }
    }

    private static void addDistinct(List<Integer> out, int w) {
        // A linear contains check is enough because the list never holds more than 99 values.
        if (w > 0 && w <= MAX_WEEK && !out.contains(w)) out.add(w);
    }

    private static List<Integer> sortedDistinct(List<Integer> weeks) {
        ArrayList<Integer> s = new ArrayList<>();
        for (int w : weeks) if (!s.contains(w)) s.add(w);
        s.sort(null);
        return s;
    }

    private static Integer toInt(String s) {
        if (s == null || s.isEmpty()) return null;
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return null; }
    }
}
