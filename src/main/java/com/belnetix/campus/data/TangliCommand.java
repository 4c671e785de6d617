/*
 * Turns 烫梨指令 text, one command per line, into a Plan applied to a copy of a Timetable, and writes
 * timetables back out in the same command language. plan() normalizes each line, detect() picks a
 * Kind from a leading verb or a +/- sign, and apply() hands the body to one handler per kind; most
 * handlers first split the body into Fields with parseFields. Timetable edits land on the copy,
 * while settings, section times and sync, export and open targets are only recorded on Items and
 * the Plan for the caller to act on. Env carries the start date, today, week count and section
 * times, and a start line rewrites env.start so later lines in the same text can turn dates into
 * weeks. export(), exportAll() and adjustLine() emit lines that plan() accepts again.
 */
package com.belnetix.campus.data;

import com.belnetix.campus.ScheduleSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * 烫梨指令：一行一条的课表修改指令，负责解析、执行和导出。
 */
public final class TangliCommand {

    /**
     * Marker phrase: plan() treats any line containing it as a header, never as a command, and
     * looksLike() accepts any text that contains it anywhere.
     */
    public static final String HEADER = "烫梨指令";

    /**
     * ADD through START plus NOTE edit the timetable copy; SET, SECTION, SYNC, EXPORT and OPEN set
     * Item.action so the caller can tell them apart from timetable edits.
     */
    public enum Kind { ADD, REMOVE, CANCEL, MOVE, OFF, MAKEUP, START, NOTE, SET, SECTION, SYNC, EXPORT, OPEN }

    /** 中文动词 → 动作。长的写在短的前面，先匹配。 */
    private static final String[][] VERBS = {
            {"开学", "START"},
            {"添加", "ADD"}, {"新增", "ADD"}, {"增加", "ADD"}, {"加", "ADD"},
            {"删除", "REMOVE"}, {"删", "REMOVE"},
            {"停课", "CANCEL"}, {"停", "CANCEL"},
            {"调课", "MOVE"}, {"调", "MOVE"},
            {"放假", "OFF"}, {"假", "OFF"},
            {"补课", "MAKEUP"}, {"补", "MAKEUP"},
            {"备注", "NOTE"},
            {"作息", "SECTION"},
    };
    /** 这些动词后面不用空格或分隔符也认。 */
    private static final String[][] LOOSE_VERBS = {
            {"设置", "SET"}, {"同步", "SYNC"}, {"导出", "EXPORT"},
            {"打开", "OPEN"}, {"进入", "OPEN"},
    };

    /**
     * Matches a whole segment like "14:30-16:30"; normalize() has already turned full-width colons
     * and the various dashes into ASCII, so only one form needs matching.
     */
    private static final Pattern P_TIME = Pattern.compile("^(\\d{1,2}):(\\d{2})\\s*-\\s*(\\d{1,2}):(\\d{2})$");
    /**
     * Matches "3-4节", "第3节" or "3到4节课"; group 2 is absent for a single section, and classifyWhole
     * then uses group 1 as both start and end.
     */
    private static final Pattern P_SEC = Pattern.compile("^第?(\\d{1,2})(?:\\s*[-,至到]\\s*(\\d{1,2}))?节课?$");
    /**
     * Weekday after 周, 星期 or 礼拜; 日, 天, 七 and 7 all fall to the default branch of dayIndex and
     * become 7.
     */
    private static final Pattern P_DAY = Pattern.compile("^(?:周|星期|礼拜)([一二三四五六日天七1-7])$");
    /**
     * Full date with a four-digit year and -, /, . or 年 between parts; groups are year, month,
     * day, and parseDate validates the result afterwards.
     */
    private static final Pattern P_DATE_FULL = Pattern.compile(
            "^(\\d{4})[-/.年](\\d{1,2})[-/.月](\\d{1,2})日?$");
    /**
     * Month-day without a year, using 月 and an optional 日 or 号; parseDate then infers the year.
     */
    private static final Pattern P_DATE_MD = Pattern.compile("^(\\d{1,2})月(\\d{1,2})[日号]?$");
    /**
     * Bare "M/D" form, tried last in parseDate after the 月 form fails.
     */
    private static final Pattern P_DATE_SLASH = Pattern.compile("^(\\d{1,2})/(\\d{1,2})$");
    /**
     * Relative week words; classifyWhole offsets the current teaching week by 0, +1, +2 or -1
     * depending on the matched prefix.
     */
    private static final Pattern P_REL_WEEK = Pattern.compile("^(本|这|下下|下|上)周$");
    /**
     * Unanchored union of the three date forms, used by off() to pull every date out of a segment
     * that may also hold range words or a holiday name.
     */
    private static final Pattern P_ANY_DATE = Pattern.compile(
            "(\\d{4}[-/.年]\\d{1,2}[-/.月]\\d{1,2}日?|\\d{1,2}月\\d{1,2}[日号]?|\\d{1,2}/\\d{1,2})");
    /**
     * Matches "第1节 08:00-08:45" with 第, 节 and the colon optional; groups are section number, start
     * hour and minute, end hour and minute, and section() loops with find() so one line can set
     * several sections.
     */
    private static final Pattern P_SECTION_RANGE = Pattern.compile(
            "第?\\s*(\\d{1,2})\\s*节?\\s*:?\\s*(\\d{1,2}):(\\d{2})\\s*-\\s*(\\d{1,2}):(\\d{2})"
    );

    /** 每行 {稳定值, 说法...}，第一个说法用于显示。 */
    private static final String[][] SYNC_TARGETS = {
            {"timetable", "课表", "课程表", "课程"},
            {"grades", "成绩", "分数"},
            {"history", "历史学期", "历史课表", "以前的学期"},
    };
    /**
     * Each row is a stable id followed by aliases; simple() returns the id in Item.value and shows
     * the first alias, so aliases may repeat across tables that different verbs use.
     */
    private static final String[][] EXPORT_TARGETS = {
            {"diag", "诊断日志", "日志", "诊断"},
            {"ics", "日历", "ICS", "ics"},
            {"share", "课表", "课表指令", "分享"},
            {"all", "全部", "全部设置", "备份", "所有"},
    };
    /**
     * simple() scans rows in order and stops at the first alias that matches, so an alias listed
     * under two rows would resolve to the earlier one.
     */
    private static final String[][] OPEN_TARGETS = {
            {"mail", "校园邮箱", "邮箱"},
            {"library", "图书馆", "预约图书馆"},
            {"grades", "成绩"},
            {"calendar", "校历"},
            {"map", "校园地图", "地图"},
            {"classmates", "同学", "共同空闲"},
            {"share", "二维码", "分享二维码", "课表二维码"},
            {"about", "关于", "检查更新"},
            {"schedule", "作息时间", "作息"},
            {"ttsettings", "课表设置"},
            {"debug", "调试台", "调试"},
            {"settings", "设置"},
            {"adblock", "去广告", "广告拦截", "拦截"},
    };

    /**
     * Everything is static; the class only groups parsing, applying and exporting.
     */
    private TangliCommand() {
    }

    /** 文本里带指令口令就算指令。 */
    public static boolean looksLike(String s) {
        // Plain substring test; null yields false rather than throwing.
        return s != null && s.contains(HEADER);
    }

    /** 全角数字和标点转成半角，各种箭头统一成 ⇒。 */
    public static String normalize(String raw) {
        // Null becomes an empty string, which plan() then skips as a blank line.
        if (raw == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : raw.toCharArray()) {
            // Full-width digits are mapped by offset from '０', e.g. '３' minus '０' is 3, giving
            // '3'.
            if (c >= '０' && c <= '９') c = (char) ('0' + (c - '０'));
            else if (c == '｜' || c == '丨' || c == '│') c = '|';
            else if (c == '：') c = ':';
            else if (c == '～' || c == '〜' || c == '—' || c == '–' || c == '－' || c == '−') c = '-';
            else if (c == '，' || c == '、') c = ',';
            else if (c == '（') c = '(';
            else if (c == '）') c = ')';
            else if (c == '＋') c = '+';
            else if (c == '　' || c == '\t') c = ' ';
            b.append(c);
        }
        // Trimming happens after the full-width space became ' ', so it is trimmed too; the arrow
        // replacements below run "-->" before "->" so a long arrow leaves no stray dash.
        String s = b.toString().trim();
        // 箭头和“调到”等说法统一成 ⇒
        s = s.replace("→", "⇒").replace("=>", "⇒").replace("-->", "⇒").replace("->", "⇒")
             .replace("调到", "⇒").replace("改到", "⇒").replace("换到", "⇒").replace("挪到", "⇒");
        // 去掉首尾的反引号
        s = s.replaceAll("^`+|`+$", "").trim();
        return s;
    }

    // ===================================================================
    //  解析结果
    // ===================================================================

    public static final class Item {
        /**
         * Raw line before normalize(), kept for showing back to the user.
         */
        public String line = "";     // 原始行
        /**
         * False when the handler threw CmdError; desc then holds that error message and changed is
         * forced false.
         */
        public boolean ok;
        /**
         * True only when the line actually altered something; lines that repeat existing state
         * stay ok but unchanged, and their desc starts with a skip note.
         */
        public boolean changed;
        public boolean warn;         // 需要提醒用户
        public String desc = "";     // 一句大白话：干了啥，或者没干成的原因
        public String action = "";   // 空表示改课表；否则是 set/section/sync/export/open
        /**
         * Not written by any handler shown here, so it stays empty.
         */
        public String key = "";
        public String value = "";    // 同步/导出/打开的稳定目标 ID
        /**
         * Resolved name to value pairs from one set line, in the order written; Plan.settings()
         * merges these across lines.
         */
        public final Map<String, String> settings = new LinkedHashMap<>();
    }

