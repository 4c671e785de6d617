package com.belnetix.campus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

/** Single source for campus service URLs. */
public final class CampusLinks {
    /** Library seat / booking service; opened in the in-app WebShell. */
    public static final String LIBRARY_BOOKING_URL = "https://libspace.ecut.edu.cn/h5/index.html#/mo/home";

    /**
     * Reachable only on the campus network or through aTrust; MAIL_HINT is passed along to explain
     * this.
     */
    public static final String MAIL_REGISTER_URL = "https://email.ecut.edu.cn/HP/HPHome";

    public static final String MAIL_HINT =
            "邮箱开通页需要校园网环境。打不开的话，连上校园 Wi-Fi 或开启 aTrust 后点右上角刷新。";

    /** WeChat official account name of the library. */
    public static final String LIBRARY_ACCOUNT = "东华理工大学图书馆";

    /**
     * Package name used only to look up WeChat's launch intent.
     */
    private static final String WECHAT_PKG = "com.tencent.mm";

    private CampusLinks() {}

    /** Opens the library inside {@link WebShellActivity}. */
    public static void openLibrary(Context c) {
        Intent i = new Intent(c, WebShellActivity.class);
        // raw_path carries a full URL here, not a path.
        i.putExtra("raw_path", LIBRARY_BOOKING_URL);
        i.putExtra("title", "预约图书馆");
        c.startActivity(i);
    }

    /**
     * Copies the official account name and launches WeChat.
     */
    public static void openLibraryInWechat(Context c) {
        // The name is copied before the install check, so it is on the clipboard even when WeChat
        // is missing, as the toast says.
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("library", LIBRARY_ACCOUNT));
        }
        PackageManager pm = c.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(WECHAT_PKG);
        if (launch == null) {
            Toast.makeText(c, "未安装微信，公众号名已复制", Toast.LENGTH_SHORT).show();
            return;
        }
        // Needed because c may be a non-Activity Context, which cannot start an activity without a
        // new task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(launch);
        Toast.makeText(c, "已复制「" + LIBRARY_ACCOUNT + "」，在微信搜索里粘贴即可", Toast.LENGTH_LONG).show();
    }

    /** Webmail onboarding inside the app; needs campus network or aTrust. */
    public static void openMail(Context c) {
        Intent i = new Intent(c, WebShellActivity.class);
        i.putExtra("raw_path", MAIL_REGISTER_URL);
        i.putExtra("title", "校园邮箱");
        i.putExtra("hint", MAIL_HINT);
        c.startActivity(i);
    }
}
