/*
 * Click listener holding a MaterialSwitch. The stored id sends each click, with the switch and the
 * clicked view, to one of three notification-row handlers in SettingsTab.
 */
package com.belnetix.campus;

import android.view.View;

import com.google.android.material.materialswitch.MaterialSwitch;

public final class SettingsTab$$ExternalSyntheticLambda12 implements View.OnClickListener {
    public final int $r8$classId;
    public final MaterialSwitch f$0;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.$r8$classId;
        MaterialSwitch materialSwitch = this.f$0;
        // Ids 0 and 1 select the first two handlers, and any other value, such as 2 or 7, reaches
        // the third, so all three share the same switch instance.
        switch (i) {
            case 0:
                SettingsTab.lambda$buildNotifRow$85(materialSwitch, view);
                return;
            case 1:
                SettingsTab.lambda$buildNotifRow$86(materialSwitch, view);
                return;
            default:
                SettingsTab.lambda$buildNotifRow$87(materialSwitch, view);
                return;
        }
    }

    public SettingsTab$$ExternalSyntheticLambda12(MaterialSwitch materialSwitch, int i) {
        this.$r8$classId = i;
        this.f$0 = materialSwitch;
    }
}
