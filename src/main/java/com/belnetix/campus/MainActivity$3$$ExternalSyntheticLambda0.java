/*
 * Dialog click listener shared by several screens. The id given at construction picks which
 * screen's static handler receives the click. The stored object is cast to that screen's type and
 * passed on with the dialog and the button index.
 */
package com.belnetix.campus;

import android.content.DialogInterface;

public final class MainActivity$3$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    public final int $r8$classId;
    /**
     * Must be an instance of the class that matches $r8$classId, or the cast in onClick throws
     * ClassCastException.
     */
    public final Object f$0;

    public MainActivity$3$$ExternalSyntheticLambda0(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$r8$classId) {
            case 0:
                MainActivity$3.$r8$lambda$zBk8w6CnKPt_K4N6p_FRcd6iRO8((MainActivity$3) this.f$0, dialogInterface, i);
                return;
            case 1:
                MainActivity$5.$r8$lambda$_79y7b_wz_XJUyyAKZgbJ5e_Ihw((MainActivity$5) this.f$0, dialogInterface, i);
                return;
            case 2:
                GradesActivity.$r8$lambda$3sh_TpN1MYIdaI3GYKUqAvPxbGg((GradesActivity) this.f$0, dialogInterface, i);
                return;
            case 3:
                ScheduleSettingsActivity.$r8$lambda$NHI6NbAYVo_rSYO8tZGIwNBypkU((ScheduleSettingsActivity) this.f$0, dialogInterface, i);
                return;
            case 4:
                TargetEditActivity.$r8$lambda$G6Isq1a0SHwWb62_p_1vMImTsJ4((TargetEditActivity) this.f$0, dialogInterface, i);
                return;
            // Every id outside 0 to 4 lands here, so such an id still needs a WebShellActivity in
            // f$0.
            default:
                WebShellActivity.$r8$lambda$9H_3sWT7QGEiE_Vchql_SHNXk5g((WebShellActivity) this.f$0, dialogInterface, i);
                return;
        }
    }
}
