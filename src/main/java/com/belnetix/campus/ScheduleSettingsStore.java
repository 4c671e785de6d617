/*
 * Keeps the class-time settings (ScheduleSettings) in the current school's schedule_settings.json
 * through AtomicFileStore, in the toJson form. A missing or unreadable file loads as the defaults,
 * so load never returns null.
 */
package com.belnetix.campus;

import android.content.Context;
import android.util.Log;

import com.belnetix.campus.data.AtomicFileStore;

/** 作息（上课时间）设置的本地存取。 */
public final class ScheduleSettingsStore {
    private ScheduleSettingsStore() {}

    private static final String TAG = "ScheduleSettingsStore";
    private static final String FILE_NAME = "schedule_settings.json";

    /** 读取作息设置；没有或损坏时给默认值。 */
    public static ScheduleSettings load(Context context) {
        try {
            String read = AtomicFileStore.read(SchoolFiles.file(context, FILE_NAME));
            if (read != null) return ScheduleSettings.fromJson(read);
        } catch (Exception e) {
            Log.e(TAG, "作息设置损坏，使用默认值", e);
        }
        return ScheduleSettings.createDefault();
    }

    public static boolean save(Context context, ScheduleSettings settings) {
        try {
            AtomicFileStore.write(SchoolFiles.file(context, FILE_NAME),
                    settings.toJson().toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "保存作息设置失败", e);
            return false;
        }
    }

    /** 删除作息设置，之后 load 回到默认值。 */
    public static void clear(Context context) {
        try {
            AtomicFileStore.clear(SchoolFiles.file(context, FILE_NAME));
        } catch (Exception e) {
            Log.e(TAG, "清理作息设置失败", e);
        }
    }
}
