/*
 * Implements SettingsTab.SegmentPick for one tab. Each pick, with the segment view and its index,
 * goes to the kind segment handler for id 0, or to one of two segmented-control handlers for id 1
 * and any other id.
 */
package com.belnetix.campus;

import android.view.View;

public final class SettingsTab$$ExternalSyntheticLambda8 implements SettingsTab.SegmentPick {
    public final int $r8$classId;
    public final SettingsTab f$0;

    @Override // com.belnetix.campus.SettingsTab.SegmentPick
    public final void pick(View view, int i) {
        int classId = this.$r8$classId;
        SettingsTab settingsTab = this.f$0;
        switch (classId) {
            case 0:
                SettingsTab.lambda$buildKindSeg$2(settingsTab, view, i);
                return;
            case 1:
                SettingsTab.lambda$buildSegmented$4(settingsTab, view, i);
                return;
            default:
                SettingsTab.lambda$buildSegmented$5(settingsTab, view, i);
                return;
        }
    }

    public SettingsTab$$ExternalSyntheticLambda8(SettingsTab settingsTab, int i) {
        this.$r8$classId = i;
        this.f$0 = settingsTab;
    }
}
