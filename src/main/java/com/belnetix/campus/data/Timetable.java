/*
 * Holds a timetable as plain public-field objects and converts it to and from JSON: one Semester,
 * Course entries each with their Session list, and optional Adjust records. fromJson reads
 * leniently. It fills defaults for missing keys and drops array entries that are not objects, but
 * it refuses a schemaVersion above SCHEMA_VERSION. toJson always writes the current version and
 * leaves out empty optional parts such as adjusts, per-week teachers and invalid custom times.
 * Week queries go through Session.isActive, where an empty weeks list means every week.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课表 schema v1 —— 解析/编辑态 JSON 的 Java 模型。
 * <p>
 * {@link #fromJson} 是容错解析；{@link #toJson} 按当前 schemaVersion 输出。
 */
public final class Timetable {

    /**
     * This is the highest schemaVersion fromJson accepts, and the one toJson always writes.
     */
    public static final int SCHEMA_VERSION = 1;

    public static final String SOURCE_JWGLXT = "jwglxt";
    public static final String SOURCE_CUSTOM = "custom";
    public static final String SOURCE_IMPORT = "import";

    /**
     * All three start non-null, so a new Timetable can be serialized at once.
     */
    public Semester semester = new Semester();
    public List<Course> courses = new ArrayList<>();
    /** 本学期的课表微调清单（可选字段，无此键 = 空）。 */
    public List<Adjust> adjusts = new ArrayList<>();

    public static Timetable fromJson(String json) throws JSONException {
        return fromJson(new JSONObject(json));
    }

    public static Timetable fromJson(JSONObject root) throws JSONException {
        // A missing schemaVersion reads as 0 and is accepted like any older version.
        int version = root.optInt("schemaVersion", 0);
        if (version > SCHEMA_VERSION) {
            // 高于本版本支持的数据拒收。
            throw new JSONException("课表数据版本 " + version
                    + " 高于当前支持版本 " + SCHEMA_VERSION + "，请升级 App");
        }
        // Sections that are absent from the input keep these constructor defaults.
        Timetable table = new Timetable();
        JSONObject semester = root.optJSONObject("semester");
        if (semester != null) {
            table.semester = Semester.fromJson(semester);
        }
        JSONArray courses = root.optJSONArray("courses");
        if (courses != null) {
            for (int i = 0; i < courses.length(); i++) {
                // optJSONObject gives null for entries that are not objects, and these are
                // dropped, so list positions may not match the input array.
                JSONObject item = courses.optJSONObject(i);
                if (item != null) {
                    table.courses.add(Course.fromJson(item));
                }
            }
        }
        JSONArray adjusts = root.optJSONArray("adjusts");
        if (adjusts != null) {
            for (int i = 0; i < adjusts.length(); i++) {
                JSONObject item = adjusts.optJSONObject(i);
                if (item != null) {
                    table.adjusts.add(Adjust.fromJson(item));
                }
            }
        }
        return table;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("schemaVersion", SCHEMA_VERSION);
        root.put("semester", semester.toJson());
        JSONArray courseArray = new JSONArray();
        for (Course course : courses) {
            courseArray.put(course.toJson());
        }
        root.put("courses", courseArray);
        // adjusts is written only when non-empty; fromJson reads the missing key back as an empty
        // list, so a round trip keeps it empty.
        if (!adjusts.isEmpty()) {
            JSONArray adjustArray = new JSONArray();
            for (Adjust adjust : adjusts) {
                adjustArray.put(adjust.toJson());
            }
            root.put("adjusts", adjustArray);
        }
        return root;
    }

