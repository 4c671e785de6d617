/*
 * Runs a fallback periodic refresh of the class widgets under WorkManager. schedule enqueues one
 * unique periodic job under a single name, so calling it again updates the existing job instead of
 * adding another. On each run, doWork first checks whether any widget is placed and cancels the
 * job when none is; otherwise it records a background-refresh mark, refreshes the weather if
 * needed and redraws every widget.
 */
package com.belnetix.campus;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker.Result;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * 桌面控件保底刷新：WorkManager 每 15 分钟执行一次；桌面上没有控件时取消自身。
 */
public class WidgetRefreshWorker extends Worker {

    private static final String NAME = "widget_refresh";

    public WidgetRefreshWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void schedule(Context context) {
        try {
            PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
                    WidgetRefreshWorker.class, 15, TimeUnit.MINUTES).build();
            // UPDATE keeps one job under NAME and applies the new request to it, so repeated
            // schedule calls do not pile up duplicates.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(NAME,
                    ExistingPeriodicWorkPolicy.UPDATE, work);
        } catch (Throwable ignored) {
        }
    }

    public static void cancel(Context context) {
        try {
            WorkManager.getInstance(context).cancelUniqueWork(NAME);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // No widgets placed means nothing to refresh, so the job removes itself.
        if (ClassWidget.placedCount(context) == 0) {
            cancel(context);
            return Result.success();
        }
        try {
            Prefs.markWidgetBgRefresh(context);
            RainWeather.refreshInWorkerIfNeeded(context);
            ClassWidget.updateAll(context);
        } catch (Throwable ignored) {
        }
        // Errors are swallowed and the result is always success, so a failed refresh never makes
        // WorkManager retry ahead of the next period.
        return Result.success();
    }
}
