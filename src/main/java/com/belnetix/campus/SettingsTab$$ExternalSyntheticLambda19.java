/*
 * One type serves two callbacks with four captured values. As a badge callback it hands a loaded
 * bitmap to the SettingsTab render handler; as a progress listener it forwards two long counts to
 * the update installer's fetch handler. The constructor used decides which callback's casts will
 * succeed.
 */
package com.belnetix.campus;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class SettingsTab$$ExternalSyntheticLambda19 implements SchoolBadgeLoader.Callback, UpdateInstaller.Progress {
    public final Object f$0;
    public final Object f$1;
    public final Object f$2;
    /**
     * Only this slot has a fixed type, because both uses capture a TextView here.
     */
    public final TextView f$3;

    @Override // com.belnetix.campus.SchoolBadgeLoader.Callback
    public final void onBadge(Bitmap bitmap) {
        SettingsTab.lambda$render$14((SettingsTab) this.f$0, (String) this.f$1, (ImageView) this.f$2, this.f$3, bitmap);
    }

    @Override // com.belnetix.campus.UpdateInstaller.Progress
    public final void on(long j, long j2) {
        UpdateInstaller.lambda$fetchStartBest$5((Handler) this.f$0, (LinearProgressIndicator) this.f$1, this.f$3, (UpdateInstaller.Source) this.f$2, j, j2);
    }

    public SettingsTab$$ExternalSyntheticLambda19(SettingsTab settingsTab, String str, ImageView imageView, TextView textView) {
        this.f$0 = settingsTab;
        this.f$1 = str;
        this.f$2 = imageView;
        this.f$3 = textView;
    }

    /**
     * The TextView goes to f$3 and the source to f$2, though they are passed in the other order,
     * matching the slots that on() reads.
     */
    public SettingsTab$$ExternalSyntheticLambda19(Handler handler, LinearProgressIndicator linearProgressIndicator, TextView textView, UpdateInstaller.Source source) {
        this.f$0 = handler;
        this.f$1 = linearProgressIndicator;
        this.f$3 = textView;
        this.f$2 = source;
    }
}
