/*
 * A Runnable that dispatches on a case id to background and UI tasks. Case 0 is the update check:
 * it fetches the latest release from the GitHub releases API, builds an Updater.Release from the
 * JSON, and posts a new id-7 instance to the given Handler. That id-7 instance then passes the
 * release, or null, to the callback on the handler's thread. The other ids forward the two
 * captured objects to handlers in other screens.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.belnetix.campus.data.TangliCommand;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Updater$$ExternalSyntheticLambda3 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    /**
     * Builds the id-7 instance that delivers the check result. The release goes in the first slot
     * and the callback in the second, which matches the casts in the default branch.
     */
    public /* synthetic */ Updater$$ExternalSyntheticLambda3(Updater.Callback callback, Updater.Release release) {
        this.$r8$classId = 7;
        this.f$1 = callback;
        this.f$0 = release;
    }

    public /* synthetic */ Updater$$ExternalSyntheticLambda3(Object first, int classId, Object second) {
        this.$r8$classId = classId;
        this.f$0 = first;
        this.f$1 = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int classId = this.$r8$classId;
        Object second = this.f$1;
        Object first = this.f$0;
        switch (classId) {
            case 0:
                Handler handler = (Handler) first;
                final Updater.Callback callback = (Updater.Callback) second;
                // Stays null on any failure or on a non-200 reply, so the callback gets null
                // rather than a partly filled release.
                Updater.Release release = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL("https://api.github.com/repos/sample-dev/tangli/releases/latest").openConnection();
                    // The eight-second connect and read limits bound how long this worker thread
                    // can block on a slow network.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setRequestProperty("Accept", "application/vnd.github+json");
                    connection.setRequestProperty("User-Agent", "tangli-android");
                    // Only status 200 is parsed. Any other code skips straight to disconnect, with
                    // release still null.
                    if (connection.getResponseCode() == 200) {
                        InputStream inputStream = connection.getInputStream();
                        try {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            byte[] buffer = new byte[8192];
                            // Reads the whole body into memory in 8 KB chunks. A read of 0 or -1
                            // ends the loop, so parsing happens once, after the stream is drained.
                            while (true) {
                                int read = inputStream.read(buffer);
                                if (read > 0) {
                                    output.write(buffer, 0, read);
                                } else {
                                    JSONObject json = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                                    Updater.Release parsed = new Updater.Release();
                                    parsed.tag = json.optString("tag_name", "");
                                    // The name falls back to the tag and the page URL falls back
                                    // to Updater.RELEASES_URL, so the dialog has usable text and a
                                    // link even when those keys are missing.
                                    parsed.name = json.optString("name", parsed.tag);
                                    parsed.notes = json.optString("body", "");
                                    parsed.pageUrl = json.optString("html_url", Updater.RELEASES_URL);
                                    JSONArray assets = json.optJSONArray("assets");
                                    if (assets != null) {
                                        int index = 0;
                                        while (true) {
                                            if (index >= assets.length()) {
                                                break;
                                            }
                                            JSONObject asset = assets.getJSONObject(index);
                                            // Takes the first asset whose name ends in .apk and
                                            // ignores any later ones. If no asset matches, apkUrl
                                            // is left unset.
                                            if (asset.optString("name").endsWith(".apk")) {
                                                parsed.apkUrl = asset.optString("browser_download_url");
                                                break;
                                            }
                                            index++;
                                        }
                                    }
                                    release = parsed;
                                    break;
                                }
                            }
                        } catch (Throwable error) {
                            // When reading or parsing throws, the stream is closed here and any
                            // close failure is attached as suppressed, so the first error is the
                            // one rethrown.
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Throwable closeError) {
                                    error.addSuppressed(closeError);
                                }
                            }
                            throw error;
                        }
                        inputStream.close();
                    }
                    // Disconnect is skipped if anything above throws. The surrounding catch
                    // swallows every Exception, so network, I/O and JSON errors all end with a
                    // null release.
                    connection.disconnect();
                } catch (Exception ignored) {
                }
                // Posting through the handler makes the callback run on the handler's thread
                // instead of this worker thread. The post happens even when release is null.
                handler.post(new Updater$$ExternalSyntheticLambda3(callback, release));
                return;
            case 1:
                CommandUi.$r8$lambda$F_C5FulxzLUBhupVxa3ZpXFQVDE((TangliCommand.Plan) first, (Activity) second);
                return;
            case 2:
                CalendarActivity.$r8$lambda$qfTB1M_NXsca2FqPODYf6A72JJQ((CalendarActivity) first, (String) second);
                return;
            case 3:
                CampusSyncClient.$r8$lambda$8z4CXrjqkrcvWUp_Q3SksVTUVIM((CampusSyncClient) first, (String) second);
                return;
            case 4:
                MainActivity.$r8$lambda$dNRyAN2aEir4jgQ1KIbPeCOTQ9U((MainActivity) first, (Intent) second);
                return;
            case 5:
                MainActivity.$r8$lambda$7gvRQgxdkszVFvjGA6Mnv_wA_cg((MainActivity) first, (View) second);
                return;
            case 6:
                SchoolBadgeLoader.$r8$lambda$TlNMf_YXB2H_LSiMRg5iJB83EBw((SchoolBadgeLoader.Callback) first, (Bitmap) second);
                return;
            // Id 7, and any other unlisted id, treats the first object as the release and the
            // second as the callback.
            default:
                ((Updater.Callback) second).done((Updater.Release) first);
                return;
        }
    }
}
