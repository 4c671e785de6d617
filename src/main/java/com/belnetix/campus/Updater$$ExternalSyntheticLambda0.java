/*
 * Routes dialog button clicks to one of several screen handlers, chosen by the case id given at
 * construction. The constructor stores two captured objects and the id. onClick casts those
 * objects to the types the chosen case expects and forwards them, together with the dialog and the
 * button index. Any id outside 0 to 7 falls through to the school-finder handler.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.belnetix.campus.data.AcademicCalendar;
import com.belnetix.campus.data.SchoolDirectory;
import com.belnetix.campus.data.SchoolProfile;
import com.belnetix.campus.view.RulerDialView;

public final class Updater$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick. The creator must pair each id with objects of the matching
     * types, or the casts there throw ClassCastException.
     */
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    /**
     * The argument order is first object, id, second object, so the id sits between the two
     * captured values.
     */
    public /* synthetic */ Updater$$ExternalSyntheticLambda0(Object first, int classId, Object second) {
        this.$r8$classId = classId;
        this.f$0 = first;
        this.f$1 = second;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        int classId = this.$r8$classId;
        Object second = this.f$1;
        Object first = this.f$0;
        switch (classId) {
            case 0:
                Activity activity = (Activity) first;
                Updater.Release release = (Updater.Release) second;
                String apkUrl = release.apkUrl;
                // An absent or empty APK link falls back to the release page, so the button still
                // opens something when the release has no .apk asset. For example, an apkUrl of ""
                // opens pageUrl.
                Updater.open(activity, (apkUrl == null || apkUrl.isEmpty()) ? release.pageUrl : release.apkUrl);
                return;
            case 1:
                CalendarActivity.$r8$lambda$UHNHyYj8SIsLUn8FQ_0WtwkHxW8((CalendarActivity) first, (AcademicCalendar.Term) second, dialog, which);
                return;
            case 2:
                ClassmatesActivity.$r8$lambda$4wjWBgOPSkHRX5iX8Mk7x2EA5Dw((ClassmatesActivity) first, (FriendStore.Friend) second, dialog, which);
                return;
            case 3:
                GaugePickers.$r8$lambda$shVfRFXU9PSxSXjBMzsMw7bcbCM((GaugePickers.OnDate) first, (int[]) second, dialog, which);
                return;
            case 4:
                MainActivity.$r8$lambda$r_WVh5EC_0ULS73IbLEPwrDCVNA((MainActivity) first, (SchoolDirectory.Entry) second, dialog, which);
                return;
            case 5:
                MainActivity.$r8$lambda$dhl72GMkzgXZDdvU74mBjR46S_c((MainActivity) first, (SchoolProfile) second, dialog, which);
                return;
            case 6:
                MainActivity.$r8$lambda$QuX9_E8v_cYMSdOAQKSBw6bFCUo((MainActivity) first, (EditText) second, dialog, which);
                return;
            case 7:
                ScheduleSettingsActivity.$r8$lambda$QytyfG1Ex_y7os5O_UP1_uwIxoo((ScheduleSettingsActivity) first, (RulerDialView) second, dialog, which);
                return;
            // This branch covers every id not listed above, including negative ones and ids above
            // 7.
            default:
                SchoolFinderActivity.$r8$lambda$Vb7sFHueu4DNet0AcRQHr3iFeM0((SchoolFinderActivity) first, (String) second, dialog, which);
                return;
        }
    }
}
