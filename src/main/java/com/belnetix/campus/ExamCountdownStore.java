/*
 * Builds exam countdown events from the timetable and two JSON files. exam_countdowns.json holds
 * per-course overrides keyed "semesterId|courseKey", each with a name and a date, and
 * exam_countdown_hidden.json holds an array of hidden event ids. allCandidates merges the
 * overrides with default next-class dates for exam-named courses, and events applies the widget
 * switch, lead days and hidden ids on top. Every write re-reads the whole file, changes one entry
 * and rewrites it through AtomicFileStore.
 */
package com.belnetix.campus;

import android.content.Context;

import com.belnetix.campus.data.AtomicFileStore;
import com.belnetix.campus.data.ExamCountdown;
import com.belnetix.campus.data.Timetable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 考试倒计时数据层：按 key 手动命名覆盖；未覆盖的考试课程取下一次上课日期。 */
final class ExamCountdownStore {
    private ExamCountdownStore() {}

    public static List<ExamCountdown.Event> allCandidates(Context c, Timetable tt, String termStart, int termWeeks, String today) {
        ArrayList<ExamCountdown.Event> out = new ArrayList<>();
        if (tt == null) return out;
        // Read once per call; a missing or unparsable file yields an empty object, so every course
        // falls back to its default.
        JSONObject overrides = root(c);
        String sid = tt.semester == null ? "" : tt.semester.id;
        Map<Timetable.Course, String> defaults = ExamCountdown.nextCourseDates(tt, termStart, termWeeks, today);
        for (Timetable.Course co : tt.courses) {
            // A null semester or course key becomes "", so keys keep the same "sid|ck" form that
            // get, save and clear build.
            String key = safe(sid) + "|" + safe(co.key);
            JSONObject ov = overrides.optJSONObject(key);
            // An override wins even when the course name is not exam-like; optString gives "" for
            // a missing name or date.
            if (ov != null) {
                out.add(new ExamCountdown.Event(key, ov.optString("name"), ov.optString("date")));
                continue;
            }
            if (!ExamCountdown.isExam(co.name)) continue;
            String d = defaults.getOrDefault(co, "");
            // Courses with no computed next date are left out.
            if (!d.isEmpty()) out.add(new ExamCountdown.Event(key, co.name, d));
        }
        // Integer.MAX_VALUE as the limit keeps every upcoming candidate.
        return ExamCountdown.upcoming(out, today, Integer.MAX_VALUE);
    }

    public static boolean clear(Context c, String sid, String ck) {
        try {
            JSONObject o = root(c);
            // Removing a key that is absent still rewrites the file and returns true.
            o.remove(safe(sid) + "|" + safe(ck));
            AtomicFileStore.write(SchoolFiles.file(c, "exam_countdowns.json"), o.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 桌面挂件/详情实际显示的倒计时；总开关关闭时为空。 */
    public static List<ExamCountdown.Event> events(Context c, Timetable tt, String termStart, int termWeeks, String today) {
        // With the switch off it returns a fresh empty list without reading either file.
        if (!Prefs.widgetExamEnabled(c)) return new ArrayList<>();
        return ExamCountdown.upcoming(allCandidates(c, tt, termStart, termWeeks, today), today, Integer.MAX_VALUE, Prefs.widgetExamLeadDays(c), hiddenIds(c));
    }

    public static ExamCountdown.Event get(Context c, String sid, String ck) {
        String key = safe(sid) + "|" + safe(ck);
        JSONObject ov = root(c).optJSONObject(key);
        return ov == null ? null : new ExamCountdown.Event(key, ov.optString("name"), ov.optString("date"));
    }

    public static Set<String> hiddenIds(Context c) {
        HashSet<String> out = new HashSet<>();
        try {
            String s = AtomicFileStore.read(SchoolFiles.file(c, "exam_countdown_hidden.json"));
            // A missing or blank file means nothing is hidden; a parse error is caught and also
            // yields an empty set.
            if (s == null || s.trim().isEmpty()) return out;
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                String id = a.optString(i, "");
                if (!id.isEmpty()) out.add(id);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static JSONObject root(Context c) {
        try {
            String s = AtomicFileStore.read(SchoolFiles.file(c, "exam_countdowns.json"));
            // Because of this fallback, a save after a corrupt file replaces the file with only
            // the new entry.
            return s == null ? new JSONObject() : new JSONObject(s);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    public static boolean save(Context c, String sid, String ck, String name, String date) {
        try {
            JSONObject o = root(c);
            JSONObject ev = new JSONObject();
            // A null name makes trim throw, which the catch turns into false with nothing written;
            // the date is stored as given.
            ev.put("name", name.trim());
            ev.put("date", date);
            o.put(safe(sid) + "|" + safe(ck), ev);
            AtomicFileStore.write(SchoolFiles.file(c, "exam_countdowns.json"), o.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean setHiddenIds(Context c, Set<String> ids) {
        try {
            JSONArray a = new JSONArray();
            // Null or empty ids are skipped, and a null set writes "[]".
            if (ids != null) for (String id : ids) if (id != null && !id.isEmpty()) a.put(id);
            AtomicFileStore.write(SchoolFiles.file(c, "exam_countdown_hidden.json"), a.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
