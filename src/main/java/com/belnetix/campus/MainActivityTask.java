/*
 * A Runnable carrying an activity and two untyped values, dispatched by classId to a static
 * handler on MainActivity or CalendarActivity. Cases 0 and 2 pass an AlertDialog array together
 * with a directory entry or a String. Case 1 passes a String and a Handler to CalendarActivity.
 * Any other value passes a View, a TextView and the activity, in that order.
 */
package com.belnetix.campus;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belnetix.campus.data.SchoolDirectory;

public final /* synthetic */ class MainActivityTask implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ AppCompatActivity activity;
    public final /* synthetic */ Object first;
    public final /* synthetic */ Object second;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                MainActivity.$r8$lambda$H1WH9h5p93LvRwcTe7A5RosF8GQ((MainActivity) this.activity, (AlertDialog[]) this.first, (SchoolDirectory.Entry) this.second);
                return;
            case 1:
                CalendarActivity.$r8$lambda$y7B0Fuoq_IpjXBKHW6m81vdKmGs((CalendarActivity) this.activity, (String) this.first, (Handler) this.second);
                return;
            case 2:
                MainActivity.$r8$lambda$CfngyFnO0tAPc6ZIyq_ollohETk((MainActivity) this.activity, (AlertDialog[]) this.first, (String) this.second);
                return;
            // The default case reorders the values and puts the activity last, so a new case must
            // follow its own handler's signature rather than copy this one.
            default:
                MainActivity.$r8$lambda$P2MHTWQw1CafgN3m1RVTjxkmFVs((View) this.first, (TextView) this.second, (MainActivity) this.activity);
                return;
        }
    }

    /**
     * Casts happen only in run, so a mismatched id and value types are accepted here and fail
     * later with ClassCastException.
     */
    public /* synthetic */ MainActivityTask(AppCompatActivity appCompatActivity, Object obj, Object obj2, int id) {
        this.classId = id;
        this.activity = appCompatActivity;
        this.first = obj;
        this.second = obj2;
    }
}
