/*
 * Keeps app settings in one private SharedPreferences file, read and written through static
 * getters and setters that fetch the file from the application context on every call. Many getters
 * re-normalise what they read and the matching setters normalise what they write, so out-of-range
 * values stored earlier still come back in range. Setters normally use apply, which writes
 * asynchronously. The widget background, mask and theme setters use commit instead, so the value
 * is on disk before the call returns. schoolId falls back to "ecut", and the portal-session and
 * verified flags depend on that value.
 */
package com.belnetix.campus;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belnetix.campus.data.SemesterMetaPolicy;
import com.belnetix.campus.data.WidgetLook;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 应用设置的 SharedPreferences 存取。
 */
public final class Prefs {
    /**
     * Every key below lives in this single file, so renaming a key string leaves values already
     * stored under the old name unread.
     */
    private static final String FILE = "ecut_campus";
    private static final String KEY_DISPLAY_DAYS = "display_days";
    private static final String KEY_SHOW_INACTIVE = "show_inactive_courses";
    private static final String KEY_CURRENT_WEEK = "current_week";
    private static final String KEY_TOTAL_WEEKS = "semester_total_weeks";
    private static final String KEY_SEMESTER_START = "semester_start_date";
    private static final String KEY_LAST_SYNC_TIME = "last_sync_time";
    private static final String KEY_GRADES_DEMO = "grades_demo";
    private static final String KEY_PORTAL_HOST = "portal_host";
    private static final String KEY_PORTAL_SESSION = "portal_session_ready";
    private static final String KEY_ECUT_PORTAL_VERIFIED = "ecut_portal_verified";
    private static final String KEY_TARGETS_JSON = "targets_json";
    private static final String KEY_BLOCK_OBSERVE = "block_observe";

    private Prefs() {}

