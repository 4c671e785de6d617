/*
 * Robolectric tests that drive the About screen, reached from MainActivity's settings, by finding
 * views by their exact text, tapping the nearest clickable ancestor, and idling the main looper so
 * posted work runs. They cover the seven-tap unlock of the debug console and a command that writes
 * schedule settings; a scrubbed diagnostic log with a crash record exported through a chooser; the
 * update dialog's skip and release-page paths; and a login guide that shows only once. Opening
 * settings, finding views and pressing dialog buttons go through SettingsTest helpers.
 */
package com.belnetix.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** About, the debug console, the diagnostic log and the update dialog, opened from the 设置 tab. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The activity a started, as Android would start it. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity a, Class<T> type) {
        // Pops the next started intent and checks its target class before building it. setup()
        // then drives the activity through create, start and resume.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** The text view on screen whose text is exactly s. */
    private static TextView text(View v, String s) {
        // Depth-first search in child order that returns the first exact match, or null when
        // nothing on screen matches.
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = text(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the row or button titled s. */
    private static void tap(Activity a, String s) {
        View v = text(a.getWindow().getDecorView(), s);
        assertNotNull(s, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idling lets any work the click posted finish before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until a background thread has posted what makes done true. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Waits at most 200 rounds of 50 ms, about 10 s, idling each round so callbacks from
        // background threads get delivered. The final assert fails if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private AboutActivity openAbout() {
        MainActivity main = SettingsTest.openSettings(Robolectric.buildActivity(MainActivity.class));
        SettingsTest.click(main, R.id.card_about);
        return next(main, AboutActivity.class);
    }

    @Test
    public void aboutOpensAndSevenTapsOnTheVersionOpenTheConsole() throws Exception {
        AboutActivity about = openAbout();
        View screen = about.getWindow().getDecorView();
        // The check on opening can't reach the release server here: the row says so.
        await(() -> text(screen, "连不上 GitHub，稍后再试或点「全部版本」") != null);

        // Six taps only show the countdown toast and start nothing. The seventh starts
        // DebugActivity.
        for (int i = 0; i < 6; i++) tap(about, "烫梨 v1.4.5-preview.3 · build 62");
        assertEquals("再点 1 次进入调试台", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about).getNextStartedActivity());
        tap(about, "烫梨 v1.4.5-preview.3 · build 62");
        DebugActivity debug = next(about, DebugActivity.class);

        // An empty console says so; a bare line gets the command header and a preview.
        tap(debug, "预览并执行");
        assertEquals("先写一条指令", ShadowToast.getTextOfLatestToast());
        // The first EditText on the debug screen is the command box.
        SettingsTest.find(debug.getWindow().getDecorView(), EditText.class, 0)
                .setText("作息 第1节 08:10-08:55");
        tap(debug, "预览并执行");
        AlertDialog preview = SettingsTest.dialog();
        assertEquals("烫梨指令 · 1 处改动", shadowOf(preview).getTitle().toString());
        SettingsTest.press(DialogInterface.BUTTON_POSITIVE);
        // Pressing the positive button applies the previewed change to the stored schedule
        // settings.
        assertEquals("08:10", ScheduleSettingsStore.load(ctx).firstClassStart);
        // The executed command stays on screen after it runs.
        assertNotNull(text(debug.getWindow().getDecorView(), "作息 第1节 08:10-08:55"));
    }

    @Test
    public void diagnosticLogIsExportedThroughTheShareSheet() throws Exception {
        AboutActivity about = openAbout();
        // The student number and the URL query below are what the report must later show masked.
        DiagLog.log(ctx, "sync", "学号 202412345678 打开 https://jw.example.edu.cn/x?token=abc");
        Thread crash = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        // join makes sure the uncaught exception has reached the installed handler before the
        // export reads the log.
        crash.start();
        crash.join();

        tap(about, "导出诊断日志");
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the first 51 characters, the length of this prefix, are compared, so the file name
        // after it is not pinned.
        assertEquals("content://com.belnetix.campus.fileprovider/exports/", uri.toString().substring(0, 51));
        String report;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            report = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The log went in scrubbed, and the crash handler App installed wrote the crash.
        assertTrue(report.contains("[sync] 学号 ######### 打开 https://jw.example.edu.cn/x?…"));
        // The raw number must not appear anywhere in the report.
        assertFalse(report.contains("202412345678"));
        assertTrue(report.contains("[CRASH] thread worker"));
        assertTrue(report.contains("IllegalStateException: boom"));

        // Sending it fails offline, and the share sheet takes over.
        tap(about, "一键发送错误日志");
        // The toast arrives from a background send, so the test polls for it before checking for
        // the fallback chooser.
        await(() -> "没发出去：网络不通，改用分享发送".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(about).getNextStartedActivity().getAction());
    }

    @Test
    public void updateDialogOffersItsButtons() {
        AboutActivity about = openAbout();
        Updater.Release rel = new Updater.Release();
        rel.tag = "v9.9.9";
        rel.notes = "修好了小组件";
        rel.pageUrl = "https://code.example/example-dev/tangli/releases/tag/v9.9.9";
        // A preview build never counts a release as newer, so no check brings this dialog up.
        assertFalse(Updater.isNewer(rel));

        Updater.showDialog(about, rel, true);
        AlertDialog d = SettingsTest.dialog();
        assertEquals("更新", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("稍后", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Ticking the first checkbox and pressing 稍后 stores the release tag as skipped.
        SettingsTest.find(d.getWindow().getDecorView(), CheckBox.class, 0).setChecked(true);
        SettingsTest.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("v9.9.9", Prefs.updateSkippedTag(ctx));

        // Without an APK the release page opens instead of an install.
        Updater.showDialog(about, rel, false);
        SettingsTest.press(DialogInterface.BUTTON_POSITIVE);
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(rel.pageUrl, page.getDataString());
    }

    @Test
    public void loginGuideShowsOnce() {
        // The portal session is set before setup so the guide shows on the first start.
        Prefs.setPortalSession(ctx, true);
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog guide = SettingsTest.dialog();
        assertEquals("登录好了，这样用", shadowOf(guide).getTitle().toString());
        guide.dismiss();
        c.pause().resume();
        // After pause and resume, the latest dialog is the dismissed guide, so no new guide was
        // shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