    /**
     * Result of one plan() call: an Item per recognized line in input order, the edited timetable
     * copy, and the section times after any 作息 lines.
     */
    public static final class Plan {
        public final List<Item> items = new ArrayList<>();
        /** 指令头带“整表”：先清空课表再重建。 */
        public boolean replaceAll;
        /**
         * Set at the end of plan() after colors are assigned; the base timetable passed in is
         * never this object because plan() works on a JSON copy.
         */
        public Timetable result;
        /** 改过之后的作息，初始值从 Env 复制。 */
        public int[] sectionStart = new int[0];
        /**
         * Index 0 is unused; sections 1 through length-1 hold minutes since midnight, matching how
         * section() and exportAll() index them.
         */
        public int[] sectionEnd = new int[0];
        /**
         * Set only when some 作息 line actually changed a start or end time.
         */
        public boolean sectionsChanged;

        /** 所有生效的设置项，后写的覆盖先写的。 */
        public Map<String, String> settings() {
            // putAll in item order means a key set on a later line overwrites the earlier value;
            // set lines that changed nothing are left out by actions().
            Map<String, String> out = new LinkedHashMap<>();
            for (Item it : actions("set")) out.putAll(it.settings);
            return out;
        }

        /**
         * Filters to items that succeeded and changed something with the given action; passing ""
         * selects the timetable edits.
         */
        public List<Item> actions(String name) {
            List<Item> out = new ArrayList<>();
            for (Item it : items) if (it.ok && it.changed && it.action.equals(name)) out.add(it);
            return out;
        }

        /**
         * Counts every successful change, including settings, section and sync/export/open items,
         * not only timetable edits.
         */
        public int changeCount() {
            int n = 0;
            for (Item it : items) if (it.ok && it.changed) n++;
            return n;
        }

        /**
         * Includes the synthetic "没有找到烫梨指令" item that plan() adds when the text held nothing
         * recognizable.
         */
        public int errorCount() {
            int n = 0;
            for (Item it : items) if (!it.ok) n++;
            return n;
        }

        /** 是否有改动课表本身的条目。 */
        public boolean timetableChanged() {
            // Timetable edits are the items whose action stayed empty, which covers every Kind
            // except SET, SECTION, SYNC, EXPORT and OPEN.
            for (Item it : items) if (it.ok && it.changed && it.action.isEmpty()) return true;
            return false;
        }
    }

    /** 解析要知道的环境：开学哪一天定第 1 周，总周数定走多远，作息定节次。 */
    public static final class Env {
        /**
         * Monday of week 1; when Dates.valid rejects it, date-to-week conversion fails with a
         * CmdError. start() overwrites it during plan().
         */
        public String start = "";
        /**
         * Used to expand "every week": omitted week lists in add, empty stored week lists, and
         * 单周/双周.
         */
        public int totalWeeks = 18;
        /**
         * Same layout as Plan.sectionStart: index 0 unused, minutes since midnight from index 1;
         * cover() reads these for clock-time additions.
         */
        public int[] sectionStart = new int[0];
        public int[] sectionEnd = new int[0];
        /**
         * Reference day for relative weeks like 下周 and for guessing the year of a date written
         * without one.
         */
        public String today = "";
        /** 当前的设置值。 */
        public Map<String, String> settings = new HashMap<>();
    }

    /**
     * Applies the text line by line to a copy of base and returns what each line did; base and
     * env.settings are not edited, though start lines do rewrite env.start.
     */
    public static Plan plan(String text, Timetable base, Env env) {
        Plan plan = new Plan();
        Timetable cur;
        try {
            // A JSON round trip yields an independent copy; if the JSON cannot be read back,
            // planning starts from an empty timetable instead of failing.
            cur = Timetable.fromJson(base == null ? new Timetable().toJson() : base.toJson());
        } catch (JSONException e) {
            cur = new Timetable();
        }
        if (env == null) env = new Env();
        if (text == null) text = "";
        // Cloned so section() edits only the plan's arrays and the caller can compare them with
        // env before applying.
        plan.sectionStart = env.sectionStart.clone();
        plan.sectionEnd = env.sectionEnd.clone();
        // Running view of settings: each set line compares against values from env and from
        // earlier lines, so setting the same value twice reports the second as unchanged.
        Map<String, String> setEnv = new HashMap<>(env.settings);
        boolean header = false;

        // Accepts both \n and \r\n line breaks.
        for (String rawLine : text.split("\\r?\\n")) {
            String line = normalize(rawLine);
            // Blank lines, code-fence lines and lines starting with # or // are skipped, so text
            // pasted with markdown fences or notes still parses.
            if (line.isEmpty() || line.startsWith("```") || line.startsWith("#")
                    || line.startsWith("//")) continue;
            // Header lines are never executed as commands; only 整表 in a header has an effect, and
            // only the first such header clears the timetable.
            if (line.contains(HEADER)) {
                header = true;
                if (line.contains("整表") && !plan.replaceAll) {
                    plan.replaceAll = true;
                    Item it = new Item();
                    it.line = rawLine.trim();
                    it.ok = true;
                    // Clearing an already empty timetable is reported as no change and raises no
                    // warning.
                    boolean wipe = !cur.courses.isEmpty() || !cur.adjusts.isEmpty();
                    it.changed = wipe;
                    it.warn = wipe;
                    it.desc = "整表重建：先清空现有 " + cur.courses.size() + " 门课和临时安排";
                    cur.courses.clear();
                    cur.adjusts.clear();
                    plan.items.add(it);
                }
                continue;
            }
            // Lines with no recognizable verb are ignored silently and produce no Item, so
            // ordinary prose around the commands does not count as errors.
            Op op = detect(line);
            if (op == null) continue;   // 不是指令的行

            Item it = new Item();
            it.line = rawLine.trim();
            try {
                // ok becomes true only if the handler returns normally; a CmdError turns the line
                // into a failed Item with the message as desc.
                apply(op, cur, env, it, plan, setEnv);
                it.ok = true;
            } catch (CmdError e) {
                it.ok = false;
                it.changed = false;
                it.desc = e.getMessage();
            }
            plan.items.add(it);
        }

        // An error item is added only when neither a header nor any command was seen; a header
        // alone gives a plan with no items.
        if (!header && plan.items.isEmpty()) {
            Item it = new Item();
            it.ok = false;
            it.desc = "没有找到烫梨指令";
            plan.items.add(it);
        }
        // Colors are assigned once after all lines, so courses added by any line get one.
        CourseColorAssigner.assign(cur);
        plan.result = cur;
        return plan;
    }

    /** 一行指令：动作和其后的内容。 */
    public static final class Op {
        /**
         * Set by detect(); apply() switches on it.
         */
        Kind kind;
        /**
         * Text after the verb, trimmed; handlers parse it themselves or through parseFields.
         */
        String body;
        public Op(Kind kind, String body) {
            this.kind = kind;
            this.body = body.trim();
        }
    }

    /** 单行指令无法执行，消息直接给用户看。 */
    public static final class CmdError extends Exception {
        /**
         * The message is copied into Item.desc and shown to the user as is.
         */
        public CmdError(String message) {
            super(message);
        }
    }

    /**
     * Returns the Kind and body for a line, or null when the line is not a command; shorthand
     * signs are checked first, then verbs that need no separator, then the stricter verbs.
     */
    private static Op detect(String line) {
        // Strips one list marker such as "* ", "• ", "1. ", "2、" or "3)" so numbered or bulleted
        // command lists still parse.
        line = line.replaceFirst("^(?:[*•·]\\s+|\\d+[.、)]\\s*)", "");
        if (line.startsWith("+")) return new Op(Kind.ADD, line.substring(1));
        // A leading "-" means remove unless it starts an arrow.
        if (line.startsWith("-") && !line.startsWith("->")) return new Op(Kind.REMOVE, line.substring(1));

        // Example: "导出日历" yields EXPORT with body "日历"; a verb with nothing after it is not
        // matched here and falls through to VERBS.
        for (String[] v : LOOSE_VERBS) if (line.startsWith(v[0]) && line.length() > v[0].length()) {
            String rest = line.substring(v[0].length()).trim();
            // One leading colon or bar after the verb is dropped so "同步:课表" and "同步|课表" read like
            // "同步 课表".
            if (rest.startsWith(":") || rest.startsWith("|")) rest = rest.substring(1);
            // 动词后面必须真有东西，且除设置外不超过十个字。
            if (rest.trim().isEmpty() || (!v[1].equals("SET") && rest.trim().length() > 10)) continue;
            return new Op(Kind.valueOf(v[1]), rest);
        }
        // The character after the verb must be the end, whitespace, a bar, a colon or a digit, so
        // "加" inside "加油" is not a command; longer verbs come first so "补课 ..." is not read as "补"
        // plus "课 ...".
        for (String[] v : VERBS) if (line.startsWith(v[0])) {
            String rest = line.substring(v[0].length());
            if (rest.isEmpty() || Character.isWhitespace(rest.charAt(0)) || rest.charAt(0) == '|'
                    || rest.charAt(0) == ':' || Character.isDigit(rest.charAt(0))) {
                // Only a colon is removed; a leading bar stays and later becomes an empty segment
                // that the splitters drop.
                if (rest.startsWith(":")) rest = rest.substring(1);
                return new Op(Kind.valueOf(v[1]), rest);
            }
        }
        return null;
    }

