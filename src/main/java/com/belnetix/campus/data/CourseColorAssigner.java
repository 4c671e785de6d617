/*
 * Assigns palette indices 0..23 to timetable courses, so that courses with the same normalized
 * name share a color and different names avoid collisions. A course counts as auto only when its
 * source is jwglxt and colorTouched is false; every other course is fixed. fixedColors marks the
 * colors of fixed courses as used before any auto course is placed. assign and dedupe both change
 * colorIndex in place on auto courses only, and both pick free slots through the private
 * firstFree(used, key). applyKnown overwrites auto colors from a name table and then always runs
 * dedupe.
 */
package com.belnetix.campus.data;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 课表颜色分配。
 *
 * <p>调用前提：
 * <ul>
 *   <li>只动 source="jwglxt" 且 colorTouched=false 的课——别的课的色不能覆盖。</li>
 *   <li>按课程名匹配（去掉空白）——同名课的色保持一致，否则课表上这门课看起来像两门。</li>
 * </ul>
 *
 * <p>算法说明：
 * <ul>
 *   <li>dedupe：对给定课表原地改；同名课用同一色，色已被别的名字占用时找第一个空位。</li>
 *   <li>applyKnown：按名字套用已知颜色表，再 dedupe。</li>
 *   <li>assign：给整张课表的自动课分色，同名同色、不同名尽量不撞。</li>
 * </ul>
 */
public final class CourseColorAssigner {

    /** 颜色索引上限，palette 目前 24 格。 */
    public static final int PALETTE_SIZE = 24;
    private static final int MAX_COLOR = PALETTE_SIZE;
    private CourseColorAssigner() {}

    /** 课表里第一个没被任何课占用的色；全满时按课程数的哈希取一个。 */
    public static int firstFree(Timetable tt) {
        boolean[] used = new boolean[MAX_COLOR];
        int size = 0;
        if (tt != null && tt.courses != null) {
            // Stored indices are folded with abs % 24, so values such as 25 or -1 both mark slot
            // 1.
            for (Timetable.Course c : tt.courses) used[Math.abs(c.colorIndex) % MAX_COLOR] = true;
            size = tt.courses.size();
        }
        // The fallback key is "#" plus the course count, so a full palette gives an index that
        // depends on how many courses there are.
        return firstFree(used, "#" + size);
    }

    /** 自动课按名字查已知颜色表，查到就套用；之后 dedupe 去撞色。 */
    public static void applyKnown(Timetable tt, Map<String, Integer> knownColors) {
        if (tt == null || tt.courses == null || knownColors == null) return;
        for (Timetable.Course c : tt.courses) {
            if (!"jwglxt".equals(c.source)) continue;
            if (c.colorTouched) continue;
            // Names are normalized before lookup, so the table's keys must also be in normalized
            // form to match.
            Integer known = knownColors.get(normalizeName(c.name));
            if (known != null) c.colorIndex = known;
        }
        dedupe(tt);
    }

    /**
     * 原地给 tt 的自动课分色。返回"名字 → 色索引"表。
     * 固定色先占位；与固定课同名的自动课沿用其色；其余按名字首次出现保留原色（未被占用时），否则找第一个空位。
     */
    public static Map<String, Integer> assign(Timetable tt) {
        Map<String, Integer> nameColor = new LinkedHashMap<>();
        if (tt == null || tt.courses == null) return nameColor;
        boolean[] used = new boolean[MAX_COLOR];
        // 先锁定：手动（colorTouched）+ 非 jwglxt 来源——同名自动课跟着它们的色。
        Map<String, Integer> fixed = fixedColors(tt, used);
        // Auto courses named like a fixed course take that fixed color, which fixedColors has
        // already marked used.
        for (Map.Entry<String, Integer> e : fixed.entrySet()) {
            for (Timetable.Course c : tt.courses) {
                if (isAuto(c) && normalizeName(c.name).equals(e.getKey())) {
                    nameColor.put(e.getKey(), e.getValue());
                }
            }
        }
        // auto 按名字首次出现：原色未被占用时保留原色。
        for (Timetable.Course c : tt.courses) {
            if (!isAuto(c)) continue;
            String key = normalizeName(c.name);
            if (nameColor.containsKey(key)) continue;
            // The first course of each name keeps its current color if that color is free. For
            // example, if two names both sit at 3, the first keeps 3 and the second gets the
            // lowest free slot in the write-back pass.
            int idx = Math.abs(c.colorIndex) % MAX_COLOR;
            if (!used[idx]) { used[idx] = true; nameColor.put(key, idx); }
        }
        // 写回。同名走记录色；还没色的名字取第一个空位。
        for (Timetable.Course c : tt.courses) {
            if (!isAuto(c)) continue;
            String key = normalizeName(c.name);
            Integer color = nameColor.get(key);
            // null here means this name's original color was already taken by a fixed course or by
            // an earlier name.
            if (color == null) {
                color = firstFree(used, key);
                used[color] = true;
                nameColor.put(key, color);
            }
            c.colorIndex = color;
        }
        return nameColor;
    }

