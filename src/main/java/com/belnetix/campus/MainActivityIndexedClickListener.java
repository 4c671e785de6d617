/*
 * A click listener that remembers an int index alongside the activity. One class can then serve a
 * row of views where each view reports its own position. classId 0 sends the index and view to one
 * MainActivity handler, and every other value sends them to a second handler.
 */
package com.belnetix.campus;

import android.view.View;

public final /* synthetic */ class MainActivityIndexedClickListener implements View.OnClickListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ MainActivity activity;
    /**
     * Captured when the listener is created, so later changes to the caller's variable do not
     * reach it.
     */
    public final /* synthetic */ int index;

    public /* synthetic */ MainActivityIndexedClickListener(MainActivity mainActivity, int i, int id) {
        this.classId = id;
        this.activity = mainActivity;
        this.index = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                MainActivity.$r8$lambda$PNekgPTSFKijRIjz_8OhAziTKps(this.activity, this.index, view);
                return;
            default:
                MainActivity.$r8$lambda$fhfiD8zuu_q1XPMgpkQtOKH167M(this.activity, this.index, view);
                return;
        }
    }
}
