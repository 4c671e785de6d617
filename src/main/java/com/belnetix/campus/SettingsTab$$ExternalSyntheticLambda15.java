/*
 * Click listener shared by several screens. It keeps an owner and one argument as plain objects,
 * and the id chosen at construction decides which screen's static handler receives them, after
 * each is cast to the types that handler expects. Settings, calendar, classmates, course edit,
 * grades, target edit and web shell handlers are all reached this way.
 */
package com.belnetix.campus;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.belnetix.campus.data.AcademicCalendar;

public final class SettingsTab$$ExternalSyntheticLambda15 implements View.OnClickListener {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.$r8$classId;
        Object argument = this.f$1;
        Object owner = this.f$0;
        // Each id fixes a pair of types. For example, id 4 expects a GradesActivity and a String,
        // id 6 a TargetEditActivity and an EditText, and any id above 6 or below 0 treats the
        // owner as a WebShellActivity and the argument as a View.
        switch (i) {
            case 0:
                SettingsTab.lambda$showPeriodCustomizeDialog$41((AlertDialog) owner, (boolean[]) argument, view);
                return;
            case 1:
                CalendarActivity.lambda$bindAuto$2((CalendarActivity) owner, (AcademicCalendar.Term) argument, view);
                return;
            case 2:
                ClassmatesActivity.lambda$bindFriendCard$3((ClassmatesActivity) owner, (FriendStore.Friend) argument, view);
                return;
            case 3:
                CourseEditActivity.lambda$wireListeners$0((CourseEditActivity) owner, (Runnable) argument, view);
                return;
            case 4:
                GradesActivity.lambda$populateGradesInfo$6((GradesActivity) owner, (String) argument, view);
                return;
            case 5:
                TargetEditActivity.lambda$showColorPicker$8((TargetEditActivity) owner, (TargetStore.Target) argument, view);
                return;
            case 6:
                TargetEditActivity.lambda$showIconEditDialog$1((TargetEditActivity) owner, (EditText) argument, view);
                return;
            default:
                WebShellActivity.lambda$wireListeners$4((WebShellActivity) owner, (View) argument, view);
                return;
        }
    }

    /**
     * The owner comes first and the argument last, with the id between. The pair is stored
     * unchecked, so a mismatch surfaces only as a ClassCastException on click.
     */
    public SettingsTab$$ExternalSyntheticLambda15(Object owner, int i, Object argument) {
        this.$r8$classId = i;
        this.f$0 = owner;
        this.f$1 = argument;
    }
}
