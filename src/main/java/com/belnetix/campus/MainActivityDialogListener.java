/*
 * A dialog button listener that passes the dialog and the clicked button or item value to one of
 * five static MainActivity handlers chosen by classId. Values 0 to 3 each have their own handler,
 * and any other value uses the fifth.
 */
package com.belnetix.campus;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivityDialogListener implements DialogInterface.OnClickListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ MainActivity activity;

    public /* synthetic */ MainActivityDialogListener(MainActivity mainActivity, int id) {
        this.classId = id;
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // i is the value Android reports for the click, such as DialogInterface.BUTTON_POSITIVE
        // for the positive button or the position of a list item. It is passed through unchanged
        // so the handler can tell the choices apart.
        switch (this.classId) {
            case 0:
                MainActivity.$r8$lambda$3ZTKyXjmzVaCfi55QfYUkFLyAJ0(this.activity, dialogInterface, i);
                return;
            case 1:
                MainActivity.$r8$lambda$mstNC2BkzZLx5c8MEsqej2st0tQ(this.activity, dialogInterface, i);
                return;
            case 2:
                MainActivity.$r8$lambda$gIJp_DGEDDxv8ZqjMpPbUJwrxWY(this.activity, dialogInterface, i);
                return;
            case 3:
                MainActivity.$r8$lambda$2XdqmT8uUkDxMuwgGfUsgtOOn1c(this.activity, dialogInterface, i);
                return;
            default:
                MainActivity.$r8$lambda$dZAJftDVSH56J6QYe3HChUPbkIE(this.activity, dialogInterface, i);
                return;
        }
    }
}
