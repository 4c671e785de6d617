/*
 * Loads the badge shown on the settings school row: the icon of the school's homepage. The root
 * domain comes from SchoolBadge.schoolDomain, the pages to try from homepageCandidates and the
 * icons each page links from iconCandidates. The first icon that decodes is scaled down, saved as
 * a PNG in the files dir and noted in prefs, so each school is fetched once; cached() only reads
 * that file. Results reach the caller on the main thread.
 */
package com.belnetix.campus;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.belnetix.campus.data.SchoolBadge;
import com.belnetix.campus.data.SchoolProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** 校徽：取学校首页的图标，缓存成文件，每所学校只联网找一次。 */
public final class SchoolBadgeLoader {

    private SchoolBadgeLoader() {}

    /** 校徽到手后在主线程回调，badge 不为 null。 */
    public interface Callback { void onBadge(Bitmap badge); }

    /** Prefs file: root domain → icon URL that was saved, or "" when the homepage had none. */
    private static final String PREFS = "school_badge";
    private static final String DIR = "school_badges";
    /** Longest side of the stored PNG, in px. */
    private static final int SIZE = 96;
    /** Icons smaller than this are tracking pixels or blanks, not badges. */
    private static final int MIN_SIZE = 16;
    private static final int MAX_HTML = 256 * 1024;
    private static final int MAX_ICON = 1024 * 1024;

    /** Domains with a fetch in flight, so a second refresh does not start another thread. */
    private static final Set<String> loading = new HashSet<>();

    /** 已缓存的校徽；没有缓存或学校没有可用域名时返回 null。 */
    public static Bitmap cached(Context ctx, SchoolProfile profile) {
        String domain = SchoolBadge.schoolDomain(profile);
        if (domain.isEmpty()) return null;
        File f = file(ctx, domain);
        return f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    /**
     * 有缓存直接回调；否则在后台找一次首页图标，找到才回调。找过但首页没有可用图标的学校不再联网。
     */
    public static void ensure(Context ctx, SchoolProfile profile, Callback cb) {
        String domain = SchoolBadge.schoolDomain(profile);
        if (domain.isEmpty()) return;
        Handler main = new Handler(Looper.getMainLooper());
        Bitmap hit = cached(ctx, profile);
        if (hit != null) {
            main.post(() -> cb.onBadge(hit));
            return;
        }
        Context app = ctx.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp.contains(domain)) return;
        synchronized (loading) {
            if (!loading.add(domain)) return;
        }
        new Thread(() -> load(domain, app, sp, cb), "school-badge").start();
    }

    /** 工作线程：首页 → 图标候选 → 第一个能解码的存盘并回调。 */
    private static void load(String domain, Context app, SharedPreferences sp, Callback cb) {
        try {
            for (String home : SchoolBadge.homepageCandidates(domain)) {
                String[] page = fetchPage(home);
                // This homepage guess did not answer; the next one is tried.
                if (page == null) continue;
                for (String icon : SchoolBadge.iconCandidates(page[1], page[0])) {
                    Bitmap bm = fetchBitmap(icon);
                    if (bm == null) continue;
                    if (save(app, domain, bm)) sp.edit().putString(domain, icon).apply();
                    new Handler(Looper.getMainLooper()).post(() -> cb.onBadge(bm));
                    return;
                }
                // The first homepage that answered decides: it had no usable icon, so the school
                // is marked and not fetched again.
                sp.edit().putString(domain, "").apply();
                return;
            }
        } finally {
            synchronized (loading) {
                loading.remove(domain);
            }
        }
    }

    private static File file(Context ctx, String domain) {
        return new File(new File(ctx.getApplicationContext().getFilesDir(), DIR), domain + ".png");
    }

    private static boolean save(Context app, String domain, Bitmap bm) {
        File f = file(app, domain);
        File dir = f.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return false;
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            if (!bm.compress(Bitmap.CompressFormat.PNG, 100, out)) return false;
        } catch (Exception e) {
            return false;
        }
        return tmp.renameTo(f);
    }

    /** GET，跟随跳转（含 http ↔ https）；200 时返回 {最终地址, 读到的字节}，否则 null。 */
    private static Object[] get(String url, int max) {
        String current = url;
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(current).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Tangli");
                int code = c.getResponseCode();
                if (code >= 300 && code < 400) {
                    String next = SchoolBadge.resolve(current, c.getHeaderField("Location"));
                    if (next.isEmpty()) return null;
                    current = next;
                    continue;
                }
                if (code != 200) return null;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0 && bo.size() < max) bo.write(buf, 0, n);
                }
                return new Object[]{current, bo.toByteArray()};
            } catch (Exception e) {
                return null;
            } finally {
                if (c != null) c.disconnect();
            }
        }
        return null;
    }

    /** 首页：{最终地址, HTML}；打不开返回 null。 */
    private static String[] fetchPage(String url) {
        Object[] r = get(url, MAX_HTML);
        if (r == null) return null;
        return new String[]{(String) r[0], new String((byte[]) r[1], StandardCharsets.UTF_8)};
    }

    /** 图标解码并缩到 SIZE 以内；解不了或太小返回 null。 */
    private static Bitmap fetchBitmap(String url) {
        Object[] r = get(url, MAX_ICON);
        if (r == null) return null;
        byte[] data = (byte[]) r[1];
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bm == null || bm.getWidth() < MIN_SIZE || bm.getHeight() < MIN_SIZE) return null;
        int side = Math.max(bm.getWidth(), bm.getHeight());
        if (side <= SIZE) return bm;
        float k = SIZE / (float) side;
        return Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * k)),
                Math.max(1, Math.round(bm.getHeight() * k)), true);
    }
}
