package com.belnetix.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The campus page as the 设置 tab opens it: the built-in calendar and the campus map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.belnetix.campus")
public class CampusTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Starts the app on its 设置 tab, taps the row and starts the activity that row asked for. */
    static Activity fromSettings(int rowId) {
        Intent open = new Intent().putExtra("tangli_action", "open").putExtra("tangli_value", "settings");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        View row = main.findViewById(rowId);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        return next(main);
    }

    /** The activity that a started, as Android would start it. */
    static Activity next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            return Robolectric.buildActivity(cls, i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Every visible text on the screen, in order. */
    static List<String> texts(View v) {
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
        View v = find(a.getWindow().getDecorView(), title);
        assertNotNull(title, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void campusPageOpensTheCalendarAndTheMap() throws Exception {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.OCTOBER, 1, 9, 0);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());

        Activity campus = fromSettings(R.id.row_settings_campus);
        System.out.println(texts(campus.getWindow().getDecorView()));

        tap(campus, "校历");
        Activity cal = next(campus);
        List<String> shown = texts(cal.getWindow().getDecorView());
        System.out.println(shown);

        tap(campus, "校园地图");
        Intent web = shadowOf(campus).getNextStartedActivity();
        System.out.println(web);
        Prefs.setPortalSession(ctx, true);
        tap(campus, "校园地图");
        Activity map = next(campus);
        WebView wv = (WebView) ((ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        System.out.println(shadowOf(wv).getLastLoadDataWithBaseURL().data);
        try (InputStream in = ctx.getAssets().open("campus_map.webp")) {
            Bitmap b = BitmapFactory.decodeStream(in);
            System.out.println(b.getWidth() + "x" + b.getHeight() + " " + Integer.toHexString(b.getPixel(3, 3)));
        }
    }
}
