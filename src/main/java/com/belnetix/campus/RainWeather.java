/*
 * Shows rain hints on timetable blocks. It keeps one forecast for the user's coarse location,
 * stored as raw JSON in an app file and as a parsed copy in static memory, both tied to the fetch
 * time kept in Prefs. A refresh goes through resolveLocation, which prefers a last-known or saved
 * position and only as a last resort asks for one fix. fetchAndSave then downloads and validates
 * the forecast and updates the file, Prefs and memory together. A shared atomic flag stops the two
 * refresh entry points from fetching at once. Queries never touch the network and return NONE_HIT
 * whenever the feature is off, not permitted, uncached or expired; widgetChipBitmap draws the chip
 * a widget shows for a hit.
 */
package com.belnetix.campus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.belnetix.campus.data.RainForecast;
import com.belnetix.campus.data.Timetable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/** 课块下雨提示：按大致位置（城市级）拉取预报并缓存到文件与内存。 */
public final class RainWeather {

    /**
     * Receives {lat, lon} rounded to two decimals, or null when no position could be found;
     * resolveLocation calls it once per request.
     */
    public interface LocationCallback {
        void onLocation(double[] latLon);
    }

    /**
     * The raw response body is stored under this name in the app files dir, and a ".tmp" sibling
     * is used while writing.
     */
    private static final String CACHE_FILE = "rain_forecast.json";

    /** 粗定位权限请求码。 */
    public static final int REQ_LOCATION = 2009;

    /**
     * Parsed forecast shared by all callers; current() uses it only while memoryLoadedAt equals
     * the fetch time stored in Prefs, and otherwise re-reads the file.
     */
    private static volatile RainForecast memoryCache;
    /**
     * -1 never matches, because current() returns before comparing whenever the stored fetch time
     * is 0 or less.
     */
    private static volatile long memoryLoadedAt = -1L;
    /**
     * Set while a fetch is in flight from either refresh entry point; every path that sets it must
     * clear it, or all later refreshes become no-ops.
     */
    private static final AtomicBoolean refreshing = new AtomicBoolean(false);

    private RainWeather() {
    }

    // ---------- 开关 / 权限 ----------

    /** 总开关 且 已获粗定位授权。 */
    public static boolean active(Context ctx) {
        // Both the user switch and the permission must hold, so revoking permission turns off
        // every hint without touching the switch.
        return ctx != null && Prefs.rainHint(ctx) && hasPermission(ctx);
    }

