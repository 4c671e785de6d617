/*
 * Decides whether a phone is known to ignore the system request to pin a widget to the home
 * screen. It matches the default launcher package or the manufacturer against two fixed lists.
 * originSteps supplies the manual steps shown instead. Both members are static and keep no state.
 */
package com.belnetix.campus.data;

import java.util.Locale;

/**
 * 一键固定桌面的品牌兼容表。新品牌/新机型在这张表里补行即可，不用动 Activity。
 *
 * 判定走「Launcher 包名 + 制造商」两个条件，任一命中即视为不响应固定请求。
 */
public final class PinLauncher {

    /** 本机默认 Launcher 是表内条目 → 放弃一键固定，走原子组件说明。 */
    static final String[] IGNORING_LAUNCHERS = {"com.bbk.launcher2"};   // vivo/iQOO 原生 Launcher

    /** 制造商（忽略大小写）是表内条目 → 同样放弃一键固定。 */
    static final String[] IGNORING_MAKERS = {"vivo", "iqoo"};

    private PinLauncher() {}

    /**
     * 本机是否会忽略系统的一键固定请求。
     * 命中的机器都要走引导页（见 originSteps）。
     *
     * @param defaultLauncher 本机默认 Launcher 包名；解析不到传 null。
     * @param manufacturer    Build.MANUFACTURER。
     */
    public static boolean ignoresPinRequest(String defaultLauncher, String manufacturer) {
        // A null launcher skips straight to the manufacturer check; the package must equal an
        // entry exactly after trimming, with case kept.
        if (defaultLauncher != null) {
            String pkg = defaultLauncher.trim();
            for (String bad : IGNORING_LAUNCHERS) {
                if (bad.equals(pkg)) return true;
            }
        }
        if (manufacturer != null) {
            // Lowercased with Locale.ROOT so "  iQOO " matches "iqoo" whatever the device locale.
            String m = manufacturer.trim().toLowerCase(Locale.ROOT);
            for (String bad : IGNORING_MAKERS) {
                if (m.equals(bad)) return true;
            }
        }
        // Both inputs null or unmatched means the pin request is tried.
        return false;
    }

    /** 引导页的拖放步骤。 */
    public static String originSteps() {
        // One numbered step per line, separated by newline characters.
        return "1. 长按桌面空白处\n2. 点「原子组件」（或「小组件」）\n"
                + "3. 找到或搜「烫梨」\n4. 选「今日课程」\n5. 拖到桌面";
    }
}