    /**
     * MOVE and OFF receive the raw body because they split it on ⇒ or scan it for dates
     * themselves; NOTE, SET and SECTION also parse their own bodies.
     */
    private static void apply(Op op, Timetable cur, Env env, Item it, Plan plan, Map<String, String> setEnv) throws CmdError {
        switch (op.kind) {
            case NOTE: note(cur, op.body, it); break;
            case SET: set(op.body, it, setEnv); break;
            case SECTION: section(op.body, it, plan); break;
            case SYNC: simple(op.body, it, "sync", SYNC_TARGETS, "同步"); break;
            case EXPORT: simple(op.body, it, "export", EXPORT_TARGETS, "导出"); break;
            case OPEN: simple(op.body, it, "open", OPEN_TARGETS, "打开"); break;
            case ADD: add(cur, env, parseFields(op.body, env), it); break;
            case REMOVE: remove(cur, env, parseFields(op.body, env), it); break;
            case CANCEL: cancel(cur, env, parseFields(op.body, env), it); break;
            case MOVE: move(cur, env, op.body, it); break;
            case OFF: off(cur, env, op.body, it); break;
            case MAKEUP: makeup(cur, env, parseFields(op.body, env), it); break;
            case START: start(cur, env, parseFields(op.body, env), it); break;
        }
    }
    // ===================================================================
    //  逐种动作
    // ===================================================================

    private static void start(Timetable cur, Env env, Fields f, Item it) throws CmdError {
        // Only the first date is used; any other fields on the line are ignored.
        if (f.dates.isEmpty()) throw new CmdError("缺开学日期");
        String d = f.dates.get(0);
        // Snaps back to the Monday of that week, with Monday as 1: a date falling on day 3 moves
        // back two days.
        String monday = Dates.addDays(d, 1 - Dates.dayOfWeek(d));
        it.changed = !monday.equals(cur.semester.startDate);
        cur.semester.startDate = monday;
        // 定过开学日，本轮后面的日期就能换算周次了。
        cur.semester.startDateTouched = true;
        // Writes into the caller's Env, so date-based lines after this one in the same text
        // convert against the new start.
        env.start = monday;
        it.desc = "第 1 周从 " + monday + "（周一）开始";
    }

    /**
     * Needs a course name, a weekday (written or taken from a date) and either sections or a clock
     * time; the new session is merged into a matching slot, attached to an existing same-name
     * course, or put in a new course.
     */
    private static void add(Timetable cur, Env env, Fields f, Item it) throws CmdError {
        String name = f.name();
        if (name.isEmpty()) throw new CmdError("缺课程名");
        narrowByDate(env, f);
        if (f.day == 0) throw new CmdError("缺星期（周一…周日）");
        // A clock time takes priority: the session stores it, and sections are derived from it
        // unless sections were also written.
        boolean byClock = !f.timeStart.isEmpty();
        if (!byClock && f.secStart == 0) throw new CmdError("缺节次（如 3-4节）或时间（如 14:30-16:30）");

        Timetable.Session s = new Timetable.Session();
        s.dayOfWeek = f.day;
        int secStart, secEnd;
        if (byClock) {
            s.timeStart = f.timeStart;
            s.timeEnd = f.timeEnd;
            // 没写节次时，按作息算出这段时间覆盖的节次。
            int[] cover = cover(env, Timetable.Session.minutesOf(s.timeStart), Timetable.Session.minutesOf(s.timeEnd));
            // Both written: the sections are kept as typed even if they do not match the clock
            // time.
            secStart = f.secStart > 0 ? f.secStart : cover[0];
            secEnd = f.secStart > 0 ? f.secEnd : cover[1];
        } else {
            secStart = f.secStart;
            secEnd = f.secEnd;
        }
        s.startSection = secStart;
        s.endSection = secEnd;

        List<Integer> weeks = f.weeks;
        // Weeks not written, or 全周 written, means weeks 1 to totalWeeks; a date sets a single week
        // through narrowByDate.
        if (weeks == null || f.allWeeks) {
            weeks = new ArrayList<>();
            for (int w = 1; w <= env.totalWeeks; w++) weeks.add(w);
        }
        // Every week is checked against WeekRange.MAX_WEEK before anything is stored, so a bad
        // week leaves the timetable untouched.
        for (int w : weeks) if (w < 1 || w > WeekRange.MAX_WEEK) throw new CmdError("周次超出范围：" + w);
        s.weeks.addAll(weeks);
        // weeksRaw is rebuilt from the list so the stored text and the list agree.
        s.weeksRaw = weekExpr(weeks);
        s.location = f.location;

        // 同名课同一时段且周次有重叠：并到已有时段上。否则挂到第一门非教务的同名课，没有就新建。
        Timetable.Course same = null;
        // First pass looks for an existing same-name session in the same slot sharing at least one
        // week; that case is handled by mergeSameSlot and ends the method.
        for (Timetable.Course c : cur.courses) {
            if (!c.name.equals(name)) continue;
            for (Timetable.Session ex : c.sessions) {
                if (!sameSlot(ex, s)) continue;
                // An empty stored week list means every week; it is expanded in place so the
                // overlap test and later subtraction have real numbers.
                if (ex.weeks.isEmpty()) for (int w = 1; w <= env.totalWeeks; w++) ex.weeks.add(w);
                List<Integer> taken = new ArrayList<>(ex.weeks);
                taken.retainAll(s.weeks);
                if (!taken.isEmpty()) {
                    mergeSameSlot(c, ex, s, f, taken, name, it);
                    return;
                }
            }
            // Remembers the first same-name course whose source is not "jwglxt" as the fallback
            // owner, even when its slots did not overlap.
            if (!"jwglxt".equals(c.source) && same == null) same = c;
        }
        if (same == null) {
            same = new Timetable.Course();
            same.name = name;
            // Key mixes the name with System.nanoTime() so two courses added with the same name in
            // one plan get distinct keys.
            same.key = "import_" + Integer.toHexString((name + System.nanoTime()).hashCode());
            same.source = "import";
            same.teacher = f.teacher;
            cur.courses.add(same);
        } else if (!f.teacher.isEmpty() && !f.teacher.equals(same.teacher)) {
            s.teacher = f.teacher;   // 只把“这一段的负责老师”存住
        }
        same.sessions.add(s);
        it.changed = true;
        it.desc = "添加 " + name + " · " + slotText(s) + (s.location.isEmpty() ? "" : " · " + s.location);
    }

    /** 同一门课同一时段已存在：按需改教室、老师，或补上新的周次。 */
    private static void mergeSameSlot(Timetable.Course c, Timetable.Session ex, Timetable.Session s,
                                      Fields f, List<Integer> taken, String name, Item it) {
        // Applies a repeated add to an existing slot: a new room or teacher, either for the whole
        // session or for just the overlapping weeks split into a new session, plus any weeks not
        // yet present.
        boolean jw = "jwglxt".equals(c.source);
        // A session-level teacher overrides the course teacher when deciding whether the teacher
        // changed.
        String curTeacher = ex.teacher.isEmpty() ? c.teacher : ex.teacher;
        boolean locChange = !f.location.isEmpty() && !f.location.equals(ex.location);
        boolean teaChange = !f.teacher.isEmpty() && !f.teacher.equals(curTeacher);
        // delta holds the newly written weeks not yet in the existing session; with 全周 the
        // existing list was already expanded, so nothing is added.
        List<Integer> delta = new ArrayList<>(s.weeks);
        delta.removeAll(ex.weeks);
        if (f.allWeeks) delta.clear();
        // Example: existing weeks 1-16 and a line for weeks 3,4 with a new room gives taken {3,4},
        // not whole; the original keeps 1-2 and 5-16 while a copy holding 3,4 gets the new room.
        boolean wholeOverlap = f.allWeeks || taken.size() == ex.weeks.size();
        List<String> what = new ArrayList<>();

        if (locChange || teaChange) {
            Timetable.Session target = ex;
            if (!wholeOverlap) {
                target = copyOf(ex);
                ex.weeks.removeAll(taken);
                ex.weeksRaw = weekExpr(ex.weeks);
                target.weeks.clear();
                target.weeks.addAll(taken);
                target.weeksRaw = weekExpr(taken);
                // The split copy goes right after the original; the delta step below finds it by
                // that position.
                c.sessions.add(c.sessions.indexOf(ex) + 1, target);
            }
            if (locChange) {
                what.add("教室 " + (target.location.isEmpty() ? "" : target.location + " → ") + f.location);
                target.location = f.location;
            }
            if (teaChange) {
                what.add("老师 " + f.teacher);
                // The course-level teacher is replaced only when the change covers a course's sole
                // session and the source is not "jwglxt"; otherwise the teacher is stored on the
                // target session.
                if (wholeOverlap && c.sessions.size() == 1 && !jw) c.teacher = f.teacher;
                else target.teacher = f.teacher;
            }
        }

        if (!delta.isEmpty()) {
            // 拆出过新段时，新周次并进拆出来的那一段。
            Timetable.Session dst = ex;
            // When a split happened, extra weeks join the split-off session so they carry the new
            // room or teacher.
            if (!wholeOverlap && (locChange || teaChange)) dst = c.sessions.get(c.sessions.indexOf(ex) + 1);
            for (int w : delta) if (!dst.weeks.contains(w)) dst.weeks.add(w);
            Collections.sort(dst.weeks);
            dst.weeksRaw = weekExpr(dst.weeks);
            what.add("加上第 " + weekExpr(delta) + " 周");
        }

        // Nothing changed means the line reports a skip rather than an update.
        it.changed = !what.isEmpty();
        if (!it.changed) {
            // 没有任何变化
            it.desc = "已存在，跳过：" + name + " " + slotText(s);
            return;
        }

        // The week scope is shown only when a room or teacher change applied to part of the weeks.
        String scope = wholeOverlap || (!locChange && !teaChange) ? "" : "第 " + weekExpr(taken) + " 周";
        it.desc = "更新 " + name + " · " + slotText(ex)
                + (scope.isEmpty() ? "" : " · " + scope) + " · "
                + String.join("，", what) + (scope.isEmpty() ? "" : "，其余周不变")
                + (jw ? "（教务课，重新同步会恢复）" : "");
        // Warns for "jwglxt" courses because the description says a resync restores them.
        it.warn = jw;
    }