    /** 原地把 tt 的自动课里撞色的调整掉（一次 pass）。 */
    public static void dedupe(Timetable tt) {
        if (tt == null || tt.courses == null) return;
        boolean[] used = new boolean[MAX_COLOR];
        HashMap<Integer, String> colorName = new HashMap<>();
        Map<String, Integer> fixed = fixedColors(tt, used);
        for (Timetable.Course c : tt.courses) {
            // colorName records which name owns each fixed color, with the first course winning.
            // An auto course keeps its color only if that color is unowned or owned by its own
            // name.
            if (!isAuto(c)) colorName.putIfAbsent(Math.abs(c.colorIndex) % MAX_COLOR, normalizeName(c.name));
        }
        // Seeding with the fixed colors makes auto courses named like a fixed course take its
        // color directly.
        HashMap<String, Integer> resolved = new HashMap<>(fixed);
        for (Timetable.Course c : tt.courses) {
            if (!isAuto(c)) continue;
            String key = normalizeName(c.name);
            Integer cached = resolved.get(key);
            if (cached == null) {
                int color = Math.abs(c.colorIndex) % MAX_COLOR;
                String holder = colorName.get(color);
                // For example, with a fixed "数学" at 5 and an auto "英语" at 5, the holder 数学 differs
                // from 英语, so 英语 moves to the first free slot.
                if (holder == null || holder.equals(key)) cached = color;
                else cached = firstFree(used, key);
                used[cached] = true;
                colorName.putIfAbsent(cached, key);
                resolved.put(key, cached);
            }
            c.colorIndex = cached;
        }
    }

    /** 从 0 起找第一个空位；全满时退到名字哈希位（允许撞色，比数组越界好）。 */
    private static int firstFree(boolean[] used, String key) {
        for (int i = 0; i < MAX_COLOR; i++) if (!used[i]) return i;
        // Hashing the key sends the same name to the same fallback slot on every call.
        return Math.abs(key.hashCode()) % MAX_COLOR;
    }

    /** 手动 + 非 jwglxt：占 used 并登入表，后续 auto 按名匹色或去撞时避开。 */
    private static Map<String, Integer> fixedColors(Timetable tt, boolean[] used) {
        HashMap<String, Integer> fixed = new HashMap<>();
        for (Timetable.Course c : tt.courses) {
            if (isAuto(c)) continue;
            int idx = Math.abs(c.colorIndex) % MAX_COLOR;
            used[idx] = true;
            fixed.putIfAbsent(normalizeName(c.name), idx);
        }
        return fixed;
    }

    /** 只有 jwglxt 来源且用户没亲手改过（colorTouched=false）才当成"自动给的色"。 */
    private static boolean isAuto(Timetable.Course c) {
        return "jwglxt".equals(c.source) && !c.colorTouched;
    }

    public static String normalizeName(String name) {
        String s = name == null ? "" : name;
        // NBSP and ideographic spaces are mapped to plain spaces first, because \s without the
        // UNICODE flag does not match them. Then all whitespace is removed, e.g. "高等 数学" → "高等数学".
        return s.replace('\u00a0', ' ').replace('\u3000', ' ')
                .replaceAll("\\s+", "").trim();
    }
}
