/*
 * Decides whether a domain should be blocked, using allow, block and observe lists loaded once
 * from a bundled JSON asset into a process-wide instance. get builds that instance on its first
 * call, and after that the three sets are only read. A name matches a list when the name itself or
 * any parent domain is listed, and allow overrides block.
 */
package com.belnetix.campus;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DomainRules {
    private static final String ASSET = "ad-rules.runtime.json";
    private static final String TAG = "DomainRules";
    /**
     * Volatile, so the double-checked locking in get publishes a fully built instance to other
     * threads.
     */
    private static volatile DomainRules instance;

    private final Set<String> allow = new HashSet<>();
    private final Set<String> block = new HashSet<>();
    private final Set<String> observe = new HashSet<>();

    public static DomainRules get(Context c) {
        DomainRules local = instance;
        if (local == null) {
            synchronized (DomainRules.class) {
                local = instance;
                if (local == null) {
                    // The application context avoids holding on to whatever context the first
                    // caller passed.
                    local = new DomainRules(c.getApplicationContext());
                    instance = local;
                }
            }
        }
        return local;
    }

    /**
     * Allow wins over block. Observe entries only count when blockObserved is true.
     */
    public boolean shouldBlock(String domain, boolean blockObserved) {
        if (domain == null || domain.isEmpty()) return false;
        domain = domain.toLowerCase(Locale.ROOT);
        if (matches(domain, allow)) return false;
        if (matches(domain, block)) return true;
        return blockObserved && matches(domain, observe);
    }

    public int blockCount() {
        return block.size();
    }

    public Set<String> blockSet() {
        return Collections.unmodifiableSet(block);
    }

    public int allowCount() {
        return allow.size();
    }

    public int observeCount() {
        return observe.size();
    }

    private DomainRules(Context c) {
        try (InputStream in = c.getAssets().open(ASSET)) {
            // The buffer size comes from available(), and the loop reads until the buffer is full
            // or the stream ends; off is the count of bytes actually read.
            byte[] data = new byte[in.available()];
            int off = 0;
            int r;
            while (off < data.length && (r = in.read(data, off, data.length - off)) >= 0)
                off += r;
            String json = new String(data, 0, off, StandardCharsets.UTF_8);
            JSONObject o = new JSONObject(json);
            fill(o.optJSONArray("allow"), allow);
            fill(o.optJSONArray("block"), block);
            fill(o.optJSONArray("observe"), observe);
            Log.i(TAG, "rules loaded allow=" + allow.size()
                    + " block=" + block.size() + " observe=" + observe.size());
        } catch (Exception e) {
            // On any failure the error is logged and the sets keep whatever was filled before it,
            // possibly nothing; with all sets empty, nothing is blocked.
            Log.e(TAG, "failed to load rules", e);
        }
    }

    private static void fill(JSONArray a, Set<String> out) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            // Entries are trimmed and lowercased; missing arrays and blank entries are skipped,
            // and duplicates collapse in the set.
            String s = a.optString(i, "").trim().toLowerCase(Locale.ROOT);
            if (!s.isEmpty()) out.add(s);
        }
    }

    /** 域名本身或其任一上级域名在集合中即命中 */
    private static boolean matches(String d, Set<String> list) {
        if (d == null || d.isEmpty()) return false;
        // A trailing root dot is dropped. Then the full name and each suffix after a dot are
        // tried: "ads.example.com" checks itself, then "example.com", then "com".
        if (d.endsWith(".")) d = d.substring(0, d.length() - 1);
        if (list.contains(d)) return true;
        int idx = d.indexOf('.');
        while (idx >= 0) {
            if (list.contains(d.substring(idx + 1))) return true;
            idx = d.indexOf('.', idx + 1);
        }
        return false;
    }
}
