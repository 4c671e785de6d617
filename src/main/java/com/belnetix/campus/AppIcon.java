/*
 * Switches the launcher icon by enabling the component alias of the stored AppIconOption and
 * disabling every other alias. apply saves the key and then calls sync, which reads the key back
 * through current(). Because of that, sync can also run on its own to bring the launcher in line
 * with the stored choice.
 */
package com.belnetix.campus;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用图标切换：启用所选变体对应的组件别名，禁用其余。
 */
final class AppIcon {

    private AppIcon() { }

    /** 记下想要的变体并立即同步桌面。 */
    public static boolean apply(Context ctx, com.belnetix.campus.data.AppIconOption opt) {
        Prefs.setAppIcon(ctx, opt.key);
        return sync(ctx);
    }

    public static ComponentName comp(Context ctx, com.belnetix.campus.data.AppIconOption opt) {
        return new ComponentName(ctx.getPackageName(), opt.alias);
    }

    public static com.belnetix.campus.data.AppIconOption current(Context ctx) {
        return com.belnetix.campus.data.AppIconOption.fromKey(Prefs.appIcon(ctx));
    }

    /** 把桌面图标同步到目标变体。返回是否改动过。 */
    public static boolean sync(Context ctx) {
        com.belnetix.campus.data.AppIconOption want = current(ctx);
        PackageManager pm = ctx.getPackageManager();
        boolean changed = false;
        try {
            ComponentName wc = comp(ctx, want);
            // The wanted alias is enabled before any other is disabled, so this code never leaves
            // every alias off at once.
            if (!enabled(pm, wc, want == com.belnetix.campus.data.AppIconOption.DEFAULT)) {
                pm.setComponentEnabledSetting(wc,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                changed = true;
            }
            for (com.belnetix.campus.data.AppIconOption o :
                    com.belnetix.campus.data.AppIconOption.values()) {
                if (o == want) continue;
                ComponentName c = comp(ctx, o);
                if (enabled(pm, c, o == com.belnetix.campus.data.AppIconOption.DEFAULT)) {
                    pm.setComponentEnabledSetting(c,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                    changed = true;
                }
            }
        } catch (Exception ignored) { /* 切不动就保持现状 */ }
        return changed;
    }

    /**
     * defaultState is true only for the DEFAULT option, so an untouched DEFAULT alias counts as
     * enabled and every other untouched alias counts as disabled.
     */
    private static boolean enabled(PackageManager pm, ComponentName c, boolean defaultState) {
        int state = pm.getComponentEnabledSetting(c);
        if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return true;
        // For example, a component never set by this code reads COMPONENT_ENABLED_STATE_DEFAULT
        // and is reported as on only for DEFAULT; an explicit DISABLED state always reads false.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) return defaultState;
        return false;
    }
}
