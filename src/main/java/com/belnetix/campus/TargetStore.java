package com.belnetix.campus;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registry of accessible apps.
 * <p>
 * Each entry is:
 *   key   — stable identifier
 *   title — display name
 *   path  — route or URL to open
 *   entry — entry point
 * <p>
 * The user can edit titles and paths, add their own, or delete non-builtin apps
 * via TargetEditActivity.
 */
public final class TargetStore {
    private TargetStore() {}

    private static final String KEY_CONFIG = "targets_json";
    private static final String ASSET = "default-targets.json";
    private static final String TAG = "TargetStore";

    public static final class Target {
        public String key, title, path, entry;
        public boolean builtin;

        public Target(String key, String title, String path, String entry, boolean builtin) {
            this.key = key; this.title = title; this.path = path; this.entry = entry; this.builtin = builtin;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("key", key);
                o.put("title", title);
                o.put("path", path);
                // Null entry is written as "" so fromJson reads the same value back.
                o.put("entry", entry == null ? "" : entry);
                o.put("builtin", builtin);
            } catch (Exception ignored) {}
            return o;
        }

        public static Target fromJson(JSONObject o) {
            return new Target(
                    o.optString("key", ""),
                    o.optString("title", ""),
                    o.optString("path", ""),
                    o.optString("entry", ""),
                    o.optBoolean("builtin", false)
            );
        }

        /** True when path is a raw URL. */
        public boolean isAbsolute() {
            return path != null && (path.startsWith("http://") || path.startsWith("https://"));
        }
    }

    /** Load saved registry, or the asset defaults when nothing usable is saved. */
    public static List<Target> load(Context ctx) {
        // An empty saved list counts as unusable, so an empty registry is never kept across loads.
        String json = Prefs.targetsJson(ctx);
        if (json != null) {
            List<Target> list = parse(json);
            if (!list.isEmpty()) return list;
        }
        // First run — load defaults from asset, persist
        List<Target> defaults = loadDefaults(ctx);
        // Persist the defaults so later loads parse the saved copy instead of the asset.
        save(ctx, defaults);
        return defaults;
    }

    /** Reload defaults from asset, overwriting saved config. */
    public static List<Target> resetToDefaults(Context ctx) {
        List<Target> defaults = loadDefaults(ctx);
        save(ctx, defaults);
        return defaults;
    }

    private static List<Target> loadDefaults(Context ctx) {
        List<Target> list = new ArrayList<>();
        try (InputStream is = ctx.getAssets().open(ASSET)) {
            // Buffer is sized from available(). read may return fewer bytes, so it loops, and only
            // the off bytes actually read are decoded.
            byte[] buf = new byte[is.available()];
            int off = 0;
            while (off < buf.length) {
                int n = is.read(buf, off, buf.length - off);
                if (n < 0) break;
                off += n;
            }
            list = parse(new String(buf, 0, off, StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "load default targets failed", e);
        }
        // Reached when the asset is missing, unreadable or yields no keyed entries. builtin=true
        // keeps this entry from being deleted in the editor.
        if (list.isEmpty()) {
            // Safety fallback — at minimum, the portal
            list.add(new Target("portal", "应用中心",
                    "https://campus-gateway.example/portal/#/app_center", "", true));
        }
        return list;
    }

    private static List<Target> parse(String json) {
        List<Target> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                Target t = Target.fromJson(arr.getJSONObject(i));
                // Entries without a key are skipped, since key identifies an entry for deletion.
                if (t.key != null && !t.key.isEmpty()) out.add(t);
            }
        } catch (Exception e) {
            Log.w(TAG, "parse targets failed", e);
        }
        return out;
    }

    public static void save(Context ctx, List<Target> list) {
        JSONArray arr = new JSONArray();
        for (Target t : list) arr.put(t.toJson());
        Prefs.setTargetsJson(ctx, arr.toString());
    }
}
