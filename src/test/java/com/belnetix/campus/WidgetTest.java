package com.belnetix.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnetix.campus.data.RainForecast;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The home-screen widget as the launcher's host places it, and the rain levels it and the grid get.
 * The app package is instrumented so its clock is Robolectric's: a Wednesday, 09:00.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belnetix.campus")
public class WidgetTest {

    static final String TODAY = "2025-03-12";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private long now;

    /** Wednesday 09:00 in week 3; 高等数学 10:00–11:40 and 大学物理 14:00–15:40 are still ahead. */
    static long storeWednesday(Context ctx) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2025, Calendar.MARCH, 12, 9, 0);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
        Timetable t = new Timetable();
        t.semester = new Timetable.Semester("2024-2025-2", "2024-2025 第二学期", "2025-02-24", 20);
        t.courses.add(course("math", "高等数学", "10:00", "11:40", "A101"));
        t.courses.add(course("phys", "大学物理", "14:00", "15:40", "B203"));
        assertTrue(TimetableStore.save(ctx, t));
        return c.getTimeInMillis();
    }

    private static Timetable.Course course(String key, String name, String from, String to,
                                           String room) {
        Timetable.Course c = new Timetable.Course();
        c.key = key;
        c.name = name;
        Timetable.Session s = new Timetable.Session();
        s.dayOfWeek = 3;
        s.timeStart = from;
        s.timeEnd = to;
        s.location = room;
        c.sessions.add(s);
        return c;
    }

    private ShadowAppWidgetManager host;
    private int id;

    @Before
    public void setUp() {
        now = storeWednesday(ctx);
    }

    /** Places a widget; the first run of the refresh work it schedules is over on return. */
    private View place() {
        host = shadowOf(AppWidgetManager.getInstance(ctx));
        // As a launcher does: each update is applied into a fresh AppWidgetHostView, which the
        // inline class list needs.
        host.setAlwaysRecreateViewsDuringUpdate(true);
        id = host.createWidget(ClassWidget.class, R.layout.widget_classes);
        View w = host.getViewFor(id);
        join("work-widget_refresh");
        return w;
    }

    /** Runs the main looper, lets the app's background thread of that name finish, runs it again. */
    static void join(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            try {
                if (name.equals(t.getName())) t.join(10_000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and opens 设置 → 小组件 through the dock. */
    private static MainActivity widgetPage() {
        MainActivity main = SettingsTest.openSettings(Robolectric.buildActivity(MainActivity.class));
        SettingsTest.click(main, R.id.row_settings_widget_page);
        return main;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void placedWidgetShowsTodaysClassesAndTheExamCountdown() {
        // An exam date set on a course (the long-press countdown), five days ahead.
        ExamCountdownStore.save(ctx, "2024-2025-2", "phys", "大学物理期中", "2025-03-17");

        View w = place();

        assertEquals("今日周三，还有 2 门课要上", text(w, R.id.w_title));
        assertEquals("大学物理期中", text(w, R.id.w_exam_name));
        assertEquals("5", text(w, R.id.w_exam_day));
        // The exam panel takes a row of the default 2: one class shows, the other is counted.
        ListView list = w.findViewById(R.id.w_list);
        assertEquals(1, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("高等数学", text(first, R.id.wi_name));
        assertEquals("10:00 - 11:40  A101", text(first, R.id.wi_line));
        assertEquals("+1", text(first, R.id.wi_tag));
        // Class starts within the hour: the "soon" countdown runs.
        assertEquals(View.VISIBLE, first.findViewById(R.id.wi_cd_soon).getVisibility());
    }

    @Test
    public void tapOpensTheTimetable() {
        place().findViewById(R.id.w_content).performClick();

        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("open", open.getStringExtra("tangli_action"));
        assertEquals("timetable", open.getStringExtra("tangli_value"));
    }

    @Test
    public void storedForecastMarksTheRainyClass() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        StringBuilder times = new StringBuilder(), prob = new StringBuilder();
        for (int h = 0; h < 24; h++) {
            String sep = h == 0 ? "" : ",";
            times.append(sep).append(String.format(Locale.US, "\"%sT%02d:00\"", TODAY, h));
            // Rain from 10:00 to 11:59 only.
            prob.append(sep).append(h == 10 || h == 11 ? 70 : 5);
        }
        String json = "{\"hourly\":{\"time\":[" + times + "],\"precipitation_probability\":["
                + prob + "]}}";
        try (FileOutputStream out = new FileOutputStream(
                new File(ctx.getFilesDir(), "rain_forecast.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        Prefs.setRainFetchedAt(ctx, now - 3_600_000L);

        Timetable t = TimetableStore.load(ctx);
        assertEquals(RainForecast.MID, RainWeather.querySession(ctx, TODAY,
                t.findByName("高等数学").sessions.get(0), null).level);
        assertEquals(RainForecast.NONE, RainWeather.querySession(ctx, TODAY,
                t.findByName("大学物理").sessions.get(0), null).level);
        assertEquals(RainForecast.MID, ClassWidget.card(ctx, now, 2).chips.get(0).rainLevel);

        // Older than 18 hours, the forecast is dropped.
        Prefs.setRainFetchedAt(ctx, now - 19 * 3_600_000L);
        assertEquals(RainForecast.NONE, RainWeather.levelFor(ctx, TODAY, 600, 700));
    }

    @Test
    public void pickedImageBecomesTheWidgetBackgroundUntilReset() throws Exception {
        place();
        MainActivity main = widgetPage();
        SettingsTest.segment(main, R.id.seg_widget_bg, 1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WidgetBg.REQ_PICK, pick.requestCode);
        assertEquals("image/*", pick.intent.getType());

        // The picker's part: it hands back a photo.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        File f = new File(ctx.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main.onActivityResult(WidgetBg.REQ_PICK, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(f)));
        join("widget-bg");
        assertEquals("组件背景换好了", ShadowToast.getTextOfLatestToast());
        assertEquals("自选图片 · 遮罩 35%", text(main.findViewById(R.id.settings_page_widget),
                R.id.tv_widget_bg_sub));
        // The widget shows the photo composed to its size instead of the plain card.
        Bitmap bg = ((BitmapDrawable) background()).getBitmap();
        assertEquals(250, bg.getWidth());
        assertEquals(165, bg.getHeight());

        SettingsTest.click(main, R.id.btn_widget_bg_reset);
        assertFalse(WidgetBg.active(ctx));
        assertTrue(background() instanceof GradientDrawable);
    }

    private Drawable background() {
        return ((ImageView) host.getViewFor(id).findViewById(R.id.w_bg)).getDrawable();
    }

    @Test
    public void pinRowAsksTheLauncherAndShowsTheDoneState() {
        // The launcher's part: it takes pin requests and answers through the callback given.
        shadowOf(AppWidgetManager.getInstance(ctx)).setRequestPinAppWidgetSupported(true);
        MainActivity main = widgetPage();
        SettingsTest.click(main, R.id.row_widget_pin);
        PinWidgetActivity pin = Robolectric.buildActivity(PinWidgetActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The page asks by itself shortly after it shows.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);

        assertEquals("已添加，回桌面看看吧。", text(pin.getWindow().getDecorView(), R.id.pin_status));
        int[] ids = ClassWidget.ids(ctx, AppWidgetManager.getInstance(ctx), ClassWidget.class);
        assertEquals(1, ids.length);
        View w = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(ids[0]);
        assertEquals("今日周三，还有 2 门课要上", text(w, R.id.w_title));
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(pin.isFinishing());
    }

    @Test
    public void refreshWorkRedrawsThePlacedWidgetAndEndsWithoutOne() {
        place();
        // The app's start also schedules the work once it sees a placed widget.
        join("startup-warm");
        ExamCountdownStore.save(ctx, "2024-2025-2", "phys", "大学物理期中", "2025-03-17");
        assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.w_exam_panel).getVisibility());
        // One period later the work runs again and redraws the widget.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        join("work-widget_refresh");
        assertEquals("大学物理期中", text(host.getViewFor(id), R.id.w_exam_name));

        // The launcher drops the widget (its slot now holds another app's): the next run cancels
        // the work. A widget bound again later, unknown to the provider, is no longer redrawn.
        host.bindAppWidgetId(id, new ComponentName("org.example.other", "org.example.Widget"));
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        join("work-widget_refresh");
        host.bindAppWidgetId(id, new ComponentName(ctx, ClassWidget.class));
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        join("work-widget_refresh");
        assertNull(host.getViewFor(id));
    }

    @Test
    public void turningTheExamCountdownOffRemovesTheExamPanel() {
        ExamCountdownStore.save(ctx, "2024-2025-2", "phys", "大学物理期中", "2025-03-17");
        place();
        assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.w_exam_panel).getVisibility());
        MainActivity main = widgetPage();
        // Background redraws of the start (startup-warm, then the refresh work) land first.
        join("startup-warm");
        join("work-widget_refresh");
        SettingsTest.click(main, R.id.row_widget_exam_enabled);

        assertFalse(Prefs.widgetExamEnabled(ctx));
        assertFalse(main.findViewById(R.id.row_widget_exam_lead).isEnabled());
        View w = host.getViewFor(id);
        assertEquals(View.GONE, w.findViewById(R.id.w_exam_panel).getVisibility());
        // The row the panel took goes back to the class list.
        assertEquals(2, ((ListView) w.findViewById(R.id.w_list)).getAdapter().getCount());
    }

    @Test
    public void rainSwitchAsksForLocationAndTheGrantStartsARefresh() {
        Prefs.setRainHint(ctx, false);
        MainActivity main = SettingsTest.openSettings(Robolectric.buildActivity(MainActivity.class));
        SettingsTest.click(main, R.id.row_settings_timetable_page);
        SettingsTest.click(main, R.id.row_rain_hint);
        assertTrue(Prefs.rainHint(ctx));
        assertEquals("课块下雨提示", shadowOf(SettingsTest.dialog()).getTitle());
        SettingsTest.press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertEquals(RainWeather.REQ_LOCATION, ask.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, ask.requestedPermissions[0]);

        // The user allows it. With no position known yet, the refresh first waits for one fix;
        // the forecast is asked for only with a position, and none comes here.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(RainWeather.REQ_LOCATION, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        ShadowLocationManager gps = shadowOf(ctx.getSystemService(LocationManager.class));
        assertEquals(1, gps.getLocationUpdateListeners().size());
        // No fix within 8 s: it stops listening and fetches nothing.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertEquals(0L, Prefs.rainFetchedAt(ctx));
    }
}
