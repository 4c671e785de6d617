/*
 * Resolves which school profile the app works against, and switches between profiles. The built-in
 * registry and the school directory are each read once from bundled assets and cached in static
 * fields behind synchronized accessors. current() reads the stored school id from Prefs and
 * prefers a valid stored custom profile when the id is "custom". Otherwise it looks the id up in
 * the registry and falls back to the "ecut" entry. select() writes the new id, and for custom
 * profiles the JSON, back to Prefs and resets session and grade state, so later current() calls
 * see the new school. The helpers built on current() re-resolve it on every call.
 */
package com.belnetix.campus;

import android.content.Context;

import com.belnetix.campus.data.GradesStore;
import com.belnetix.campus.data.SchoolDirectory;
import com.belnetix.campus.data.SchoolProfile;
import com.belnetix.campus.data.TimetableSource;
import com.belnetix.campus.data.TimetableSources;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** 学校注册表 + 当前学校解析 + 切换。 */
public final class Schools {

    private Schools() {}

    /**
     * Cached registry: null until the first builtin() call, then the same list instance is
     * returned for the life of the process.
     */
    private static List<SchoolProfile> builtin;

    /** 内置注册表（assets/schools.json），缺少东华理工时在首项补兜底。 */
    public static synchronized List<SchoolProfile> builtin(Context context) {
        if (builtin != null) return builtin;
        List<SchoolProfile> list = new ArrayList<>();
        try (InputStream in = context.getApplicationContext().getAssets().open("schools.json");
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            // If reading or parsing throws, addAll never runs and the list stays empty; the
            // failure is swallowed.
            list.addAll(SchoolProfile.parseList(new String(bos.toByteArray(), StandardCharsets.UTF_8)));
        } catch (Exception ignored) {
            // assets 读取失败不致命，内置至少给一个 ECUT 兜底
        }
        // Guarantees an "ecut" entry that current() can use as its last fallback; adding it at
        // index 0 makes it the first entry when the asset lacks it.
        if (SchoolProfile.find(list, "ecut") == null) {
            list.add(0, ecutFallback());
        }
        // The list is cached even when it holds only the fallback, so a failed asset read is not
        // retried.
        builtin = list;
        return list;
    }

    private static SchoolProfile ecutFallback() {
        SchoolProfile p = new SchoolProfile();
        p.id = "ecut";
        p.name = "东华理工大学";
        p.vendor = SchoolProfile.Vendor.ZHENGFANG;
        p.jwBase = "https://172-20-130-13.atrust.ecut.edu.cn/jwglxt/";
        p.access = SchoolProfile.Access.ATRUST;
        p.loginUrl = "https://atrust1.ecut.edu.cn/portal/#/app_center";
        p.hosts.add("*.ecut.edu.cn");
        p.hosts.add("172.20.130.13");
        p.verified = true;
        p.ecutFeatures = true;
        return p;
    }

    /** 当前激活的学校（内置选择 / 自定义 / 兜底 ECUT）。 */
    public static SchoolProfile current(Context context) {
        String id = Prefs.schoolId(context);
        // If the custom JSON is missing or invalid, control drops to the registry lookup using the
        // id "custom" instead of returning null.
        if ("custom".equals(id)) {
            SchoolProfile c = custom(context);
            if (c != null) return c;
        }
        SchoolProfile p = SchoolProfile.find(builtin(context), id);
        // Ids that the registry does not contain resolve to the "ecut" profile.
        return p != null ? p : SchoolProfile.find(builtin(context), "ecut");
    }

    /** 用户自定义教务配置，null 表示未配置/无效。 */
    public static SchoolProfile custom(Context context) {
        String json = Prefs.customSchoolJson(context);
        if (json == null || json.isEmpty()) return null;
        try {
            SchoolProfile p = SchoolProfile.fromJson(new JSONObject(json));
            // The id is forced to "custom" whatever the stored JSON holds, which keeps it aligned
            // with the id that select() stores; a profile with an empty jwBase counts as not
            // configured.
            p.id = "custom";
            return p.jwBase.isEmpty() ? null : p;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cached directory, filled once by directory() and reused afterwards.
     */
    private static SchoolDirectory directory;

    /** 换校目录（assets/school-directory.json，不进内置注册表）。 */
    public static synchronized SchoolDirectory directory(Context context) {
        if (directory != null) return directory;
        String json = "";
        try (InputStream in = context.getApplicationContext().getAssets().open("school-directory.json");
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            json = new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        // Parse runs on whatever was read, possibly nothing, and the result is cached either way,
        // so a failed read is not retried.
        directory = SchoolDirectory.parse(json);
        return directory;
    }

    public static boolean isEcut(Context context) {
        return current(context).isEcut();
    }

    /** 校园地图只给东华理工、且这台设备登录过统一门户的用户看。 */
    public static boolean canViewCampusMaps(Context context) {
        return isEcut(context) && Prefs.hasVerifiedEcutPortal(context);
    }

    /** 登录入口文案：ECUT 走统一门户，其它教务系统走教务登录。 */
    public static String loginLabel(Context context) {
        return isEcut(context) ? "统一门户" : "教务系统";
    }

    /** 切换学校：清该校会话 + 换校时清成绩数据。profile 为 null 忽略。 */
    public static void select(Context context, SchoolProfile profile) {
        if (profile == null) return;
        // The previous profile must be resolved before any Prefs write, or the grades check below
        // would compare the new school with itself.
        SchoolProfile before = current(context);
        String prevId = Prefs.schoolId(context);
        if (profile.isCustom()) {
            Prefs.setCustomSchoolJson(context, profile.toJson().toString());
        }
        Prefs.setSchoolId(context, profile.id);
        // Re-selecting the same built-in id keeps the session, but a custom profile always resets
        // it, since its settings can change while its id stays "custom".
        if (!profile.id.equals(prevId) || profile.isCustom()) {
            // 换学校或改自定义：旧会话作废
            Prefs.setPortalSession(context, false);
            Prefs.setSessionExpired(context, false);
        }
        // Grades belong to a school, so stored grades, new-grade markers and the demo flag are
        // reset only when sameSchool reports a different school.
        if (!SchoolProfile.sameSchool(before, profile)) {
            GradesStore.clear(context);
            Prefs.setNewGradeKeys(context, new ArrayList<String>());
            Prefs.setGradesDemo(context, false);
        }
        DiagLog.log(context, "school", "切换学校 " + profile.diagSummary());
    }

    /** 学校对应的课表源，按教务厂商选择；p 为 null 时返回 null。 */
    public static TimetableSource source(SchoolProfile p) {
        return p == null ? null : TimetableSources.forVendor(p.vendor);
    }
}
