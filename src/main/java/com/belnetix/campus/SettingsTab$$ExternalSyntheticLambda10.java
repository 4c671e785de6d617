/*
 * Click listener that forwards a tap and a stored int to one of two static handlers, chosen by the
 * id given at construction: 0 goes to the SettingsTab segment handler, and any other value goes to
 * the MapActivity handler.
 */
package com.belnetix.campus;

import android.view.View;

public final class SettingsTab$$ExternalSyntheticLambda10 implements View.OnClickListener {
    public final int $r8$classId;
    public final Object f$0;
    public final int f$1;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.$r8$classId;
        Object target = this.f$0;
        int index = this.f$1;
        switch (i) {
            case 0:
                SettingsTab.lambda$buildKindSeg$3((SettingsTab.SegmentPick) target, index, view);
                return;
            default:
                MapActivity.lambda$wireListeners$2$MapActivity((MapActivity) target, index, view);
                return;
        }
    }

    /**
     * Arguments arrive as index, id, target. The target must match the handler the id selects, or
     * the cast in onClick throws when the view is clicked.
     */
    public SettingsTab$$ExternalSyntheticLambda10(int index, int classId, Object target) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$1 = index;
    }
}
