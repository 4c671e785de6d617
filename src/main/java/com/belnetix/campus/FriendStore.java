/*
 * Keeps imported classmate timetables as a JSON array under "list" in the "friends"
 * SharedPreferences. Each record stores an id, a name, the raw share code and a time, and the
 * decoded timetable is rebuilt with TimetableShare.decode on every load. Every change loads the
 * list, modifies it and saves the whole array, so entries whose code no longer decodes are dropped
 * at the next write.
 */
package com.belnetix.campus;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnetix.campus.data.TimetableShare;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 同学课表的本地存储（SharedPreferences 一个 JSON 串）。 */
public final class FriendStore {
    private FriendStore() {}

    // 分享码 token 的字符集（Base64URL 无填充）。
    private static boolean isB64(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_';
    }

    /**
     * 从粘贴文本里提取并保存分享码。无备注时名字取码里的 owner；同名则覆盖。
     * 失败（不是有效分享码）返回 null。
     */
    public static Friend add(Context c, String text, String nameInput) {
        TimetableShare.Shared decoded = TimetableShare.decode(text);
        if (decoded == null) return null;
        // The stored code runs from the first "TLKB1:" through the following run of Base64URL
        // characters, so the surrounding pasted text is cut off: "see TLKB1:abc-_9 ok" keeps
        // "TLKB1:abc-_9".
        int idx = text.indexOf(TimetableShare.PREFIX), e = idx + TimetableShare.PREFIX.length();
        while (e < text.length() && isB64(text.charAt(e))) e++;
        String code = text.substring(idx, e);
        // Name priority is the trimmed input, then the code's owner, then "同学".
        String name = nameInput != null && !nameInput.trim().isEmpty() ? nameInput.trim() : (decoded.owner.isEmpty() ? "同学" : decoded.owner);

        List<Friend> fs = load(c);
        Friend existing = null;
        // With no break, the last exact, case-sensitive match wins when names repeat.
        for (Friend f : fs) if (f.name.equals(name)) existing = f;
        if (existing == null) {
            existing = new Friend();
            // The id comes from the current millisecond and is kept when an entry is overwritten,
            // so remove and rename by id still find it.
            existing.id = "f" + System.currentTimeMillis();
            fs.add(existing);
        }
        existing.name = name;
        existing.code = code;
        existing.addedAt = System.currentTimeMillis();
        existing.shared = decoded;
        save(c, fs);
        return existing;
    }

    public static List<Friend> load(Context c) {
        ArrayList<Friend> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(sp(c).getString("list", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Friend f = new Friend();
                f.id = o.optString("id");
                f.name = o.optString("name");
                f.code = o.optString("code");
                // optString and optLong give "" and 0 for missing fields.
                f.addedAt = o.optLong("at");
                f.shared = TimetableShare.decode(f.code);
                // Codes that do not decode are dropped; a malformed element throws and ends the
                // loop, keeping the entries read so far.
                if (f.shared != null) out.add(f);
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static void remove(Context c, String id) {
        List<Friend> fs = load(c);
        // An unknown id leaves the list unchanged but still rewrites it.
        fs.removeIf(f -> f.id.equals(id));
        save(c, fs);
    }

    public static void rename(Context c, String id, String name) {
        List<Friend> fs = load(c);
        for (Friend f : fs) if (f.id.equals(id)) f.name = name;
        save(c, fs);
    }

    private static void save(Context c, List<Friend> fs) {
        JSONArray a = new JSONArray();
        try {
            for (Friend f : fs) {
                JSONObject o = new JSONObject();
                o.put("id", f.id); o.put("name", f.name); o.put("code", f.code); o.put("at", f.addedAt);
                a.put(o);
            }
        } catch (Exception ignored) {}
        // apply writes asynchronously; the shared field is not stored and is rebuilt by load.
        sp(c).edit().putString("list", a.toString()).apply();
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("friends", Context.MODE_PRIVATE);
    }

    /** 一个导入的同学课表：code 为存储的分享码，shared 为解码结果。 */
    public static final class Friend {
        public String id, name, code;
        public long addedAt;
        public TimetableShare.Shared shared; // 不序列化，加载时解码
    }
}