    /**
     * 改作息。每节课的时长和课间不变：改了第 N 节，后面的节次依次顺延。
     */
    private static void section(String body, Item it, Plan plan) throws CmdError {
        Matcher m = P_SECTION_RANGE.matcher(body);
        // Index 0 is unused, so max is the last section number; arrays of length 0 or 1 mean no
        // schedule is known.
        int max = plan.sectionStart.length - 1;
        if (max < 1) throw new CmdError("读不到当前作息");
        StringBuilder changed = new StringBuilder();
        boolean any = false;
        boolean diff = false;
        while (m.find()) {
            any = true;
            int no = Integer.parseInt(m.group(1));
            int a = Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
            int b = Integer.parseInt(m.group(4)) * 60 + Integer.parseInt(m.group(5));
            if (no < 1 || no > max) throw new CmdError("只有第 1 到第 " + max + " 节");
            // Times are minutes since midnight, so 1440 is 24:00; the end must follow the start
            // and stay within the day.
            if (b <= a || a >= 1440 || b > 1440) throw new CmdError("第" + no + "节时间不对");
            // Compared against the previous section's end as it stands now, which may already have
            // been shifted by an earlier match on this line.
            if (no > 1 && a < plan.sectionEnd[no - 1]) {
                throw new CmdError("第" + no + "节开始早于第" + (no - 1) + "节下课（" + hm(plan.sectionEnd[no - 1]) + "）");
            }

            // delta is the start shift in minutes, used with the duration to decide whether this
            // section appears in the description.
            int delta = a - plan.sectionStart[no];
            if (plan.sectionStart[no] != a || plan.sectionEnd[no] != b) diff = true;
            // Durations and gaps are captured before the edit so later sections keep them.
            // Example: sections 08:00-08:45 and 08:55-09:40; "第1节 08:10-08:55" keeps the 10-minute
            // gap and 45-minute length, moving section 2 to 09:05-09:50.
            int[] oldDurations = new int[max + 1];
            int[] oldGaps = new int[max + 1];
            for (int i = 1; i <= max; i++) {
                oldDurations[i] = plan.sectionEnd[i] - plan.sectionStart[i];
                oldGaps[i] = i < max ? plan.sectionStart[i + 1] - plan.sectionEnd[i] : 0;
            }
            plan.sectionStart[no] = a;
            plan.sectionEnd[no] = b;
            for (int i = no + 1; i <= max; i++) {
                plan.sectionStart[i] = plan.sectionEnd[i - 1] + oldGaps[i - 1];
                plan.sectionEnd[i] = plan.sectionStart[i] + oldDurations[i];
            }
            // Lists only sections whose own start or length changed; diff above decides separately
            // whether the line counts as a change.
            if (delta != 0 || oldDurations[no] != b - a) {
                if (changed.length() > 0) changed.append("，");
                changed.append("第").append(no).append("节 ").append(hm(a)).append('-').append(hm(b));
            }
        }
        if (!any) throw new CmdError("作息要写成 第1节 08:00-08:45");
        // Marked as a section action so timetableChanged() ignores it; the new times live only in
        // the plan arrays.
        it.action = "section";
        it.changed = diff;
        if (diff) plan.sectionsChanged = true;
        it.desc = diff
                ? "作息 " + changed + "（后面的节次按原来的课间顺延）"
                : "作息没变化，跳过";
    }

    /** 日期换成星期和周次，需要开学日期。 */
    private static void narrowByDate(Env env, Fields f) throws CmdError {
        // Turns the first date into a weekday and a single week; without dates nothing happens and
        // no start date is needed.
        if (f.dates.isEmpty()) return;
        if (!Dates.valid(env.start)) throw new CmdError("没设开学日期，日期换算不了周次");
        String d = f.dates.get(0);
        // A weekday or weeks written explicitly win over those implied by the date.
        if (f.day == 0) f.day = Dates.dayOfWeek(d);
        if (f.weeks == null) f.weeks = new ArrayList<>(java.util.Collections.singletonList(Dates.weekOf(env.start, d)));
    }

    /**
     * With no day, section, time or specific weeks the whole course is deleted; otherwise matching
     * sessions are trimmed, losing only the named weeks, and courses left with no session are
     * deleted.
     */
    private static void remove(Timetable cur, Env env, Fields f, Item it) throws CmdError {
        String name = f.name();
        if (name.isEmpty()) throw new CmdError("缺课程名");
        List<Timetable.Course> targets = new ArrayList<>();
        for (Timetable.Course c : cur.courses) if (c.name.equals(name)) targets.add(c);
        if (targets.isEmpty()) throw new CmdError("课表里没有「" + name + "」");
        boolean jw = false;
        // Any "jwglxt" course among the same-name targets turns on the resync warning.
        for (Timetable.Course c : targets) jw |= "jwglxt".equals(c.source);

        // A date narrows the removal to that day of that week, as in add.
        narrowByDate(env, f);
        boolean whole = f.day == 0 && f.secStart == 0 && f.timeStart.isEmpty()
                && (f.weeks == null || f.allWeeks);
        if (whole) {
            cur.courses.removeAll(targets);
            it.changed = true;
            it.warn = jw;
            it.desc = "删除整门 " + name + (jw ? "（教务课，重新同步会回来）" : "");
            return;
        }

        // 按条件剪，剪完没有时段的课一起删掉。
        int removed = 0;
        for (Timetable.Course c : targets) {
            List<Timetable.Session> drop = new ArrayList<>();
            for (Timetable.Session s : c.sessions) {
                if (f.day != 0 && s.dayOfWeek != f.day) continue;
                // Section ranges overlap test: a filter of 3-4 matches sessions 1-4 and 4-5 but
                // not 5-6.
                if (f.secStart != 0 && (s.endSection < f.secStart || s.startSection > f.secEnd)) continue;
                // A clock-time filter must equal the session's start time exactly.
                if (!f.timeStart.isEmpty() && !f.timeStart.equals(s.timeStart)) continue;
                if (f.weeks != null && !f.allWeeks) {
                    // weeks 为空表示全学期，先展开再扣除。
                    if (s.weeks.isEmpty()) for (int w = 1; w <= env.totalWeeks; w++) s.weeks.add(w);
                    int before = s.weeks.size();
                    s.weeks.removeAll(f.weeks);
                    // A session that had none of the named weeks is left out of the count, so a
                    // week filter matching nothing ends in the "no matching slot" error.
                    if (s.weeks.size() == before) continue;
                    s.weeksRaw = weekExpr(s.weeks);
                    if (s.weeks.isEmpty()) drop.add(s);
                    removed++;
                } else {
                    drop.add(s);
                    removed++;
                }
            }
            c.sessions.removeAll(drop);
        }
        // Only courses that were targets and now have no sessions are removed; other empty courses
        // stay.
        cur.courses.removeIf(c -> targets.contains(c) && c.sessions.isEmpty());
        if (removed == 0) throw new CmdError("「" + name + "」没有对得上的时段");
        it.changed = true;
        it.warn = jw;
        it.desc = "删除 " + name + " " + describe(f) + (jw ? "（教务课，重新同步会回来）" : "");
    }

    /**
     * Records a cancel adjustment for one week, or one per week when several weeks and no date are
     * given; the timetable's sessions themselves are not edited.
     */
    private static void cancel(Timetable cur, Env env, Fields f, Item it) throws CmdError {
        // 停多周就逐周各停一次
        if (f.weeks != null && f.weeks.size() > 1 && f.dates.isEmpty()) {
            List<Integer> weeks = new ArrayList<>(f.weeks);
            int made = 0;
            for (int w : weeks) {
                // f.weeks is replaced with each single week in turn because source() reads the
                // week from it.
                f.weeks = new ArrayList<>(java.util.Collections.singletonList(w));
                Timetable.Adjust a;
                try {
                    a = source(cur, env, f, "cancel");
                } catch (CmdError e) {
                    continue;
                }
                if (addAdjust(cur, a)) made++;
            }
            if (made == 0 && !hasAny(cur, f.name())) throw new CmdError("课表里没有「" + f.name() + "」");
            it.changed = made > 0;
            it.desc = "停课 " + f.name() + " · 第" + weekExpr(weeks) + "周 " + Dates.cnDay(f.day) + secText(f);
            return;
        }
        Timetable.Adjust a = source(cur, env, f, "cancel");
        it.changed = addAdjust(cur, a);
        it.desc = (it.changed ? "" : "已存在，跳过：") + "停课 " + a.name + " · 第" + a.week + "周 "
                + Dates.cnDay(a.day) + secText(f);
    }