    /** 某一周、某一天有课的课程。 */
    public List<Course> coursesOn(int dayOfWeek, int week) {
        // Each course is added at most once, because the inner loop stops at the first session on
        // dayOfWeek that is active in week. A session with an empty weeks list matches every week.
        ArrayList<Course> result = new ArrayList<>();
        for (Course course : courses) {
            for (Session session : course.sessions) {
                if (session.dayOfWeek == dayOfWeek && session.isActive(week)) {
                    result.add(course);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first course whose name matches exactly, or null; name must not be null because
     * equals is called on it.
     */
    public Course findByName(String name) {
        for (Course course : courses) {
            if (name.equals(course.name)) {
                return course;
            }
        }
        return null;
    }

    /**
     * fromJson falls back to the same defaults that a new Semester has.
     */
    public static final class Semester {
        public String id = "";
        public String name = "";
        public String startDate = "";
        /**
         * SemesterMetaPolicy.DEFAULT_WEEKS is also the value fromJson uses when totalWeeks is
         * missing.
         */
        public int totalWeeks = SemesterMetaPolicy.DEFAULT_WEEKS;
        public boolean startDateTouched = false;
        public int sortOrder = 0;

        public Semester() {
        }

        /**
         * startDateTouched and sortOrder keep their defaults of false and 0.
         */
        public Semester(String id, String name, String startDate, int totalWeeks) {
            this.id = id;
            this.name = name;
            this.startDate = startDate;
            this.totalWeeks = totalWeeks;
        }

        public static Semester fromJson(JSONObject obj) {
            Semester semester = new Semester();
            semester.id = obj.optString("id", "");
            semester.name = obj.optString("name", "");
            semester.startDate = obj.optString("startDate", "");
            semester.totalWeeks = obj.optInt("totalWeeks", SemesterMetaPolicy.DEFAULT_WEEKS);
            semester.startDateTouched = obj.optBoolean("startDateTouched", false);
            semester.sortOrder = obj.optInt("sortOrder", 0);
            return semester;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("id", id);
            obj.put("name", name);
            obj.put("startDate", startDate);
            obj.put("totalWeeks", totalWeeks);
            obj.put("startDateTouched", startDateTouched);
            obj.put("sortOrder", sortOrder);
            return obj;
        }
    }

    public static final class Course {
        public String key = "";
        public String name = "";
        public String teacher = "";
        public double credit = 0.0;
        public String category = "";
        public String examType = "";
        public int colorIndex = 0;
        public boolean colorTouched = false;
        /**
         * A Course with no source key in JSON also gets SOURCE_JWGLXT.
         */
        public String source = SOURCE_JWGLXT;
        public String note = "";
        public List<Session> sessions = new ArrayList<>();

        public static Course fromJson(JSONObject obj) {
            Course course = new Course();
            course.key = obj.optString("key", "");
            course.name = obj.optString("name", "");
            course.teacher = obj.optString("teacher", "");
            course.credit = obj.optDouble("credit", 0.0);
            course.category = obj.optString("category", "");
            course.examType = obj.optString("examType", "");
            course.colorIndex = obj.optInt("colorIndex", 0);
            course.colorTouched = obj.optBoolean("colorTouched", false);
            course.source = obj.optString("source", SOURCE_JWGLXT);
            course.note = obj.optString("note", "");
            JSONArray sessions = obj.optJSONArray("sessions");
            if (sessions != null) {
                for (int i = 0; i < sessions.length(); i++) {
                    JSONObject item = sessions.optJSONObject(i);
                    if (item != null) {
                        course.sessions.add(Session.fromJson(item));
                    }
                }
            }
            return course;
        }

        /**
         * True when any session runs in week. A course with no sessions is never active, and one
         * session with an empty weeks list makes it active every week.
         */
        public boolean isActive(int week) {
            for (Session session : sessions) {
                if (session.isActive(week)) return true;
            }
            return false;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("key", key);
            obj.put("name", name);
            obj.put("teacher", teacher);
            obj.put("credit", credit);
            obj.put("category", category);
            obj.put("examType", examType);
            obj.put("colorIndex", colorIndex);
            obj.put("colorTouched", colorTouched);
            obj.put("source", source);
            obj.put("note", note);
            JSONArray sessionArray = new JSONArray();
            for (Session session : sessions) {
                sessionArray.put(session.toJson());
            }
            obj.put("sessions", sessionArray);
            return obj;
        }
    }

    public static final class Session {
        /**
         * The defaults describe one section on day 1, and the empty weeks list counts as every
         * week.
         */
        public int dayOfWeek = 1;
        public int startSection = 1;
        public int endSection = 1;
        /** 真实教学周号列表。 */
        public List<Integer> weeks = new ArrayList<>();
        /** 教务原文（weeks 为空时用来解析）。 */
        public String weeksRaw = "";
        public String location = "";
        public String campus = "";
        public String roomType = "";
        public String teacher = "";
        /** 分周教师：真实周号 → 该周教师。无映射的周沿用 {@link #teacher}。 */
        public Map<Integer, String> weekTeachers = new TreeMap<>();
        /** 自定义起止时间（"HH:mm"），两端合法且结束晚于开始才算数。 */
        public String timeStart = "";
        public String timeEnd = "";

        /** 「HH:mm」→ 当日零点起分钟数；格式不对返 -1。 */
        public static int minutesOf(String hm) {
            if (hm == null) return -1;
            String s = hm.trim();
            int colon = s.indexOf(':');
            // Only the text on either side of the first colon is parsed after an outer trim, e.g.
            // "8:05" gives 485. "24:00", ":30", "0830" and "8: 05" all give -1, the last because
            // of the space after the colon.
            if (colon <= 0) return -1;
            try {
                int h = Integer.parseInt(s.substring(0, colon));
                int m = Integer.parseInt(s.substring(colon + 1));
                if (h < 0 || h > 23 || m < 0 || m > 59) return -1;
                return h * 60 + m;
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /** 分钟数 → 规范「HH:mm」。 */
        public static String formatHm(int minutes) {
            // This is the inverse of minutesOf for 0 to 1439, e.g. 485 gives "08:05"; Locale.US
            // keeps the digits ASCII.
            return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
        }

        /** 深拷贝。 */
        public Session copy() {
            // weeks and weekTeachers are copied into the new instance's own collections, so
            // editing the copy's list or map leaves this session unchanged.
            Session s = new Session();
            s.dayOfWeek = dayOfWeek;
            s.startSection = startSection;
            s.endSection = endSection;
            s.weeks.addAll(weeks);
            s.weeksRaw = weeksRaw;
            s.location = location;
            s.campus = campus;
            s.roomType = roomType;
            s.teacher = teacher;
            s.weekTeachers.putAll(weekTeachers);
            s.timeStart = timeStart;
            s.timeEnd = timeEnd;
            return s;
        }

        /** 自定义时间成对有效才算「改了时间」。 */
        public boolean hasCustomTime() {
            int a = minutesOf(timeStart);
            int b = minutesOf(timeEnd);
            // Example: 08:00 to 09:40 gives 480 and 580, so the result is true; an end equal to
            // the start, or either side unparseable, gives false.
            return a >= 0 && b > a;
        }

        /** 教务解析给的周数列表是教学周号。空列表按全周处理。 */
        public boolean isActive(int week) {
            if (weeks.isEmpty()) return true;
            return weeks.contains(week);
        }

        /** 某一周实际上课教师：分周优先，再本次教师，再传入的默认，都没有返空串。 */
        public String teacherFor(int week, String courseDefault) {
            // Example: with weekTeachers {3="A"} and teacher "B", week 3 gives "A" and week 4
            // gives "B". With teacher empty, week 4 falls to courseDefault, and a null default
            // becomes "". An empty per-week entry counts as unset.
            String per = weekTeachers.get(week);
            if (per != null && !per.isEmpty()) return per;
            return teacher != null && !teacher.isEmpty() ? teacher : (courseDefault == null ? "" : courseDefault);
        }

        public static Session fromJson(JSONObject obj) {
            Session session = new Session();
            session.dayOfWeek = obj.optInt("dayOfWeek", 1);
            session.startSection = obj.optInt("startSection", 1);
            // A missing endSection takes the startSection value, so a record without it describes
            // a single section.
            session.endSection = obj.optInt("endSection", session.startSection);
            session.weeksRaw = obj.optString("weeksRaw", "");
            JSONArray weeks = obj.optJSONArray("weeks");
            if (weeks != null) {
                for (int i = 0; i < weeks.length(); i++) {
                    // optInt gives 0 for entries that are not numbers, so such entries become week
                    // 0.
                    session.weeks.add(weeks.optInt(i));
                }
            }
            // 兜底：没有 weeks 数组但有 weeksRaw 文本时，解析一下给出数字列表。
            if (session.weeks.isEmpty() && !session.weeksRaw.isEmpty()) {
                session.weeks.addAll(WeekRange.parse(session.weeksRaw).weeks);
            }
            session.location = obj.optString("location", "");
            session.campus = obj.optString("campus", "");
            session.roomType = obj.optString("roomType", "");
            session.teacher = obj.optString("teacher", "");
            JSONObject perWeek = obj.optJSONObject("weekTeachers");
            if (perWeek != null) {
                Iterator<String> keys = perWeek.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys that are not integers are skipped. The TreeMap keeps the remaining
                    // weeks in ascending order, which is also the order toJson writes them in.
                    try {
                        session.weekTeachers.put(Integer.parseInt(key), perWeek.optString(key, ""));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            session.timeStart = obj.optString("timeStart", "");
            session.timeEnd = obj.optString("timeEnd", "");
            return session;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("dayOfWeek", dayOfWeek);
            obj.put("startSection", startSection);
            obj.put("endSection", endSection);
            JSONArray weekArray = new JSONArray();
            for (int week : weeks) {
                weekArray.put(week);
            }
            obj.put("weeks", weekArray);
            obj.put("weeksRaw", weeksRaw);
            obj.put("location", location);
            obj.put("campus", campus);
            obj.put("roomType", roomType);
            // teacher and weekTeachers are written only when set, and fromJson reads their absence
            // back as "" and an empty map.
            if (teacher != null && !teacher.isEmpty()) obj.put("teacher", teacher);
            if (!weekTeachers.isEmpty()) {
                JSONObject perWeek = new JSONObject();
                for (Map.Entry<Integer, String> e : weekTeachers.entrySet()) {
                    perWeek.put(String.valueOf(e.getKey()), e.getValue());
                }
                obj.put("weekTeachers", perWeek);
            }
            // Custom times are written only as a valid pair, so a half-filled or reversed pair is
            // dropped and reads back as empty strings.
            if (hasCustomTime()) {
                obj.put("timeStart", timeStart);
                obj.put("timeEnd", timeEnd);
            }
            return obj;
        }
    }

    /**
     * 课表微调——「这一堂在这一周临时怎么样」，作用在已排好的课表之上，按周应用。
     * 解析时 type / 坐标原样保存，不做校验。
     */
    public static final class Adjust {
        /** 微调 id；内容判重（{@link #sameAs}）不看它。 */
        public String id = "";
        /**
         * A missing type in JSON also falls back to CANCEL, and any other value is kept as given.
         */
        public String type = CANCEL;
        /** 命中依据：对第 week 周 day 上「名为 name 且当日 start~end 节」的课动刀。 */
        public String name = "";
        /**
         * Coordinates default to 0, which is also what fromJson gives for missing keys.
         */
        public int week;
        public int day;
        public int start;
        public int end;
        /** 目标坐标。 */
        public int toWeek;
        public int toDay;
        public int toStart;
        public int toEnd;
        /** 目标自定义时间 "HH:mm"；两端有效才生效。 */
        public String toTimeStart = "";
        public String toTimeEnd = "";
        public String toLocation = "";
        /** 具体日期 yyyy-MM-dd；空 = 仅按周。 */
        public String date = "";
        /** 调课的原上课日期 yyyy-MM-dd。 */
        public String fromDate = "";
        public String note = "";

        public static final String CANCEL  = "cancel";
        public static final String MOVE    = "move";
        public static final String MAKEUP  = "makeup";
        public static final String OFF     = "off";

        /** 「HH:mm」成对时间是否有效（两端能读、结束晚于开始）。 */
        public boolean hasToTime() {
            // This uses the same rule as Session.hasCustomTime on the target pair, e.g. 10:00 to
            // 09:00 gives false.
            int from = Session.minutesOf(toTimeStart);
            int to = Session.minutesOf(toTimeEnd);
            return from >= 0 && to > from;
        }

        /**
         * 同一条微调的内容判等（忽略 id、toLocation、note）。
         */
        public boolean sameAs(Adjust other) {
            // other must not be null, and the string fields must be non-null on both sides, as the
            // defaults and fromJson leave them.
            return type.equals(other.type)
                    && name.equals(other.name)
                    && week == other.week && day == other.day
                    && start == other.start && end == other.end
                    && toWeek == other.toWeek && toDay == other.toDay
                    && toStart == other.toStart && toEnd == other.toEnd
                    && toTimeStart.equals(other.toTimeStart)
                    && toTimeEnd.equals(other.toTimeEnd)
                    && date.equals(other.date)
                    && fromDate.equals(other.fromDate);
        }

        public static Adjust fromJson(JSONObject obj) {
            Adjust adjust = new Adjust();
            adjust.id = obj.optString("id", "");
            adjust.type = obj.optString("type", CANCEL);
            adjust.name = obj.optString("name", "");
            // optInt without a default gives 0 for a missing key, matching the zero values that
            // toJson leaves out.
            adjust.week = obj.optInt("week");
            adjust.day = obj.optInt("day");
            adjust.start = obj.optInt("start");
            adjust.end = obj.optInt("end");
            adjust.toWeek = obj.optInt("toWeek");
            adjust.toDay = obj.optInt("toDay");
            adjust.toStart = obj.optInt("toStart");
            adjust.toEnd = obj.optInt("toEnd");
            adjust.toTimeStart = obj.optString("toTimeStart", "");
            adjust.toTimeEnd = obj.optString("toTimeEnd", "");
            adjust.toLocation = obj.optString("toLocation", "");
            adjust.date = obj.optString("date", "");
            adjust.fromDate = obj.optString("fromDate", "");
            adjust.note = obj.optString("note", "");
            return adjust;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            // id and type are always written. Every other field is skipped at 0 or the empty
            // string, and fromJson restores exactly those values, so a round trip keeps the record
            // equal.
            obj.put("id", id);
            obj.put("type", type);
            if (!name.isEmpty()) obj.put("name", name);
            if (week != 0) obj.put("week", week);
            if (day != 0) obj.put("day", day);
            if (start != 0) obj.put("start", start);
            if (end != 0) obj.put("end", end);
            if (toWeek != 0) obj.put("toWeek", toWeek);
            if (toDay != 0) obj.put("toDay", toDay);
            if (toStart != 0) obj.put("toStart", toStart);
            if (toEnd != 0) obj.put("toEnd", toEnd);
            if (!toTimeStart.isEmpty()) obj.put("toTimeStart", toTimeStart);
            if (!toTimeEnd.isEmpty()) obj.put("toTimeEnd", toTimeEnd);
            if (!toLocation.isEmpty()) obj.put("toLocation", toLocation);
            if (!date.isEmpty()) obj.put("date", date);
            if (!fromDate.isEmpty()) obj.put("fromDate", fromDate);
            if (!note.isEmpty()) obj.put("note", note);
            return obj;
        }
    }
}
