/*
 * Finds time cells that are free for everyone. busy marks, for one timetable and week, each day ×
 * section cell covered by a session active in that week. commonFree starts with every cell free
 * and clears any cell that a table marks busy. Both grids are indexed [day-1][section-1], with 7
 * days and the given number of sections.
 */
package com.belnetix.campus.data;

import java.util.List;

/**
 * 多人空闲合并：每人用 busy 展开各自课表某周的忙碌格子，再求所有人都空的格子。
 */
public final class FreeTime {
    private FreeTime() {}

    /** 某个 Timetable 在第 week 周 [1..7] × [1..sections] 是否忙。 */
    public static boolean[][] busy(Timetable tt, int week, int sections) {
        boolean[][] busy = new boolean[7][sections];
        if (tt == null) return busy;
        for (Timetable.Course c : tt.courses) {
            for (Timetable.Session s : c.sessions) {
                if (s.dayOfWeek < 1 || s.dayOfWeek > 7) continue;
                if (!s.isActive(week)) continue;
                // Session ranges are clipped to 1..sections, so out-of-range sections are dropped
                // instead of overrunning the array. A session whose start is after its end marks
                // nothing.
                int start = Math.max(1, s.startSection);
                int end = Math.min(sections, s.endSection);
                for (int sec = start; sec <= end; sec++) {
                    busy[s.dayOfWeek - 1][sec - 1] = true;
                }
            }
        }
        return busy;
    }

    /** true 表示这一格对所有人都空。 */
    public static boolean[][] commonFree(List<Timetable> tables, int week, int sections) {
        boolean[][] free = new boolean[7][sections];
        for (int d = 0; d < 7; d++)
            for (int s = 0; s < sections; s++) free[d][s] = true;
        // An empty list leaves every cell free, and a null table adds no busy cells.
        for (Timetable tt : tables) {
            boolean[][] b = busy(tt, week, sections);
            for (int d = 0; d < 7; d++)
                for (int s = 0; s < sections; s++)
                    if (b[d][s]) free[d][s] = false;
        }
        return free;
    }
}
