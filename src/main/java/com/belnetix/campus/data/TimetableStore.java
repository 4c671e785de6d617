/*
 * Keeps the timetable for the current semester on the device, imports and exports it as JSON, and
 * merges new course data into it. Reads go through SemesterArchive first and use the
 * timetable.json mirror only when the archive holds no active semester and has not been
 * initialized. Saves go to the archive, and the mirror is rewritten only through
 * writeMirrorFromArchive. importJson checks untrusted text against size, depth, type and count
 * limits before it builds a Timetable. mergeImport and merge then combine a Timetable with the
 * current one without losing user notes and colours.
 */
package com.belnetix.campus.data;

import android.content.Context;
import android.util.Log;

import com.belnetix.campus.SchoolFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** 本地课程表保存与合并。 */
public final class TimetableStore {
    private TimetableStore() {
    }

    private static final String TAG = "TimetableStore";
    private static final String FILE_NAME = "timetable.json";
    /**
     * Import limits. The course, session and adjust counts are checked before their items are
     * looped over, so an oversized file fails early.
     */
    public static final int MAX_IMPORT_ADJUSTS = 1000;
    /**
     * Measured in Java chars, not bytes: 2 * 1024 * 1024 = 2,097,152.
     */
    public static final int MAX_IMPORT_CHARS = 2 * 1024 * 1024;
    public static final int MAX_IMPORT_COURSES = 500;
    private static final int MAX_IMPORT_COURSE_NAME_CHARS = 256;
    /**
     * Counts open brackets, so "[[1]]" has depth 2. Checked on the raw text before parsing.
     */
    private static final int MAX_IMPORT_JSON_DEPTH = 64;
    public static final int MAX_IMPORT_SESSIONS = 10000;
    public static final int MAX_IMPORT_SESSIONS_PER_COURSE = 100;
    private static final int MAX_IMPORT_SESSION_TEXT_CHARS = 512;
    private static final int MAX_IMPORT_STRING_CHARS = 4096;
    /**
     * Checks only the fields that are present; required ones are enforced elsewhere. Each argument
     * is a space-separated list of field names: strings must be String, numbers must be whole
     * ints, and booleans must be real Boolean values.
     */
    private static void fields(
            JSONObject o,
            String strings,
            String numbers,
            String booleans) throws JSONException {
        for (String field : strings.split(" ")) {
            if (!o.has(field)) continue;
            Object raw = o.get(field);
            if (!(raw instanceof String)) throw new JSONException(field + " 必须是文本");
            // Location, campus, room type and teacher get the 512-char session limit. Every other
            // text field gets 4096.
            int limit = "location".equals(field) || "campus".equals(field)
                    || "roomType".equals(field) || "teacher".equals(field)
                    ? MAX_IMPORT_SESSION_TEXT_CHARS : MAX_IMPORT_STRING_CHARS;
            if (((String) raw).length() > limit) throw new JSONException(field + " 长度超过限制");
        }
        for (String field : numbers.split(" ")) {
            // The full int range is allowed here. This still rejects fractions and values that
            // don't fit in an int.
            if (o.has(field)) integer(o, field, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
        for (String field : booleans.split(" ")) {
            if (o.has(field) && !(o.get(field) instanceof Boolean)) {
                throw new JSONException(field + " 必须是布尔值");
            }
        }
    }

    /** 清理本地课表镜像和学期存档。 */
    public static void clear(Context context) {
        // Called before any files are removed.
        SyncGeneration.invalidate();
        try {
            AtomicFileStore.clear(SchoolFiles.file(context, FILE_NAME));
        } catch (Exception e) {
            Log.e(TAG, "清理本地文件失败", e);
        }
        SemesterArchive.clear(context);
    }

    public static boolean exists(Context context) {
        return AtomicFileStore.exists(SchoolFiles.file(context, FILE_NAME));
    }

    /** 读取当前学期课表，无存档时回退到镜像文件。 */
    public static Timetable load(Context context) {
        Timetable mirror = readMirror(context);
        // Gives the archive the parsed mirror (possibly null) before the active semester is looked
        // up.
        SemesterArchive.importLegacyMirror(context, mirror);
        String activeId = SemesterArchive.activeSemesterId(context);
        Timetable active = activeId.isEmpty()
                ? null : SemesterArchive.loadSemester(context, activeId);
        if (active != null) {
            // Colours are assigned on every load, whichever source won.
            CourseColorAssigner.assign(active);
            return active;
        }
        // The mirror is only a fallback while the archive has never been initialized. Once it has
        // been, a missing active semester gives an empty timetable, not the mirror.
        if (mirror != null && !SemesterArchive.isInitialized(context)) {
            CourseColorAssigner.assign(mirror);
            return mirror;
        }
        return new Timetable();
    }

    public static Timetable readActiveMirror(Context context) {
        return readMirror(context);
    }

    private static Timetable readMirror(Context context) {
        File f = SchoolFiles.file(context, FILE_NAME);
        try {
            String read = AtomicFileStore.read(f);
            // A missing file reads as null. Corrupt content is logged and also treated as null, so
            // load never throws because of the mirror.
            return read == null ? null : Timetable.fromJson(read);
        } catch (Exception corrupted) {
            Log.e(TAG, "timetable.json 镜像损坏，忽略", corrupted);
            return null;
        }
    }

    /** 保存当前学期课表。 */
    public static boolean save(Context context, Timetable timetable) {
        // Writes only to the archive. The mirror file is not touched here.
        return SemesterArchive.saveCurrentSemester(context, timetable);
    }

    public static boolean writeMirrorFromArchive(Context context, Timetable timetable) {
        return writeMirror(context, timetable);
    }

    private static boolean writeMirror(Context context, Timetable timetable) {
        try {
            AtomicFileStore.write(SchoolFiles.file(context, FILE_NAME),
                    timetable.toJson().toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "保存课表失败", e);
            return false;
        }
    }

    /** 导出课表为格式化的 JSON 文本。 */
    public static String exportJson(Timetable timetable) throws JSONException {
        // Two-space indentation, for a readable export file.
        return timetable.toJson().toString(2);
    }

    /** 导入前验证结构、类型和数量限制。 */
    public static Timetable importJson(String json) throws JSONException {
        // The size check comes before any scanning, so the depth check and the parser only see
        // text of at most 2,097,152 chars.
        if (json == null || json.length() > MAX_IMPORT_CHARS) {
            throw new JSONException("课表文件超过大小限制");
        }
        // Rejects deep nesting with a plain character scan before the recursive tokener runs.
        ensureBoundedJsonNesting(json);
        JSONTokener tokener = new JSONTokener(json);
        Object root = tokener.nextValue();
        // nextClean returns '\0' only at the end of input, so trailing text after the root object,
        // such as "{} x", is rejected.
        if (!(root instanceof JSONObject) || tokener.nextClean() != '\0') {
            throw new JSONException("课表必须是单个 JSON 对象");
        }
        JSONObject o = (JSONObject) root;
        // integer() with range 1..1 already throws for any other version.
        if (integer(o, "schemaVersion", 1, 1) != 1) throw new JSONException("不支持的课表版本");
        JSONObject semester = o.getJSONObject("semester");
        requiredString(semester, "id");
        fields(semester, "id name startDate", "totalWeeks sortOrder", "startDateTouched");
        // Checked again with a narrower range than fields() allowed: 1 to 30 weeks.
        if (semester.has("totalWeeks")) {
            integer(semester, "totalWeeks", SemesterMetaPolicy.MIN_WEEKS, SemesterMetaPolicy.MAX_WEEKS);
        }
        JSONArray courses = o.getJSONArray("courses");
        if (courses.length() > MAX_IMPORT_COURSES) throw new JSONException("课程数量超过限制");
        HashSet<String> keys = new HashSet<>();
        int totalSessions = 0;
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.getJSONObject(i);
            String key = requiredString(course, "key");
            // Course keys must be unique within the file, and HashSet.add returns false on a
            // repeat.
            if (!keys.add(key)) throw new JSONException("重复的课程 key：" + key);
            if (requiredString(course, "name").length() > MAX_IMPORT_COURSE_NAME_CHARS) {
                throw new JSONException("课程名称过长");
            }
            fields(course, "key name teacher category examType source note",
                    "colorIndex", "colorTouched");
            if (course.has("credit") && !(course.get("credit") instanceof Number)) {
                throw new JSONException("credit 必须是数字");
            }
            // getString is safe here because fields() has already confirmed that source is text.
            if (course.has("source") && !Arrays.asList(
                    "jwglxt", "custom", "import").contains(course.getString("source"))) {
                throw new JSONException("未知的课程来源");
            }
            JSONArray sessions = course.getJSONArray("sessions");
            // Written as a subtraction so the sum can't overflow. With 9950 sessions so far, a
            // course with 60 gives 9950 > 9940 and is rejected.
            if (sessions.length() > MAX_IMPORT_SESSIONS_PER_COURSE
                    || totalSessions > MAX_IMPORT_SESSIONS - sessions.length()) {
                throw new JSONException("课时时段数量超过限制");
            }
            totalSessions += sessions.length();
            for (int j = 0; j < sessions.length(); j++) {
                JSONObject s = sessions.getJSONObject(j);
                integer(s, "dayOfWeek", 1, 7);
                // startSection is checked first and becomes the lower bound for endSection. Start
                // 3 with end 2 fails, and start 3 with end 3 passes.
                integer(s, "endSection", integer(s, "startSection", 1, 99), 99);
                fields(s, "weeksRaw location campus roomType teacher timeStart timeEnd", "", "");
                JSONArray weeks = s.getJSONArray("weeks");
                if (weeks.length() > 99) throw new JSONException("周次数量超过限制");
                for (int k = 0; k < weeks.length(); k++) {
                    Object week = weeks.get(k);
                    // A week like 2.5 fails because its double value differs from its int value.
                    if (!(week instanceof Number)
                            || ((Number) week).doubleValue() < 1
                            || ((Number) week).doubleValue() > WeekRange.MAX_WEEK
                            || ((Number) week).doubleValue()
                            != ((Number) week).intValue()) {
                        throw new JSONException("周次必须是 1-99 的整数");
                    }
                }
                // If either time is present, both are parsed, so one missing time counts as
                // invalid.
                if (s.has("timeStart") || s.has("timeEnd")) {
                    int start = Timetable.Session.minutesOf(s.optString("timeStart"));
                    int end = Timetable.Session.minutesOf(s.optString("timeEnd"));
                    // A negative result from minutesOf counts as unparseable. The end must be
                    // strictly after the start, so equal times are rejected.
                    if (start < 0 || end <= start) {
                        throw new JSONException("自定义时间无效");
                    }
                }
                if (s.has("weekTeachers")) {
                    JSONObject teachers = s.getJSONObject("weekTeachers");
                    if (teachers.length() > 99) throw new JSONException("教师周次数量超过限制");
                    for (Iterator<String> it = teachers.keys(); it.hasNext(); ) {
                        String weekKey = it.next();
                        try {
                            // Keys must be decimal week numbers from 1 to 99. An out-of-range
                            // value is thrown as NumberFormatException so that it shares the
                            // parse-error path.
                            int week = Integer.parseInt(weekKey);
                            if (week < 1 || week > WeekRange.MAX_WEEK) {
                                throw new NumberFormatException();
                            }
                        } catch (NumberFormatException invalid) {
                            throw new JSONException("教师周次无效");
                        }
                        Object teacher = teachers.get(weekKey);
                        if (!(teacher instanceof String)
                                || ((String) teacher).length()
                                > MAX_IMPORT_SESSION_TEXT_CHARS) {
                            throw new JSONException("教师必须是长度受限的文本");
                        }
                    }
                }
            }
        }
        // Adjusts are optional, while the semester and courses are required through getJSONObject
        // and getJSONArray.
        JSONArray adjusts = o.has("adjusts") ? o.getJSONArray("adjusts") : null;
        if (adjusts != null && adjusts.length() > MAX_IMPORT_ADJUSTS) {
            throw new JSONException("调课数量超过限制");
        }
        for (int i = 0; adjusts != null && i < adjusts.length(); i++) {
            JSONObject adjust = adjusts.getJSONObject(i);
            requiredString(adjust, "id");
            String type = requiredString(adjust, "type");
            if (!Arrays.asList("cancel", "move", "off", "makeup").contains(type)) {
                throw new JSONException("未知的调课类型");
            }
            // The type has already been limited to the four known values, and the remaining fields
            // are only type-checked.
            fields(adjust,
                    "id type name toTimeStart toTimeEnd toLocation date fromDate note",
                    "week day start end toWeek toDay toStart toEnd", "");
        }
        // Built from the already-parsed object, not by parsing the text again.
        return Timetable.fromJson(o);
    }

    private static int integer(
            JSONObject object, String field, int min, int max) throws JSONException {
        Object raw = object.get(field);
        // Comparing the double and int values rejects fractions and values beyond the int range.
        // The range check then compares against min and max.
        if (!(raw instanceof Number)
                || ((Number) raw).doubleValue() != ((Number) raw).intValue()
                || ((Number) raw).doubleValue() < min
                || ((Number) raw).doubleValue() > max) {
            throw new JSONException(field + " 必须是范围内的整数");
        }
        return ((Number) raw).intValue();
    }

    private static String requiredString(JSONObject object, String field)
            throws JSONException {
        Object raw = object.get(field);
        // Blank strings made only of whitespace are rejected, but a non-blank value keeps its
        // surrounding spaces.
        if (!(raw instanceof String)
                || ((String) raw).trim().isEmpty()
                || ((String) raw).length() > MAX_IMPORT_STRING_CHARS) {
            throw new JSONException(field + " 必须是非空文本");
        }
        return (String) raw;
    }

    public static void ensureBoundedJsonNesting(String json) throws JSONException {
        // Braces and brackets inside string literals are skipped. A backslash escapes exactly one
        // following char, so "\"" does not end the string.
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        char quote = 0;
        for (int i = 0; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (inString) {
                if (escaped) escaped = false;
                else if (ch == '\\') escaped = true;
                else if (ch == quote) inString = false;
                continue;
            }
            // The tokener also accepts single-quoted strings. A quote opens one only where a value
            // or key can start, not in the middle of an unquoted literal.
            if ((ch == '"' || ch == '\'')
                    && (i == 0 || " \t\n\r{[,:;=".indexOf(json.charAt(i - 1)) >= 0)) {
                inString = true;
                quote = ch;
            } else if (ch == '{' || ch == '[') {
                depth++;
                if (depth > MAX_IMPORT_JSON_DEPTH) {
                    throw new JSONException("课表 JSON 嵌套过深");
                }
            } else if (ch == '}' || ch == ']') {
                depth--;
                // A closer with no opener fails at once. Depth left above zero at the end is left
                // for the parser to reject.
                if (depth < 0) throw new JSONException("课表 JSON 结构无效");
            }
        }
    }
    public static Timetable mergeImport(Timetable current, Timetable imported)
            throws JSONException {
        // A JSON round-trip gives working copies, so neither argument is changed by the merge.
        Timetable merged = Timetable.fromJson(current.toJson());
        Timetable incoming = Timetable.fromJson(imported.toJson());
        // An empty current semester takes the imported one. Otherwise the ids must match exactly.
        if (merged.semester.id.isEmpty()) merged.semester = incoming.semester;
        if (!merged.semester.id.equals(incoming.semester.id)) {
            throw new JSONException("请先切换到备份对应的学期再导入");
        }
        // The LinkedHashMap keeps the existing course order. A replaced key stays in its old
        // position, and new keys are appended.
        LinkedHashMap<String, Timetable.Course> byKey =
                new LinkedHashMap<>();
        for (Timetable.Course course : merged.courses) byKey.put(course.key, course);
        for (Timetable.Course course : incoming.courses) {
            Timetable.Course old = byKey.get(course.key);
            // New keys are marked "import". A replaced course keeps the local source, note and
            // colour, and takes everything else from the file.
            course.source = old == null ? "import" : old.source;
            if (old != null) {
                course.note = old.note;
                course.colorIndex = old.colorIndex;
                course.colorTouched = old.colorTouched;
            }
            byKey.put(course.key, course);
        }
        merged.courses = new ArrayList<>(byKey.values());
        for (Timetable.Adjust adjust : incoming.adjusts) {
            boolean exists = false;
            for (Timetable.Adjust old : merged.adjusts) {
                // An adjust counts as a duplicate if its id matches or sameAs holds. Adjusts added
                // from this import are compared too, so repeats inside the file are dropped.
                if (old.id.equals(adjust.id) || old.sameAs(adjust)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) merged.adjusts.add(adjust);
        }
        return merged;
    }

    /** 合并教务结果：保留用户备注和颜色，教务删除的课程本地移除。 */
    public static Timetable merge(Timetable current, Timetable incoming) {
        Timetable merged = new Timetable();
        // An incoming timetable with no semester id keeps the current semester.
        merged.semester = incoming.semester.id.isEmpty() && current != null
                ? current.semester : incoming.semester;
        // For the same semester, user-set fields survive. The start date is kept if it is
        // non-empty or was explicitly touched, and an empty start date is kept as "".
        if (current != null && sameSemester(current, merged)) {
            if ((current.semester.startDate != null
                    && !current.semester.startDate.isEmpty())
                    || current.semester.startDateTouched) {
                merged.semester.startDate = current.semester.startDate == null
                        ? "" : current.semester.startDate;
                merged.semester.startDateTouched = true;
            }
            merged.semester.totalWeeks = current.semester.totalWeeks;
            merged.semester.sortOrder = current.semester.sortOrder;
        }
        // Adjusts come only from the current data. They are dropped when the incoming data names a
        // different semester.
        if (current != null && (sameSemester(current, merged)
                || incoming.semester.id.isEmpty())) {
            merged.adjusts.addAll(current.adjusts);
        }
        // 按课程 key 建立现有课程的索引
        LinkedHashMap<String, Timetable.Course> byKey =
                new LinkedHashMap<>();
        if (current != null) {
            for (Timetable.Course course : current.courses) {
                byKey.put(course.key, course);
            }
        }
        // The first course with each normalized name wins, because putIfAbsent ignores later
        // duplicates.
        HashMap<String, Integer> legacyColors = new HashMap<>();
        if (current != null) {
            for (Timetable.Course course : current.courses) {
                legacyColors.putIfAbsent(
                        CourseColorAssigner.normalizeName(course.name),
                        course.colorIndex);
            }
        }

        // 遍历教务新获取的条目
        for (Timetable.Course remote : incoming.courses) {
            // remove() leaves only the local courses with no incoming match in byKey.
            Timetable.Course local = byKey.remove(remote.key);
            if (local != null) {
                remote.note = local.note;
                remote.colorIndex = local.colorIndex;
                // The colour flag is only ever turned on here, never cleared.
                if (local.colorTouched) remote.colorTouched = true;
            } else {
                // A new key falls back to the colour of a local course with the same normalized
                // name. If there is none, the incoming colour stays.
                Integer sameName = legacyColors.get(
                        CourseColorAssigner.normalizeName(remote.name));
                if (sameName != null) remote.colorIndex = sameName;
            }
            merged.courses.add(remote);
        }

        // 此时 byKey 中剩余的就是教务已删除的课程，根据来源规则处理
        for (Timetable.Course orphan : byKey.values()) {
            // Unmatched courses with source "jwglxt" are dropped. All others, such as custom or
            // imported ones, are kept after the incoming courses.
            if ("jwglxt".equals(orphan.source)) {
                Log.i(TAG, "教务已取消，删除课程: " + orphan.name);
            } else {
                merged.courses.add(orphan);
            }
        }
        return merged;
    }

    private static boolean sameSemester(Timetable left, Timetable right) {
        // Null-tolerant. Both semesters need ids, and a null left id never matches.
        return left != null && right != null
                && left.semester != null && right.semester != null
                && left.semester.id != null
                && left.semester.id.equals(right.semester.id);
    }

    public static List<Timetable.Course> coursesAt(
            Timetable timetable, int week, int day) {
        // A null timetable gives a new empty list instead of null.
        if (timetable == null) return new ArrayList<>();
        return timetable.coursesOn(week, day);
    }
}
