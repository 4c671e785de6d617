/*
 * One class implements five callback interfaces, holding two captured values and an int
 * $r8$classId that picks the target for each callback. write() serves DiagLog's week and
 * local-timetable sections. The other callbacks forward location results, menu picks, week picks
 * and date picks to static methods elsewhere, casting f$0 and f$1 to the types each target
 * expects. A mismatched id and captured-value pair would fail with ClassCastException when the
 * callback fires.
 */
package com.belnetix.campus;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.view.WeekDialView;

public final class DiagLog$$ExternalSyntheticLambda5 implements GaugePickers.OnDate, DiagLog.Section, RainWeather.LocationCallback, WeekDialView.OnWeekPicked, GaugeMenu.OnPick {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    @Override
    public final void write(StringBuilder sb) {
        // Id 0 calls appendWeek with a Context and a semester id. Every other id calls
        // appendLocalTimetable, so that instance must hold a Timetable (or null) and a String.
        switch (this.$r8$classId) {
            case 0:
                DiagLog.appendWeek((Context) this.f$0, (String) this.f$1, sb);
                return;
            default:
                DiagLog.appendLocalTimetable((Timetable) this.f$0, (String) this.f$1, sb);
                return;
        }
    }

    @Override
    public final void onLocation(double[] location) {
        // onLocation ignores $r8$classId and always casts f$0 to Context and f$1 to Runnable.
        RainWeather.$r8$lambda$wNj_wJ92ghdn_KEa08kLkK51Z2M((Context) this.f$0, (Runnable) this.f$1, location);
    }

    @Override
    public final void onPick(String value) {
        int classId = this.$r8$classId;
        Object captured1 = this.f$1;
        Object captured0 = this.f$0;
        // Id 5 routes the pick to ClassmatesActivity; every other id goes to MainActivity with a
        // View.
        switch (classId) {
            case 5:
                ClassmatesActivity.$r8$lambda$4rSJockDYNAJD23mvUFCW8ZZvdI((ClassmatesActivity) captured0, (FriendStore.Friend) captured1, value);
                return;
            default:
                MainActivity.$r8$lambda$s0QNkoTDBNEwbSHY9d9LOvAh3nk((MainActivity) captured0, (View) captured1, value);
                return;
        }
    }

    @Override
    public final void onPicked(int week) {
        WeekPickerDialog.$r8$lambda$7txUJ0KEQpSnaS7axm91w24AYj4((Runnable) this.f$0, (MainActivity) this.f$1, week);
    }

    @Override
    public final void picked(int year, int month, int day) {
        CommandUi.$r8$lambda$Zu3vo8f22i5qnnQ7OSdO2Z1AEdY((String[]) this.f$0, (TextView) this.f$1, year, month, day);
    }

    /**
     * Parameters come in the order first capture, id, second capture, which differs from the field
     * declaration order.
     */
    public DiagLog$$ExternalSyntheticLambda5(Object captured0, int classId, Object captured1) {
        this.$r8$classId = classId;
        this.f$0 = captured0;
        this.f$1 = captured1;
    }
}
