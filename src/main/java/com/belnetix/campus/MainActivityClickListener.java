/*
 * This click listener is shared by several activities. Each case pairs an activity with one extra
 * object captured at construction and passes both, plus the clicked view, to a static handler on
 * that activity's class. classId decides both the handler and how activity and item are cast. For
 * example, 0 expects a MainActivity and a WeekDialView, and 1 expects a CalendarActivity and an
 * AcademicCalendar.Term, continuing through 6. Any other value expects a WebShellActivity and a
 * View.
 */
package com.belnetix.campus;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.belnetix.campus.data.AcademicCalendar;
import com.belnetix.campus.view.WeekDialView;

public final /* synthetic */ class MainActivityClickListener implements View.OnClickListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ AppCompatActivity activity;
    /**
     * Untyped so that one field can carry a dial view, term, friend, Runnable, String, target,
     * EditText or View. A mismatch with classId throws ClassCastException at click time, not at
     * construction.
     */
    public final /* synthetic */ Object item;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                MainActivity.$r8$lambda$pj7fQaSjlL_oKufEj9iIZ1CZdWM((MainActivity) this.activity, (WeekDialView) this.item, view);
                return;
            case 1:
                CalendarActivity.$r8$lambda$NsMFI0SIKHUoXCW6Uz1Q_yG0KP0((CalendarActivity) this.activity, (AcademicCalendar.Term) this.item, view);
                return;
            case 2:
                ClassmatesActivity.$r8$lambda$kq9iXOkAYj9kBwwn0fP2jVO8Sbk((ClassmatesActivity) this.activity, (FriendStore.Friend) this.item, view);
                return;
            case 3:
                CourseEditActivity.$r8$lambda$yaR3foJ8v2YZ9_TAnG8UkKlONSw((CourseEditActivity) this.activity, (Runnable) this.item, view);
                return;
            case 4:
                GradesActivity.$r8$lambda$FNErLQvztaRLvhWbx43i1JaK4YQ((GradesActivity) this.activity, (String) this.item, view);
                return;
            case 5:
                TargetEditActivity.$r8$lambda$tC6xRyQLqtwFRXnt8eUFa12hksE((TargetEditActivity) this.activity, (TargetStore.Target) this.item, view);
                return;
            case 6:
                TargetEditActivity.$r8$lambda$ZGQ966yAm_6vkCupygLivYN_B2U((TargetEditActivity) this.activity, (EditText) this.item, view);
                return;
            default:
                WebShellActivity.$r8$lambda$Zk4pqM5gDN6FNnAmp_bFgGe_QIk((WebShellActivity) this.activity, (View) this.item, view);
                return;
        }
    }

    /**
     * Nothing checks the pairing here. The caller must pass an activity and item whose types match
     * the case that id selects.
     */
    public /* synthetic */ MainActivityClickListener(AppCompatActivity appCompatActivity, Object obj, int id) {
        this.classId = id;
        this.activity = appCompatActivity;
        this.item = obj;
    }
}
