/*
 * Stand-in for androidx.core's ActivityCompat: ContextCompat's helpers plus the runtime
 * permission request an Activity makes.
 */
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    protected ActivityCompat() {}

    /** The answer comes back through the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions,
                                          int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
