package com.belnetix.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnetix.campus.data.RainForecast;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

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

    @Before
    public void setUp() {
        now = storeWednesday(ctx);
    }

    private View place() {
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(ctx));
        // As a launcher does: each update is applied into a fresh AppWidgetHostView, which the
        // inline class list needs.
        host.setAlwaysRecreateViewsDuringUpdate(true);
        View w = host.getViewFor(host.createWidget(ClassWidget.class, R.layout.widget_classes));
        shadowOf(Looper.getMainLooper()).idle();
        return w;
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
}
