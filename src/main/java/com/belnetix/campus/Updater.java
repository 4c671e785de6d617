/*
 * Checks the latest GitHub release on a background thread, compares its tag with the running build
 * and offers an update dialog. autoCheck puts fetchLatest behind a preference switch and a
 * six-hour interval. It then filters the result with isNewer and any skipped tag before calling
 * showDialog. fetchLatest always delivers its result on the main thread, and delivers null on any
 * failure. The dialog either hands the Release to UpdateInstaller or opens the release page, and
 * it can store the tag the user chose to skip.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.campus.data.VersionCompare;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GitHub Releases 检查更新。
 */
public final class Updater {

    public static final String REPO = "example-dev/tangli";
    private static final String API = "https://api.github.com/repos/" + REPO + "/releases/latest";
    public static final String REPO_URL = "https://github.com/" + REPO;
    public static final String RELEASES_URL = REPO_URL + "/releases";
    public static final String ISSUES_URL = REPO_URL + "/issues/new";
    /** 反馈邮箱。 */
    public static final String FEEDBACK_EMAIL = "feedback@tangli.example";

    /**
     * Six hours in milliseconds: 6 × 60 × 60,000 = 21,600,000 ms between automatic checks.
     */
    private static final long AUTO_INTERVAL = 6 * 60 * 60_000L;

    /**
     * Receives the parsed Release, or null when the request or parsing failed.
     */
    public interface Callback { void done(Release release); }

    /** 按开关和间隔自动查更新；检查失败不提示。 */
    public static void autoCheck(final Activity activity) {
        // 先清理 UpdateInstaller 的残留，失败忽略。
        try { UpdateInstaller.cleanup(activity); } catch (Exception ignored) {}
        if (!Prefs.updateAutoCheck(activity)) return;
        // Throttle: if the last recorded check was under six hours ago, nothing is fetched; for
        // example, a check five hours ago returns here.
        if (System.currentTimeMillis() - Prefs.updateCheckedAt(activity) < AUTO_INTERVAL) return;
        fetchLatest(release -> {
            if (release == null) return;
            // The timestamp is stored only after a non-null result, so a failed request is retried
            // on the next call. It is stored before the newer and skipped filters, so a release
            // that is up to date or skipped still resets the interval.
            Prefs.setUpdateCheckedAt(activity.getApplicationContext(), System.currentTimeMillis());
            // The fetch is asynchronous, so the activity may have finished meanwhile and must not
            // host a dialog.
            if (activity.isFinishing() || activity.isDestroyed() || !isNewer(release)) return;
            if (release.tag.equals(Prefs.updateSkippedTag(activity))) return;
            showDialog(activity, release, true);
        });
    }

