/*
 * Stand-in for androidx.core's NotificationManagerCompat: posts, cancels and reports on the
 * app's notifications through the framework's NotificationManager.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat {

    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public void notify(int id, Notification notification) {
        manager.notify(id, notification);
    }

    public void cancel(int id) {
        manager.cancel(id);
    }

    /** False when the user has blocked all of the app's notifications. */
    public boolean areNotificationsEnabled() {
        return manager.areNotificationsEnabled();
    }
}
