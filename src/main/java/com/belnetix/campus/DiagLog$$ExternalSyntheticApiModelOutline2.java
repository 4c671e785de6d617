/*
 * Static forwarders for single platform calls: building PrecomputedText params, setting a
 * notification action's semantic action, and marking jobs important while in the foreground or
 * tied to a network request. Like their siblings, they do no API-level checks.
 */
package com.belnetix.campus;

import android.app.Notification;
import android.app.job.JobInfo;
import android.net.NetworkRequest;
import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class DiagLog$$ExternalSyntheticApiModelOutline2 {
    public static PrecomputedText.Params.Builder m(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static void m(Notification.Action.Builder builder, int action) {
        builder.setSemanticAction(action);
    }

    public static void m(JobInfo.Builder builder) {
        builder.setImportantWhileForeground(true);
    }

    public static void m(PrecomputedText.Params.Builder builder) {
        // Calls build() and discards the resulting Params.
        builder.build();
    }

    public static void m(JobInfo.Builder builder, NetworkRequest networkRequest) {
        builder.setRequiredNetwork(networkRequest);
    }
}