    /** 后台拉 /releases/latest；任何网络/解析错误一律 callback(null)。 */
    public static void fetchLatest(final Callback callback) {
        // Bound to the main looper, so the callback runs on the UI thread whichever thread calls
        // fetchLatest.
        final android.os.Handler mainHandler = new android.os.Handler(
                android.os.Looper.getMainLooper());
        new Thread(() -> {
            Release release = null;
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(API).openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(8000);
                con.setRequestProperty("Accept", "application/vnd.github+json");
                con.setRequestProperty("User-Agent", "tangli-android");
                Release parsed = null;
                // Any non-200 status leaves parsed null, so the callback gets null just as it does
                // for an exception.
                if (con.getResponseCode() == 200) {
                    java.io.InputStream in = con.getInputStream();
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) > 0) bos.write(buffer, 0, read);
                        JSONObject json = new JSONObject(bos.toString(StandardCharsets.UTF_8.name()));
                        parsed = new Release();
                        parsed.tag = json.optString("tag_name", "");
                        // A missing name falls back to the tag; a release without any .apk asset
                        // still yields a Release whose apkUrl stays null.
                        parsed.name = json.optString("name", parsed.tag);
                        parsed.notes = json.optString("body", "");
                        parsed.pageUrl = json.optString("html_url", RELEASES_URL);
                        JSONArray assets = json.optJSONArray("assets");
                        if (assets != null) {
                            for (int i = 0; i < assets.length(); i++) {
                                JSONObject asset = assets.getJSONObject(i);
                                // Only the first asset whose name ends in .apk is used; the break
                                // below stops at it.
                                if (!asset.optString("name").endsWith(".apk")) continue;
                                parsed.apkUrl = asset.optString("browser_download_url");
                                parsed.size = asset.optLong("size", 0);
                                // GitHub digest 形如 "sha256:<hex>"；没有则保持空串。
                                String digest = asset.optString("digest", "");
                                if (digest.startsWith("sha256:")) {
                                    // Drops the seven-character "sha256:" prefix and normalises
                                    // the hex to lower case.
                                    parsed.sha256 = digest.substring(7).toLowerCase(Locale.US);
                                }
                                break;
                            }
                        }
                    } finally { in.close(); }
                }
                con.disconnect();
                release = parsed;
            } catch (Exception ignored) {}
            final Release result = release;
            // Posting on failure as well means the callback runs exactly once per call.
            mainHandler.post(() -> callback.done(result));
        }, "update-check").start();
    }

    /** 比当前版本新；preview 构建一律不算。 */
    public static boolean isNewer(Release r) {
        // A null release or a preview build never counts as newer; otherwise the tag is compared
        // with this build's version string.
        return r != null && !isPreviewBuild()
                && VersionCompare.isNewer(r.tag, "1.4.5-preview.3");
    }

    /** 当前构建是否为 preview 版。 */
    private static boolean isPreviewBuild() {
        // Lowercasing with ROOT makes the contains check case-insensitive without depending on the
        // device locale.
        String version = "1.4.5-preview.3".toLowerCase(Locale.ROOT);
        return version.contains("preview");
    }

    public static void showDialog(Activity activity, Release release, boolean allowSkip) {
        String notes = release.notes == null ? "" : release.notes.trim();
        // Long notes are cut to 600 characters plus an ellipsis, so 800 characters become 601.
        if (notes.length() > 600) notes = notes.substring(0, 600) + "…";
        // Sizes below are dp values times this density; at density 2.0, 24 dp becomes 48 px.
        float dp = activity.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(24 * dp);
        content.setPadding(pad, Math.round(8 * dp), pad, 0);
        TextView message = new TextView(activity);
        message.setText((notes.isEmpty() ? "" : notes + "\n\n") + "当前版本 v1.4.5-preview.3");
        message.setTextSize(14f);
        message.setTextColor(G.SUB);
        message.setLineSpacing(0, 1.15f);
        content.addView(message);
        CheckBox skipBox = new CheckBox(activity);
        skipBox.setText("这个版本不再提示");
        skipBox.setTextSize(13f);
        skipBox.setTextColor(G.SUB);
        if (allowSkip) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = Math.round(10 * dp);
            params.leftMargin = Math.round(-6 * dp);
            content.addView(skipBox, params);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setTitle("发现新版本 " + release.tag)
                .setView(scroll)
                .setPositiveButton("更新", (dialog, which) -> {
                    // With no APK asset, the release page is opened instead of starting an
                    // install.
                    if (release.apkUrl == null || release.apkUrl.isEmpty()) {
                        open(activity, release.pageUrl);
                        return;
                    }
                    UpdateInstaller.start(activity, release);
                })
                .setNegativeButton("稍后", (dialog, which) -> {
                    // The tag is saved only when the box was shown and ticked, so closing the
                    // dialog unticked lets the next automatic check prompt again.
                    if (allowSkip && skipBox.isChecked()) {
                        Prefs.setUpdateSkippedTag(activity, release.tag);
                    }
                });
        if (allowSkip) {
            // Back press or an outside touch bypasses the negative button, so the checkbox is
            // honoured here too.
            builder.setOnCancelListener(dialog -> {
                if (skipBox.isChecked()) Prefs.setUpdateSkippedTag(activity, release.tag);
            });
        }
        builder.show();
    }

    /** 浏览器/应用打开链接。 */
    public static void open(Context context, String url) {
        try {
            // NEW_TASK lets a non-activity context start the viewer; if no app handles the URI,
            // startActivity throws and the toast is shown instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
            Toast.makeText(context, "没有可以打开链接的应用", Toast.LENGTH_SHORT).show();
        }
    }

    public static final class Release {
        /**
         * Only sha256 has an initialiser, so the other strings start as null; an empty sha256
         * means no digest was published.
         */
        public String tag, name, notes, pageUrl, apkUrl, sha256 = "";
        public long size;
    }

    private Updater() {}
}
