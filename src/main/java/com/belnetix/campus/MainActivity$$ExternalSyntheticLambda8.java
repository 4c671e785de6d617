/*
 * Runnable that holds an activity, a dialog array and a school profile, and when run passes all
 * three to one of two static MainActivity methods, chosen by the id given at construction.
 */
package com.belnetix.campus;

import androidx.appcompat.app.AlertDialog;

import com.belnetix.campus.data.SchoolProfile;

public final class MainActivity$$ExternalSyntheticLambda8 implements Runnable {
    /**
     * Picks the target in run: 0 selects the first method, and any other value selects the second.
     */
    public final int $r8$classId;
    public final MainActivity activity;
    public final AlertDialog[] dialogs;
    public final SchoolProfile profile;

    public MainActivity$$ExternalSyntheticLambda8(MainActivity activity, AlertDialog[] dialogs, SchoolProfile profile, int id) {
        this.$r8$classId = id;
        this.activity = activity;
        this.dialogs = dialogs;
        this.profile = profile;
    }

    @Override
    public final void run() {
        int i = this.$r8$classId;
        MainActivity mainActivity = this.activity;
        SchoolProfile s = this.profile;
        AlertDialog[] rides = this.dialogs;
        switch (i) {
            case 0:
                MainActivity.$r8$lambda$ysdR6DYIGtXWxivAYnZqPPYavtI(mainActivity, rides, s);
                return;
            default:
                MainActivity.$r8$lambda$xADks7ht5aL2XcHw7oBXVAIYbFw(mainActivity, rides, s);
                return;
        }
    }
}
