/*
 * A dialog click listener whose onClick forwards the dialog and button index, plus two captured
 * objects, to a static target chosen by $r8$classId. DiagLog uses id 0 for the "复制报告码" button,
 * capturing the Activity and the report code. The other ids serve school, semester, settings,
 * timetable import, calendar, classmates, date picker, schedule and school-finder dialogs. Each
 * case casts f$0 and f$1 to its target's parameter types, so the id and the captured values must
 * be created together.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.belnetix.campus.data.AcademicCalendar;
import com.belnetix.campus.data.ExcelTimetableImporter;
import com.belnetix.campus.data.SchoolDirectory;
import com.belnetix.campus.data.SchoolProfile;
import com.belnetix.campus.view.RulerDialView;

public final class DiagLog$$ExternalSyntheticLambda7 implements DialogInterface.OnClickListener {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int classId = this.$r8$classId;
        Object captured1 = this.f$1;
        Object captured0 = this.f$0;
        switch (classId) {
            case 0:
                // Case 0 expects the Activity in f$0 and the report code in f$1. The dialog and
                // button index are passed through, though copyReportCode does not use them.
                DiagLog.copyReportCode((Activity) captured0, (String) captured1, dialog, which);
                return;
            case 1:
                SchoolPicker.$r8$lambda$shR9D_CKNcLtvJhAlk6H29GAEOc((SchoolPicker) captured0, (SchoolDirectory.Entry) captured1, dialog, which);
                return;
            case 2:
                SchoolPicker.$r8$lambda$zoRhHRzioV_To6OFnfSFY_IBoQ8((SchoolPicker) captured0, (SchoolProfile) captured1, dialog, which);
                return;
            case 3:
                SemesterPicker.$r8$lambda$RoKyGQfxjh3Fpq9vAukqS12kni0((SemesterPicker) captured0, (EditText) captured1, dialog, which);
                return;
            case 4:
                SettingsTab.$r8$lambda$_gbrcefoThiSM2uPlOU_BL100ng((SettingsTab) captured0, (EditText) captured1, dialog, which);
                return;
            case 5:
                SettingsTab.$r8$lambda$wJrzF7xbDbe5VrnD_aMNhLByMfo((SettingsTab) captured0, (Runnable) captured1, dialog, which);
                return;
            case 6:
                TimetableFiles.$r8$lambda$8UlALLpN5ZxF3YD8MDuphhtPoUc((Activity) captured0, (ExcelTimetableImporter.Result) captured1, dialog, which);
                return;
            case 7:
                CalendarActivity.$r8$lambda$UHNHyYj8SIsLUn8FQ_0WtwkHxW8((CalendarActivity) captured0, (AcademicCalendar.Term) captured1, dialog, which);
                return;
            case 8:
                ClassmatesActivity.$r8$lambda$wFEtPq6Hcf7EqmswlIJ5yUUTBSM((ClassmatesActivity) captured0, (FriendStore.Friend) captured1, dialog, which);
                return;
            case 9:
                // Case 9 passes the date callback and an int array captured alongside it.
                GaugePickers.$r8$lambda$shVfRFXU9PSxSXjBMzsMw7bcbCM((GaugePickers.OnDate) captured0, (int[]) captured1, dialog, which);
                return;
            case 10:
                ScheduleSettingsActivity.$r8$lambda$QytyfG1Ex_y7os5O_UP1_uwIxoo((ScheduleSettingsActivity) captured0, (RulerDialView) captured1, dialog, which);
                return;
            // Any unlisted id falls through to SchoolFinderActivity with a String capture.
            default:
                SchoolFinderActivity.$r8$lambda$Vb7sFHueu4DNet0AcRQHr3iFeM0((SchoolFinderActivity) captured0, (String) captured1, dialog, which);
                return;
        }
    }

    /**
     * Same argument order as the single-callback sibling: first capture, id, second capture.
     */
    public DiagLog$$ExternalSyntheticLambda7(Object captured0, int classId, Object captured1) {
        this.$r8$classId = classId;
        this.f$0 = captured0;
        this.f$1 = captured1;
    }
}
