/*
 * The main store for timetables: every semester of the current school lives in one
 * semester_archive.json (per school through SchoolFiles, written through AtomicFileStore), in the
 * user's order, with a pointer to the active semester. TimetableStore reads and saves the active
 * semester here; the timetable.json mirror and the semester start date and week count in Prefs
 * follow the active semester and are rewritten only from here. A semester is keyed by its
 * timetable's semester id (JwglxtFetcher.buildSemesterId for synced terms); a semester the user
 * creates gets an id of its own and is marked custom.
 *
 * Before the archive file exists, an old timetable.json is taken in as the only semester, so no
 * path that writes the archive first can lose it. Every public method synchronizes on the class,
 * so read-change-write steps within one process never interleave.
 */
package com.belnetix.campus.data;

import android.content.Context;
import android.util.Log;

import com.belnetix.campus.Prefs;
import com.belnetix.campus.SchoolFiles;
import com.belnetix.campus.WeekMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 多学期课表存档：当前学期 + 历史学期 + 自建学期。 */
public final class SemesterArchive {
    private SemesterArchive() {
    }

    private static final String TAG = "SemesterArchive";
    private static final String FILE_NAME = "semester_archive.json";
    private static final int SCHEMA_VERSION = 1;
    private static final String CUSTOM_PREFIX = "custom-";

    /** 学期列表的一项（学期弹窗、诊断日志用）。 */
    public static final class Entry {
        public final String id;
        /** "" = 未设。 */
        public final String startDate;
        public final int totalWeeks;
        public final int courseCount;
        public final boolean custom;
        private final String name;

        Entry(String id, String name, String startDate, int totalWeeks, int courseCount,
              boolean custom) {
            this.id = id;
            this.name = name;
            this.startDate = startDate;
            this.totalWeeks = totalWeeks;
            this.courseCount = courseCount;
            this.custom = custom;
        }

        /** 学期名；没有名字时用学期 id。 */
        public String displayName() {
            if (name != null && !name.trim().isEmpty()) return name.trim();
            return id.isEmpty() ? "未命名学期" : id;
        }
    }

    /** One archived semester: its timetable plus what only the archive knows about it. */
    private static final class Item {
        Timetable timetable;
        boolean custom;
        /** True once the user set the week count through updateActiveSemesterMeta. */
        boolean weeksSet;

        String id() {
            return timetable.semester.id;
        }
    }

    private static final class State {
        String active = "";
        final List<Item> items = new ArrayList<>();

        Item find(String id) {
            if (id == null || id.isEmpty()) return null;
            for (Item item : items) if (id.equals(item.id())) return item;
            return null;
        }
    }

    // ===== 读取 =====

    /** 激活学期 id；没有时为 ""。 */
    public static synchronized String activeSemesterId(Context context) {
        State state = read(context);
        return state.find(state.active) != null ? state.active : "";
    }

    /** 某学期课表的副本；没有存档时为 null。 */
    public static synchronized Timetable loadSemester(Context context, String id) {
        Item item = read(context).find(id);
        return item == null ? null : copy(item.timetable);
    }

    /** 存档文件是否已建立（建立后镜像不再作为读取兜底）。 */
    public static synchronized boolean isInitialized(Context context) {
        return AtomicFileStore.exists(SchoolFiles.file(context, FILE_NAME));
    }

    /** 按用户排好的顺序列出全部学期。 */
    public static synchronized List<Entry> listSemesters(Context context) {
        List<Entry> out = new ArrayList<>();
        for (Item item : read(context).items) {
            Timetable.Semester s = item.timetable.semester;
            out.add(new Entry(s.id, s.name, SemesterMetaPolicy.resolveStartDate(s.startDate),
                    SemesterMetaPolicy.resolveTotalWeeks(s.totalWeeks),
                    item.timetable.courses.size(), item.custom));
        }
        return out;
    }

    // ===== 保存 =====

    /**
     * 保存为当前学期：写入存档并设为激活，再刷新镜像和 Prefs 里的开学日、周数。
     * 没有学期 id 的课表归到当前激活学期；连激活学期都没有时新建一个自建学期。
     */
    public static synchronized boolean saveCurrentSemester(Context context, Timetable timetable) {
        State state = read(context);
        boolean custom = false;
        if (timetable.semester.id == null || timetable.semester.id.isEmpty()) {
            if (state.find(state.active) != null) {
                timetable.semester.id = state.active;
            } else {
                timetable.semester.id = newCustomId(state);
                if (timetable.semester.name == null || timetable.semester.name.isEmpty()) {
                    timetable.semester.name = "我的课表";
                }
                custom = true;
            }
        }
        Item item = put(state, timetable);
        if (custom) item.custom = true;
        state.active = item.id();
        if (!write(context, state)) return false;
        applyActive(context, item.timetable);
        return true;
    }

