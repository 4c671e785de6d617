/*
 * Schedules a one-shot RTC_WAKEUP alarm that may fire while the device idles, using an exact alarm
 * when permitted and an inexact one otherwise.
 */
package com.belnetix.campus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/** 闹钟触发：有精确闹钟权限就精确，没有则降级为非精确。 */
final class Wake {

    /** 在 triggerAtMillis 触发 op，尽量精确唤醒。 */
    public static void at(Context context, long triggerAtMillis, PendingIntent op) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        try {
            // From Android 12, exact alarms need permission; without it the inexact variant is
            // used, which the system may delay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, op);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, op);
            }
        } catch (SecurityException ignored) {
            // If the exact call is still refused, the same alarm is set inexactly so it is still
            // scheduled.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, op);
        }
    }

    private Wake() {}
}
