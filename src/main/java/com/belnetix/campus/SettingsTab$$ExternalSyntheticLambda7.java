/*
 * Dialog button listener shared by settings, sync, main, school picking, grades, schedule
 * settings, target editing and update install code. The stored id picks the static handler and
 * fixes the type the single captured object is cast to. That handler then receives the object with
 * the dialog and the pressed button index.
 */
package com.belnetix.campus;

import android.content.DialogInterface;

public final class SettingsTab$$ExternalSyntheticLambda7 implements DialogInterface.OnClickListener {
    public final int $r8$classId;
    public final Object f$0;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int classId = this.$r8$classId;
        Object target = this.f$0;
        // Id 1 expects a HistorySync$1 and id 2 a MainActivity$3, not their enclosing classes.
        // Every id from 7 upward, or below 0, treats the target as a boolean array for the install
        // offer handler.
        switch (classId) {
            case 0:
                SettingsTab.lambda$runUpdate$46((SettingsTab) target, dialogInterface, i);
                return;
            case 1:
                HistorySync$1.lambda$onFailure$0((HistorySync$1) target, dialogInterface, i);
                return;
            case 2:
                MainActivity$3.lambda$consumeQueue$0((MainActivity$3) target, dialogInterface, i);
                return;
            case 3:
                SchoolPicker.lambda$update$0((SchoolPicker) target, dialogInterface, i);
                return;
            case 4:
                GradesActivity.lambda$bindGradeCard$0((GradesActivity) target, dialogInterface, i);
                return;
            case 5:
                ScheduleSettingsActivity.lambda$showResetDialog$0((ScheduleSettingsActivity) target, dialogInterface, i);
                return;
            case 6:
                TargetEditActivity.lambda$showDeleteDialog$0((TargetEditActivity) target, dialogInterface, i);
                return;
            default:
                UpdateInstaller.lambda$offerInstall$3((boolean[]) target, dialogInterface, i);
                return;
        }
    }

    /**
     * The id comes first here, unlike most sibling listeners, which take it last.
     */
    public SettingsTab$$ExternalSyntheticLambda7(int i, Object target) {
        this.$r8$classId = i;
        this.f$0 = target;
    }
}
