/*
 * Keeps per-course tallies of leave, absence and called marks in memory. Each entry is keyed by
 * the course name after CourseColorAssigner normalization, so different spellings of one course
 * share a single entry. bump, get and rename read and change the map, and toJson and fromJson copy
 * it to and from a compact JSON object. The static helpers turn a timetable's session count into a
 * limit and decide whether a course's used count is close to it. No entry with all three counts at
 * zero is ever kept.
 */
package com.belnetix.campus.data;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请假 / 缺勤 / 叫到计数。每门课一个身份（课程名规整后）。
 */
public final class AbsenceBook {

    /** kind：0 = 请假  1 = 缺勤  其他 = 叫到 */
    public static final class Counts {
        /**
         * Fields are public and mutable, and get and bump return the object held in the map, so a
         * caller's writes to it change the book directly.
         */
        public int leave, absent, called;
        /**
         * Any kind other than 0 or 1 reads called, e.g. kind 2 or -1.
         */
        public int count(int kind) { return kind == 0 ? leave : kind == 1 ? absent : called; }
        public boolean isEmpty() { return leave == 0 && absent == 0 && called == 0; }
        /** 请假 + 缺勤；叫到不计入 */
        public int used() { return leave + absent; }
    }

    /**
     * Insertion order is kept, so toJson writes courses in the order they were first recorded.
     */
    private final Map<String, Counts> map = new LinkedHashMap<>();

    /** 课程的身份键（和颜色分配同一个规整口径）。 */
    public static String key(String courseName) {
        return CourseColorAssigner.normalizeName(courseName);
    }

    /**
     * 给某门课某一项加上 delta，永不到负数；计数全为 0 时移除这门课。
     * 这里只改内存。
     */
    public Counts bump(String courseName, int kind, int delta) {
        String k = key(courseName);
        Counts c = map.get(k);
        // A fresh Counts is stored only if the bump leaves it non-zero; a negative delta on an
        // unknown course returns an empty object that the map never holds.
        if (c == null) c = new Counts();
        // Clamped at zero: leave 1 with delta -3 gives 0, not -2.
        if (kind == 0) c.leave = Math.max(0, c.leave + delta);
        else if (kind == 1) c.absent = Math.max(0, c.absent + delta);
        else c.called = Math.max(0, c.called + delta);
        // Dropping all-zero entries keeps the invariant, and the returned object is then detached
        // from the book.
        if (c.isEmpty()) map.remove(k);
        else map.put(k, c);
        return c;
    }

    public Counts get(String courseName) {
        Counts c = map.get(key(courseName));
        // An unknown course gets a new zero Counts on every call, and writes to it never reach the
        // map.
        return c == null ? new Counts() : c;
    }

    /**
     * 把来源键上的计数搬到目的键下（目的键已有计数就合并）。
     * 两个键规整后相同、来源键没有计数、或课表里还有课占着来源键时拒绝。
     */
    public boolean rename(String from, String to, Timetable timetable) {
        String a = key(from), b = key(to);
        if (a.equals(b) || !map.containsKey(a)) return false;
        if (timetable != null && timetable.courses != null) {
            for (Timetable.Course course : timetable.courses) {
                // If a current timetable course still normalizes to the source key, the rename is
                // refused and the counts stay under that key.
                if (a.equals(key(course.name))) return false;
            }
        }
        // The source object becomes the merged result: moving {1,0,2} onto an existing {0,3,0}
        // stores {1,3,2} under the target key.
        Counts ca = map.remove(a);
        Counts cb = map.get(b);
        if (cb != null) {
            ca.leave += cb.leave;
            ca.absent += cb.absent;
            ca.called += cb.called;
        }
        map.put(b, ca);
        return true;
    }

    // ---- (de)serialization: { "<key>": { "l":n, "a":n, "c":n } } ----

    public String toJson() {
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, Counts> e : map.entrySet()) {
                JSONObject o = new JSONObject();
                o.put("l", e.getValue().leave);
                o.put("a", e.getValue().absent);
                o.put("c", e.getValue().called);
                root.put(e.getKey(), o);
            }
        } catch (JSONException ignored) { }
        return root.toString();
    }

    public static AbsenceBook fromJson(String json) {
        AbsenceBook book = new AbsenceBook();
        if (json == null || json.isEmpty()) return book;
        try {
            // Keys are read back as stored, not normalized again. If the JSON cannot be parsed,
            // the catch returns an empty book.
            JSONObject root = new JSONObject(json);
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONObject o = root.optJSONObject(k);
                if (o == null) continue;
                Counts c = new Counts();
                // Missing fields default to 0, negatives clamp to 0, and all-zero entries are
                // dropped, which restores the invariant.
                c.leave = Math.max(0, o.optInt("l", 0));
                c.absent = Math.max(0, o.optInt("a", 0));
                c.called = Math.max(0, o.optInt("c", 0));
                if (!c.isEmpty()) book.map.put(k, c);
            }
        } catch (JSONException ignored) { }
        return book;
    }

    // ---- warning-line maths ----

    /** 请假 + 缺勤 大于 0 且达到 limit 的 4/5 时提醒。 */
    public static boolean warn(Counts c, int limit) {
        // Integer form of used >= 4/5 of limit: with limit 16, used 13 gives 65 >= 64 and warns,
        // while used 12 gives 60 and does not. With limit 0, any use warns.
        return c != null && c.used() > 0 && c.used() * 5 >= limit * 4;
    }

    /** 上限：总节次的 1/3（向下取整）。 */
    public static int limit(int totalSessions) {
        // Integer division rounds down: 48 sessions give 16, and 50 also give 16.
        return Math.max(0, totalSessions) / 3;
    }

    /** 这门课（身份键）在第 1 周到 lastWeek 周之间有几次课。 */
    public static int sessionCount(Timetable timetable, String courseName, int lastWeek) {
        // Counts active (session, week) pairs for weeks 1 to lastWeek over every course with the
        // same key. A session active in weeks 1-16 adds 16 when lastWeek is 18.
        if (timetable == null || timetable.courses == null || lastWeek < 1) return 0;
        String k = key(courseName);
        int n = 0;
        for (Timetable.Course c : timetable.courses) {
            if (!key(c.name).equals(k)) continue;
            for (Timetable.Session sess : c.sessions) {
                for (int w = 1; w <= lastWeek; w++) {
                    if (sess.isActive(w)) n++;
                }
            }
        }
        return n;
    }

    /**
     * 哪些身份键此刻该提醒：只看课表里还有对应课程的键，
     * 用 sessionCount / limit / warn 判断。
     */
    public Set<String> warnKeys(Timetable timetable, int lastWeek) {
        Set<String> out = new HashSet<>();
        if (timetable == null || timetable.courses == null) return out;
        for (Map.Entry<String, Counts> e : map.entrySet()) {
            String ident = null;
            // Any course whose name matches works, because sessionCount normalizes the name again
            // and sums over all matching courses.
            for (Timetable.Course c : timetable.courses) {
                if (key(c.name).equals(e.getKey())) { ident = c.name; break; }
            }
            // Counts with no matching course in the timetable never produce a warning.
            if (ident == null) continue;
            if (warn(e.getValue(), limit(sessionCount(timetable, ident, lastWeek)))) {
                out.add(e.getKey());
            }
        }
        return out;
    }
}
