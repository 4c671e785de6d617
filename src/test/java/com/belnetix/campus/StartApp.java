/*
 * Runs as a single Robolectric test on a 400dp×860dp xhdpi screen with native graphics, so the
 * activity is laid out and drawn much as on a device. The steps run in a fixed order: resolve the
 * launcher target, build the intent from system properties, start the activity and let it settle,
 * and optionally feed in an import result. It then prints the visible text of the window and of
 * any showing dialog, and finally renders the window to a bitmap and saves it.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (README): does the host's part of starting the app and no more. Robolectric
 * creates App from the manifest; this resolves the launcher alias, starts its activity through
 * onCreate/onStart/onResume with an optional action, data and extras, then prints the texts on
 * screen and writes a PNG of it. Options (-D...): start.action, start.data, start.extras
 * (k=v,k=v), start.import (a timetable JSON handed back as the document picker's result, request
 * 2001), start.png (default target/start.png). Surefire leaves it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.belnetix.campus");
        List<ResolveInfo> found = org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager().queryIntentActivities(launcher, 0);
        // With no launcher match the code falls back to MainActivity. For an activity-alias,
        // targetActivity names the real class; otherwise the match's own name is used.
        String target = found.isEmpty() ? MainActivity.class.getName()
                : found.get(0).activityInfo.targetActivity != null
                ? found.get(0).activityInfo.targetActivity : found.get(0).activityInfo.name;
        System.out.println("launcher → " + target);

        // A copy of the launcher intent, so the package, MAIN and the launcher category stay
        // unless a property overrides them.
        Intent intent = new Intent(launcher);
        String action = System.getProperty("start.action", "");
        String data = System.getProperty("start.data", "");
        String extras = System.getProperty("start.extras", "");
        if (!action.isEmpty()) intent.setAction(action);
        if (!data.isEmpty()) {
            // Data without an explicit action turns the intent into ACTION_VIEW; an explicit
            // action wins.
            intent.setAction(action.isEmpty() ? Intent.ACTION_VIEW : action);
            intent.setData(Uri.parse(data));
        }
        // An empty property splits into one empty entry with no '=', so no extras are added.
        // Entries with no key or no '=' are skipped, and values become trimmed strings: "a=1, b =
        // x" gives a="1" and b="x".
        for (String kv : extras.split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) intent.putExtra(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
        }
        // The class is loaded by the name found in the manifest lookup, hence the unchecked cast.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(target);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        Activity a = c.get();
        settle();

        String imp = System.getProperty("start.import", "");
        if (!imp.isEmpty()) {
            // Calls the result handler directly, as if the document picker had returned the file;
            // the cast means this option needs MainActivity to be the started class.
            Intent picked = new Intent().setData(Uri.fromFile(new File(imp).getAbsoluteFile()));
            ((MainActivity) a).onActivityResult(2001, Activity.RESULT_OK, picked);
            settle();
        }

        View root = a.getWindow().getDecorView();
        System.out.println("── screen ──");
        print(root);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("── dialog ──");
            print(d.getWindow().getDecorView());
        }
        // 800×1720 px is the configured 400dp×860dp at xhdpi, two pixels per dp. Measuring and
        // laying out with exact specs fixes the window at that size before drawing.
        int w = 800, h = 1720;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        String png = System.getProperty("start.png", "target/start.png");
        // Creates the parent folder, so the default target path works on a clean tree.
        new File(png).getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("png → " + png);
    }

    private static void settle() {
        // Five rounds of idling the main looper by two seconds each let delayed posts, and posts
        // made by those posts, run before the screen is read.
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static void print(View v) {
        // Anything not VISIBLE, whether GONE or INVISIBLE, is skipped along with its whole
        // subtree, so the printout lists only what can be seen.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Blank texts are left out and line breaks are flattened so each view prints on one
            // line.
            if (t != null && t.toString().trim().length() > 0) System.out.println("  " + t.toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
