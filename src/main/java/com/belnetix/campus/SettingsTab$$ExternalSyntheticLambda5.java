/*
 * Dialog button listener that shares one int array between the caller and a SettingsTab handler.
 * Id 0 sends the press to the week transition handler, and any other id sends it to the display
 * weeks handler.
 */
package com.belnetix.campus;

import android.content.DialogInterface;

public final class SettingsTab$$ExternalSyntheticLambda5 implements DialogInterface.OnClickListener {
    public final int $r8$classId;
    public final SettingsTab f$0;
    public final int[] f$1;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int classId = this.$r8$classId;
        // The array is held by reference, not copied, so whatever the caller writes into it before
        // the press is what the handler sees.
        int[] choice = this.f$1;
        SettingsTab settingsTab = this.f$0;
        switch (classId) {
            case 0:
                SettingsTab.lambda$pickWeekTransition$8(settingsTab, choice, dialogInterface, i);
                return;
            default:
                SettingsTab.lambda$pickDisplayWeeks$10(settingsTab, choice, dialogInterface, i);
                return;
        }
    }

    public SettingsTab$$ExternalSyntheticLambda5(SettingsTab settingsTab, int[] choice, int i) {
        this.$r8$classId = i;
        this.f$0 = settingsTab;
        this.f$1 = choice;
    }
}
