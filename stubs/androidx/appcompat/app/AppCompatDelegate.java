/*
 * Stand-in for androidx.appcompat's AppCompatDelegate: holds the app-wide default night mode.
 * Every AppCompatActivity applies it to the night bits of its configuration when it attaches,
 * and a change recreates the live activities whose night bits no longer match it.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AppCompatDelegate {

    public static final int MODE_NIGHT_FOLLOW_SYSTEM = -1;
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;

    private static volatile int defaultNightMode = MODE_NIGHT_FOLLOW_SYSTEM;

    /** Activities between onCreate and onDestroy, oldest first. */
    private static final List<WeakReference<Activity>> live = new ArrayList<>();

    private AppCompatDelegate() {}

    /** Sets the mode for every activity; live ones whose night bits change are recreated. */
    public static void setDefaultNightMode(int mode) {
        if (mode == defaultNightMode) return;
        defaultNightMode = mode;
        // Only the current application's activities: a host that starts a new Application per
        // run (a test runner) leaves the activities of earlier ones behind.
        Application app = ActivityThread.currentApplication();
        List<Activity> stale = new ArrayList<>();
        synchronized (live) {
            for (WeakReference<Activity> ref : live) {
                Activity a = ref.get();
                if (a == null || a.isFinishing() || a.isDestroyed() || a.getApplication() != app) {
                    continue;
                }
                int now = a.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
                if (now != nightBits(a.getApplicationContext())) stale.add(a);
            }
        }
        for (Activity a : stale) a.runOnUiThread(a::recreate);
    }

    /**
     * The night bits an activity on top of base should have: the mode's own, or base's when the
     * mode follows the system.
     */
    static int nightBits(Context base) {
        int mode = defaultNightMode;
        if (mode == MODE_NIGHT_YES) return Configuration.UI_MODE_NIGHT_YES;
        if (mode == MODE_NIGHT_NO) return Configuration.UI_MODE_NIGHT_NO;
        return base.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    static void track(Activity a) {
        synchronized (live) {
            live.add(new WeakReference<>(a));
        }
    }

    static void untrack(Activity a) {
        synchronized (live) {
            for (int i = live.size() - 1; i >= 0; i--) {
                Activity o = live.get(i).get();
                if (o == null || o == a) live.remove(i);
            }
        }
    }
}
