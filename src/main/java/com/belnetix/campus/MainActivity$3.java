/*
 * Receives the result of one step of history-term syncing for MainActivity. Both outcomes first
 * call MainActivity._$$Nest$fputactiveSync. Success and ordinary failures then move the history
 * cursor on. A failure whose message signals an expired login instead ends the run and offers a
 * dialog whose positive button reaches openLogin through the shared listener with id 0.
 */
package com.belnetix.campus;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

class MainActivity$3 implements CampusSyncClient.Callback {
    final MainActivity this$0;

    public static void $r8$lambda$zBk8w6CnKPt_K4N6p_FRcd6iRO8(MainActivity$3 callback, DialogInterface dialog, int which) {
        callback.openLogin(dialog, which);
    }

    public MainActivity$3(MainActivity this$0) {
        this.this$0 = this$0;
    }

    private void openLogin(DialogInterface dialog, int which) {
        MainActivity._$$Nest$mopenWeb(this.this$0);
    }

    @Override // com.belnetix.campus.CampusSyncClient.Callback
    public void onSuccess(int count) {
        MainActivity._$$Nest$fputactiveSync(this.this$0);
        this.this$0.advanceHistoryCursor();
    }

    @Override // com.belnetix.campus.CampusSyncClient.Callback
    public void onFailure(String message) {
        MainActivity._$$Nest$fputactiveSync(this.this$0);
        // Expiry is recognised only when the message contains one of two fixed phrases. A null
        // message counts as an ordinary failure, so its term is skipped with a toast.
        boolean expired = message != null && (message.contains("\u91cd\u65b0\u767b\u5f55") || message.contains("\u767b\u5f55\u5df2\u5931\u6548"));
        if (expired) {
            // Puts the cursor one year past historyEndYear and skips advanceHistoryCursor, so
            // nothing from here requests a further term.
            this.this$0.historyCursorYear = this.this$0.historyEndYear + 1;
            AlertDialog.Builder builder = new AlertDialog.Builder(this.this$0);
            builder.setTitle(Schools.loginLabel(this.this$0) + "登录已失效");
            builder.setMessage("历史学期同步已中止。请到「设置 → 教务账号」重新登录后，再点「同步历史学期」。");
            builder.setPositiveButton("去登录", new MainActivity$3$$ExternalSyntheticLambda0(0, this));
            builder.setNegativeButton("稍后", null);
            builder.show();
            return;
        }
        Toast.makeText(this.this$0, "第 " + this.this$0.historyCursorTerm + " 学期：" + message + "，继续下一个", 0).show();
        this.this$0.advanceHistoryCursor();
    }
}
