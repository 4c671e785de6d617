/*
 * Static one-call helpers over Android platform builders. They make a blur RenderEffect with a
 * 24-pixel radius on both axes and a given tile mode, build a ContentInfo and set its flags, link
 * URI and extras, make a notification action require authentication, and mark a job as expedited.
 * All of them share one name and differ only by parameter types.
 */
package com.belnetix.campus;

import android.app.Notification;
import android.app.job.JobInfo;
import android.content.ClipData;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public abstract /* synthetic */ class DockBlurView$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ RenderEffect m(Shader.TileMode mode) {
        return RenderEffect.createBlurEffect(24.0f, 24.0f, mode);
    }

    public static /* synthetic */ ContentInfo.Builder m(ClipData clipData, int i) {
        return new ContentInfo.Builder(clipData, i);
    }

    public static /* synthetic */ void m(Notification.Action.Builder builder, boolean z) {
        builder.setAuthenticationRequired(z);
    }

    public static /* synthetic */ void m(JobInfo.Builder builder) {
        builder.setExpedited(true);
    }

    public static /* synthetic */ void m(ContentInfo.Builder builder, int i) {
        builder.setFlags(i);
    }

    public static /* synthetic */ void m(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static /* synthetic */ void m(ContentInfo.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }
}
