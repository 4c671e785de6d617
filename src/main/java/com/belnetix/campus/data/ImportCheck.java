/*
 * Checks a parsed Timetable for signs of a bad import by counting how many sessions land on the
 * same week, weekday and section. A slot shared by CROWD or more courses counts as crowded, and
 * any crowded slot makes the result suspicious. warning turns a Result into a user-facing hint, or
 * an empty string when nothing looks wrong.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 解析后的"长得不对"检查。
 * <p>
 * 同一格塞 ≥3 门的情况不多见，一般就是串课错位；一旦命中，提示用户课表可能没导对。
 */
public final class ImportCheck {

    /** 同一格达到这么多门就记为拥挤 */
    public static final int CROWD = 3;

    /**
     * All counts start at zero, so a null timetable gives a non-suspicious result.
     */
    public static final class Result {
        /** 同一格塞的最多门数 */
        public int maxTogether;
        /** 有几格塞了 ≥ CROWD 门 */
        public int crowdedSlots;
        /** 出现过的最大节次 */
        public int maxSection;

        public boolean suspicious() {
            return crowdedSlots > 0;
        }
    }

    private ImportCheck() {
    }

    public static Result check(Timetable timetable) {
        Result result = new Result();
        if (timetable == null || timetable.courses == null) {
            return result;
        }
        // (周,星期,节) → 门数
        HashMap<Integer, Integer> cells = new HashMap<>();
        List<Integer> crowdedKeys = new ArrayList<>();
        for (Timetable.Course course : timetable.courses) {
            if (course == null || course.sessions == null) {
                continue;
            }
            for (Timetable.Session s : course.sessions) {
                if (s == null) {
                    continue;
                }
                // Reversed section ranges are accepted by taking min and max, so 5..3 covers
                // sections 3–5.
                int lo = Math.min(s.startSection, s.endSection);
                int hi = Math.max(s.startSection, s.endSection);
                // maxSection is recorded before the weeks check, so sessions with no week list
                // still count toward it.
                result.maxSection = Math.max(result.maxSection, hi);
                if (s.weeks == null) {
                    continue;
                }
                for (Integer week : s.weeks) {
                    for (int st = lo; st <= hi; st++) {
                        // Packs week, weekday and section into one int. For example, week 3,
                        // Tuesday, section 5 gives 3000+200+5 = 3205.
                        int key = s.dayOfWeek * 100 + week * 1000 + st;
                        Integer prev = cells.get(key);
                        int n = prev == null ? 1 : prev + 1;
                        cells.put(key, n);
                        result.maxTogether = Math.max(result.maxTogether, n);
                        // A cell is counted only when it first reaches exactly CROWD, and the
                        // stored key drops the week. So the same weekday and section crowded in
                        // many weeks counts as one slot.
                        if (n == CROWD && !crowdedKeys.contains(s.dayOfWeek * 100 + st)) {
                            crowdedKeys.add(s.dayOfWeek * 100 + st);
                        }
                    }
                }
            }
        }
        result.crowdedSlots = crowdedKeys.size();
        return result;
    }

    /** 导入完成弹窗里追加的提示；没毛病返回空串。 */
    public static String warning(Result result) {
        if (result == null || !result.suspicious()) {
            return "";
        }
        // Uses crowdedSlots and the overall maxTogether, which may come from a different slot than
        // any single crowded one.
        return new StringBuilder("有 ").append(result.crowdedSlots)
                .append(" 个时段同一节挤了 ").append(result.maxTogether)
                .append(" 门课，可能没导对。导入后如果课表乱了，点「发给开发者」发给开发者。").toString();
    }
}
