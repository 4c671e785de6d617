/*
 * A Runnable carries up to four untyped values and, when run, hands them to a static handler
 * picked by classId, casting each value to the type that handler takes. Cases 0 and 2 to 6 go to
 * MainActivity, 1 goes to GradeCheckWorker, 7 goes to SchoolBadgeLoader, and any other value goes
 * to WebShellActivity, so one class serves several owners. The values are fixed at construction.
 * Nothing here chooses a thread, so run executes on whatever thread calls it.
 */
package com.belnetix.campus;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belnetix.campus.data.JwglxtFetcher;
import com.belnetix.campus.data.SchoolProfile;
import com.belnetix.campus.data.TimetableSource;

import java.util.concurrent.CountDownLatch;

public final /* synthetic */ class MainActivityDeferredAction implements Runnable {
    public final /* synthetic */ int classId;
    /**
     * These are positional slots whose meaning changes per case. For example, first is the owning
     * object in most cases but a String in case 7, and fourth is a SchoolProfile in case 0 but a
     * DnsControl.Verdict in cases 2 and 3.
     */
    public final /* synthetic */ Object first;
    public final /* synthetic */ Object fourth;
    public final /* synthetic */ Object second;
    public final /* synthetic */ Object third;

    public /* synthetic */ MainActivityDeferredAction(Object obj, Object obj2, Object obj3, Object obj4, int id) {
        this.classId = id;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.classId;
        Object obj = this.fourth;
        Object thirdObj = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (i) {
            case 0:
                MainActivity.$r8$lambda$TvVHBNZdWZ5u_z7_h2xJf0KHeR8((MainActivity) first, (AlertDialog[]) second, (SchoolProfile) thirdObj, (SchoolProfile) obj);
                return;
            case 1:
                // The CountDownLatch is passed through untouched. Any thread waiting on it stays
                // blocked until something counts it down, so this task must actually run for such
                // a waiter to continue.
                GradeCheckWorker.$r8$lambda$MIUUbwpN9UNBs5nnugRIKV5p7K8((GradeCheckWorker) first, (Context) second, (WebView[]) thirdObj, (CountDownLatch) obj);
                return;
            case 2:
                MainActivity.$r8$lambda$ZaN7HLdFp3Qjwq4xPgqxFqFaB0Y((MainActivity) first, (TextView) second, (TextView) thirdObj, (DnsControl.Verdict) obj);
                return;
            case 3:
                MainActivity.$r8$lambda$oRWKH9XXlIXAo43e1x8KbePtMZQ((MainActivity) first, (View) second, (TextView) thirdObj, (DnsControl.Verdict) obj);
                return;
            case 4:
                MainActivity.$r8$lambda$RLsdJ_XAqTalKJMXKZoDC5hRSm4((MainActivity) first, (TextView) second, (TextView) thirdObj, (TextView) obj);
                return;
            case 5:
                MainActivity.$r8$lambda$lTRiDnAUHjPSKkR9mwqmdjPINbg((MainActivity) first, (EditText) second, (TextView) thirdObj, (TextView) obj);
                return;
            case 6:
                MainActivity.$r8$lambda$vU6A8T10xS1540Jy_o6Us_9a6AM((MainActivity) first, (String) second, (TextView) thirdObj, (TextView) obj);
                return;
            case 7:
                SchoolBadgeLoader.$r8$lambda$Z1oOa5YGMltnHcVxzrM_pFczQrY((String) first, (Context) second, (SharedPreferences) thirdObj, (SchoolBadgeLoader.Callback) obj);
                return;
            // Any classId outside 0 to 7 lands here and casts first to WebShellActivity, so a
            // wrong id fails with ClassCastException instead of being ignored.
            default:
                WebShellActivity.$r8$lambda$SJiERV_r_eZ_3FWB9DG9fmPKnuM((WebShellActivity) first, (TimetableSource) second, (JwglxtFetcher.Result) thirdObj, (String) obj);
                return;
        }
    }
}
