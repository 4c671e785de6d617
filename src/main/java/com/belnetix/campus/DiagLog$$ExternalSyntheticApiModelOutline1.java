/*
 * Static one-line helpers, each forwarding to a single newer platform API. They cover remote
 * collection items for RemoteViews, a blur RenderEffect, ContentInfo construction and its setters,
 * authentication on notification actions, and expedited jobs. None of them checks the API level,
 * so each call must run only on devices that have the wrapped method.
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
import android.widget.RemoteViews;

public abstract class DiagLog$$ExternalSyntheticApiModelOutline1 {
    public static RemoteViews.RemoteCollectionItems.Builder m(RemoteViews.RemoteCollectionItems.Builder builder) {
        // Turns stable ids off on the remote collection builder and returns the same builder for
        // chaining.
        return builder.setHasStableIds(false);
    }

    public static void m(RemoteViews.RemoteCollectionItems.Builder builder, long id, RemoteViews views) {
        builder.addItem(id, views);
    }

    public static RenderEffect m(Shader.TileMode mode) {
        // Blur radius is fixed at 24 on both axes; only the tile mode comes from the caller.
        return RenderEffect.createBlurEffect(24.0f, 24.0f, mode);
    }

    public static RemoteViews.RemoteCollectionItems.Builder m() {
        return new RemoteViews.RemoteCollectionItems.Builder();
    }

    public static RemoteViews.RemoteCollectionItems.Builder m$1(RemoteViews.RemoteCollectionItems.Builder builder) {
        // Declares a single view type for the remote collection items.
        return builder.setViewTypeCount(1);
    }

    public static ContentInfo.Builder m(ClipData data, int source) {
        return new ContentInfo.Builder(data, source);
    }

    public static void m(Notification.Action.Builder builder, boolean required) {
        builder.setAuthenticationRequired(required);
    }

    public static void m(JobInfo.Builder builder) {
        builder.setExpedited(true);
    }

    public static void m(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void m(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static void m(ContentInfo.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }
}
