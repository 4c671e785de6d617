/*
 * Guides the user to exempt the app from background restrictions. A dialog explains the reason and
 * offers two routes: the battery-optimization request and a brand-specific autostart page. Every
 * launch goes through start(), which reports failure instead of throwing, so each route can fall
 * back to the app details page. autoShow records that the guide was shown, and shouldAutoShow
 * checks that flag before showing it again.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

/**
 * 引导用户放行后台运行：先说清原因，再打开系统或各厂商的设置页。
 * 各厂商的页面各不相同，这里逐个尝试。
 */
final class BgAllow {

    private BgAllow() { }

    private static String brand() {
        // Manufacturer and brand are joined so a match on either counts. Locale.ROOT keeps the
        // lowercasing independent of the user's locale.
        return (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
    }

    /** 系统是否已对本应用豁免电池优化。 */
    public static boolean ignoring(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Throwable t) {
            return false;
        }
    }

    /** 按手机品牌给出的叫法，用于说明文案。 */
    public static String vendorName() {
        // The first matching check wins, so a string that matches two checks gets the name from
        // the earlier one.
        String b = brand();
        if (b.contains("iqoo")) return "iQOO";
        if (b.contains("vivo")) return "vivo";
        if (b.contains("xiaomi") || b.contains("redmi")) return "小米";
        if (b.contains("oppo") || b.contains("oneplus") || b.contains("realme")) return "手机管家";
        if (b.contains("honor")) return "荣耀";
        if (b.contains("huawei")) return "华为";
        return "系统";
    }

    /** 状态的口语一句。 */
    public static String status(Context ctx) {
        return ignoring(ctx)
                ? "已允许后台运行 · 上完课会自己翻页"
                : "没放行的话，有的手机要打开烫梨才刷新，点这里设置";
    }

    /**
     * 弹出说明：讲清原因后，由用户选择去开自启动或允许后台运行。
     */
    public static void show(Activity act) {
        // Showing a dialog on a finishing Activity can throw, so this returns before building one.
        if (act == null || act.isFinishing()) return;
        boolean ignoring = ignoring(act);
        String vendor = vendorName();
        String msg = "有的手机为了省电会把后台的烫梨冻住，小组件就得等你打开烫梨才翻到下一节。放行一次就好："
                + "\n\n"
                + (ignoring ? "1. 允许后台运行 —— 已经允许了 ✓\n" : "1. 点「允许后台运行」，在弹窗里选「允许」\n")
                + "2. 点「去开自启动」，找到烫梨，打开「自启动」"
                + (("vivo".equals(vendor) || "iQOO".equals(vendor)) ? "和「允许后台高耗电」" : "和「后台运行」")
                + "\n\n只用来按上下课时间刷新卡片，一天就几次，基本不耗电。";

        AlertDialog.Builder b = new AlertDialog.Builder(act)
                .setTitle("让小组件自己翻页")
                .setMessage(msg)
                .setNeutralButton("以后再说", null)
                .setNegativeButton("去开自启动", (d, w) -> openVendor(act));
        // The allow button is only added while the app is not yet exempt; otherwise the first step
        // is shown as already done.
        if (!ignoring) {
            b.setPositiveButton("允许后台运行", (d, w) -> requestIgnore(act));
        }
        b.show();
    }

    /** 记住已经说明过，之后不再主动弹说明。 */
    public static void autoShow(Activity act) {
        // The flag is set before showing, so even an early return or a dismissed dialog prevents
        // another automatic prompt.
        Prefs.setBgGuideShown(act);
        show(act);
    }

    /** 没弹过说明、放了小组件且尚未放行时才主动弹。 */
    public static boolean shouldAutoShow(Context ctx) {
        // Checked in this order: the stored flag first, then the widget count, and the system
        // query last.
        return !Prefs.bgGuideShown(ctx)
                // 一张小组件都没放就不用打扰
                && ClassWidget.placedCount(ctx) > 0
                && !ignoring(ctx);
    }

    /** 直接拉起系统弹窗；系统不让就退到应用详情页。 */
    public static void requestIgnore(Activity act) {
        // Tries the direct system prompt first, then the general battery-optimization list, then
        // the app details page.
        if (start(act, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:" + act.getPackageName())))) return;
        if (start(act, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) return;
        openDetails(act);
    }

    /** 依次尝试各厂商页面路径，都没有中标就退到系统应用详情。 */
    public static void openVendor(Activity act) {
        for (String[] t : vendorPages()) {
            // The package name is sent under two extra keys.
            Intent i = new Intent().setComponent(new ComponentName(t[0], t[1]))
                    .putExtra("packagename", act.getPackageName())
                    .putExtra("package_name", act.getPackageName());
            // Pages are tried top to bottom, and the first one that launches without throwing ends
            // the loop.
            if (start(act, i)) return;
        }
        // The toast appears only on the fallback path, telling the user where to look on the
        // details page.
        openDetails(act);
        Toast.makeText(act, "在「电池 / 耗电」或「权限」里把烫梨设为允许后台运行", Toast.LENGTH_LONG).show();
    }

    private static void openDetails(Activity act) {
        // The result is ignored; if even this page cannot open, nothing happens.
        start(act, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + act.getPackageName())));
    }

    private static boolean start(Activity act, Intent i) {
        try {
            act.startActivity(i);
            // True only means startActivity did not throw, not that the user changed anything.
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 按品牌列出可能的自启动 / 后台管理页面（包名、类名）。 */
    private static String[][] vendorPages() {
        String b = brand();
        // This brand test matches the same substrings as vendorName, so the dialog text and the
        // pages opened agree.
        if (b.contains("vivo") || b.contains("iqoo")) {
            return new String[][] {
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
                {"com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"},
            };
        }
        if (b.contains("xiaomi") || b.contains("redmi")) {
            return new String[][] {
                {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                {"com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"},
            };
        }
        if (b.contains("oppo") || b.contains("oneplus") || b.contains("realme")) {
            return new String[][] {
                {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
                {"com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"},
                {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            };
        }
        if (b.contains("honor")) {
            return new String[][] {
                {"com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            };
        }
        if (b.contains("huawei")) {
            return new String[][] {
                {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            };
        }
        // An unmatched brand gets an empty list, so openVendor goes straight to app details and
        // the toast.
        return new String[0][];
    }
}
