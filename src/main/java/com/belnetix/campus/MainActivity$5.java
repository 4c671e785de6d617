/*
 * Handles the result of one sync of the kind captured at construction. Both outcomes call
 * MainActivity._$$Nest$fputactiveSync and refresh the timetable and settings tabs. On success, any
 * timetable change text is shown in a dialog; otherwise a toast shows the count. On failure, a
 * re-login dialog appears when Prefs.sessionExpired is true; otherwise the error appears in a long
 * toast.
 */
package com.belnetix.campus;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

class MainActivity$5 implements CampusSyncClient.Callback {
    final MainActivity this$0;
    final CampusSyncClient.Kind val$kind;

    public static void $r8$lambda$_79y7b_wz_XJUyyAKZgbJ5e_Ihw(MainActivity$5 callback, DialogInterface dialog, int which) {
        callback.openLogin(dialog, which);
    }

    public MainActivity$5(MainActivity this$0, CampusSyncClient.Kind kind) {
        this.this$0 = this$0;
        this.val$kind = kind;
    }

    private void openLogin(DialogInterface dialog, int which) {
        MainActivity._$$Nest$mopenWeb(this.this$0);
    }

    @Override // com.belnetix.campus.CampusSyncClient.Callback
    public void onSuccess(int count) {
        String diff;
        MainActivity._$$Nest$fputactiveSync(this.this$0);
        this.this$0.refreshTimetableTab();
        this.this$0.refreshSettingsTab();
        if (this.val$kind == CampusSyncClient.Kind.TIMETABLE) {
            diff = CampusSyncClient.lastTimetableDiff;
        } else {
            // For any other kind, a stored diff is ignored, yet the next line still clears it.
            diff = "";
        }
        // The shared static is cleared before anything is shown, so a later success repeats the
        // same text only if it has been set again.
        CampusSyncClient.lastTimetableDiff = "";
        if (diff != null && !diff.isEmpty()) {
            AlertDialog.Builder b = new AlertDialog.Builder(this.this$0);
            b.setTitle("课表有变化");
            b.setMessage(diff);
            b.setPositiveButton("知道了", null);
            b.show();
        } else {
            Toast.makeText(this.this$0, this.val$kind.label + "已更新：" + count + " 门", 0).show();
        }
    }

    @Override // com.belnetix.campus.CampusSyncClient.Callback
    public void onFailure(String error) {
        MainActivity._$$Nest$fputactiveSync(this.this$0);
        this.this$0.refreshSettingsTab();
        this.this$0.refreshTimetableTab();
        if (Prefs.sessionExpired(this.this$0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.this$0);
            builder.setTitle("登录已过期");
            builder.setMessage(Schools.loginLabel(this.this$0) + "的登录失效了。重新登录一次，课表和成绩就能继续静默更新。");
            builder.setNegativeButton("稍后", null);
            // Id 1 makes the shared listener call this object's openLogin.
            builder.setPositiveButton("去登录", new MainActivity$3$$ExternalSyntheticLambda0(1, this));
            builder.show();
            return;
        }
        Toast.makeText(this.this$0, error, 1).show();
    }
}