    /**
     * Example: sections 3 and 4 give " 3-4节", 3 and 3 give " 3节", and no section gives "".
     */
    private static String secText(Fields f) {
        if (f.secStart == 0) return "";
        return " " + f.secStart + (f.secEnd > f.secStart ? "-" + f.secEnd : "") + "节";
    }

    private static boolean hasAny(Timetable cur, String name) {
        for (Timetable.Course c : cur.courses) if (c.name.equals(name)) return true;
        return false;
    }

    /**
     * Splits at the first ⇒ into source and destination fields; several source weeks become one
     * move per week, undone together if any one fails.
     */
    private static void move(Timetable cur, Env env, String body, Item it) throws CmdError {
        int arrow = body.indexOf('⇒');
        if (arrow < 0) throw new CmdError("调课要写成「原时间 -> 新时间」");
        Fields from = parseFields(body.substring(0, arrow), env);
        Fields to = parseFields(body.substring(arrow + 1), env);

        int toWeeks = to.weeks == null ? 0 : to.weeks.size();
        List<Integer> old = from.weeks;
        // A date, a single or missing week, or 全周 on the source side means a single move.
        if (old == null || old.size() <= 1 || !from.dates.isEmpty() || from.allWeeks) {
            if (toWeeks > 1) throw new CmdError("一次只能调到一周（多周请分多行）");
            moveOne(cur, env, from, to, it);
            return;
        }
        // Several destination weeks pair with source weeks by position, e.g. [3,5] to [4,6] moves
        // 3 to 4 and 5 to 6; one destination week, or none, applies to every source week.
        if (toWeeks > 1 && toWeeks != old.size()) {
            throw new CmdError("原来 " + old.size() + " 周、调到 " + toWeeks + " 周，对不上");
        }
        List<Integer> newWeeks = to.weeks == null ? null : new ArrayList<>(to.weeks);
        int cnt = 0;
        // addAdjust can overwrite toLocation and note on an existing match, so those fields are
        // saved with the list to restore everything if a later week fails.
        List<Timetable.Adjust> keep = new ArrayList<>(cur.adjusts);
        List<String[]> keepText = new ArrayList<>();
        for (Timetable.Adjust x : keep) keepText.add(new String[]{x.toLocation, x.note});
        try {
        for (int i = 0; i < old.size(); i++) {
            int oldWeek = old.get(i);
            from.weeks = new ArrayList<>(java.util.Collections.singletonList(oldWeek));
            // With one destination week, to.weeks is left as written; with none it stays null so
            // moveOne keeps each move in its own week.
            if (newWeeks != null && newWeeks.size() > 1) to.weeks = new ArrayList<>(java.util.Collections.singletonList(newWeeks.get(i)));
            else if (newWeeks == null || newWeeks.isEmpty()) to.weeks = null;
            Item one = new Item();
            moveOne(cur, env, from, to, one);
            if (one.changed) cnt++;
        }
        } catch (CmdError e) {
            cur.adjusts.clear();
            cur.adjusts.addAll(keep);
            for (int i = 0; i < keep.size(); i++) {
                keep.get(i).toLocation = keepText.get(i)[0];
                keep.get(i).note = keepText.get(i)[1];
            }
            throw e;
        }
        it.changed = cnt > 0;
        // An unlabeled destination text counts as the new room, as in moveOne.
        String loc = to.location.isEmpty() ? (to.texts.isEmpty() ? "" : to.texts.get(0)) : to.location;
        it.desc = (it.changed ? "" : "已存在，跳过：") + "调课 " + from.name() + " · 第" + weekExpr(old) + "周"
                + Dates.cnDay(from.day) + secText(from) + " → "
                + (newWeeks == null || newWeeks.size() <= 1 ? "同周" : "第" + weekExpr(newWeeks) + "周")
                + Dates.cnDay(to.day > 0 ? to.day : from.day) + secText(to) + (loc.isEmpty() ? "" : " · " + loc)
                + "（共 " + old.size() + " 次）";
    }

    /**
     * Builds one move adjustment; a destination date sets both week and day, otherwise a missing
     * week means the same week and a missing day keeps the original day.
     */
    private static void moveOne(Timetable cur, Env env, Fields f, Fields to, Item it) throws CmdError {
        Timetable.Adjust a = source(cur, env, f, "move");
        if (!to.dates.isEmpty()) {
            if (!Dates.valid(env.start)) throw new CmdError("没设开学日期，日期换算不了周次");
            a.toWeek = Dates.weekOf(env.start, to.dates.get(0));
            a.toDay = Dates.dayOfWeek(to.dates.get(0));
        } else {
            a.toWeek = to.weeks != null && !to.weeks.isEmpty() ? to.weeks.get(0) : a.week;
            a.toDay = to.day;
        }
        // The destination week is checked against WeekRange.MAX_WEEK before the adjustment is
        // stored.
        if (a.toWeek < 1 || a.toWeek > WeekRange.MAX_WEEK) throw new CmdError("新周次不对");
        a.toStart = to.secStart;
        a.toEnd = to.secEnd;
        a.toTimeStart = to.timeStart;
        a.toTimeEnd = to.timeEnd;
        a.toLocation = to.location.isEmpty() ? (to.texts.isEmpty() ? "" : to.texts.get(0)) : to.location;
        // Fails when the destination names no new day, section, time, week or room, since the move
        // would change nothing.
        if (a.toDay == 0 && a.toStart == 0 && !a.hasToTime() && a.toWeek == a.week && a.toLocation.isEmpty()) {
            throw new CmdError("没写调到哪里");
        }
        // A matching adjustment already present only updates its room and note, so repeating a
        // line reports a skip.
        it.changed = addAdjust(cur, a);
        it.desc = (it.changed ? "" : "已存在，跳过：") + "调课 " + a.name + " · 第" + a.week + "周"
                + Dates.cnDay(a.day) + secText(f) + " → 第" + a.toWeek + "周"
                + Dates.cnDay(a.toDay > 0 ? a.toDay : a.day)
                + (a.hasToTime() ? " " + a.toTimeStart + "-" + a.toTimeEnd
                : (a.toStart > 0 ? " " + a.toStart + "-" + (a.toEnd > 0 ? a.toEnd : a.toStart) + "节" : ""))
                + (a.toLocation.isEmpty() ? "" : " · " + a.toLocation);
    }

    /**
     * Resolves which class occurrence a cancel or move refers to and returns an unsaved
     * adjustment; it fails unless the timetable has that course in that week.
     */
    private static Timetable.Adjust source(Timetable cur, Env env, Fields f, String type) throws CmdError {
        String name = f.name();
        if (name.isEmpty()) throw new CmdError("缺课程名");
        int day = f.day;
        int week = 0;
        // A date gives both week and weekday and overrides any weekday written on the line.
        if (!f.dates.isEmpty()) {
            if (!Dates.valid(env.start)) throw new CmdError("没设开学日期，日期换算不了周次");
            week = Dates.weekOf(env.start, f.dates.get(0));
            day = Dates.dayOfWeek(f.dates.get(0));
        } else if (f.weeks != null && f.weeks.size() == 1) {
            week = f.weeks.get(0);
        } else if (f.weeks != null && f.weeks.size() > 1) {
            throw new CmdError("一行只写一周（多周请分多行）");
        }
        if (week == 0) throw new CmdError("缺第几周（或日期）");

        Timetable.Adjust a = new Timetable.Adjust();
        a.type = type;
        a.name = name;
        a.week = week;
        a.day = day;
        a.start = f.secStart;
        a.end = f.secEnd;

        // 先确认课表里那一周确实有这节课。
        int hits = 0;
        for (Timetable.Course c : cur.courses) if (c.name.equals(name)) {
            // Counts sessions that WeekOverlay.matches accepts for this adjustment and week;
            // several hits are allowed for cancels.
            for (Timetable.Session s : c.sessions) if (WeekOverlay.matches(a, s, week)) hits++;
        }
        if (hits == 0) throw new CmdError("第" + week + "周" + Dates.cnDay(day) + "没有「" + name + "」");
        // A move with no weekday that hits several sessions is refused as ambiguous; with a
        // weekday given, several hits are still accepted.
        if ("move".equals(type) && hits > 1 && a.day == 0) {
            throw new CmdError("第" + week + "周「" + name + "」有好几次，请写清星期和节次");
        }
        return a;
    }

