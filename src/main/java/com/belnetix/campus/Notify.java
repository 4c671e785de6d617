/*
 * Posts a local notification when new course grades appear and asks for the Android 13
 * notification permission. newGrades returns without effect if the user preference is off, the
 * list is empty, or the permission is missing. It builds a text of at most five grade lines and
 * posts it under a fixed id that opens GradesActivity.
 */
package com.belnetix.campus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belnetix.campus.data.Grades;

// Local notifications.
public final class Notify {
    private Notify() {}
    private static final String CH_GRADES = "grades";

    // Posts a notification listing up to five new grades.
    public static void newGrades(Context c, java.util.List<Grades.CourseGrade> items) {
        // items must be non-null; an empty list posts nothing.
        if (!Prefs.gradeNotify(c) || items.isEmpty()) return;
        int sdk = android.os.Build.VERSION.SDK_INT;
        // Returns silently when the permission is denied, so no request is made from here.
        if (sdk >= 33 && androidx.core.app.ActivityCompat.checkSelfPermission(c, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (sdk >= 26 && nm != null) nm.createNotificationChannel(
                new NotificationChannel(CH_GRADES, "新成绩", NotificationManager.IMPORTANCE_DEFAULT));
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < items.size() && i < 5; i++) {
            Grades.CourseGrade g = items.get(i);
            if (body.length() > 0) body.append("\n");
            body.append(g.name).append("  ").append(g.score);
        }
        if (items.size() > 5) body.append("\n…还有 ").append(items.size() - 5).append(" 门");
        PendingIntent open = PendingIntent.getActivity(c, 7,
                new Intent(c, GradesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The title names the course for a single grade and counts them otherwise.
        String title = items.size() == 1 ? ("出成绩了：" + items.get(0).name) : ("出了 " + items.size() + " 门新成绩");
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_GRADES)
                .setSmallIcon(R.drawable.ic_nav_grades)
                .setContentTitle(title)
                .setContentText(items.size() == 1 ? items.get(0).score : body.toString().replace("\n", " · "))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setColor(0xFFFF4A1C)
                .setAutoCancel(true)
                .setContentIntent(open);
        // Fixed id 2001, so a later grade notice replaces an earlier one instead of stacking.
        try { NotificationManagerCompat.from(c).notify(2001, b.build()); }
        catch (SecurityException ignored) {}
    }

    // Asks for POST_NOTIFICATIONS on Android 13+ when it is not granted yet.
    public static void requestPermissionIfNeeded(android.app.Activity a) {
        if (android.os.Build.VERSION.SDK_INT < 33) return;
        if (androidx.core.app.ActivityCompat.checkSelfPermission(a, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The result reaches the activity's onRequestPermissionsResult with request code 41.
            a.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 41);
        }
    }

}
