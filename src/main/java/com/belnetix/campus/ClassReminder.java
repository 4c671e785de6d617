/*
 * Keeps exactly one pending alarm for the next class reminder and turns it into a notification
 * when it fires. reschedule cancels the old alarm, asks findNext for an Intent describing the next
 * class or a later recheck, subtracts the lead time and arms an inexact RTC_WAKEUP alarm. Receiver
 * then calls post and reschedule again, so each firing arms the next one in a chain. The alarm
 * Intent carries all notification text and times as extras, so post does no timetable lookup of
 * its own.
 */
package com.belnetix.campus;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belnetix.campus.data.Dates;
import com.belnetix.campus.data.DayPlan;
import com.belnetix.campus.data.ReminderSchedule;
import com.belnetix.campus.data.Timetable;

import java.util.List;

/**
 * 课间提醒：课前 N 分钟（{@link Prefs#classRemindLead}）用通知提醒下一节课（设置项）。
 *
 * 不常驻前台服务、不轮询。流程：求出下一节课开始时间 →
 * 用 AlarmManager 的 RTC 绝对时刻闹钟触发 → 收到闹钟只 notify 一条**自动取消**的通知。
 *
 * 展课复用 {@link ClassPlans}，与课表桌面小组件口径一致。
 *
 * 纯逻辑：
 *  - {@link ClassPlans#nowMinutes} / {@link ClassPlans#at}：把"分钟偏移"换算成实际时刻。
 *
 * 边界：闹钟为非精准闹钟，可能延迟到系统的批处理窗口。只做单次提醒——设置或课表变化后
 * 调 {@link #reschedule} 重新排下一次。
 */
public final class ClassReminder {

    /**
     * Channel id; post recreates the channel on API 26+ before each notify, which leaves
     * user-changed sound or importance intact.
     */
    static final String CH = "class_remind";
    /**
     * One fixed request code, so pending() with or without extras resolves to the same
     * PendingIntent; cancelling and re-arming always replace each other.
     */
    private static final int REQ = 61;
    /**
     * Fixed id, so a new reminder replaces one still on screen.
     */
    private static final int NOTIF_ID = 2101;
    private static final String EX_FIRE_AT = "fire_at";
    private static final String EX_START = "start";
    private static final String EX_END = "end";
    private static final String EX_TITLE = "title";
    private static final String EX_TEXT = "text";
    private static final String EX_MULTI = "multiple";
    private static final String EX_RECHECK = "recheck";
    /** 最多往后展几天找下一节课。 */
    static final int LOOKAHEAD_DAYS = 8;

    private ClassReminder() {}

    /** 按当前开关与课表排下一次提醒（→ {@link Receiver}），重排即覆盖（同一 PendingIntent）。 */
    public static void reschedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // 先取消旧的，再按当前开关与课表重排，保证设置变更 / 课表刷新后立即生效。
        am.cancel(pending(c, null));
        if (!Prefs.classRemind(c)) return;

        long now = System.currentTimeMillis();
        Intent next = findNext(c, now);
        if (next == null) return;                                   // 没有未来的课，不排闹钟

        long fireAt;
        // A recheck Intent already holds an absolute fire time; no lead is subtracted.
        if (next.getBooleanExtra(EX_RECHECK, false)) {
            fireAt = next.getLongExtra(EX_FIRE_AT, 0);
        } else {
            long startAt = next.getLongExtra(EX_START, 0);
            long lead = Prefs.classRemindLead(c) * 60_000L;
            // E.g. a class at 08:00 with a 15-minute lead → alarm at 07:45.
            fireAt = startAt - lead;                                 // 课前 N 分钟提醒
        }
        // Time passes while the timetable loads, and a recheck time may already be due; flooring
        // to one second ahead keeps the trigger in the future.
        long trigger = Math.max(fireAt, now + 1000L);                // 已过的时刻改为 1 秒后

