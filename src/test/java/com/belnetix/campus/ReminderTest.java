/*
 * Checks class reminders and the ongoing next-class notice against a fixed Wednesday timetable.
 * Each alarm is fired by hand after the system clock is moved to its trigger time. Every expected
 * time is measured from the 09:00 instant that setUp gets back from WidgetTest. A fired alarm is
 * expected to post its notification and arm the next one, so tests read peekNextScheduledAlarm
 * after each fire.
 */
package com.belnetix.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/** Class reminders and the next-class notice, with alarms fired as the system would. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belnetix.campus")
public class ReminderTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;
    /** Wednesday 09:00; classes at 10:00 (高等数学, A101) and 14:00 (大学物理, B203). */
    private long nine;


    /**
     * Runs before each test so every test starts from the same stored timetable and with
     * notifications allowed.
     */
    @Before
    public void setUp() {
        // storeWednesday saves the timetable and returns 09:00 that day. Times below are nine plus
        // a number of minutes.
        nine = WidgetTest.storeWednesday(ctx);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        notes = shadowOf(ctx.getSystemService(NotificationManager.class));
    }

    /** The due alarm fires at its time. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Moving the clock first makes the code that runs on the alarm see the alarm's own time as
        // now, so it picks the class after that time.
        SystemClock.setCurrentTimeMillis(alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reminderAlarmPostsTheNextClassAndArmsTheOneAfter() {
        // As the settings switch does.
        Prefs.setClassRemind(ctx, true);
        // reschedule arms the first reminder only once the switch has been turned on.
        ClassReminder.reschedule(ctx);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 10 minutes (the default lead) before 10:00.
        assertEquals(nine + 50 * 60_000L, alarm.getTriggerAtMs());
        fire(alarm);

        // Id 2101 carries the class reminder, on the class_remind channel.
        Notification n = notes.getNotification(2101);
        assertEquals("class_remind", n.getChannelId());
        assertEquals("10:00  高等数学", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A101", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // when is set to the class start at 10:00, not to the alarm time at 09:50.
        assertEquals(nine + 60 * 60_000L, n.when);
        // The firing re-armed the chain for 大学物理 at 14:00.
        assertEquals(nine + 4 * 60 * 60_000L + 50 * 60_000L,
                alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void nextClassNoticeShowsTheNextClassAndFollowsTheBoundary() {
        Prefs.setNextClassNotice(ctx, true);
        NextClassNotice.update(ctx);

        Notification n = notes.getNotification(2102);
        assertEquals("next_class", n.getChannelId());
        // The notice is ongoing, so the user cannot swipe it away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("下一节 · 高等数学", n.extras.getString(Notification.EXTRA_TITLE));
        // Start and end times, the room, and the 2 classes still left today: the 10:00 one and the
        // 14:00 one.
        assertEquals("10:00 - 11:40  A101 · 今天还有 2 门",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Its tick comes just after the class starts; then the notice counts down to the end.
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        // The tick falls 2 s after 10:00, so by the time it runs the class has begun and the
        // notice switches to the current class.
        assertEquals(nine + 60 * 60_000L + 2_000L, tick.getTriggerAtMs());
        fire(tick);
        n = notes.getNotification(2102);
        assertEquals("正在上 · 高等数学", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("下课倒计时", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    }

    @Test
    public void leadPickedInSettingsMovesTheAlarm() {
        MainActivity main = SettingsTest.openSettings(Robolectric.buildActivity(MainActivity.class));
        // Opens the timetable page of settings, where the reminder row lives.
        SettingsTest.click(main, R.id.row_settings_timetable_page);
        // While off, a tap on the row turns the reminder on; the next tap picks the lead.
        SettingsTest.click(main, R.id.row_class_remind);
        assertEquals(nine + 50 * 60_000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        SettingsTest.click(main, R.id.row_class_remind);
        AlertDialog picker = SettingsTest.dialog();
        assertEquals("上课前多久提醒", shadowOf(picker).getTitle());
        // The item at position 3 is the 20-minute lead, as the alarm time checked below confirms.
        picker.getListView().performItemClick(null, 3, 3);

        assertFalse(picker.isShowing());
        List<ShadowAlarmManager.ScheduledAlarm> due = alarms.getScheduledAlarms();
        // Changing the lead replaces the armed alarm rather than adding a second one.
        assertEquals(1, due.size());
        // 20 minutes before 10:00.
        assertEquals(nine + 40 * 60_000L, due.get(0).getTriggerAtMs());
        assertEquals("提前 20 分钟通知课程和教室 · 点这里改时间",
                ((TextView) main.findViewById(R.id.tv_class_remind_sub)).getText().toString());
    }
}
