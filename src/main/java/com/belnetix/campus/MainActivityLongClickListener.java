/*
 * This long-click listener is shared by MainActivity and ClassmatesActivity. classId 0 passes the
 * view, a TextView item and the MainActivity to one handler. Any other value passes the
 * ClassmatesActivity, a FriendStore.Friend and the view to another handler.
 */
package com.belnetix.campus;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final /* synthetic */ class MainActivityLongClickListener implements View.OnLongClickListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ AppCompatActivity activity;
    public final /* synthetic */ Object item;

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // The handler's boolean is returned unchanged. true tells Android the long press was
        // consumed, so no ordinary click follows it.
        switch (this.classId) {
            case 0:
                // The argument order here differs from the other case: the view comes first and
                // the activity last.
                return MainActivity.$r8$lambda$IOP3krj_g6Pjb3y73sIG7_due2I(view, (TextView) this.item, (MainActivity) this.activity);
            default:
                return ClassmatesActivity.$r8$lambda$UrNII_NZT3tbpHxTNAWm_buOsYE((ClassmatesActivity) this.activity, (FriendStore.Friend) this.item, view);
        }
    }

    public /* synthetic */ MainActivityLongClickListener(AppCompatActivity appCompatActivity, Object obj, int id) {
        this.classId = id;
        this.activity = appCompatActivity;
        this.item = obj;
    }
}
