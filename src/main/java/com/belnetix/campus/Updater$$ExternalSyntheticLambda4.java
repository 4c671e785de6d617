/*
 * A single object that implements five callback interfaces around one captured KeyEvent.Callback.
 * Each method casts that object to the screen type it serves. The Updater.Callback method decides
 * whether to show the update dialog. The other methods forward a barcode scan result, a week-dial
 * change, and a picked time or date to their screens' handlers.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;

import com.belnetix.campus.view.WeekDialView;
import com.journeyapps.barcodescanner.ScanIntentResult;

public final class Updater$$ExternalSyntheticLambda4 implements ActivityResultCallback, WeekDialView.OnWeekChanged, GaugePickers.OnTime, GaugePickers.OnDate, Updater.Callback {
    /**
     * This must be the type that the invoked method casts it to. Calling a method whose screen
     * type does not match throws ClassCastException.
     */
    public final /* synthetic */ KeyEvent.Callback f$0;

    public /* synthetic */ Updater$$ExternalSyntheticLambda4(KeyEvent.Callback callback) {
        this.f$0 = callback;
    }

    @Override // com.belnetix.campus.Updater.Callback
    public final void done(Updater.Release release) {
        Activity activity = (Activity) this.f$0;
        // Skips the dialog when the activity is closing or Updater.isNewer rejects the release.
        // This check runs before release.tag is read.
        if (activity.isFinishing() || !Updater.isNewer(release)) {
            return;
        }
        // A release the user chose to skip, recorded by tag in Prefs, is not offered again. A
        // release with a different tag still shows the dialog.
        if (release.tag.equals(Prefs.updateSkippedTag(activity))) {
            return;
        }
        Updater.showDialog(activity, release, true);
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object result) {
        ClassmatesActivity.$r8$lambda$1tf5s4EPK8Ga6q4mmh6Vc9d2Io4((ClassmatesActivity) this.f$0, (ScanIntentResult) result);
    }

    @Override // com.belnetix.campus.view.WeekDialView.OnWeekChanged
    public final void onChanged(int week) {
        MainActivity.$r8$lambda$fwq4Ieh_76z1tOfIdzKCxMqELbU((TextView) this.f$0, week);
    }

    @Override // com.belnetix.campus.GaugePickers.OnTime
    public final void picked(int hour, int minute) {
        ScheduleSettingsActivity.$r8$lambda$_MjHY3Uo1K_qwd0A00aWilzOT3E((ScheduleSettingsActivity) this.f$0, hour, minute);
    }

    @Override // com.belnetix.campus.GaugePickers.OnDate
    public final void picked(int year, int month, int day) {
        TimetableSettingsActivity.$r8$lambda$4c2gKuzyl15J4JXRnqQvys0fSsY((TimetableSettingsActivity) this.f$0, year, month, day);
    }
}