    /**
     * 保存某个学期（如历史学期）。activate 为 true 时同 saveCurrentSemester；为 false 时不动激活学期，
     * 只在存的正是激活学期时刷新镜像。
     */
    public static synchronized boolean saveSemester(Context context, Timetable timetable,
                                                    boolean activate) {
        if (activate) return saveCurrentSemester(context, timetable);
        // A term with no id has no place of its own in the archive.
        if (timetable.semester.id == null || timetable.semester.id.isEmpty()) return false;
        State state = read(context);
        Item item = put(state, timetable);
        if (!write(context, state)) return false;
        if (item.id().equals(state.active)) applyActive(context, item.timetable);
        return true;
    }

    /**
     * 旧版 timetable.json 的一次性接收：存档尚未建立且镜像可读时，把它存成唯一的学期并设为激活。
     */
    public static synchronized void importLegacyMirror(Context context, Timetable mirror) {
        if (mirror == null || isInitialized(context)) return;
        State state = new State();
        adoptLegacy(context, state, mirror);
        if (write(context, state)) Log.i(TAG, "已接收旧课表 " + state.active);
    }

    /** 删除整个存档（TimetableStore.clear 先删镜像）。 */
    public static synchronized void clear(Context context) {
        try {
            AtomicFileStore.clear(SchoolFiles.file(context, FILE_NAME));
        } catch (Exception e) {
            Log.e(TAG, "清理学期存档失败", e);
        }
    }

    // ===== 学期管理 =====

    /** 切换激活学期；id 不在存档里时不变。 */
    public static synchronized void setActiveSemester(Context context, String id) {
        State state = read(context);
        if (state.find(id) == null) return;
        state.active = id;
        write(context, state);
    }

    /** 激活学期 id 为 id 时，把它写进镜像，并把开学日、周数写进 Prefs。 */
    public static synchronized void syncActiveMirror(Context context, String id) {
        State state = read(context);
        Item item = state.find(id);
        if (item == null || !id.equals(state.active)) return;
        applyActive(context, item.timetable);
    }

    /** 按存档刷新镜像和 Prefs；没有激活学期或写镜像失败时返回 false。 */
    public static synchronized boolean ensureActiveMirror(Context context) {
        State state = read(context);
        Item item = state.find(state.active);
        return item != null && applyActive(context, item.timetable);
    }

    /** 新建自建学期并设为激活：第一周默认为本周，名字空时用「新学期课表」。 */
    public static synchronized Timetable createCustomSemester(Context context, String name) {
        State state = read(context);
        Timetable created = new Timetable();
        created.semester.id = newCustomId(state);
        created.semester.name = name == null || name.trim().isEmpty() ? "新学期课表" : name.trim();
        created.semester.startDate = WeekMath.normalizeToMonday(WeekMath.todayDateLabel());
        // The date came from the user's choice to start the term now, so a later sync or clean-up
        // keeps it.
        created.semester.startDateTouched = true;
        created.semester.totalWeeks = SemesterMetaPolicy.DEFAULT_WEEKS;
        put(state, created).custom = true;
        state.active = created.semester.id;
        if (write(context, state)) applyActive(context, created);
        return created;
    }

    /** 按 ids 的顺序保存学期顺序；ids 里没有的学期按原顺序排在后面。 */
    public static synchronized void reorderSave(Context context, List<String> ids) {
        State state = read(context);
        List<Item> ordered = new ArrayList<>();
        for (String id : ids) {
            Item item = state.find(id);
            if (item != null && !ordered.contains(item)) ordered.add(item);
        }
        for (Item item : state.items) if (!ordered.contains(item)) ordered.add(item);
        state.items.clear();
        state.items.addAll(ordered);
        write(context, state);
    }

    /**
     * 删除学期。删的是激活学期时不再有激活学期，镜像清空、Prefs 开学日清掉，由调用方切到别的学期。
     */
    public static synchronized boolean deleteSemester(Context context, String id) {
        State state = read(context);
        Item item = state.find(id);
        if (item == null) return false;
        state.items.remove(item);
        boolean wasActive = id.equals(state.active);
        if (wasActive) state.active = "";
        if (!write(context, state)) return false;
        if (wasActive) {
            TimetableStore.writeMirrorFromArchive(context, new Timetable());
            Prefs.setSemesterStartDate(context, "");
        }
        return true;
    }

