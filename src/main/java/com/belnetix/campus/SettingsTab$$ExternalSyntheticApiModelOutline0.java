/*
 * Static pass-throughs to two platform calls that exist from API level 26: asking the launcher to
 * pin an app widget with no extras bundle, and cutting a rectangle out of a canvas's clip region.
 */
package com.belnetix.campus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class SettingsTab$$ExternalSyntheticApiModelOutline0 {
    public static void pinAppWidget(AppWidgetManager appWidgetManager, ComponentName componentName, PendingIntent pendingIntent) {
        appWidgetManager.requestPinAppWidget(componentName, null, pendingIntent);
    }

    public static void clipCanvasOutRect(Canvas canvas, RectF rectF) {
        canvas.clipOutRect(rectF);
    }

    /**
     * Makes the same pin request as pinAppWidget but returns the manager's answer, which is false
     * when the launcher does not support pinning.
     */
    public static boolean pinAppWidgetResult(AppWidgetManager appWidgetManager, ComponentName componentName, PendingIntent pendingIntent) {
        return appWidgetManager.requestPinAppWidget(componentName, null, pendingIntent);
    }
}