    /**
     * Collects every date found in the bar-separated segments and records an off adjustment for
     * each day from the earliest to the latest date; the first leftover text becomes the note.
     */
    private static void off(Timetable cur, Env env, String body, Item it) throws CmdError {
        List<String> dates = new ArrayList<>();
        StringBuilder note = new StringBuilder();
        for (String seg : body.split("\\|")) {
            Matcher m = P_ANY_DATE.matcher(seg);
            boolean any = false;
            while (m.find()) {
                String d = parseDate(m.group(1), env);
                if (d != null) {
                    dates.add(d);
                    any = true;
                }
            }
            if (!any && !seg.trim().isEmpty()) {
                if (note.length() == 0) note.append(seg.trim());
            }
            else if (any) {
                // In a segment that had dates, the text left after removing dates, range words and
                // spaces can still serve as the note.
                String txt = P_ANY_DATE.matcher(seg).replaceAll("").replaceAll("[至到\\-~\\s]", "");
                if (!txt.isEmpty() && note.length() == 0) note.append(txt);
            }
        }
        if (dates.isEmpty()) throw new CmdError("缺放假日期");
        // parseDate returns zero-padded year-month-day strings, so string comparison orders them
        // correctly and swaps a range written backwards.
        String start = dates.get(0), end = dates.size() > 1 ? dates.get(dates.size() - 1) : start;
        if (end.compareTo(start) < 0) {
            String t = start;
            start = end;
            end = t;
        }
        // Caps a holiday at 60 days; the range is inclusive, so two dates 10 days apart make 11
        // adjustments.
        if (Dates.epochDay(end) - Dates.epochDay(start) > 60) {
            throw new CmdError("放假超过 60 天，检查一下日期");
        }
        int made = 0;
        for (String d = start; d.compareTo(end) <= 0; d = Dates.addDays(d, 1)) {
            Timetable.Adjust a = new Timetable.Adjust();
            a.type = "off";
            a.date = d;
            a.note = note.toString();
            if (addAdjust(cur, a)) made++;
        }
        it.changed = made > 0;
        it.desc = (it.changed ? "" : "已存在，跳过：") + "放假 " + Dates.md(start)
                + (end.equals(start) ? "" : "–" + Dates.md(end))
                + (note.length() > 0 ? " · " + note : "");
    }

    /**
     * The first date is the day classes take place; a second date, or a weekday within the same
     * week, names the day whose schedule is followed.
     */
    private static void makeup(Timetable cur, Env env, Fields f, Item it) throws CmdError {
        if (f.dates.isEmpty()) throw new CmdError("缺补课日期");
        String real = f.dates.get(0);
        String workday;
        if (f.dates.size() > 1) workday = f.dates.get(1);
        else if (f.day > 0) {
            // 只写了星期：取补课日期所在那一周的这一天。
            workday = Dates.addDays(real, f.day - Dates.dayOfWeek(real));
        } else throw new CmdError("要写上哪天的课（日期或星期）");
        Timetable.Adjust a = new Timetable.Adjust();
        a.type = "makeup";
        a.date = real;
        a.fromDate = workday;
        // The first text becomes the note with a leading 上 and trailing 的课 stripped.
        a.note = f.texts.isEmpty() ? "" : f.texts.get(0).replaceAll("^上|的课$", "");
        it.changed = addAdjust(cur, a);
        it.desc = (it.changed ? "" : "已存在，跳过：") + "补课 " + Dates.md(real) + Dates.cnDay(Dates.dayOfWeek(real))
                + " 上 " + Dates.md(workday) + Dates.cnDay(Dates.dayOfWeek(workday)) + " 的课";
    }

    /**
     * The name goes before the first bar and the note after it; an empty note, 清空, 删除 or 无 clears
     * it, and every course with that name is updated.
     */
    private static void note(Timetable cur, String body, Item it) throws CmdError {
        body = body.trim();
        int bar = body.indexOf('|');
        String name = (bar < 0 ? body : body.substring(0, bar)).trim();
        String note = bar < 0 ? "" : body.substring(bar + 1).trim();
        if (name.isEmpty()) throw new CmdError("缺课程名");
        boolean clear = note.isEmpty() || note.equals("清空") || note.equals("删除") || note.equals("无");
        if (clear) note = "";

        int hit = 0;
        boolean changed = false;
        for (Timetable.Course c : cur.courses) if (c.name.equals(name)) {
            hit++;
            if (!note.equals(c.note)) {
                c.note = note;
                changed = true;
            }
        }
        if (hit == 0) throw new CmdError("课表里没有「" + name + "」");
        it.changed = changed;
        it.desc = (changed ? "" : "没变化，跳过：") + (clear ? "清空 " + name + " 的备注" : name + " 备注：" + note);
    }

    /**
     * Splits the body on bars, commas and semicolons into name=value items; each is resolved
     * through AppSetting and compared with the running settings to decide whether the line changed
     * anything.
     */
    private static void set(String body, Item it, Map<String, String> setEnv) throws CmdError {
        List<String> items = new ArrayList<>();
        for (String seg : body.split("[|,;；]")) if (!seg.trim().isEmpty()) items.add(seg.trim());
        if (items.isEmpty()) throw new CmdError("缺设置项");
        StringBuilder out = new StringBuilder();
        boolean any = false;
        for (String seg : items) {
            String k, v;
            // The lazy key stops at the first = or :, so a value may itself contain those
            // characters.
            Matcher m = Pattern.compile("^(.+?)\\s*[=:]\\s*(.*)$").matcher(seg);
            if (m.find()) {
                k = m.group(1).trim();
                v = m.group(2).trim();
            } else {
                // 没有 = 或 :，按最后一个空格分开名字和值。
                int space = seg.lastIndexOf(' ');
                if (space < 0) throw new CmdError("「" + seg + "」要写成 名字=值");
                k = seg.substring(0, space).trim();
                v = seg.substring(space + 1).trim();
            }
            String[] r;
            try {
                // resolve returns the canonical key and value as a pair; its
                // IllegalArgumentException message becomes the line's error text.
                r = AppSetting.resolve(k, v);
            } catch (IllegalArgumentException e) {
                throw new CmdError(e.getMessage());
            }
            it.settings.put(r[0], r[1]);
            // Compared with setEnv, which already holds values from earlier set lines of the same
            // text.
            boolean diff = !r[1].equals(setEnv.get(r[0]));
            any |= diff;
            setEnv.put(r[0], r[1]);
            if (out.length() > 0) out.append("，");
            out.append(AppSetting.label(r[0])).append(" → ").append(AppSetting.display(r[0], r[1]));
            if (!diff) out.append("（已是）");
        }
        it.action = "set";
        it.changed = any;
        it.desc = (any ? "设置 " : "没变化，跳过：设置 ") + out;
    }

    /** 同步/导出/打开：把说法对到固定目标。 */
    private static void simple(String body, Item it, String action, String[][] targets, String verb) throws CmdError {
        String want = body.trim().replaceAll("^(一下|一次)\\s*", "");
        for (String[] t : targets) for (int i = 1; i < t.length; i++) {
            if (want.equals(t[i]) || want.equals(t[i] + "页") || want.equals(t[i] + "页面")) {
                it.action = action;
                it.value = t[0];
                it.changed = true;
                it.desc = verb + " " + t[1];
                return;
            }
        }
        StringBuilder ok = new StringBuilder();
        for (String[] t : targets) {
            if (ok.length() > 0) ok.append("、");
            ok.append(t[1]);
        }
        // The error lists the first alias of every target so the user can see what is accepted.
        throw new CmdError("不能" + verb + "「" + want + "」，可以：" + ok);
    }
    // ===================================================================
    //  解析
    // ===================================================================

    public static final class Fields {
        /**
         * Zero means no weekday was written; otherwise 1 to 7 as returned by dayIndex or
         * Dates.dayOfWeek.
         */
        int day;
        /**
         * Zero means no sections were written; when set, classifyWhole guarantees start at least 1
         * and end no smaller than start.
         */
        int secStart, secEnd;
        String timeStart = "", timeEnd = "";
        /**
         * Null means no weeks were written, which handlers treat differently from an explicit
         * list; allWeeks is a separate flag.
         */
        List<Integer> weeks;
        boolean allWeeks;       // 写了“全周”等，明确要每一周。
        List<String> dates = new ArrayList<>();
        String location = "";
        String teacher = "";
        List<String> texts = new ArrayList<>();   // 没归类的文字：第一个当课程名，其余按内容分到地点或老师

        public String name() {
            return texts.isEmpty() ? "" : texts.get(0);
        }
    }

