/*
 * Check-change listener carrying a SettingsTab and one extra object whose type depends on the id.
 * With 0 the object is cast to Runnable for the auto-switch row handler; otherwise it is cast to
 * TextView for the manual switcher handler.
 */
package com.belnetix.campus;

import android.widget.CompoundButton;
import android.widget.TextView;

public final class SettingsTab$$ExternalSyntheticLambda14 implements CompoundButton.OnCheckedChangeListener {
    public final int $r8$classId;
    public final SettingsTab f$0;
    public final Object f$1;

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = this.$r8$classId;
        Object argument = this.f$1;
        SettingsTab settingsTab = this.f$0;
        switch (i) {
            case 0:
                SettingsTab.lambda$buildAutoSwitchRow$62(settingsTab, (Runnable) argument, compoundButton, z);
                return;
            default:
                SettingsTab.lambda$buildManualSwitcher$32(settingsTab, (TextView) argument, compoundButton, z);
                return;
        }
    }

    /**
     * Nothing checks the argument type here. A TextView stored with id 0 fails only when the
     * switch is toggled, with a ClassCastException.
     */
    public SettingsTab$$ExternalSyntheticLambda14(SettingsTab settingsTab, Object argument, int i) {
        this.$r8$classId = i;
        this.f$0 = settingsTab;
        this.f$1 = argument;
    }
}
