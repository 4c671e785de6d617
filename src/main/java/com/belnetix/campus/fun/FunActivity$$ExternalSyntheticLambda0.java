/*
 * Dialog click listener holding one target and an id: id 0 clears the tuition on a FunActivity,
 * and any other id finishes the activity of a CaptureManager.
 */
package com.belnetix.campus.fun;

import android.content.DialogInterface;

import com.journeyapps.barcodescanner.CaptureManager;

public final class FunActivity$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    public final int $r8$classId;
    public final Object f$0;

    public FunActivity$$ExternalSyntheticLambda0(int i, Object target) {
        this.$r8$classId = i;
        this.f$0 = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The target is cast to the type its id expects, so a mismatched id and target throws
        // ClassCastException.
        switch (this.$r8$classId) {
            case 0:
                FunActivity.$r8$lambda$ZAMJNDZzwXlL4lMuIDbcNeXyAYs((FunActivity) this.f$0, dialogInterface, i);
                return;
            default:
                ((CaptureManager) this.f$0).activity.finish();
                return;
        }
    }
}
