/*
 * Sets up process-wide state when the application starts. Lifecycle callbacks keep a weak
 * reference to whichever Activity is resumed, and resumedActivity() reads it. Startup then
 * installs crash handling, applies the stored night mode, runs G.init, and strips demo grades from
 * storage, in that order. After that, a low-priority background thread schedules the workers and
 * preloads the domain rules.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import java.lang.ref.WeakReference;

public class App extends Application {

    /** 当前 resume 的 Activity，弱引用。 */
    private static volatile WeakReference<Activity> resumedActivity =
            new WeakReference<>(null);

    /** 切换夜间模式：1 浅色，2 深色，其余跟随系统。 */
    public static void applyNightMode(int key) {
        // Any key other than 1 or 2 falls through to following the system, so 0 or an unknown
        // stored value gives MODE_NIGHT_FOLLOW_SYSTEM.
        AppCompatDelegate.setDefaultNightMode(
                key == 1 ? AppCompatDelegate.MODE_NIGHT_NO
                : key == 2 ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** 去掉已存成绩里的演示数据；去掉后为空就清空存储，演示标记一并清掉。 */
    private void purgeDemoGrades() {
        try {
            com.belnetix.campus.data.Grades g = com.belnetix.campus.data.GradesStore.load(this);
            // strip returns how many demo entries it removed, and storage is only rewritten when
            // that count is positive.
            if (com.belnetix.campus.data.DemoGrades.strip(g) > 0) {
                // If nothing real is left after stripping, storage is cleared rather than saved as
                // an empty record.
                if (g.semesters.isEmpty()) {
                    com.belnetix.campus.data.GradesStore.clear(this);
                } else {
                    com.belnetix.campus.data.GradesStore.save(this, g);
                }
            }
            // The demo flag is cleared whether or not anything was stripped. Any failure in this
            // method is swallowed so that startup continues.
            if (Prefs.isGradesDemo(this)) Prefs.setGradesDemo(this, false);
        } catch (Throwable ignored) { }
    }

    /** 返回当前前台 Activity；用户已离开或 Activity 销毁时返回 null。 */
    public static Activity resumedActivity() {
        Activity a = resumedActivity.get();
        // A reference that is still set can point at an Activity that is finishing or already
        // destroyed, and callers get null for those too.
        return (a == null || a.isFinishing() || a.isDestroyed()) ? null : a;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) {
                resumedActivity = new WeakReference<>(a);
            }
            @Override public void onActivityPaused(Activity a) {
                // The reference is cleared only when it still points at this Activity, so a late
                // pause of an older Activity cannot wipe out a newer resumed one.
                if (resumedActivity.get() == a) resumedActivity = new WeakReference<>(null);
            }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) {
                if (resumedActivity.get() == a) resumedActivity = new WeakReference<>(null);
            }
        });
        DiagLog.installCrashHandler(this);  // 尽早安装崩溃处理
        // Applied in onCreate, before any Activity exists, so the first screen already uses the
        // stored mode.
        applyNightMode(Prefs.nightMode(this));
        G.init(this);
        purgeDemoGrades();

        // 调度 Worker、预载域名规则：放到低优先级的后台线程。
        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {   // DNS 过滤服务没在运行时先等 1.2 秒
                Thread.sleep(DnsFilterService.isRunning ? 0 : 1200);
            } catch (InterruptedException ignored) { }
            try {
                // Worker scheduling is wrapped so that a failure still lets the domain rules load;
                // the widget refresh worker is only scheduled when at least one widget is placed.
                GradeCheckWorker.schedule(this);
                if (ClassWidget.placedCount(this) > 0) {
                    WidgetRefreshWorker.schedule(this);
                }
            } catch (Throwable ignored) { }
            // 预先加载域名规则。
            DomainRules.get(this);
        }, "startup-warm").start();
    }
}