    /** 修改激活学期的开学日和周数（用户设置）；没有激活学期时返回 false。 */
    public static synchronized boolean updateActiveSemesterMeta(Context context, String startDate,
                                                                int totalWeeks) {
        State state = read(context);
        Item item = state.find(state.active);
        if (item == null) return false;
        Timetable.Semester s = item.timetable.semester;
        s.startDate = SemesterMetaPolicy.resolveStartDate(startDate);
        s.startDateTouched = true;
        s.totalWeeks = SemesterMetaPolicy.resolveTotalWeeks(totalWeeks);
        item.weeksSet = true;
        if (!write(context, state)) return false;
        Prefs.setSemesterStartDate(context, s.startDate);
        Prefs.setTotalWeeks(context, s.totalWeeks);
        return true;
    }

    // ===== 颜色 =====

    /**
     * 各学期同名课同色：以激活学期显示的颜色为准（其后按学期顺序，先见先得），其他学期的自动配色
     * 照此套用并去撞色。
     */
    public static synchronized void unifyColors(Context context) {
        State state = read(context);
        if (state.items.isEmpty()) return;
        List<Item> order = new ArrayList<>(state.items);
        Item active = state.find(state.active);
        if (active != null) {
            order.remove(active);
            order.add(0, active);
            // The same assignment TimetableStore.load shows, so stored and shown colours agree.
            CourseColorAssigner.assign(active.timetable);
        }
        Map<String, Integer> known = new HashMap<>();
        for (Item item : order) {
            if (item != active) CourseColorAssigner.applyKnown(item.timetable, known);
            for (Timetable.Course c : item.timetable.courses) {
                known.putIfAbsent(CourseColorAssigner.normalizeName(c.name),
                        Math.abs(c.colorIndex) % CourseColorAssigner.PALETTE_SIZE);
            }
        }
        if (write(context, state) && active != null) {
            TimetableStore.writeMirrorFromArchive(context, active.timetable);
        }
    }

    // ===== 启动迁移（每个迁移版本跑一次，可重复执行）=====

    /** 读不出日期的开学日（残留的占位值等）清成未设。 */
    public static synchronized void clearUnsetStartDates(Context context) {
        State state = read(context);
        boolean changed = false;
        for (Item item : state.items) {
            Timetable.Semester s = item.timetable.semester;
            if (s.startDate == null
                    || (!s.startDate.isEmpty() && WeekMath.parseDate(s.startDate) == null)) {
                s.startDate = "";
                s.startDateTouched = false;
                changed = true;
            }
        }
        if (changed) write(context, state);
        String opened = Prefs.semesterStartDate(context);
        if (!opened.isEmpty() && WeekMath.parseDate(opened) == null) {
            Prefs.setSemesterStartDate(context, "");
        }
    }

    /**
     * 别的学期被激活学期的开学日「污染」（开学日只属于一个学期，不能跨学期预填）：用户没设过、
     * 也不是自建的非激活学期，开学日与激活学期相同的清成未设。
     */
    public static synchronized void migratePollutedStartDates(Context context) {
        State state = read(context);
        Item active = state.find(state.active);
        if (active == null) return;
        String activeStart = WeekMath.normalizeToMonday(active.timetable.semester.startDate);
        if (activeStart.isEmpty()) return;
        boolean changed = false;
        for (Item item : state.items) {
            Timetable.Semester s = item.timetable.semester;
            if (item == active || item.custom || s.startDateTouched) continue;
            if (activeStart.equals(WeekMath.normalizeToMonday(s.startDate))) {
                s.startDate = "";
                changed = true;
            }
        }
        if (changed) write(context, state);
    }

    /**
     * 让激活学期和 Prefs 一致：镜像所属学期就是激活学期时，激活学期未设的开学日、周数用 Prefs 里的
     * 预填（SemesterMetaPolicy），之后 Prefs 和镜像按激活学期改写。
     */
    public static synchronized void reconcileActiveMeta(Context context) {
        State state = read(context);
        Item active = state.find(state.active);
        if (active == null) return;
        if (seedFromPrefs(context, active, TimetableStore.readActiveMirror(context))) {
            write(context, state);
        }
        applyActive(context, active.timetable);
    }

    // ===== 内部 =====

    /**
     * Fills the item's unset start date and week count from Prefs, which belong to the semester of
     * the mirror (the one open when they were written). Returns whether anything changed.
     */
    private static boolean seedFromPrefs(Context context, Item item, Timetable mirror) {
        String source = mirror == null ? "" : mirror.semester.id;
        Timetable.Semester s = item.timetable.semester;
        String opened = WeekMath.normalizeToMonday(Prefs.semesterStartDate(context));
        boolean changed = false;
        if (SemesterMetaPolicy.shouldSeedStartDate(source, s.id, s.startDate, opened)) {
            s.startDate = opened;
            changed = true;
        }
        int seen = Prefs.storedTotalWeeks(context);
        if (seen != s.totalWeeks
                && SemesterMetaPolicy.shouldSeedTotalWeeks(source, s.id, item.weeksSet, seen)) {
            s.totalWeeks = seen;
            changed = true;
        }
        return changed;
    }

