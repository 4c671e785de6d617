/*
 * Static helpers, each wrapping one call from Android API level 26 onward: notification channels,
 * notification builders, JobInfo constraints, a configuration field and foreground-service start.
 * Callers must check SDK_INT >= 26 first, because older platforms lack these classes and methods.
 * The channel helpers repeat the ids, names and importances used elsewhere, so either route
 * creates the same channel.
 */
package com.belnetix.campus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

// API calls outlined by D8/R8.
public abstract class Notify$$ExternalSyntheticApiModelOutline0 {
    /**
     * Same id, name and low importance as the channel NextClassNotice.post creates.
     */
    public static /* synthetic */ NotificationChannel createNextClassChannel() {
        return new NotificationChannel("next_class", "下一节课", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Same id and default importance as the grades channel in Notify.newGrades.
     */
    public static /* synthetic */ NotificationChannel createGradesChannel() {
        return new NotificationChannel("grades", "新成绩", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static /* synthetic */ NotificationChannel createDnsPauseChannel() {
        return new NotificationChannel("dns_pause", "拦截暂停", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static /* synthetic */ NotificationChannel createDnsFilterChannel() {
        return new NotificationChannel("dns_filter", "广告拦截", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * The builder is bound to the dns_filter channel, which must already exist to be posted.
     */
    public static /* synthetic */ Notification.Builder createDnsFilterBuilder(Context context) {
        return new Notification.Builder(context, "dns_filter");
    }

    public static /* synthetic */ Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * 1 is GROUP_ALERT_SUMMARY: only the group summary makes sound or vibration.
     */
    public static /* synthetic */ void setGroupAlertSummary(Notification.Builder builder) {
        builder.setGroupAlertBehavior(1);
    }

    /**
     * 0 is GROUP_ALERT_ALL: every notification in the group may alert.
     */
    public static /* synthetic */ void setGroupAlertAll(Notification.Builder builder) {
        builder.setGroupAlertBehavior(0);
    }

    /**
     * Passing null removes any settings text.
     */
    public static /* synthetic */ Notification.Builder clearSettingsText(Notification.Builder builder) {
        return builder.setSettingsText(null);
    }

    public static /* synthetic */ Notification.Builder clearShortcutId(Notification.Builder builder) {
        return builder.setShortcutId(null);
    }

    /**
     * 0 is BADGE_ICON_NONE.
     */
    public static /* synthetic */ Notification.Builder hideBadgeIcon(Notification.Builder builder) {
        return builder.setBadgeIconType(0);
    }

    public static /* synthetic */ NotificationChannel createClassRemindChannel() {
        return new NotificationChannel("class_remind", "上课提醒", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Identical to the description set in NextClassNotice.post.
     */
    public static /* synthetic */ void setNextClassDescription(NotificationChannel ch) {
        ch.setDescription("通知栏常驻显示下一节课（静音，不弹出）");
    }

    /**
     * Together with the two helpers below, this reproduces the silent, badge-free settings of the
     * next-class channel.
     */
    public static /* synthetic */ void clearChannelSound(NotificationChannel ch) {
        ch.setSound(null, null);
    }

    public static /* synthetic */ void disableVibration(NotificationChannel ch) {
        ch.enableVibration(false);
    }

    public static /* synthetic */ void hideChannelBadge(NotificationChannel ch) {
        ch.setShowBadge(false);
    }

    public static /* synthetic */ void setClassRemindDescription(NotificationChannel ch) {
        ch.setDescription("上课前提醒课程和教室");
    }

    /**
     * The job waits until the battery is not low when the flag is true.
     */
    public static /* synthetic */ void requireBatteryNotLow(JobInfo.Builder builder, boolean batteryNotLow) {
        builder.setRequiresBatteryNotLow(batteryNotLow);
    }

    public static /* synthetic */ void requireStorageNotLow(JobInfo.Builder builder, boolean storageNotLow) {
        builder.setRequiresStorageNotLow(storageNotLow);
    }

    /**
     * Writes the field directly, so the caller must apply the configuration afterwards for it to
     * have effect.
     */
    public static /* synthetic */ void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    /**
     * The started service must call startForeground shortly after starting, or the system stops
     * it.
     */
    public static /* synthetic */ void startForegroundIntent(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
