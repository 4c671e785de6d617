/*
 * Forwards a compound button's checked-state change, with the button and its new state, to one of
 * three static handlers chosen by classId. Values 0 and 1 cast the held activity to MainActivity.
 * Any other value casts it to TimetableSettingsActivity.
 */
package com.belnetix.campus;

import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

public final /* synthetic */ class MainActivityCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final /* synthetic */ int classId;
    /**
     * Typed as AppCompatActivity so one class can serve two activities. If classId and the real
     * activity type disagree, the cast in onCheckedChanged throws ClassCastException when the
     * state changes.
     */
    public final /* synthetic */ AppCompatActivity activity;

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.classId) {
            case 0:
                MainActivity.$r8$lambda$EuGKQ8qhI5FRkIQya6k5YfjR0l0((MainActivity) this.activity, compoundButton, z);
                return;
            case 1:
                MainActivity.$r8$lambda$7fguCZLccM9qwhKyehYbkU_bmYw((MainActivity) this.activity, compoundButton, z);
                return;
            default:
                TimetableSettingsActivity.$r8$lambda$AAcTr8S0AEZBy73dSmXRP8EQI9I((TimetableSettingsActivity) this.activity, compoundButton, z);
                return;
        }
    }

    public /* synthetic */ MainActivityCheckedListener(AppCompatActivity appCompatActivity, int id) {
        this.classId = id;
        this.activity = appCompatActivity;
    }
}
