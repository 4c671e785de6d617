/*
 * Turns action strings into effects and moves settings in and out of local preferences as string
 * maps. run sends "open" to open(), sends "export" to a local exporter, and passes "sync" and
 * unhandled exports to toHost(). toHost() calls the current activity when it is a Host and
 * otherwise relaunches MainActivity with the action in intent extras. currentSettings() and
 * applySettings() share one key and value encoding, so a snapshot can be applied back. The
 * schedule helpers load, convert and save ScheduleSettings through ScheduleSettingsStore.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.belnetix.campus.data.TangliCommand;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 执行动作：同步、导出数据、打开页面、改设置。
 */
final class AppActions {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private AppActions() {}

    /** 承接动作的宿主。 */
    public interface Host {
        /**
         * Receives the actions that toHost forwards, on the activity that implements this
         * interface.
         */
        void runHostAction(String action, String value);
    }

    /**
     * Intent extra keys that toHost uses to carry the action and value when it has to start
     * MainActivity.
     */
    static final String EXTRA_ACTION = "tangli_action";
    static final String EXTRA_VALUE = "tangli_value";

    /** 按动作条目执行。 */
    public static void run(Activity from, TangliCommand.Item it) {
        run(from, it.action, it.value);
    }

    public static void run(Activity from, String action, String value) {
        // Switching on a String throws NullPointerException for a null action, so callers must
        // pass one; unknown actions do nothing.
        switch (action) {
            case "open":
                open(from, value);
                break;
            case "export":
                if ("share".equals(value)) CommandUi.exportForShare(from);
                else if ("all".equals(value)) CommandUi.exportAll(from);
                else if ("diag".equals(value)) DiagLog.export(from);
                else toHost(from, action, value);   // 其它导出交给宿主。
                break;
            case "sync":
                // 同步交给宿主；不在宿主里就转发到主页。
                toHost(from, action, value);
                break;
            default:
                break;
        }
    }