        // 非精准闹钟，不需要精确闹钟权限；触发可能对齐系统批处理窗口。
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending(c, next));
    }

    /** 今天往后扫 {@link #LOOKAHEAD_DAYS} 天，取首个「开始时刻 - lead > now」的课及同开始时间的课；
     *  近窗内取不到时，若往后仍可能有课，返回一个带 EX_RECHECK 的复查 Intent，否则返回 null。 */
    public static Intent findNext(Context c, long now) {
        // Loaded once; all eight days reuse this snapshot.
        ClassPlans.Ctx x = ClassPlans.load(c);
        // E.g. a 10-minute lead → 600,000 ms.
        long lead = Prefs.classRemindLead(c) * 60_000L;
        long today0 = ClassPlans.midnight(now);
        for (int d = 0; d < LOOKAHEAD_DAYS; d++) {
            long day0 = ClassPlans.addDays(today0, d);
            List<DayPlan.Item> items = ClassPlans.day(x, ClassPlans.ymd(day0));
            // 首个「开始时刻 - lead > now」的就是下一节课。
            for (DayPlan.Item it : items) {
                long at = ClassPlans.at(day0, it.startMin);
                // Takes the first item, in DayPlan's order, whose reminder time is still ahead; a
                // class under way or inside the lead window is skipped.
                if (at - lead <= now) continue;
                // 同开始时间的多门课合成一条通知。
                return alarmIntent(c, day0, at, ReminderSchedule.sameStart(items, it.startMin));
            }
        }
        // 近窗内没有未来的课——但若"今天 +LOOKAHEAD_DAYS 天"之后还可能有课，排一次复查。
        if (ReminderSchedule.hasPotentialFutureClass(x.t, x.start,
                Dates.addDays(ClassPlans.ymd(today0), LOOKAHEAD_DAYS))) {
            // The recheck carries no EX_START or EX_END, and Receiver never posts for it; it only
            // keeps the chain alive until ReminderSchedule's next search time.
            Intent r = new Intent(c, Receiver.class);
            r.putExtra(EX_RECHECK, true);
            r.putExtra(EX_FIRE_AT, ReminderSchedule.nextSearchAt(today0));
            return r;
        }
        // Null makes reschedule arm nothing, so the chain stops until something calls reschedule
        // again.
        return null;
    }

    /** 把单门 / 多门（同开始时间）拼成闹钟 Intent：标题前缀时间 + 地点 / 合并文案。 */
    private static Intent alarmIntent(Context c, long day0, long startAt,
                                      List<DayPlan.Item> group) {
        Intent n = new Intent(c, Receiver.class);
        // Every item in the group shares startMin, so the first one gives the title time.
        String at = Timetable.Session.formatHm(group.get(0).startMin);
        StringBuilder names = new StringBuilder(), line = new StringBuilder();
        // end grows to the latest endMin in the group; post uses it to drop late alarms and to
        // time out the notification.
        long end = startAt;
        for (DayPlan.Item it : group) {
            if (names.length() > 0) names.append("、");
            names.append(it.name);
            end = Math.max(end, ClassPlans.at(day0, it.endMin));
            // Several classes: each entry is name, sections, location and tag, and entries are
            // joined with "；".
            if (line.length() > 0) line.append("；");
            line.append(it.name);
            if (!it.sections.isEmpty()) line.append(" ").append(it.sections);
            if (!it.location.isEmpty()) line.append(" · ").append(it.location);
            if (!it.tag.isEmpty()) line.append(" · ").append(it.tag);
        }
        if (group.size() == 1) {                 // 单门：正文以地点起头
            // One class: the name is already in the title, so the text is rebuilt without it; e.g.
            // location A101 and sections 1-2 → "A101 · 1-2".
            line.setLength(0);
            DayPlan.Item it = group.get(0);
            if (!it.location.isEmpty()) line.append(it.location);
            if (!it.sections.isEmpty()) line.append(line.length() > 0 ? " · " : "").append(it.sections);
            if (!it.tag.isEmpty()) line.append(line.length() > 0 ? " · " : "").append(it.tag);
        }
        n.putExtra(EX_START, startAt);
        n.putExtra(EX_END, end);
        n.putExtra(EX_TITLE, at + "  " + names);
        n.putExtra(EX_TEXT, line.toString());
        n.putExtra(EX_MULTI, group.size() > 1);
        return n;
    }

    /** 闹钟触发：{@link Receiver} 调回这里发通知。重排由调用方（Receiver）统一做。 */
    public static void post(Context c, Intent intent) {
        // Checked again at fire time, because the switch or the permission may have changed since
        // the alarm was armed.
        if (!Prefs.classRemind(c) || !canNotify(c)) return;
        long start = intent.getLongExtra(EX_START, 0);
        long end = intent.getLongExtra(EX_END, 0);
        long now = System.currentTimeMillis();
        // An Intent without EX_START reads 0 and is dropped.
        if (start <= 0 || now > end) return;     // 无开始时刻或已过结束时刻，不发

        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            NotificationChannel ch = new NotificationChannel(CH, "课间提醒",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("上课前提醒（课表导入后显示于此，可在系统设置改成响铃/震动）");
            ch.setSound(null, null);             // 默认静音
            nm.createNotificationChannel(ch);
        }
        // Tapping opens MainActivity, reusing an existing instance by clearing any activities
        // above it.
        PendingIntent content = PendingIntent.getActivity(c, 9,
                new Intent(c, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String line = intent.getStringExtra(EX_TEXT);
        // The timeout is end − now with a one-minute floor; e.g. posted at 07:45 for a class
        // ending 09:35 → removed after 110 minutes.
        NotificationCompat.Builder n = new NotificationCompat.Builder(c, CH)
                .setSmallIcon(R.drawable.ic_nav_timetable)
                .setContentTitle(intent.getStringExtra(EX_TITLE))
                .setContentText(line == null || line.isEmpty() ? "快上课了" : line)
                .setColor(0xFFFF4A1C)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)   // 锁屏可见
                .setSilent(false)
                // autoCancel 让点按即移除。
                .setAutoCancel(true)
                .setContentIntent(content)
                // 课结束后自动清除（至少保留 1 分钟）。
                .setTimeoutAfter(Math.max(60_000L, end - now));

        // 多门同开始时间 → BigTextStyle 展开全部
        if (intent.getBooleanExtra(EX_MULTI, false)) {
            // The expanded text is the same line, which lists every class in the group.
            n.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(line));
        }

        // 只在未来课设倒计时
        if (start > now) {
            // The timestamp counts down to the start; e.g. posted at 07:45 for 08:00 → shows 15:00
            // ticking down.
            n.setWhen(start).setShowWhen(true).setUsesChronometer(true)
                    .getExtras().putBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN, true);
        }
        try {
            // A SecurityException is ignored because the permission can be revoked between
            // canNotify and notify.
            NotificationManagerCompat.from(c).notify(NOTIF_ID, n.build());
        } catch (SecurityException ignored) {
        }
    }

    public static boolean canNotify(Context c) {
        // From API 33 the POST_NOTIFICATIONS runtime grant is needed; below that only the
        // app-level notification switch counts.
        if (Build.VERSION.SDK_INT >= 33 && ActivityCompat.checkSelfPermission(c,
                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return false;
        return NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    private static PendingIntent pending(Context c, Intent next) {
        // Apps targeting API 31+ must state mutability; the alarm Intent needs no changes after
        // creation.
        return PendingIntent.getBroadcast(c, REQ,
                next == null ? new Intent(c, Receiver.class) : next,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 触发：发这一节的提醒，并立刻排下一节（链式）。
     * 同时刷一次小组件。
     */
    public static final class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent intent) {
            // 仅「复查」闹钟带 EX_RECHECK：只对正常闹钟发通知，复查只排下一次。
            if (intent.getAction() == null && !intent.getBooleanExtra(EX_RECHECK, false)) {
                post(c, intent);
            }
            // Runs even when post returned early, so the next class is still armed.
            reschedule(c);
            ClassWidget.updateAll(c);
        }
    }
}