    /** Writes the active timetable to the mirror and its start date and weeks to Prefs. */
    private static boolean applyActive(Context context, Timetable timetable) {
        Prefs.setSemesterStartDate(context,
                SemesterMetaPolicy.resolveStartDate(timetable.semester.startDate));
        Prefs.setTotalWeeks(context,
                SemesterMetaPolicy.resolveTotalWeeks(timetable.semester.totalWeeks));
        return TimetableStore.writeMirrorFromArchive(context, timetable);
    }

    /**
     * Makes the mirror the only, active semester; a mirror without an id becomes custom, and one
     * with neither an id nor courses holds nothing to keep.
     */
    private static void adoptLegacy(Context context, State state, Timetable mirror) {
        if (mirror.semester.id.isEmpty() && mirror.courses.isEmpty()) return;
        Timetable t = copy(mirror);
        boolean custom = false;
        if (t.semester.id.isEmpty()) {
            t.semester.id = newCustomId(state);
            if (t.semester.name == null || t.semester.name.isEmpty()) t.semester.name = "我的课表";
            custom = true;
        }
        Item item = put(state, t);
        item.custom = custom;
        // The old app kept the start date and week count in Prefs; they belong to this semester.
        seedFromPrefs(context, item, t);
        state.active = t.semester.id;
    }

    /** Replaces the semester with the same id in place, or appends it; keeps its flags. */
    private static Item put(State state, Timetable timetable) {
        Item item = state.find(timetable.semester.id);
        if (item == null) {
            item = new Item();
            state.items.add(item);
        }
        item.timetable = copy(timetable);
        return item;
    }

    private static String newCustomId(State state) {
        long stamp = System.currentTimeMillis();
        while (state.find(CUSTOM_PREFIX + stamp) != null) stamp++;
        return CUSTOM_PREFIX + stamp;
    }

    /** The archive as stored; before it exists, an old mirror is taken in (not yet written). */
    private static State read(Context context) {
        State state = new State();
        String text = null;
        try {
            text = AtomicFileStore.read(SchoolFiles.file(context, FILE_NAME));
        } catch (Exception e) {
            Log.e(TAG, "读取学期存档失败", e);
        }
        if (text == null) {
            Timetable mirror = TimetableStore.readActiveMirror(context);
            if (mirror != null) adoptLegacy(context, state, mirror);
            return state;
        }
        try {
            JSONObject root = new JSONObject(text);
            state.active = root.optString("active", "");
            JSONArray semesters = root.optJSONArray("semesters");
            for (int i = 0; semesters != null && i < semesters.length(); i++) {
                JSONObject o = semesters.optJSONObject(i);
                JSONObject tt = o == null ? null : o.optJSONObject("timetable");
                if (tt == null) continue;
                Item item = new Item();
                item.timetable = Timetable.fromJson(tt);
                // Entries without an id, or repeating one, can't be told apart and are skipped.
                if (item.id().isEmpty() || state.find(item.id()) != null) continue;
                item.custom = o.optBoolean("custom", false);
                item.weeksSet = o.optBoolean("weeksSet", false);
                state.items.add(item);
            }
        } catch (JSONException e) {
            Log.e(TAG, "学期存档损坏", e);
        }
        return state;
    }

    private static boolean write(Context context, State state) {
        try {
            JSONObject root = new JSONObject();
            root.put("schemaVersion", SCHEMA_VERSION);
            root.put("active", state.active);
            JSONArray semesters = new JSONArray();
            for (int i = 0; i < state.items.size(); i++) {
                Item item = state.items.get(i);
                // sortOrder mirrors the position, so an exported timetable keeps its place.
                item.timetable.semester.sortOrder = i;
                JSONObject o = new JSONObject();
                o.put("custom", item.custom);
                o.put("weeksSet", item.weeksSet);
                o.put("timetable", item.timetable.toJson());
                semesters.put(o);
            }
            root.put("semesters", semesters);
            AtomicFileStore.write(SchoolFiles.file(context, FILE_NAME), root.toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "保存学期存档失败", e);
            return false;
        }
    }

    private static Timetable copy(Timetable timetable) {
        try {
            return Timetable.fromJson(timetable.toJson());
        } catch (JSONException e) {
            // toJson only throws for non-finite numbers, which a timetable never holds.
            throw new IllegalStateException(e);
        }
    }
}
