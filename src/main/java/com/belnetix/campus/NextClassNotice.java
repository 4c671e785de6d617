/*
 * Keeps one silent, ongoing status-bar notification describing the next class, built from the
 * local timetable. update reads the on/off preference, asks notice for today's and tomorrow's
 * plans through ClassPlans and NextClassText, then posts or cancels the notification and always
 * arms a one-shot alarm for the next class boundary or just after midnight. cancel removes both
 * the notification and that alarm. The alarm's PendingIntent comes from tick, so schedule and
 * cancel always refer to the same pending alarm. Receiver handles the alarm broadcast by
 * refreshing home-screen widgets.
 */
package com.belnetix.campus;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belnetix.campus.data.Dates;
import com.belnetix.campus.data.DayPlan;
import com.belnetix.campus.data.NextClassText;
import com.belnetix.campus.data.WidgetDay;

import java.util.List;

// Shows the next class in the status bar as a silent, ongoing notification.
// Derived from the local timetable via ClassPlans and refreshed by a self-rescheduling alarm.
public final class NextClassNotice {
    private NextClassNotice() {}
    /**
     * One fixed id, so every post replaces the previous notice and both cancel paths remove it.
     */
    static final int NOTIF_ID = 2102;
    static final String CH = "next_class";
    private static final int REQ_OPEN = 10;
    /**
     * Distinct from REQ_OPEN; together with the same component and action it lets tick rebuild a
     * PendingIntent equal to the one already set on the alarm.
     */
    private static final int REQ_TICK = 62;
    static final String ACTION_TICK = "com.belnetix.campus.NEXT_CLASS_TICK";

    // Builds the notice for the given moment. kind == 0 when there is nothing to show.
    public static NextClassText.Notice notice(Context c, long millis) {
        // Loaded once and reused for both days.
        ClassPlans.Ctx ctx = ClassPlans.load(c);
        String today = ClassPlans.ymd(millis);
        if (!semesterOk(ctx, today)) return new NextClassText.Notice();          // not configured / out of teaching weeks
        List<DayPlan.Item> tdy = ClassPlans.day(ctx, today);
        String tomorrow = Dates.addDays(today, 1);
        // Null when tomorrow falls outside the teaching weeks, for example the last day of week 18
        // when totalWeeks is 18.
        List<DayPlan.Item> tmr = semesterOk(ctx, tomorrow) ? ClassPlans.day(ctx, tomorrow) : null;
        return NextClassText.build(tdy, tmr, ClassPlans.nowMinutes(millis));
    }

    // Recomputes the notice, posts or cancels it, then schedules the next tick.
    public static void update(Context c) {
        try {
            if (!Prefs.nextClassNotice(c)) { cancel(c); return; }                 // respect the toggle
            long now = System.currentTimeMillis();
            NextClassText.Notice n = notice(c, now);
            // Cancelling still falls through to schedule, so the alarm chain keeps running while
            // nothing is shown or notifications are blocked.
            if (n.kind == 0 || !ClassReminder.canNotify(c)) {
                NotificationManagerCompat.from(c).cancel(NOTIF_ID);
            } else {
                post(c, n, now);
            }
            schedule(c, now);
        } catch (Throwable ignored) {}
    }

    public static void cancel(Context c) {
        try {
            NotificationManagerCompat.from(c).cancel(NOTIF_ID);
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // AlarmManager matches alarms by PendingIntent equality, so the fresh intent from tick
            // clears the one set in schedule.
            if (am != null) am.cancel(tick(c));
        } catch (Throwable ignored) {}
    }

    private static void post(Context c, NextClassText.Notice n, long nowMs) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists leaves its importance unchanged, so running this
        // on every post is harmless.
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            NotificationChannel ch = new NotificationChannel(CH, "下一节课", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("通知栏常驻显示下一节课（静音，不弹出）");
            ch.setSound(null, null);                 // silent
            ch.enableVibration(false);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // FLAG_UPDATE_CURRENT swaps in the current extras, and FLAG_IMMUTABLE stops receivers from
        // changing them.
        PendingIntent open = PendingIntent.getActivity(c, REQ_OPEN,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("tangli_action", "open").putExtra("tangli_value", "timetable"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Because of onlyAlertOnce, reposting on every tick updates the text without making the
        // notice alert again.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH)
                .setSmallIcon(R.drawable.ic_nav_timetable)
                .setContentTitle(n.title).setContentText(n.text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(n.text))
                .setColor(0xFFFF4A1C)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true).setSilent(true)
                .setOnlyAlertOnce(true)
                .setLocalOnly(true)
                .setContentIntent(open);
        // Countdown to the notice's target minute, shown only while it is still ahead.
        long startMs = n.countdownMin >= 0 ? ClassPlans.at(ClassPlans.midnight(nowMs), n.countdownMin) : -1;
        // A negative countdownMin gives -1, and a minute already past gives a time at or before
        // now; both go to the else branch.
        if (startMs > nowMs) {
            b.setWhen(startMs).setShowWhen(true).setUsesChronometer(true)
                    .setChronometerCountDown(true)
                    .setSubText(n.kind == 1 ? "下课倒计时" : "上课倒计时");
        } else {
            b.setShowWhen(false);
        }
        // Without the notification permission the post is dropped rather than thrown.
        try { NotificationManagerCompat.from(c).notify(NOTIF_ID, b.build()); } catch (SecurityException ignored) {}
    }

    private static void schedule(Context c, long nowMs) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long midnight = ClassPlans.midnight(nowMs);
        // Fallback is one minute after the next midnight, so the day rollover is always picked up.
        long next = ClassPlans.addDays(midnight, 1) + 60_000L;                  // default: 00:01 rollover
        try {       // chain to today's next class boundary, if any
            int nextMin = WidgetDay.nextRefreshMin(ClassPlans.day(ClassPlans.load(c), ClassPlans.ymd(nowMs)), ClassPlans.nowMinutes(nowMs));
            // Today's next boundary replaces the fallback only when it comes earlier; if lookup
            // fails, the fallback stays.
            if (nextMin >= 0) next = Math.min(next, ClassPlans.at(midnight, nextMin));
        } catch (Exception ignored) {}
        // Adding 2 s lands the tick just after the boundary; the 30 s floor stops a boundary at or
        // before now from firing immediately. At 09:59:50 with a 10:00 boundary: max(10:00:20,
        // 10:00:02) = 10:00:20.
        Wake.at(c, Math.max(nowMs + 30_000L, next + 2_000L), tick(c));
    }

    private static boolean semesterOk(ClassPlans.Ctx ctx, String today) {
        // Requires loaded courses and a valid start date.
        if (ctx.t == null || ctx.t.courses.isEmpty() || !Dates.valid(ctx.start)) return false;
        int wk = Dates.weekOf(ctx.start, today);
        // A totalWeeks of zero or less means there is no upper limit; week 0 or earlier, before
        // term starts, is rejected.
        return wk >= 1 && (ctx.totalWeeks <= 0 || wk <= ctx.totalWeeks);
    }

    private static PendingIntent tick(Context c) {
        return PendingIntent.getBroadcast(c, REQ_TICK,
                new Intent(c, Receiver.class).setAction(ACTION_TICK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Boundary tick: refreshes the widgets.
    public static final class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            // Checked before updateAll so the refresh is flagged as a background one.
            if (ClassWidget.placedCount(c) > 0) Prefs.markWidgetBgRefresh(c);
            ClassWidget.updateAll(c);
            // The worker is queued only while at least one widget is placed.
            if (ClassWidget.placedCount(c) > 0) WidgetRefreshWorker.schedule(c);
        }
    }
}
