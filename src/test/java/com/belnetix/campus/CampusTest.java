/*
 * Opens pages from the 设置 tab and checks the campus calendar, the library and map links, and the
 * persona card on the fun page, with native graphics so bitmaps really decode and draw. Its static
 * helpers are shared with other tests: fromSettings launches MainActivity on the 设置 tab, taps a
 * row and passes the started activity to next, which builds it as Android would. texts and find
 * walk the view tree depth first, and tap climbs from a found text to the view that handles the
 * click. TodayOnTestClock makes WeekMath's "today" follow Robolectric's settable clock, so the
 * calendar test can fix the date.
 */
package com.belnetix.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/** The 设置 tab's campus page (calendar, map) and fun page (persona card). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.belnetix.campus")
public class CampusTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Starts the app on its 设置 tab, taps the row and starts the activity that row asked for. */
    static Activity fromSettings(int rowId) {
        // These two extras ask MainActivity to open on its 设置 tab instead of the default tab.
        Intent open = new Intent().putExtra("tangli_action", "open").putExtra("tangli_value", "settings");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowDialog.reset();   // the start's own notices are not this page's
        // The alert-dialog tracker is cleared as well, so getLatestAlertDialog later returns only
        // a dialog this page opened.
        ShadowAlertDialog.reset();
        View row = main.findViewById(rowId);
        // The row must actually be shown; performClick would still fire on a hidden row.
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        return next(main);
    }

    /** The activity that a started, as Android would start it. */
    static Activity next(Activity a) {
        // Taking the intent removes it from the queue; null means the tap started nothing, and the
        // test fails here.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            // The class comes from the intent's component name, so any activity can be built;
            // setup() runs it through resume.
            return Robolectric.buildActivity(cls, i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Every text on the screen, in order. */
    static List<String> texts(View v) {
        // Pre-order: a view's own text comes before its children's texts, which keeps the
        // on-screen order.
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Taps the code-built row (or button) whose title is the given text. */
    static void tap(Activity a, String title) {
        // Searches the activity's whole window, from the decor view down.
        tap(find(a.getWindow().getDecorView(), title));
    }

    static void tap(View v) {
        // Titles usually sit inside a clickable row, so the loop climbs parents until one has a
        // click listener and clicks that one.
        assertNotNull(v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    static View find(View v, String text) {
        // Matches only when the whole text is equal, so a title that merely contains the text is
        // not found.
        return find(v, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()));
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Returns null when nothing matches, since casting null gives null.
        return type.cast(find(v, type::isInstance));
    }

    /** The first view under v that matches, depth first. */
    static View find(View v, Predicate<View> match) {
        // The view itself is tested before any child, so the shallowest match along the first
        // branch wins.
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), match);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** WeekMath's "today" on Robolectric's clock, like every System.currentTimeMillis in the app. */
    @Implements(WeekMath.class)
    public static class TodayOnTestClock {
        @Implementation
        protected static String todayDateLabel() {
            // ShadowSystem.currentTimeMillis follows SystemClock.setCurrentTimeMillis; Locale.US
            // keeps the digits ASCII.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ShadowSystem.currentTimeMillis()));
        }
    }

    @Test
    @Config(shadows = TodayOnTestClock.class)
    public void campusPageOpensTheCalendarAndTheMap() throws Exception {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the clock is exactly 2026-10-01 09:00
        // local time.
        c.clear();
        c.set(2026, Calendar.OCTOBER, 1, 9, 0);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
        Timetable late = new Timetable();
        // The stored term starts on 2026-09-14 and lasts 20 weeks.
        late.semester = new Timetable.Semester("2026-2027-1", "秋季学期", "2026-09-14", 20);
        assertTrue(TimetableStore.save(ctx, late));
        Activity campus = fromSettings(R.id.row_settings_campus);

        tap(campus, "校历");
        Activity cal = next(campus);
        List<String> shown = texts(cal.getWindow().getDecorView());
        // "Week 4" counts from the calendar's first Monday, 2026-09-07, not the stored 09-14:
        // 09-07, 09-14, 09-21 and 09-28 open weeks 1 to 4, and Thursday 10-01 falls in week 4. 95
        // days after 10-01 is 2027-01-04, and 元旦 is 92 days away (31 + 30 + 31).
        assertTrue(shown.contains("第 4 教学周 · 距期末考试 95 天"));
        assertTrue(shown.contains("● 今天：国庆节"));
        // The next eight texts after the header hold two entries of four texts each: number, name,
        // date range with status, and the 假 tag.
        int n = shown.indexOf("NEXT · 接下来");
        assertEquals(Arrays.asList("01", "国庆节", "10月1日–10月7日 · 进行中", "假",
                "02", "元旦", "1月1日 · 92 天后", "假"), shown.subList(n + 1, n + 9));
        // The stored term starts a week late: the calendar's first Monday is offered.
        tap(cal, "把课表开学日期设为 9月7日");
        // Confirms the offer in its dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2026-09-07", Prefs.semesterStartDate(ctx));
        // Once the stored start matches the calendar, the offer row is gone.
        assertNull(find(cal.getWindow().getDecorView(), "把课表开学日期设为 9月7日"));

        tap(campus, "预约图书馆");
        // The library row hands the booking URL to the started activity as its raw_path extra.
        assertEquals(CampusLinks.LIBRARY_BOOKING_URL,
                shadowOf(campus).getNextStartedActivity().getStringExtra("raw_path"));
        // Not signed in to the portal: the map row leads to the login page first.
        tap(campus, "校园地图");
        // Without a portal session the map row must start WebShellActivity for the login.
        Intent login = shadowOf(campus).getNextStartedActivity();
        assertEquals(WebShellActivity.class.getName(), login.getComponent().getClassName());
        // With the session flag set, the same row opens the map page itself.
        Prefs.setPortalSession(ctx, true);
        tap(campus, "校园地图");
        Activity map = next(campus);
        assertTrue(texts(map.getWindow().getDecorView()).contains("‹  校园地图 · 南昌校区"));
        WebView web = find(map.getWindow().getDecorView(), WebView.class);
        // The map is loaded as inline HTML whose img tag points at the bundled asset.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data
                .contains("<img src='file:///android_asset/campus_map.webp'>"));
        // The asset must decode as a bitmap, so a missing or broken image fails here.
        try (InputStream in = ctx.getAssets().open("campus_map.webp")) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }

    @Test
    public void funPagePersonaCardIsDrawnAndSaved() {
        Activity fun = fromSettings(R.id.row_settings_fun);
        tap(fun, "学期人设卡");
        // The card preview is the latest alert dialog; its ImageView is found by the content
        // description 卡片预览.
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<View> card = new ArrayList<>();
        preview.getWindow().getDecorView().findViewsWithText(card, "卡片预览",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The drawn card is 1080 px wide.
        assertEquals(1080, ((BitmapDrawable) ((ImageView) card.get(0)).getDrawable()).getBitmap().getWidth());

        // The neutral button saves the card.
        preview.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // The shadow content resolver records each insert; the first one is the saved image's
        // MediaStore row.
        ContentValues saved = shadowOf(ctx.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("tangli-persona-"));
        assertEquals("Pictures/Tangli", saved.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("已保存到相册 · Pictures/Tangli", ShadowToast.getTextOfLatestToast());
    }
}