    /**
     * The school check runs before the switch, so mail and library are blocked too, even though
     * they do not start an activity here.
     */
    private static void open(Activity from, String what) {
        // 这几项只给东华理工开。
        if (("mail".equals(what) || "library".equals(what)
                || "calendar".equals(what) || "map".equals(what))
                && !Schools.current(from).ecutFeatures) {
            Toast.makeText(from, "这个功能只适用于东华理工大学", Toast.LENGTH_SHORT).show();
            return;
        }
        Class<?> cls;
        switch (what) {
            case "settings":
            case "adblock":
                toHost(from, "open", what);
                return;
            case "mail":
                CampusLinks.openMail(from);
                return;
            case "library":
                CampusLinks.openLibrary(from);
                return;
            case "grades":        cls = GradesActivity.class; break;
            case "calendar":      cls = CalendarActivity.class; break;
            case "map":           cls = MapActivity.class; break;
            case "about":         cls = AboutActivity.class; break;
            case "share":         cls = ShareActivity.class; break;
            case "schedule":      cls = ScheduleSettingsActivity.class; break;
            case "ttsettings":    cls = TimetableSettingsActivity.class; break;
            case "classmates":    cls = ClassmatesActivity.class; break;
            case "debug":         cls = DebugActivity.class; break;
            default: return;   // 不认识的页面：忽略。
        }
        // ActivityNotFoundException and other runtime failures become a toast with the exception
        // message instead of a crash.
        try {
            from.startActivity(new Intent(from, cls));
        } catch (RuntimeException e) {
            Toast.makeText(from, "打不开：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** 改设置：把传来的值写进本地偏好。
     *  返回 true 表示主题变了。 */
    public static boolean applySettings(Context ctx, Map<String, String> kv) {
        boolean themeChanged = false;
        for (Map.Entry<String, String> e : kv.entrySet()) {
            String v = e.getValue();
            // Only the exact string "1" means true; null, "true" or "0" all give false.
            boolean b = "1".equals(v);
            switch (e.getKey()) {
                case "theme": {
                    // An unparsable theme falls back to 0; the flag is set only when the stored
                    // mode actually differs.
                    int mode = parse(v, 0);
                    if (mode != Prefs.nightMode(ctx)) {
                        Prefs.setNightMode(ctx, mode);
                        themeChanged = true;
                    }
                    break;
                }
                // Only 5 is kept; "6", "abc" or null all store 7.
                case "days":        Prefs.setDisplayDays(ctx, parse(v, 7) == 5 ? 5 : 7); break;
                case "observe":     Prefs.setBlockObserve(ctx, b); break;
                case "gradeNotify":
                    // The worker is rescheduled only when the value changes, so reapplying the
                    // same value does not reschedule it.
                    if (b != Prefs.gradeNotify(ctx)) {
                        Prefs.setGradeNotify(ctx, b);
                        GradeCheckWorker.schedule(ctx);  // 重新排定成绩检查任务。
                    }
                    break;
                case "inactive":    Prefs.setShowInactiveCourses(ctx, b); break;
                case "updateCheck": Prefs.setUpdateAutoCheck(ctx, b); break;
                // A null share name is stored as an empty string.
                case "shareName":   Prefs.setShareName(ctx, v == null ? "" : v); break;
                case "fitAll":      Prefs.setFitAllSections(ctx, b); break;
                default: break;   // 不认识的 key：忽略。
            }
        }
        return themeChanged;
    }

    /** 当前设置快照，key 和 applySettings 互通。 */
    public static Map<String, String> currentSettings(Context ctx) {
        // LinkedHashMap keeps the insertion order below; applying this map back returns false
        // because the theme matches the stored one.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("theme", String.valueOf(Prefs.nightMode(ctx)));
        m.put("days", Prefs.displayDays(ctx) == 5 ? "5" : "7");
        m.put("inactive", Prefs.showInactiveCourses(ctx) ? "1" : "0");
        m.put("fitAll", Prefs.fitAllSections(ctx) ? "1" : "0");
        m.put("gradeNotify", Prefs.gradeNotify(ctx) ? "1" : "0");
        m.put("updateCheck", Prefs.updateAutoCheck(ctx) ? "1" : "0");
        m.put("observe", Prefs.blockObserve(ctx) ? "1" : "0");
        m.put("shareName", Prefs.shareName(ctx));
        return m;
    }

    private static int parse(String s, int fallback) {
        // parseInt throws NumberFormatException for null or non-numeric input, e.g. parse("x", 7)
        // returns 7.
        try { return Integer.parseInt(s); } catch (RuntimeException e) { return fallback; }
    }

    /** 作息设置的 JSON，出错返回空串。 */
    public static String scheduleJson(Context ctx) {
        // Any failure while loading or serializing returns "", which restoreSchedule then skips.
        try { return ScheduleSettingsStore.load(ctx).toJson().toString(); }
        catch (Exception e) { return ""; }
    }

    /** 恢复作息设置，解析失败就忽略。 */
    public static void restoreSchedule(Context ctx, String json) {
        if (json == null || json.isEmpty()) return;
        try {
            ScheduleSettingsStore.save(ctx, ScheduleSettings.fromJson(json));
        } catch (Exception ignored) {
        }
    }

    /** 按各节起止时间更新作息并保存。 */
    public static boolean applySections(Context ctx, int[] startHHmm, int[] endHHmm) {
        // Loads the stored settings, applies the new ranges and saves them; the result is save's
        // success flag.
        ScheduleSettings st = ScheduleSettingsStore.load(ctx);
        st.applyRanges(startHHmm, endHHmm);
        return ScheduleSettingsStore.save(ctx, st);
    }

    private static void toHost(Activity from, String action, String value) {
        if (from instanceof Host) {
            ((Host) from).runHostAction(action, value);
            return;
        }
        // 不在宿主里：带上动作回到主页去跑。
        Intent i = new Intent(from, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and drops the
        // activities above it, instead of stacking a new copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra(EXTRA_ACTION, action);
        i.putExtra(EXTRA_VALUE, value);
        from.startActivity(i);
    }
}