    /** 粗定位（大致位置已够用，天气按城市预报）。 */
    public static boolean hasPermission(Context ctx) {
        if (ctx == null) return false;
        // Any failure of the permission check is treated as not granted.
        try {
            return ActivityCompat.checkSelfPermission(ctx,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 总开关开启、未授权且从未询问过时，先弹一次说明框（我们自己的文案），确认后才唤起系统权限——避免上来就弹系统框。
     */
    public static void maybeAskPermissionOnce(Activity a, boolean hasCourses) {
        if (a == null || a.isFinishing()) return;
        if (!hasCourses) return;
        if (!Prefs.rainHint(a)) return;
        if (hasPermission(a)) return;
        if (Prefs.rainPermAsked(a)) return;
        // The asked flag is written before the dialog is shown, so dismissing it with "暂不" or
        // leaving the screen still uses up the one automatic ask.
        Prefs.setRainPermAsked(a, true);
        showPermissionReasonDialog(a);
    }

    /**
     * 由设置页手动触发：未授权时再说明一次（询问过也允许）；选「去开启」会走系统授权。
     */
    public static void askPermissionFromSetting(Activity a) {
        if (a == null || a.isFinishing()) return;
        if (hasPermission(a)) return;
        // Unlike maybeAskPermissionOnce, this ignores the switch and the asked flag, but still
        // sets the flag so the automatic prompt will not appear afterwards.
        Prefs.setRainPermAsked(a, true);
        showPermissionReasonDialog(a);
    }

    /**
     * The positive button requests ACCESS_COARSE_LOCATION with REQ_LOCATION, so the result arrives
     * in the activity's onRequestPermissionsResult; the negative button only closes the dialog.
     */
    private static void showPermissionReasonDialog(Activity a) {
        new AlertDialog.Builder(a)
                .setTitle("课块下雨提示")
                .setMessage("需要大致位置（城市级）来看看你上课那几个小时会不会下雨，在课块上泛起雨雾提醒带伞。\n\n拒绝也没关系，随时可以在设置里关掉。")
                .setNegativeButton("暂不", null)
                .setPositiveButton("去开启", (d, w) -> ActivityCompat.requestPermissions(a,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION))
                .show();
    }

    // ---------- 缓存读取（内存 + 文件，解析被 loadedAt 保护） ----------

    private static File cacheFile(Context ctx) {
        // The application context gives the same path whichever Activity or widget context is
        // passed in.
        return new File(ctx.getApplicationContext().getFilesDir(), CACHE_FILE);
    }

    /** 当前可用 forecast；未开启、无缓存或已过期返回 null。不触网。 */
    public static RainForecast current(Context ctx) {
        if (!active(ctx)) return null;
        long fetchedAt = Prefs.rainFetchedAt(ctx);
        // A value of 0 or less means no successful fetch was recorded, so any leftover file is
        // ignored.
        if (fetchedAt <= 0) return null;
        RainForecast m = memoryCache;
        // The memory copy is used only when it was loaded for the same fetch time, and expiry is
        // still checked against the clock on every call.
        if (m != null && memoryLoadedAt == fetchedAt) {
            return m.isExpired(System.currentTimeMillis()) ? null : m;
        }
        try {
            File f = cacheFile(ctx);
            if (!f.isFile()) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (FileInputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            }
            // parse gets the stored fetch time rather than now, so expiry is measured from when
            // the data was downloaded.
            RainForecast fc = RainForecast.parse(new String(bo.toByteArray(), StandardCharsets.UTF_8), fetchedAt);
            // This is stored even when parse returned null; a null copy fails the m != null test,
            // so the file is parsed again on the next call.
            memoryCache = fc;
            memoryLoadedAt = fetchedAt;
            return (fc == null || fc.isExpired(System.currentTimeMillis())) ? null : fc;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ---------- 拉取 ----------

    private static boolean fetchAndSave(Context ctx, double lat, double lon) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(RainForecast.url(lat, lon)).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Accept", "application/json");
            // Only 200 is accepted; any other code leaves the existing cache untouched.
            if (c.getResponseCode() != 200) return false;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            }
            String body = bo.toString("UTF-8");
            long now = System.currentTimeMillis();
            // Parsing before writing means a body that does not parse never replaces the file on
            // disk.
            RainForecast fc = RainForecast.parse(body, now);
            if (fc == null) return false;
            File f = cacheFile(ctx);
            // Writing to a temp file first means a failed write leaves the previous cache file
            // intact.
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // If the rename over an existing file fails, the old file is deleted and the rename is
            // tried once more; if that also fails, false is returned and Prefs is not updated.
            if (!tmp.renameTo(f)) {
                f.delete();
                if (!tmp.renameTo(f)) return false;
            }
            // The fetch time reaches Prefs only after the file is in place, and memory gets the
            // same value, so current() reuses the parsed copy without reading the file.
            Prefs.setRainFetchedAt(ctx, now);
            memoryCache = fc;
            memoryLoadedAt = now;
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * 刷新入口：满足条件才在工作线程拉取，成功后刷新所有课块 widget，并在主线程回调 onChanged。
     * 去抖：原子锁；在途时 no-op。
     */
    public static void refreshIfNeeded(Context ctx, boolean force, Runnable onChanged) {
        if (ctx == null) return;
        if (!active(ctx)) return;
        final Context app = ctx.getApplicationContext();
        RainForecast fc = current(app);
        long now = System.currentTimeMillis();
        // Without force, a cached forecast that does not need refreshing ends the call here; force
        // refetches even then.
        if (!force && fc != null && !fc.needsRefresh(now)) return;
        // Only one caller gets past this line; the others return at once and their onChanged never
        // runs.
        if (!refreshing.compareAndSet(false, true)) return;
        // The callback may run on the calling thread (saved location) or on the main thread (fresh
        // fix), so the network work gets its own thread in both cases.
        resolveLocation(app, latLon -> {
            if (latLon == null) {
                // The flag must be released when no position is found, or no later refresh could
                // start.
                refreshing.set(false);
                return;
            }
            new Thread(() -> {
                try {
                    if (fetchAndSave(app, latLon[0], latLon[1])) {
                        // Widgets and onChanged are updated only after a successful fetch; a
                        // failed fetch just releases the flag in finally.
                        ClassWidget.updateAll(app);
                        if (onChanged != null) new Handler(Looper.getMainLooper()).post(onChanged);
                    }
                } catch (Throwable ignored) {
                } finally {
                    refreshing.set(false);
                }
            }, "rain-weather").start();
        });
    }

    /**
     * 后台 worker 入口：在调用线程同步拉取并直接写缓存；有缓存且未到期则直接返回。
     * 位置取上次定位或记过的大致位置，都没有则不拉取。
     */
    public static void refreshInWorkerIfNeeded(Context ctx) {
        if (ctx == null) return;
        if (!active(ctx)) return;
        Context app = ctx.getApplicationContext();
        RainForecast fc = current(app);
        long now = System.currentTimeMillis();
        if (fc != null && !fc.needsRefresh(now)) return; // 未到期直接返回
        // No fresh fix is ever requested here, so with no last-known or saved position nothing is
        // fetched.
        double[] latLon = lastKnownOrSavedLocation(app);
        if (latLon == null) return;
        // Shares the flag with refreshIfNeeded, so a worker run does nothing while an app refresh
        // is in flight.
        if (!refreshing.compareAndSet(false, true)) return;
        try {
            // Runs on the caller's thread and can block for up to the connect and read timeouts;
            // widgets are not updated here.
            fetchAndSave(app, latLon[0], latLon[1]);
        } catch (Throwable t) {
        } finally {
            refreshing.set(false);
        }
    }

    // ---------- 即时查询（不触发任何异步） ----------

    /** 查询课块时间段的预报命中；无可用预报时返回 NONE_HIT。 */
    public static RainForecast.Hit hitFor(Context ctx, String key, int startMin, int endMin) {
        RainForecast fc = current(ctx);
        if (fc == null) return RainForecast.Hit.NONE_HIT;
        // The current time is passed along with the key and the unchanged minute range.
        return fc.query(key, startMin, endMin, System.currentTimeMillis());
    }

    /** 仅档位。 */
    public static int levelFor(Context ctx, String key, int startMin, int endMin) {
        return hitFor(ctx, key, startMin, endMin).level;
    }

    /** widget 用的刷新戳：未开启为 0，否则为最近一次拉取时间。 */
    public static long widgetStamp(Context ctx) {
        // The stamp changes on every successful fetch and drops to 0 when hints are switched off
        // or permission is revoked.
        if (!active(ctx)) return 0L;
        return Prefs.rainFetchedAt(ctx);
    }

    /**
     * 一节课的预报命中：有自定义时间用自定义区间，否则按节次换算分钟；base 为空时自行加载设置。
     */
    public static RainForecast.Hit querySession(Context ctx, String key, Timetable.Session ses,
                                                 ScheduleSettings base) {
        if (ctx == null || ses == null || key == null || key.isEmpty()) return RainForecast.Hit.NONE_HIT;
        ScheduleSettings s = base == null ? ScheduleSettingsStore.load(ctx) : base;
        int sMin, eMin;
        if (ses.hasCustomTime()) {
            sMin = Timetable.Session.minutesOf(ses.timeStart);
            eMin = Timetable.Session.minutesOf(ses.timeEnd);
        } else {
            // Sections are clamped to 1..sectionCount and the end is never before the start. With
            // 12 sections, startSection 0 and endSection 15 give 1..12, and startSection 5 with
            // endSection 3 gives 5..5.
            int sc = s.sectionCount();
            int st = Math.max(1, Math.min(sc, ses.startSection));
            int en = Math.max(st, Math.min(sc, ses.endSection));
            sMin = s.startMinutes(st);
            eMin = s.endMinutes(en);
        }
        return hitFor(ctx, key, sMin, eMin);
    }

    // ---------- 位置（不主动拉 GPS） ----------

    /**
     * 取 network / passive 中最新的上次定位（保留两位小数并记下）；拿不到则用记过的大致位置；无权限返回 null。
     */
    @SuppressLint("MissingPermission")
    private static double[] lastKnownOrSavedLocation(Context ctx) {
        if (!hasPermission(ctx)) return null;
        Location fixed = null;
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                // 逐个 provider 取上次定位，留最新的一条
                for (String p : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                    try {
                        // Failures are caught per provider, so an unavailable provider does not
                        // stop the other from being tried.
                        Location l = lm.getLastKnownLocation(p);
                        if (l != null && (fixed == null || l.getTime() > fixed.getTime())) fixed = l;
                    } catch (Throwable ignored) {
                    }
                }
                if (fixed != null) {
                    // Rounded to two decimals before saving and use, e.g. 28.71456 becomes
                    // round(2871.456)=2871, which gives 28.71.
                    double lat = Math.round(fixed.getLatitude() * 100.0) / 100.0;
                    double lon = Math.round(fixed.getLongitude() * 100.0) / 100.0;
                    Prefs.setRainLocation(ctx, lat, lon);
                    return new double[]{lat, lon};
                }
            }
        } catch (Throwable ignored) {
        }
        return Prefs.rainLocation(ctx); // 拿不到定位：用上次记过的大致位置，没有才 null
    }

    @SuppressLint("MissingPermission")
    private static void resolveLocation(Context ctx, LocationCallback cb) {
        // A last-known or saved position answers synchronously on the caller's thread.
        double[] saved = lastKnownOrSavedLocation(ctx);
        if (saved != null) {
            cb.onLocation(saved);
            return;
        }
        if (!hasPermission(ctx)) {
            cb.onLocation(null);
            return;
        }
        // 既无上次定位也无记过的位置：在主线程临时请求一次定位（拿到也落盘供下次用）
        Handler main = new Handler(Looper.getMainLooper());
        // The request, its listener and the timeout all run on the main looper; permission is
        // checked again because it may have changed before this post runs.
        main.post(() -> {
            if (!hasPermission(ctx)) {
                cb.onLocation(null);
                return;
            }
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                cb.onLocation(null);
                return;
            }
            String provider = null;
            try {
                // Network is preferred over passive; if neither is enabled or the check throws,
                // provider stays null.
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    provider = LocationManager.NETWORK_PROVIDER;
                else if (lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER))
                    provider = LocationManager.PASSIVE_PROVIDER;
            } catch (Throwable ignored) {
            }
            if (provider == null) {
                // 系统关了定位：用上次记过的大致位置
                cb.onLocation(Prefs.rainLocation(ctx));
                return;
            }
            // Whichever comes first of the listener, a request failure or the timeout wins the
            // done flag, so cb runs once and the others return.
            final AtomicBoolean done = new AtomicBoolean(false);
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (!done.compareAndSet(false, true)) return;
                    try {
                        // The listener removes itself after the first fix, so only one update is
                        // used.
                        lm.removeUpdates(this);
                    } catch (Throwable ignored) {
                    }
                    if (location != null) {
                        // Same two-decimal rounding as lastKnownOrSavedLocation, and saved for
                        // later calls.
                        double lat = Math.round(location.getLatitude() * 100.0) / 100.0;
                        double lon = Math.round(location.getLongitude() * 100.0) / 100.0;
                        Prefs.setRainLocation(ctx, lat, lon);
                        cb.onLocation(new double[]{lat, lon});
                    } else {
                        cb.onLocation(Prefs.rainLocation(ctx));
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            try {
                lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
                // 8s 超时：仍无结果 → 用上次记过的大致位置保底
            } catch (Throwable e) {
                if (done.compareAndSet(false, true)) {
                    cb.onLocation(Prefs.rainLocation(ctx));
                }
                return;
            }
            // If no fix has arrived within 8000 ms, updates are removed and the saved position,
            // possibly null, is passed to cb.
            main.postDelayed(() -> {
                if (!done.compareAndSet(false, true)) return;
                try {
                    lm.removeUpdates(listener);
                } catch (Throwable ignored) {
                }
                cb.onLocation(Prefs.rainLocation(ctx));
            }, 8000L);
        });
    }

    // ---------- Bitmap 预渲染（widget 用） ----------

    /**
     * 预渲染一个「下雨」chip：四层光晕 + 圆角底色 + 顶部冰蓝渐变 + accentStrip + 几笔半透明短斜线 + 细边。
     * 斜线用 seed 固定随机种（同一 seed 渲染稳定不闪烁），数量/淡度随档位变化。
     */
    public static Bitmap widgetChipBitmap(Context ctx, int fill, int accentStrip, boolean dark,
                                          int level, int slideProg, boolean compact, int seed) {
        // A null ctx renders at density 1.
        float density = ctx == null ? 1f : ctx.getResources().getDisplayMetrics().density;
        // 尺寸由 RainForecast.widgetChipSizePx 给出。
        int[] sz = RainForecast.widgetChipSizePx(density);
        int w = sz[0], h = sz[1];
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float gs = RainForecast.glowStrength(level);
        int ice = dark ? 0xFF8FB3DA : 0xFF5B7FA6;
        // The 2.6 inset leaves room for the outermost halo layer, which grows by 2.6 on each side
        // and so reaches the bitmap edge.
        RectF r = new RectF(2.6f, 2.6f, w - 2.6f, h - 2.6f);
        // 四层光晕：向外扩 2.6 / 2.0 / 1.4 / 0.8
        float[] off = {2.6f, 2.0f, 1.4f, 0.8f};
        // With gs 1 the halo value is round(42*0.95)=40 when dark or round(42*0.72)=30 when light.
        // The same value serves all four layers, and each radius grows by its offset so the layers
        // stay concentric; inner layers draw over outer ones.
        int halo = Math.round(42f * gs * (dark ? 0.95f : 0.72f));
        p.setStyle(Paint.Style.FILL);
        for (float s : off) {
            p.setColor(G.alpha(ice, halo));
            RectF rr = new RectF(r.left - s, r.top - s, r.right + s, r.bottom + s);
            float cr = 10f + s;
            c.drawRoundRect(rr, cr, cr, p);
        }
        // 底色
        p.setColor(G.alpha(fill, Math.max(0, Math.min(255, slideProg))));
        c.drawRoundRect(r, 10f, 10f, p);
        // 冰蓝渐变（顶部更亮）
        c.save();
        Path clip = new Path();
        clip.addRoundRect(r, 10f, 10f, Path.Direction.CW);
        // The clip keeps the gradient, strip and streaks inside the rounded body; restore() after
        // the streaks lifts it before the border is drawn.
        c.clipPath(clip);
        int topAlpha = Math.round((dark ? 56 : 46) * gs);
        Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient covers the top 55% of the body and runs down to color 0.
        g.setShader(new android.graphics.LinearGradient(0, r.top, 0, r.top + r.height() * 0.55f,
                G.alpha(ice, topAlpha), 0, android.graphics.Shader.TileMode.CLAMP));
        c.drawRect(r.left, r.top, r.right, r.top + r.height() * 0.55f, g);
        // 左侧 accentStrip
        p.setColor(G.alpha(accentStrip, Math.max(180, slideProg)));
        c.drawRect(r.left, r.top, r.left + 3.2f, r.bottom, p);
        // shimmer：几笔短斜线；数量/淡度随档位；compact 减量；seed 固定种
        int n = Math.max(3, RainForecast.streakCount(level) / 2);
        float len = RainForecast.streakLenDp(level);
        int alpha = RainForecast.streakAlpha(level);
        if (compact) {
            n = Math.max(2, n - 2);
            alpha = Math.round(alpha * 0.78f);
        }
        // Streak starts fall in a band from sx to under sx+rangeX of the body width, so 0.66–0.96
        // normally and 0.54–0.74 when compact, each jittered by up to half a slot.
        float sx = compact ? 0.54f : 0.66f, rangeX = compact ? 0.20f : 0.30f;
        // A seeded Random draws the same streaks for the same seed on every render.
        java.util.Random rng = new java.util.Random(seed);
        Paint sh = new Paint(Paint.ANTI_ALIAS_FLAG);
        sh.setStyle(Paint.Style.STROKE);
        sh.setStrokeCap(Paint.Cap.ROUND);
        sh.setStrokeWidth(Math.max(1f, 1f));
        sh.setColor(G.alpha(accentStrip, alpha));
        float bw = r.width(), bh = r.height();
        for (int i = 0; i < n; i++) {
            float x0 = r.left + bw * (sx + rangeX * (i + rng.nextFloat() * 0.5f) / n);
            float y0 = r.top + bh * (0.18f + rng.nextFloat() * 0.36f);
            // dx equals dy; len 14 gives (1+0.7)*6.5=11.05, and each streak runs down by dy and
            // left by dx*0.34.
            float dx = (len / 14f + 0.7f) * 6.5f, dy = dx;
            c.drawLine(x0, y0, x0 - dx * 0.34f, y0 + dy, sh);
        }
        c.restore();
        // 细边
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Math.max(1f, 0.9f));
        // The border alpha also scales with gs from the level.
        ring.setColor(G.alpha(ice, Math.round((dark ? 140 : 105) * gs)));
        c.drawRoundRect(r, 10f, 10f, ring);
        return bmp;
    }
}
