/*
 * Computes summary figures from a Timetable without changing it; busiestWeek counts the sessions
 * whose isActive is true for each week from 1 to 30 and keeps the highest count.
 */
package com.belnetix.campus.data;

/** Pure timetable statistics. */
public final class TimetableStats {
    private TimetableStats() {}

    /** Returns the week (1-30) with the most active sessions, or 1 if none is active. */
    public static int busiestWeek(Timetable timetable) {
        if (timetable == null || timetable.courses == null) return 1;
        int bestWeek = 1, bestCount = -1;
        for (int week = 1; week <= 30; week++) {
            int count = 0;
            for (Timetable.Course course : timetable.courses) {
                for (Timetable.Session session : course.sessions) {
                    if (session.isActive(week)) count++;
                }
            }
            // Strict > keeps the earliest week on ties, and starting bestCount at -1 makes week 1
            // the first pick.
            if (count > bestCount) {
                bestCount = count;
                bestWeek = week;
            }
        }
        return bestCount > 0 ? bestWeek : 1;
    }
}