    /**
     * 按竖线分段，逐段归入时间、节次、星期、日期、周次、地点、老师或课程名。
     */
    public static Fields parseFields(String body, Env env) throws CmdError {
        // Each bar-separated segment is labeled, recognized whole, or broken into words; leftover
        // words become texts, the first being the course name.
        Fields f = new Fields();
        List<String> segs = new ArrayList<>();
        for (String s : body.split("\\|")) {
            s = s.trim();
            if (!s.isEmpty()) segs.add(s);
        }
        for (String seg : segs) {
            // 带标签的段直接归类。
            Matcher labeled = Pattern.compile(
                    "^(地点|教室|位置|老师|教师|任课老师|课程|课程名|名称|时间|星期|节次|周次|日期)\\s*:\\s*(.*)$"
            ).matcher(seg);
            if (labeled.find()) {
                String k = labeled.group(1), v = labeled.group(2).trim();
                // Labels such as 时间, 星期, 节次, 周次 and 日期 are dropped and the value is classified by
                // content like an unlabeled segment.
                seg = v;   // 其它标签去掉标签后按内容归类。
                if (k.equals("地点") || k.equals("教室") || k.equals("位置")) {
                    f.location = v;
                    continue;
                }
                if (k.startsWith("老师") || k.startsWith("教师") || k.equals("任课老师")) {
                    f.teacher = v;
                    continue;
                }
                if (k.startsWith("课程") || k.equals("名称")) {
                    // Inserted at the front so a labeled course name wins over any text found
                    // earlier.
                    f.texts.add(0, v);
                    continue;
                }
            }
            // classifyWhole may throw for a bad time, section or week, failing the whole line.
            if (classifyWhole(seg, f, env)) continue;
            // 把粘在一起的相对周、星期、节次拆开，再逐词归类。
            String padded = seg
                    .replaceAll("(本|这|下下|下|上)周([一二三四五六日天])", "$1周 周$2")
                    .replaceAll("(\\d周)(周|星期)", "$1 $2")
                    .replaceAll("(周[一二三四五六日天七])(\\d|第)", "$1 $2")
                    .replaceAll("(周[一二三四五六日天七])(上午|下午|晚上)", "$1 $2");
            String[] words = padded.split("\\s+");
            // Example: "高数 周二 3-4节" sets the day and sections and leaves "高数" as a text; a
            // one-word segment is kept whole as a text.
            if (words.length > 1) {
                // 能归类的词各自归类，剩下的拼回一段文字。
                StringBuilder name = new StringBuilder();
                for (String w : words) {
                    if (classifyWhole(w, f, env)) continue;
                    if (name.length() > 0) name.append(' ');
                    name.append(w);
                }
                if (name.length() > 0) f.texts.add(name.toString());
            } else {
                f.texts.add(seg);
            }
        }

        // 第一段文字是课程名，其余按内容判断是老师还是地点。
        for (String t : f.texts.size() > 1
                ? new ArrayList<>(f.texts.subList(1, f.texts.size())) : new ArrayList<String>()) {
            // A text ending in 老师 or 教师 fills the teacher with the suffix removed if no teacher is
            // set yet; any other text fills the location when it is still empty, then the teacher,
            // and is dropped after that.
            String v = t.replaceAll("(老师|教师)$", "").trim();
            boolean teacher = t.endsWith("老师") || t.endsWith("教师");
            boolean place = t.matches(".*\\d.*") || t.matches(".*(楼|室|馆|场|厅|教|实验|中心|校区|线上|腾讯会议|机房).*");
            if (teacher && f.teacher.isEmpty()) f.teacher = v;
            else if (place && f.location.isEmpty() || f.location.isEmpty()) f.location = t;
            else if (f.teacher.isEmpty()) f.teacher = v;
        }
        return f;
    }

