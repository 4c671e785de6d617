/*
 * Check-change listener bound to one SettingsTab. Each toggle, with the button and its new state,
 * is routed to one of three static SettingsTab handlers picked by the stored id.
 */
package com.belnetix.campus;

import android.widget.CompoundButton;

public final class SettingsTab$$ExternalSyntheticLambda11 implements CompoundButton.OnCheckedChangeListener {
    public final int $r8$classId;
    public final SettingsTab f$0;

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = this.$r8$classId;
        SettingsTab settingsTab = this.f$0;
        // Id 0 reaches the urgent switch handler and 1 the syllabus row handler. Every other id,
        // including negatives, falls to the notification row handler.
        switch (i) {
            case 0:
                SettingsTab.lambda$buildUrgentSwitch$58(settingsTab, compoundButton, z);
                return;
            case 1:
                SettingsTab.lambda$buildSyllabusRow$72(settingsTab, compoundButton, z);
                return;
            default:
                SettingsTab.lambda$buildNotifRow$90(settingsTab, compoundButton, z);
                return;
        }
    }

    public SettingsTab$$ExternalSyntheticLambda11(SettingsTab settingsTab, int i) {
        this.$r8$classId = i;
        this.f$0 = settingsTab;
    }
}
