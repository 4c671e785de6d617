/*
 * Compares an old and a new timetable by course name, using only courses whose source is "jwglxt".
 * It returns newline-joined lines: one listing added names, one listing removed names, then for
 * each shared course a room line and/or a time line when those differ. byName keeps the first such
 * course per name, rooms and slots reduce a course's sessions to comparable strings, and join
 * concatenates with a separator. Returns "" when either table is null, when the old table has no
 * jwglxt courses, or when nothing differs.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 同步逐门对比（纯函数）。
 * <p>按课程名对齐新旧 jwglxt 课表，给出具体的增/删/改文字行。
 * <p>范围为"增删 + 地点变更 + 时段变更"。
 */
public final class SyncDiff {

    private SyncDiff() { }

    /**
     * 旧课表 vs 新课表 → 逐门对比文字行（无变更时返回空串）。
     */
    public static String summarize(Timetable oldTable, Timetable newTable) {
        if (oldTable == null || newTable == null) {
            return "";
        }
        // 只对比 jwglxt 来源的课程
        Map<String, Timetable.Course> oldMap = byName(oldTable);
        Map<String, Timetable.Course> newMap = byName(newTable);
        if (oldMap.isEmpty()) {
            return "";   // 旧表无 jwglxt 课程时不输出对比，避免全部列为新增
        }
        List<String> added = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        List<String> changed = new ArrayList<>();
        // LinkedHashMap keeps insertion order, so added names follow new-table order and removed
        // names follow old-table order.
        for (String name : newMap.keySet()) {
            if (!oldMap.containsKey(name)) {
                added.add(name);
            }
        }
        for (String name : oldMap.keySet()) {
            if (!newMap.containsKey(name)) {
                removed.add(name);
            }
        }
        if (!added.isEmpty()) {
            changed.add("新增：" + join(added));
        }
        if (!removed.isEmpty()) {
            changed.add("教务已取消：" + join(removed));
        }
        // Courses are visited in new-table order, and each one's room line comes before its time
        // line.
        for (Map.Entry<String, Timetable.Course> e : newMap.entrySet()) {
            Timetable.Course oc = oldMap.get(e.getKey());
            if (oc == null) {
                continue;   // 增删行已覆盖
            }
            Timetable.Course nc = e.getValue();
            // Example: rooms "A101" before and "A101/B202" after produce "<name> 教室：A101 →
            // A101/B202".
            String oldLoc = rooms(oc);
            String newLoc = rooms(nc);
            if (!oldLoc.equals(newLoc)) {
                changed.add(nc.name + " 教室：" + oldLoc + " → " + newLoc);
            }
            String oldTime = slots(oc);
            String newTime = slots(nc);
            if (!oldTime.equals(newTime)) {
                changed.add(nc.name + " 时间：" + oldTime + " → " + newTime);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String line : changed) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        return sb.toString();
    }

    /** 同名取首条 jwglxt 课程。 */
    private static Map<String, Timetable.Course> byName(Timetable t) {
        Map<String, Timetable.Course> m = new LinkedHashMap<>();
        for (Timetable.Course c : t.courses) {
            // Later courses with the same name are ignored, so only the first one is compared.
            if ("jwglxt".equals(c.source) && !m.containsKey(c.name)) {
                m.put(c.name, c);
            }
        }
        return m;
    }

    private static String rooms(Timetable.Course c) {
        List<String> locs = new ArrayList<>();
        for (Timetable.Session s : c.sessions) {
            // Skips empty locations and repeats, keeping first-seen order; a course with no rooms
            // gives "无".
            if (!s.location.isEmpty() && !locs.contains(s.location)) {
                locs.add(s.location);
            }
        }
        return locs.isEmpty() ? "无" : join(locs, "/");
    }

    /** 归一化时段签名（周二3-4节 9-16周），排序后比较，顺序不同也能对上。 */
    private static String slots(Timetable.Course c) {
        List<String> parts = new ArrayList<>();
        for (Timetable.Session s : c.sessions) {
            // The day label comes from Dates.cnDay and the week text from TangliCommand.weekExpr;
            // identical signatures are kept once.
            String p = Dates.cnDay(s.dayOfWeek) + s.startSection + "-" + s.endSection
                    + "节 " + TangliCommand.weekExpr(s.weeks) + "周";
            if (!parts.contains(p)) {
                parts.add(p);
            }
        }
        // Sorting makes the comparison independent of session order.
        Collections.sort(parts);
        return join(parts, "，");
    }

    private static String join(List<String> items) {
        return join(items, "、");
    }

    private static String join(List<String> items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String s : items) {
            if (sb.length() > 0) {
                sb.append(sep);
            }
            sb.append(s);
        }
        return sb.toString();
    }
}
