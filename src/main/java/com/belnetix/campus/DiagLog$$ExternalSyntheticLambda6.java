/*
 * A Runnable whose run() dispatches on $r8$classId to one of twelve static targets, passing up to
 * three captured objects. DiagLog uses id 0 for the background postReport call and id 9 for
 * showUploadResult on the UI thread. The other ids serve adblock, weather, school picking,
 * settings, update install, calendar and grade-check code. The constructors fill f$0, f$1 and f$2
 * in different orders, and run() casts each slot back to the type its case expects.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belnetix.campus.data.SchoolDirectory;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DiagLog$$ExternalSyntheticLambda6 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;
    public final Object f$2;

    /**
     * Fixes id 9 and places activity in f$2, id in f$0 and err in f$1, matching how case 9 unpacks
     * them. A null id or err survives the casts unchanged.
     */
    public DiagLog$$ExternalSyntheticLambda6(Activity activity, String id, String err) {
        this.$r8$classId = 9;
        this.f$2 = activity;
        this.f$0 = id;
        this.f$1 = err;
    }

    @Override
    public final void run() {
        int classId = this.$r8$classId;
        Object captured2 = this.f$2;
        Object captured1 = this.f$1;
        Object captured0 = this.f$0;
        switch (classId) {
            case 0:
                // Case 0 expects the report text in f$0, the application context in f$1 and the
                // Activity in f$2, in postReport's parameter order.
                DiagLog.postReport((String) captured0, (Context) captured1, (Activity) captured2);
                return;
            case 1:
                AdblockTab.$r8$lambda$Ba18C2R6eM_FFDsADZ3np8AUnTk((AdblockTab) captured0, (View) captured1, (TextView) captured2);
                return;
            case 2:
                // Case 2 and the default case read their Context from f$1, which is where the
                // Context-first constructor stores it.
                RainWeather.$r8$lambda$pgTFYesDt5q7f7E5xygT6u9kb_8((Context) captured1, (RainWeather.LocationCallback) captured0, (Handler) captured2);
                return;
            case 3:
                SchoolPicker.$r8$lambda$guboZo9HPpB4wSJN_4r0_ressr4((SchoolPicker) captured0, (AlertDialog[]) captured1, (SchoolDirectory.Entry) captured2);
                return;
            case 4:
                // Case 4 reads the picker from f$1 and the string from f$0, mirroring the
                // dedicated SchoolPicker constructor below.
                SchoolPicker.$r8$lambda$8O8NOaW6ah0_PvovqCfpyT9ewv0((SchoolPicker) captured1, (AlertDialog[]) captured2, (String) captured0);
                return;
            case 5:
                SettingsTab.$r8$lambda$xPax6SVHfoYGxZ5KouvA8302Mgs((SettingsTab) captured0, (View) captured1, (View) captured2);
                return;
            case 6:
                SettingsTab.$r8$lambda$nw7_lLw_fldb0FXHHXKKQTw_oGk((SettingsTab) captured0, (Context) captured1, (Uri) captured2);
                return;
            case 7:
                UpdateInstaller.$r8$lambda$OlX0HMa6jbBP2DxlyGq3PkdVde4((LinearProgressIndicator) captured0, (TextView) captured1, (UpdateInstaller.Source) captured2);
                return;
            case 8:
                // Case 8 reads the activity from f$1 and the string from f$0, so the captures must
                // be placed accordingly.
                CalendarActivity.$r8$lambda$y7B0Fuoq_IpjXBKHW6m81vdKmGs((CalendarActivity) captured1, (String) captured0, (Handler) captured2);
                return;
            case 9:
                DiagLog.showUploadResult((Activity) captured2, (String) captured0, (String) captured1);
                return;
            case 10:
                GradeCheckWorker.$r8$lambda$6y1Pwj8BMunZuSdb0LitBi00xtU((AtomicBoolean) captured0, (AtomicBoolean) captured1, (CountDownLatch) captured2);
                return;
            // Any id not listed above, including out-of-range values, lands on this RainWeather
            // target.
            default:
                RainWeather.$r8$lambda$rLxbjocT5X1gYKoMPuRLOGTQvlA((Context) captured1, (Runnable) captured2, (double[]) captured0);
                return;
        }
    }

    /**
     * The general form fills the slots in argument order, with the id last.
     */
    public DiagLog$$ExternalSyntheticLambda6(Object captured0, Object captured1, Object captured2, int classId) {
        this.$r8$classId = classId;
        this.f$0 = captured0;
        this.f$1 = captured1;
        this.f$2 = captured2;
    }

    /**
     * Puts the Context in f$1 rather than f$0, so the first non-context capture goes to f$0 and
     * the last to f$2.
     */
    public DiagLog$$ExternalSyntheticLambda6(Context context, Object captured0, Object captured2, int classId) {
        this.$r8$classId = classId;
        this.f$1 = context;
        this.f$0 = captured0;
        this.f$2 = captured2;
    }

    public DiagLog$$ExternalSyntheticLambda6(SchoolPicker schoolPicker, AlertDialog[] alertDialogs, String value) {
        // The id is fixed at 4, and the arguments are stored rotated: the picker in f$1, the
        // dialogs in f$2 and the value in f$0.
        this.$r8$classId = 4;
        this.f$1 = schoolPicker;
        this.f$2 = alertDialogs;
        this.f$0 = value;
    }
}
