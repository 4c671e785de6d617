/*
 * Hands a TextView editor action, with its action id and key event, to a static MainActivity
 * handler together with a stored Runnable, and returns that handler's answer.
 */
package com.belnetix.campus;

import android.view.KeyEvent;
import android.widget.TextView;

public final /* synthetic */ class MainActivityEditorActionListener implements TextView.OnEditorActionListener {
    public final /* synthetic */ Runnable action;

    /**
     * Only a MainActivityDeferredAction is accepted here, although the field is typed as a plain
     * Runnable.
     */
    public /* synthetic */ MainActivityEditorActionListener(MainActivityDeferredAction mainActivityDeferredAction) {
        this.action = mainActivityDeferredAction;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Returning true tells the TextView the action was consumed and skips its default
        // handling.
        return MainActivity.$r8$lambda$wBDagmJneubxSCK9tP6Cmq1hihw(this.action, textView, i, keyEvent);
    }
}
