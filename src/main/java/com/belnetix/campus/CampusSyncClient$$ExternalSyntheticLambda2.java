/*
 * Routes a WebView script-result string to one of two handlers, chosen by the id given at
 * construction. Id 0 passes the stored fetch result and the string to
 * CampusSyncClient.saveTimetableWithStartDate; any other id passes the stored WebView and the
 * string to a WebShellActivity handler.
 */
package com.belnetix.campus;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.belnetix.campus.data.JwglxtFetcher;

public final class CampusSyncClient$$ExternalSyntheticLambda2 implements ValueCallback {
    public final int id;
    public final Object target;
    public final Object argument;

    public CampusSyncClient$$ExternalSyntheticLambda2(Object target, int id, Object argument) {
        this.id = id;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // The casts are unchecked, so target and argument must match the branch the id selects, or
        // the callback throws ClassCastException.
        switch (id) {
            case 0:
                ((CampusSyncClient) target).saveTimetableWithStartDate(
                        (JwglxtFetcher.Result) argument, (String) value);
                return;
            default:
                WebShellActivity.$r8$lambda$3q6h_nDU94luN7MTRvkaHdo3Yd4((WebShellActivity) target, (WebView) argument, (String) value);
                return;
        }
    }
}
