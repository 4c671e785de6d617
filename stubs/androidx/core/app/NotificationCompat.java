/*
 * Stand-in for androidx.core's NotificationCompat: a Builder over the framework's
 * Notification.Builder that skips the setters an older platform lacks, and the big-text style.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

/**
 * Each Builder setter forwards to one framework Notification.Builder made in the constructor,
 * which passes the channel only from Android 8 on. BigTextStyle just holds the text that setStyle
 * copies into a framework big-text style.
 */
public class NotificationCompat {

    public static final String CATEGORY_REMINDER = Notification.CATEGORY_REMINDER;
    public static final String CATEGORY_STATUS = Notification.CATEGORY_STATUS;
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;
    @SuppressWarnings("deprecation")
    public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;

    private NotificationCompat() {}

    public static class Builder {
        private final Notification.Builder b;

        /** The channel is used from Android 8 on, where channels exist. */
        @SuppressWarnings("deprecation")
        public Builder(Context context, String channelId) {
            b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            b.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            b.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            b.setContentText(text);
            return this;
        }

        public Builder setSubText(CharSequence text) {
            b.setSubText(text);
            return this;
        }

        public Builder setStyle(BigTextStyle style) {
            b.setStyle(new Notification.BigTextStyle().bigText(style.text));
            return this;
        }

        public Builder setColor(int argb) {
            b.setColor(argb);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            b.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            b.setContentIntent(intent);
            return this;
        }

        /** Used below Android 8; from 8 on the channel's importance decides. */
        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            b.setPriority(priority);
            return this;
        }

        public Builder setCategory(String category) {
            b.setCategory(category);
            return this;
        }

        public Builder setVisibility(int visibility) {
            b.setVisibility(visibility);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            b.setOngoing(ongoing);
            return this;
        }

        /** From Android 12; below it the channel's sound settings decide. */
        public Builder setSilent(boolean silent) {
            if (Build.VERSION.SDK_INT >= 31) b.setSilent(silent);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            b.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setLocalOnly(boolean localOnly) {
            b.setLocalOnly(localOnly);
            return this;
        }

        /** From Android 8; below it the notification stays until cancelled. */
        public Builder setTimeoutAfter(long durationMs) {
            if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(durationMs);
            return this;
        }

        public Builder setWhen(long when) {
            b.setWhen(when);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            b.setShowWhen(show);
            return this;
        }

        public Builder setUsesChronometer(boolean b) {
            this.b.setUsesChronometer(b);
            return this;
        }

        public Builder setChronometerCountDown(boolean countDown) {
            b.setChronometerCountDown(countDown);
            return this;
        }

        /** Extras that build copies into the notification. */
        public Bundle getExtras() {
            return b.getExtras();
        }

        public Notification build() {
            return b.build();
        }
    }

    /** Text shown in full when the notification is expanded. */
    public static class BigTextStyle {
        private CharSequence text;

        public BigTextStyle bigText(CharSequence text) {
            this.text = text;
            return this;
        }
    }
}