    /**
     * Using the application context lets callers pass any Context, including a short-lived
     * Activity, and every accessor looks the file up again rather than caching it.
     */
    private static SharedPreferences sp(@NonNull Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** 显示天数：5 或 7（其他值按 7）。 */
    public static int displayDays(@NonNull Context c) {
        // Any stored value other than 5, such as 6 or 0, reads back as 7, which matches what
        // setDisplayDays writes.
        int v = sp(c).getInt(KEY_DISPLAY_DAYS, 7);
        return v == 5 ? 5 : 7;
    }

    public static void setDisplayDays(@NonNull Context c, int days) {
        // 非法值统一回 7（完整七列）
        sp(c).edit().putInt(KEY_DISPLAY_DAYS, days == 5 ? 5 : 7).apply();
    }

    public static boolean showInactiveCourses(@NonNull Context c) {
        return sp(c).getBoolean(KEY_SHOW_INACTIVE, false);
    }

    public static void setShowInactiveCourses(@NonNull Context c, boolean v) {
        sp(c).edit().putBoolean(KEY_SHOW_INACTIVE, v).apply();
    }

    /**
     * This lets callers tell "never set" apart from a stored 1, because currentWeek returns 1 in
     * both cases.
     */
    public static boolean hasCurrentWeek(@NonNull Context c) {
        return sp(c).contains(KEY_CURRENT_WEEK);
    }

    public static int currentWeek(@NonNull Context c) {
        return sp(c).getInt(KEY_CURRENT_WEEK, 1);
    }

    public static void setCurrentWeek(@NonNull Context c, int week) {
        // The week goes through SemesterMetaPolicy.clampWeeks before it is stored, so what is
        // saved is whatever that method returns for the input.
        sp(c).edit().putInt(KEY_CURRENT_WEEK, SemesterMetaPolicy.clampWeeks(week)).apply();
    }

    public static int storedTotalWeeks(@NonNull Context c) {
        // The value is clamped on read as well as on write, so an older raw value also passes
        // through clampWeeks, and 20 is used when nothing is stored.
        return SemesterMetaPolicy.clampWeeks(sp(c).getInt(KEY_TOTAL_WEEKS, 20));
    }

    /** 周次上限：由开学日期动态算出。 */
    public static int totalWeeks(@NonNull Context c) {
        // This ignores the stored total weeks entirely: the span is computed from the semester
        // start date after normalising it to a Monday, so an unset start date reaches WeekMath as
        // an empty string.
        return WeekMath.openWeekSpan(WeekMath.normalizeToMonday(semesterStartDate(c)));
    }

    public static void setTotalWeeks(@NonNull Context c, int weeks) {
        sp(c).edit().putInt(KEY_TOTAL_WEEKS, SemesterMetaPolicy.clampWeeks(weeks)).apply();
    }

    public static String semesterStartDate(@NonNull Context c) {
        return sp(c).getString(KEY_SEMESTER_START, "");
    }

    public static void setSemesterStartDate(@NonNull Context c, @Nullable String iso) {
        // Null is stored as an empty string, which is also what semesterStartDate returns when
        // nothing was ever set.
        sp(c).edit().putString(KEY_SEMESTER_START, iso == null ? "" : iso).apply();
    }

    public static String lastSyncTime(@NonNull Context c) {
        return sp(c).getString(KEY_LAST_SYNC_TIME, "");
    }

    public static void setLastSyncTime(@NonNull Context c, @Nullable String time) {
        sp(c).edit().putString(KEY_LAST_SYNC_TIME, time == null ? "" : time).apply();
    }

    public static boolean isGradesDemo(@NonNull Context c) {
        return sp(c).getBoolean(KEY_GRADES_DEMO, false);
    }

    public static void setGradesDemo(@NonNull Context c, boolean v) {
        sp(c).edit().putBoolean(KEY_GRADES_DEMO, v).apply();
    }

    /** 门户实际 host；未设置时为 null。 */
    @Nullable
    public static String portalHost(@NonNull Context c) {
        // Unlike most string getters here, the default is null, so callers must handle a missing
        // host separately from a stored one.
        return sp(c).getString(KEY_PORTAL_HOST, null);
    }

    public static void setPortalHost(@NonNull Context c, @NonNull String host) {
        sp(c).edit().putString(KEY_PORTAL_HOST, host).apply();
    }

    public static void clearPortalHost(@NonNull Context c) {
        sp(c).edit().remove(KEY_PORTAL_HOST).apply();
    }

    public static boolean hasPortalSession(@NonNull Context c) {
        return sp(c).getBoolean(KEY_PORTAL_SESSION, false);
    }

    public static void setPortalSession(@NonNull Context c, boolean value) {
        // One editor carries both writes, so the session flag and the verified marker are applied
        // together.
        SharedPreferences.Editor editor = sp(c).edit().putBoolean(KEY_PORTAL_SESSION, value);
        // Only a true value while the school is "ecut" sets the verified marker, and that includes
        // the fallback when no school is chosen. Writing false never clears the marker, so
        // verification outlives the session flag.
        if (value && "ecut".equals(schoolId(c))) {
            editor.putBoolean(KEY_ECUT_PORTAL_VERIFIED, true);
        }
        editor.apply();
    }

    /** 这台设备是否已验证过 ecut 教务门户。
     *  没有该标记但已有会话时惰性补上标记并视为已验证。 */
    public static boolean hasVerifiedEcutPortal(@NonNull Context c) {
        // Any other school answers false without reading the marker at all.
        if (!"ecut".equals(schoolId(c))) return false;
        if (sp(c).getBoolean(KEY_ECUT_PORTAL_VERIFIED, false)) return true;
        // A device with a live session but no marker gets the marker written here, so later calls
        // return true even after the session flag goes false.
        if (!hasPortalSession(c)) return false;
        sp(c).edit().putBoolean(KEY_ECUT_PORTAL_VERIFIED, true).apply();
        return true;
    }

    /** 目标配置 JSON；null=未设置。 */
    @Nullable public static String targetsJson(@NonNull Context c) { return sp(c).getString(KEY_TARGETS_JSON, null); }
    /**
     * No validation is done on the JSON, and targetsJson returns null until this is first called.
     */
    public static void setTargetsJson(@NonNull Context c, @NonNull String json) { sp(c).edit().putString(KEY_TARGETS_JSON, json).apply(); }

    /** 会话是否已失效。 */
    public static boolean sessionExpired(@NonNull Context c) {
        // The key is an inline literal rather than a constant, so setSessionExpired must keep the
        // identical string.
        return sp(c).getBoolean("session_expired", false);
    }
    public static void setSessionExpired(@NonNull Context c, boolean v) {
        sp(c).edit().putBoolean("session_expired", v).apply();
    }

    public static boolean blockObserve(@NonNull Context c) { return sp(c).getBoolean(KEY_BLOCK_OBSERVE, false); }
    public static void setBlockObserve(@NonNull Context c, boolean v) { sp(c).edit().putBoolean(KEY_BLOCK_OBSERVE, v).apply(); }

    /** 课表上次同步的毫秒时间戳；0=从未同步。 */
    public static long timetableSyncedAt(@NonNull Context c) { return sp(c).getLong("tt_synced_at", 0L); }
    public static void setTimetableSyncedAt(@NonNull Context c, long v) { sp(c).edit().putLong("tt_synced_at", v).apply(); }

    /**
     * The exam widget defaults to on when nothing is stored.
     */
    public static boolean widgetExamEnabled(@NonNull Context c) { return sp(c).getBoolean("widget_exam_enabled", true); }
    public static void setWidgetExamEnabled(@NonNull Context c, boolean v) { sp(c).edit().putBoolean("widget_exam_enabled", v).apply(); }
    /** 考试切换间隔（秒）。0=关闭，其余限定在 3–60；默认 6。 */
    public static int widgetExamFlipSeconds(@NonNull Context c) {
        int v = sp(c).getInt("widget_exam_flip_seconds", 6);
        // Zero means off and is returned as is, while other values are clamped: 1 reads as 3, 90
        // as 60, and a stored -5 as 3, even though the setter would have turned -5 into 0.
        return v == 0 ? 0 : Math.max(3, Math.min(60, v));
    }
    public static void setWidgetExamFlipSeconds(@NonNull Context c, int v) {
        // Zero or negative input is stored as 0 (off), and anything else is clamped to 3–60 before
        // it is saved.
        int clamped = v <= 0 ? 0 : Math.max(3, Math.min(60, v));
        sp(c).edit().putInt("widget_exam_flip_seconds", clamped).apply();
    }
    /** 考试提前天数，范围 0–365。 */
    public static int widgetExamLeadDays(@NonNull Context c) {
        int v = sp(c).getInt("widget_exam_lead_days", 0);
        // Zero or negative reads as 0, and anything above 365 is capped, so a stored 400 reads as
        // 365.
        return v > 0 ? Math.min(365, v) : 0;
    }
    public static void setWidgetExamLeadDays(@NonNull Context c, int days) {
        int d = days <= 0 ? 0 : Math.min(365, days);
        sp(c).edit().putInt("widget_exam_lead_days", d).apply();
    }

    // —— 更新检查 ——
    /** 是否自动检查更新（默认开）。 */
    public static boolean updateAutoCheck(@NonNull Context c) { return sp(c).getBoolean("update_auto", true); }
    public static void setUpdateAutoCheck(@NonNull Context c, boolean v) { sp(c).edit().putBoolean("update_auto", v).apply(); }
    /** 上次检查时间戳（0=从未）。 */
    public static long updateCheckedAt(@NonNull Context c) { return sp(c).getLong("update_checked_at", 0L); }
    public static void setUpdateCheckedAt(@NonNull Context c, long v) { sp(c).edit().putLong("update_checked_at", v).apply(); }
    /** 用户「忽略」的版本 tag。 */
    public static String updateSkippedTag(@NonNull Context c) { return sp(c).getString("update_skipped", ""); }
    public static void setUpdateSkippedTag(@NonNull Context c, @NonNull String tag) { sp(c).edit().putString("update_skipped", tag).apply(); }

    /** 记录小组件背景刷新的时间戳。 */
    public static void markWidgetBgRefresh(@NonNull Context c) {
        // This stamps the wall-clock time in milliseconds at the moment of the call.
        sp(c).edit().putLong("widget_bg_refresh_at", System.currentTimeMillis()).apply();
    }
    public static long widgetBgRefreshAt(@NonNull Context c) {
        return sp(c).getLong("widget_bg_refresh_at", 0L);
    }
    /** 是否在小组件显示背景图。 */
    public static boolean widgetBgImage(@NonNull Context c) {
        return sp(c).getBoolean("widget_bg_image", false);
    }
    public static void setWidgetBgImage(@NonNull Context c, boolean v) {
        // 走 commit 同步落盘，并更新背景版本号。
        sp(c).edit().putBoolean("widget_bg_image", v).putLong("widget_bg_ver", System.currentTimeMillis()).commit();
    }
    /** 小组件背景变更版本号（用于触发重绘缓存）。 */
    public static long widgetBgVer(@NonNull Context c) {
        return sp(c).getLong("widget_bg_ver", 0L);
    }

    // ===== 外观 =====
    /** 小组件背景 mask（经 WidgetLook.clampMask 校正），默认 35。 */
    public static int widgetMask(@NonNull Context c) { return WidgetLook.clampMask(sp(c).getInt("widget_mask", WidgetLook.MASK_DEFAULT)); }
    /**
     * The mask is clamped on write as well as on read, and it is committed together with a fresh
     * widget_bg_ver, just as setWidgetBgImage does.
     */
    public static void setWidgetMask(@NonNull Context c, int v) { sp(c).edit().putInt("widget_mask", WidgetLook.clampMask(v)).putLong("widget_bg_ver", System.currentTimeMillis()).commit(); }

    // ===== 系统偏好 =====
    /** 夜间模式，默认 0。 */
    public static int nightMode(@NonNull Context c) { return sp(c).getInt("night_mode", 0); }
    /**
     * The value is stored unchecked, and nightMode returns 0 when it is unset.
     */
    public static void setNightMode(@NonNull Context c, int v) { sp(c).edit().putInt("night_mode", v).apply(); }
    /** 界面主题，默认 0；写入走 commit 同步落盘。 */
    public static int theme(@NonNull Context c) { return sp(c).getInt("ui_theme", 0); }
    public static void setTheme(@NonNull Context c, int v) { sp(c).edit().putInt("ui_theme", v).commit(); }
    public static boolean hasChosenSchool(@NonNull Context c) {
        // This reads the same key as schoolId, but here an empty value means no choice yet,
        // whereas schoolId would report "ecut".
        String id = sp(c).getString("school_id", "");
        return id != null && !id.isEmpty();
    }

    /** 应用内分享展示昵称。 */
    public static void setShareName(@NonNull Context c, @NonNull String name) { sp(c).edit().putString("share_name", name).apply(); }
    public static String shareName(@NonNull Context c) { return sp(c).getString("share_name", ""); }
    /** 应用图标 id（"" = 默认）。 */
    public static String appIcon(@NonNull Context c) { return sp(c).getString("app_icon", ""); }
    public static void setAppIcon(@NonNull Context c, @NonNull String id) { sp(c).edit().putString("app_icon", id).apply(); }
    /** BenBen 隐藏图标是否已解锁。 */
    public static boolean benbenUnlocked(@NonNull Context c) { return sp(c).getBoolean("icon_benben_unlocked", false); }
    /**
     * This only ever writes true, and nothing in this class sets the flag back to false.
     */
    public static void setBenbenUnlocked(@NonNull Context c) { sp(c).edit().putBoolean("icon_benben_unlocked", true).apply(); }

    /** 日历图片地址（空串=未设置）。 */
    public static String calendarImageUrl(@NonNull Context c) { return sp(c).getString("calendar_img", ""); }
    public static void setCalendarImageUrl(@NonNull Context c, @NonNull String v) { sp(c).edit().putString("calendar_img", v).apply(); }
    /** 自定义学校（CustomSchool JSON）。 */
    public static String customSchoolJson(@NonNull Context c) { return sp(c).getString("custom_school", ""); }
    public static void setCustomSchoolJson(@NonNull Context c, @NonNull String v) { sp(c).edit().putString("custom_school", v).apply(); }

    public static int lastSeenVersionCode(@NonNull Context c) { return sp(c).getInt("last_seen_vc", 0); }
    public static void setLastSeenVersionCode(@NonNull Context c, int v) { sp(c).edit().putInt("last_seen_vc", v).apply(); }
    /** 背景引导是否已显示过。 */
    public static boolean bgGuideShown(@NonNull Context c) { return sp(c).getBoolean("bg_guide_shown", false); }
    public static void setBgGuideShown(@NonNull Context c) { sp(c).edit().putBoolean("bg_guide_shown", true).apply(); }

    // 上课提醒：开关 + 提前分钟数；下节课通知开关。
    public static boolean classRemind(@NonNull Context c) { return sp(c).getBoolean("class_remind", false); }
    public static void setClassRemind(@NonNull Context c, boolean v) { sp(c).edit().putBoolean("class_remind", v).apply(); }
    /**
     * The default lead is 10 minutes, and setClassRemindLead stores any int without a range check.
     */
    public static int classRemindLead(@NonNull Context c) { return sp(c).getInt("class_remind_lead", 10); }
    public static void setClassRemindLead(@NonNull Context c, int v) { sp(c).edit().putInt("class_remind_lead", v).apply(); }
    public static boolean nextClassNotice(@NonNull Context c) { return sp(c).getBoolean("next_class_notice", false); }
    public static void setNextClassNotice(@NonNull Context c, boolean v) { sp(c).edit().putBoolean("next_class_notice", v).apply(); }

    // 雨具提醒：总开关 + 上次拉取时间 + 定位权限是否已询问 + 定位缓存。
    public static boolean rainHint(@NonNull Context c) { return sp(c).getBoolean("rain_hint", true); }
    public static void setRainHint(@NonNull Context c, boolean v) { sp(c).edit().putBoolean("rain_hint", v).apply(); }
    public static long rainFetchedAt(@NonNull Context c) { return sp(c).getLong("rain_fetched_at", 0L); }
    public static void setRainFetchedAt(@NonNull Context c, long v) { sp(c).edit().putLong("rain_fetched_at", v).apply(); }
    public static boolean rainPermAsked(@NonNull Context c) { return sp(c).getBoolean("rain_perm_asked", false); }
    public static void setRainPermAsked(@NonNull Context c, boolean v) { sp(c).edit().putBoolean("rain_perm_asked", v).apply(); }
    /** 定位缓存 [lat, lon]；null=未定位或无法解析。 */
    @Nullable
    public static double[] rainLocation(@NonNull Context c) {
        SharedPreferences p = sp(c);
        // Coordinates are kept as decimal strings because SharedPreferences has no double type,
        // and both must be present for a result.
        String lat = p.getString("rain_lat", ""), lon = p.getString("rain_lon", "");
        if (lat == null || lon == null || lat.isEmpty() || lon.isEmpty()) return null;
        // If either string fails to parse, the whole location becomes null rather than half a
        // pair.
        try { return new double[]{ Double.parseDouble(lat), Double.parseDouble(lon) }; }
        catch (NumberFormatException e) { return null; }
    }
    public static void setRainLocation(@NonNull Context c, double lat, double lon) {
        // Double.toString output parses back to the same double, so the cached coordinates survive
        // the round trip exactly.
        sp(c).edit().putString("rain_lat", Double.toString(lat)).putString("rain_lon", Double.toString(lon)).apply();
    }

    /** 当前学校 id；未选时为 "ecut"。 */
    public static String schoolId(@NonNull Context c) {
        String v = sp(c).getString("school_id", "");
        // A missing or empty id falls back to "ecut", which is why the portal checks treat an
        // unchosen school as ecut.
        return (v == null || v.isEmpty()) ? "ecut" : v;
    }
    public static void setSchoolId(@NonNull Context c, @NonNull String id) { sp(c).edit().putString("school_id", id).apply(); }

    // 铺满全部节次开关，默认关。
    public static boolean fitAllSections(@NonNull Context c) { return sp(c).getBoolean("fit_all_sections", false); }
    public static void setFitAllSections(@NonNull Context c, boolean v) { sp(c).edit().putBoolean("fit_all_sections", v).apply(); }

    // 成绩变化提醒：默认开。
    // 新出成绩的行 key 持久化，以换行分隔存储。
    public static boolean gradeNotify(@NonNull Context c) { return sp(c).getBoolean("grade_notify", true); }
    public static void setGradeNotify(@NonNull Context c, boolean v) { sp(c).edit().putBoolean("grade_notify", v).apply(); }
    @NonNull public static Set<String> newGradeKeys(@NonNull Context c) {
        // All keys are held in one newline-joined string, so individual keys must not themselves
        // contain a newline.
        String raw = sp(c).getString("new_grade_keys", "");
        Set<String> out = new HashSet<>();
        // Empty segments are skipped, so an empty stored string yields an empty set instead of a
        // set holding "".
        for (String s : raw.split("\n")) if (!s.isEmpty()) out.add(s);
        return out;
    }
    public static void setNewGradeKeys(@NonNull Context c, @NonNull Collection<String> keys) {
        SharedPreferences.Editor e = sp(c).edit();
        StringBuilder sb = new StringBuilder();
        // A newline goes only between elements, so [a, b] is stored as "a\nb" and an empty
        // collection as "". Duplicates collapse on read because the result is a HashSet.
        for (Iterator<String> it = keys.iterator(); it.hasNext(); ) { sb.append(it.next()); if (it.hasNext()) sb.append('\n'); }
        e.putString("new_grade_keys", sb.toString()).apply();
    }
}