    /** 判断整段是不是时间、节次、星期、日期或周次；认出来就记进 f 并返回 true。 */
    private static boolean classifyWhole(String seg, Fields f, Env env) throws CmdError {
        seg = seg.trim();
        // An empty piece counts as recognized so it never becomes a course name.
        if (seg.isEmpty()) return true;

        Matcher m = P_TIME.matcher(seg);
        if (m.matches()) {
            // Converted to minutes so the order and the 24:00 limit can be checked before storing
            // the formatted times.
            int s = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
            int e = Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4));
            if (s >= e || e > 1440) throw new CmdError("时间不对：" + seg);
            f.timeStart = Timetable.Session.formatHm(s);
            f.timeEnd = Timetable.Session.formatHm(e);
            return true;
        }
        m = P_SEC.matcher(seg);
        if (m.matches()) {
            int a = Integer.parseInt(m.group(1));
            int b = m.group(2) == null ? a : Integer.parseInt(m.group(2));
            // Section numbers are bounded by ScheduleSettings.MAX_SECTIONS, not by the sections of
            // the current schedule.
            if (a < 1 || b < a || b > ScheduleSettings.MAX_SECTIONS) throw new CmdError("节次不对：" + seg);
            f.secStart = a;
            f.secEnd = b;
            return true;
        }
        m = P_DAY.matcher(seg);
        if (m.matches()) {
            f.day = dayIndex(m.group(1));
            return true;
        }
        String date = parseDate(seg, env);
        if (date != null) {
            f.dates.add(date);
            return true;
        }
        // These words mean every week explicitly, which overrides a missing or single week in add
        // and remove.
        if (seg.equals("全部") || seg.equals("全周") || seg.equals("每周") || seg.equals("所有周")
                || seg.equals("整学期")) {
            f.allWeeks = true;
            return true;
        }
        m = P_REL_WEEK.matcher(seg);
        if (m.matches()) {
            // 相对周按今天所在的教学周推算。
            int weeks = Dates.weekOf(env.start, env.today);
            if (weeks == 0) throw new CmdError("没设开学日期，算不出「" + seg + "」是第几周");
            String k = m.group(1);
            if (k.equals("下")) weeks++;
            else if (k.equals("下下")) weeks += 2;
            else if (k.equals("上")) weeks--;
            f.weeks = new ArrayList<>(java.util.Collections.singletonList(weeks));
            return true;
        }
        // 单独写单周/双周：整个学期的单数或双数周。
        if (seg.equals("单周") || seg.equals("双周")) {
            List<Integer> weeks = new ArrayList<>();
            // Example: totalWeeks 18 gives 1,3,…,17 for 单周 and 2,4,…,18 for 双周.
            for (int w = seg.equals("单周") ? 1 : 2; w <= env.totalWeeks; w += 2) {
                weeks.add(w);
            }
            f.weeks = weeks;
            return true;
        }
        // 含“周”字和数字的周次表达式才当周次，别把课程号认成周次。
        if (seg.matches("^[第\\d,\\-()单双周至到\\s]+$") && seg.contains("周") && seg.matches(".*\\d.*")) {
            WeekRange.Parsed wp = WeekRange.parse(seg.replace("第", "").replace("至", "-").replace("到", "-")
                    .replace("单周", "周(单)").replace("双周", "周(双)"));
            if (!wp.ok()) throw new CmdError("周次看不懂：" + seg);
            f.weeks = new ArrayList<>(wp.weeks);
            return true;
        }
        return false;
    }

    /** 三种日期写法；没写年份时，取离今天（没有就用开学日）最近的那一年。 */
    public static String parseDate(String seg, Env env) {
        Matcher m = P_DATE_FULL.matcher(seg);
        int y = 0, mo, d;
        if (m.matches()) {
            y = Integer.parseInt(m.group(1));
            mo = Integer.parseInt(m.group(2));
            d = Integer.parseInt(m.group(3));
        } else {
            m = P_DATE_MD.matcher(seg);
            if (!m.matches()) {
                m = P_DATE_SLASH.matcher(seg);
                if (!m.matches()) return null;
            }
            mo = Integer.parseInt(m.group(1));
            d = Integer.parseInt(m.group(2));
        }
        if (y == 0) {
            // Without a year the reference day is today, or the start date if today is invalid;
            // with neither, the date cannot be placed and null is returned.
            String today = Dates.valid(env.today) ? env.today : env.start;
            if (!Dates.valid(today)) return null;
            int base = Integer.parseInt(today.substring(0, 4));
            String best = null;
            long bestDiff = Long.MAX_VALUE;
            // Tries the year before, the same year and the year after, keeping the candidate
            // nearest the reference day; strict comparison keeps the earlier year on a tie, and
            // invalid candidates such as February 30 are skipped.
            for (int cy = base - 1; cy <= base + 1; cy++) {
                String cand = String.format(Locale.US, "%04d-%02d-%02d", cy, mo, d);
                if (!Dates.valid(cand)) continue;
                long diff = Math.abs(Dates.epochDay(cand) - Dates.epochDay(today));
                if (diff < bestDiff) {
                    best = cand;
                    bestDiff = diff;
                }
            }
            return best;
        }
        // A full date that does not exist on the calendar yields null, so the segment is not taken
        // as a date.
        String r = String.format(Locale.US, "%04d-%02d-%02d", y, mo, d);
        return Dates.valid(r) ? r : null;
    }

    /**
     * Every input besides 一 to 六 and 1 to 6 maps to 7, which covers 日, 天, 七 and 7.
     */
    public static int dayIndex(String s) {
        switch (s) {
            case "一": case "1": return 1;
            case "二": case "2": return 2;
            case "三": case "3": return 3;
            case "四": case "4": return 4;
            case "五": case "5": return 5;
            case "六": case "6": return 6;
            default: return 7;
        }
    }

    /**
     * Builds the part of a remove description that says which day, sections, time and weeks were
     * cut.
     */
    private static String describe(Fields f) {
        StringBuilder b = new StringBuilder();
        if (f.day > 0) b.append(Dates.cnDay(f.day));
        b.append(secText(f));
        if (!f.timeStart.isEmpty()) b.append(' ').append(f.timeStart).append('-').append(f.timeEnd);
        if (f.weeks != null && !f.allWeeks) b.append(" 第").append(weekExpr(f.weeks)).append("周");
        return b.toString().trim();
    }

    /** 按作息找出与这段时间（分钟）重叠的首末节次。 */
    private static int[] cover(Env env, int start, int end) {
        int a = 0, b = 0;
        for (int i = 1; i < env.sectionStart.length && i < env.sectionEnd.length; i++) {
            if (env.sectionEnd[i] > start && env.sectionStart[i] < end) {
                if (a == 0) a = i;
                b = i;
            }
        }
        // Falls back to a single section: the last one starting at or before the given start, or
        // section 1 if the time is before every section.
        if (a == 0) {   // 一节都不重叠：取开始时间之前最近的一节。
            a = 1;
            for (int i = 1; i < env.sectionStart.length; i++) {
                if (env.sectionStart[i] <= start) a = i;
            }
            b = a;
        }
        return new int[]{a, b};
    }

    // ===================================================================
    //  写入与导出
    // ===================================================================

    /** 记一条临时安排；已有相同的只更新新写的教室和备注，返回是否有改动。 */
    public static boolean addAdjust(Timetable cur, Timetable.Adjust a) {
        // Duplicates are decided by Adjust.sameAs; a duplicate only takes over a new non-empty
        // room or note, and reports no change otherwise.
        for (Timetable.Adjust x : cur.adjusts) if (x.sameAs(a)) {
            boolean changed = false;
            if (!a.toLocation.isEmpty() && !a.toLocation.equals(x.toLocation)) {
                x.toLocation = a.toLocation;
                changed = true;
            }
            if (!a.note.isEmpty() && !a.note.equals(x.note)) {
                x.note = a.note;
                changed = true;
            }
            return changed;
        }
        // A preset id is kept; otherwise the id joins "a", the low 32 bits of nanoTime in base 36
        // and the current list size.
        if (a.id.isEmpty()) a.id = "a" + Long.toString(System.nanoTime() & 0xffffffffL, 36) + cur.adjusts.size();
        cur.adjusts.add(a);
        return true;
    }

    /**
     * Fills fresh lists and maps, so after a split in mergeSameSlot the two sessions can change
     * weeks and teachers separately.
     */
    private static Timetable.Session copyOf(Timetable.Session s) {
        Timetable.Session r = new Timetable.Session();
        r.dayOfWeek = s.dayOfWeek;
        r.startSection = s.startSection;
        r.endSection = s.endSection;
        r.weeks.addAll(s.weeks);
        r.weeksRaw = s.weeksRaw;
        r.location = s.location;
        r.campus = s.campus;
        r.roomType = s.roomType;
        r.teacher = s.teacher;
        r.weekTeachers.putAll(s.weekTeachers);
        r.timeStart = s.timeStart;
        r.timeEnd = s.timeEnd;
        return r;
    }

    /**
     * If either session has its own clock time, slots match on those times; otherwise on the
     * section range; the weekday must match in both cases.
     */
    private static boolean sameSlot(Timetable.Session a, Timetable.Session b) {
        if (a.dayOfWeek != b.dayOfWeek) return false;
        if (a.hasCustomTime() || b.hasCustomTime()) {
            return a.timeStart.equals(b.timeStart) && a.timeEnd.equals(b.timeEnd);
        }
        return a.startSection == b.startSection && a.endSection == b.endSection;
    }

    /** 时段的简短描述：星期、节次或时间、周次。 */
    public static String slotText(Timetable.Session s) {
        String sec = s.hasCustomTime()
                ? s.timeStart + "-" + s.timeEnd
                : s.startSection + (s.endSection > s.startSection ? "-" + s.endSection : "") + "节";
        return Dates.cnDay(s.dayOfWeek) + " " + sec + " · " + weekExpr(s.weeks) + "周";
    }

    /**
     * Writes one adjustment in the syntax plan() reads (停, 调, 补 or 假 with bar-separated fields);
     * an unknown type gives "", which export skips.
     */
    public static String adjustLine(Timetable.Adjust a) {
        String who = a.name + " | 第" + a.week + "周"
                + (a.day > 0 ? " | " + Dates.cnDay(a.day) : "")
                + (a.start > 0 ? " | " + a.start + (a.end > a.start ? "-" + a.end : "") + "节" : "");
        switch (a.type) {
            case "cancel": return "停 " + who;
            case "move":
                return "调 " + who + " -> 第" + WeekOverlay.targetWeek(a) + "周"
                        + (a.toDay > 0 ? " | " + Dates.cnDay(a.toDay) : "")
                        + (a.hasToTime() ? " | " + a.toTimeStart + "-" + a.toTimeEnd
                        : (a.toStart > 0 ? " | " + a.toStart + (a.toEnd > a.toStart ? "-" + a.toEnd : "") + "节" : ""))
                        + (a.toLocation.isEmpty() ? "" : " | " + a.toLocation);
            case "makeup": return "补 " + a.date + " | " + a.fromDate;
            case "off": return "假 " + a.date + (a.note.isEmpty() ? "" : " | " + a.note);
        }
        return "";
    }

    /**
     * The header has no 整表 and adjustments are left out, so importing the result adds to a
     * timetable instead of replacing it.
     */
    public static String exportForShare(Timetable t) {
        return HEADER + " v1\n" + export(t, false, false);
    }

    /** 导出整表指令，另附课程备注、设置和作息。 */
    public static String exportAll(Timetable t, Env env) {
        StringBuilder sb = new StringBuilder(export(t, true, true));
        // 每门课的备注各占一行。
        if (t != null) for (Timetable.Course c : t.courses) {
            if (c.note != null && !c.note.isEmpty()) {
                // Newlines inside a note become spaces because each command must stay on one line.
                sb.append("备注 ").append(c.name).append(" | ")
                        .append(c.note.replace('\n', ' ')).append('\n');
            }
        }
        if (env != null) {
            // 按固定顺序导出当前设置；分享名为空时不导出。
            StringBuilder line = new StringBuilder();
            // Walks AppSetting.ORDER so the output order is fixed; keys absent from env.settings
            // are skipped.
            for (String k : AppSetting.ORDER) {
                String v = env.settings.get(k);
                if (v == null) continue;
                if ("shareName".equals(k) && v.isEmpty()) continue;
                if (line.length() > 0) line.append(" | ");
                line.append(AppSetting.label(k)).append('=').append(AppSetting.display(k, v));
            }
            if (line.length() > 0) sb.append("设置 ").append(line).append('\n');
            // 导出整张作息。
            int max = env.sectionStart.length - 1;
            if (max >= 1) {
                sb.append("作息");
                for (int i = 1; i <= max; i++) {
                    sb.append(i == 1 ? " " : " | ").append("第").append(i).append("节 ")
                            .append(hm(env.sectionStart[i])).append('-').append(hm(env.sectionEnd[i]));
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Minutes since midnight to zero-padded HH:mm, e.g. 525 gives "08:45".
     */
    private static String hm(int min) {
        return String.format(Locale.ROOT, "%02d:%02d", min / 60, min % 60);
    }

    /** 导出课表指令，带上临时安排。 */
    public static String export(Timetable t, boolean withHeader) {
        return export(t, withHeader, true);
    }

    /**
     * With a header the text includes 整表, so importing it rebuilds the timetable; without one,
     * only the + lines and optionally the adjustments are written.
     */
    public static String export(Timetable t, boolean withHeader, boolean withAdjusts) {
        StringBuilder sb = new StringBuilder();
        if (withHeader) sb.append(HEADER).append(" v1 整表\n");
        if (t == null) return sb.toString();
        // 带上开学日期，导入时才能换算周次。
        if (withHeader && Dates.valid(t.semester.startDate)) {
            sb.append("开学 ").append(t.semester.startDate).append('\n');
        }
        // Each session becomes one + line: name, weekday, time or sections, then weeks, room and
        // teacher where present.
        for (Timetable.Course c : t.courses) for (Timetable.Session s : c.sessions) {
            sb.append("+ ").append(c.name);
            sb.append(" | ").append(Dates.cnDay(s.dayOfWeek));
            sb.append(" | ");
            if (s.hasCustomTime()) sb.append(s.timeStart).append('-').append(s.timeEnd);
            else sb.append(s.startSection).append(s.endSection > s.startSection ? "-" + s.endSection : "").append("节");
            // An empty week list is written without weeks, which add reads back as every week up
            // to totalWeeks.
            if (!s.weeks.isEmpty()) sb.append(" | ").append(weekExpr(s.weeks)).append("周");
            if (!s.location.isEmpty()) sb.append(" | ").append(s.location);
            String tea = !s.teacher.isEmpty() ? s.teacher : c.teacher;
            if (tea != null && !tea.isEmpty()) {
                // 老师 is appended so parseFields reads this text as the teacher rather than the
                // room.
                sb.append(" | ").append(tea).append(tea.endsWith("老师") ? "" : "老师");
            }
            sb.append('\n');
        }
        if (withAdjusts) {
            // 再导出停课、调课、补课、放假等临时安排。
            for (Timetable.Adjust a : t.adjusts) {
                String line = adjustLine(a);
                if (!line.isEmpty()) sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Example: [1,3,5,7] gives "1-7(单)" and [2,4,6] gives "2-6(双)"; two weeks or any other spacing
     * go to WeekRange.compress.
     */
    public static String weekExpr(List<Integer> weeks) {
        if (weeks == null || weeks.isEmpty()) return "";
        List<Integer> sorted = new ArrayList<>(weeks);
        java.util.Collections.sort(sorted);
        // 三周以上且每隔一周一次的写成单/双周。
        if (sorted.size() >= 3) {
            boolean arith = true;
            for (int i = 1; i < sorted.size(); i++) {
                if (sorted.get(i) - sorted.get(i - 1) != 2) {
                    arith = false;
                    break;
                }
            }
            if (arith) return sorted.get(0) + "-" + sorted.get(sorted.size() - 1)
                    + (sorted.get(0) % 2 == 1 ? "(单)" : "(双)");
        }
        return WeekRange.compress(sorted);
    }
}
