/*
 * Shows a one-time usage guide dialog once the user has logged in. It records in private shared
 * preferences that the guide was shown, so later calls skip it. show can also be called directly
 * to redisplay the guide at any time.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 一次性使用指南：登录成功后的第一条消息。
 */
public final class LoginGuide {

    /**
     * The preferences file and boolean key that remember whether the guide has already appeared.
     */
    private static final String PREFS = "onboarding";
    private static final String KEY_SHOWN = "login_guide_shown";

    /**
     * 已登录且从未弹过时弹一次，之后不再弹。
     */
    public static void maybeShow(Activity activity, Runnable onSyncNow) {
        if (activity.isFinishing()) return;
        if (!Prefs.hasPortalSession(activity)) return;
        SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp.getBoolean(KEY_SHOWN, false)) return;
        // The flag is saved before the dialog opens, so a dismissed or interrupted dialog still
        // counts as shown.
        sp.edit().putBoolean(KEY_SHOWN, true).apply();
        show(activity, onSyncNow);
    }

    /** onSyncNow 传 null 则只显示「知道了」。 */
    public static void show(Activity activity, Runnable onSyncNow) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
            .setTitle(onSyncNow != null ? "登录好了，这样用" : "使用指南")
            .setMessage(TEXT);
        // With a callback, the dialog offers "later" to dismiss or "sync now" to run it; without
        // one, it offers a single dismiss button.
        if (onSyncNow != null) {
            b.setNegativeButton("稍后", null);
            b.setPositiveButton("立即同步课表", (d, w) -> onSyncNow.run());
        } else {
            b.setPositiveButton("知道了", null);
        }
        b.show();
    }

    /**
     * Guide text shared by both dialog variants, with blank lines between numbered sections.
     */
    static final String TEXT =
        "① 同步课表\n"
        + "点下面的按钮，或在课表页右上角「⋯ → 同步课表」。以后想更新再点一次就行。\n\n"
        + "② 看课表\n"
        + "左右滑动切换周，点课程块看教室和老师。每次打开都会回到本周。\n\n"
        + "③ 查成绩\n"
        + "设置 → 学业成绩 → 同步成绩。在「通用」里打开「出新成绩时提醒」，出分会自动通知你。\n\n"
        + "④ 去广告\n"
        + "底部「拦截」页点开启，闪动校园等 App 的开屏广告会被挡掉。\n\n"
        + "⑤ 和同学约时间\n"
        + "设置 → 同学，扫码互加后能看到你们都没课的时间。\n\n"
        + "登录过一段时间会失效，到时 App 会提醒你重新登录一次。";

    private LoginGuide() {}
}
