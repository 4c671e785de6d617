/*
 * Lists the launcher icon choices. Each choice links a stored key and a display label to a
 * launcher alias class name, and one option stays hidden until it is unlocked. Lookups by index
 * and by key fall back to DEFAULT, so a stale or corrupt stored value still yields a usable icon.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;

/**
 * 桌面图标选项，每个选项对应一个启动别名。
 */
public enum AppIconOption {

    PEAR("pear", "刻度梨", "com.belnetix.campus.LauncherPear", false),
    ART("art", "大肥鱼", "com.belnetix.campus.LauncherArt", false),
    /** 本本：隐藏选项，解锁后才显示。 */
    BENBEN("benben", "本本", "com.belnetix.campus.LauncherBenben", true);

    /** 连点多少下解锁隐藏图标。 */
    public static final int UNLOCK_TAPS = 5;

    /**
     * This is the fallback for at and fromKey whenever the input does not match a constant.
     */
    public static final AppIconOption DEFAULT = PEAR;

    /** 存储用的简名。 */
    public final String key;
    /** 显示名。 */
    public final String label;
    /** 启动别名的完整类名。 */
    public final String alias;
    /** 是否为隐藏图标。 */
    public final boolean hidden;

    AppIconOption(String key, String label, String alias, boolean hidden) {
        this.key = key;
        this.label = label;
        this.alias = alias;
        this.hidden = hidden;
    }

    /** 按枚举序取选项；下标越界时返回 DEFAULT。 */
    public static AppIconOption at(int i) {
        AppIconOption[] all = values();
        // With three constants, at(3) and at(-1) both return PEAR.
        return (i < 0 || i >= all.length) ? DEFAULT : all[i];
    }

    /** 按 key 找回选项；找不到或为 null 时返回 DEFAULT。 */
    public static AppIconOption fromKey(String key) {
        if (key != null) {
            for (AppIconOption o : values()) {
                // Matching is exact and case-sensitive against the stored key.
                if (o.key.equals(key)) return o;
            }
        }
        return DEFAULT;
    }

    /**
     * Labels follow declaration order and include the hidden option, so an index here matches the
     * one accepted by at.
     */
    public static String[] labels() {
        AppIconOption[] all = values();
        String[] out = new String[all.length];
        for (int i = 0; i < all.length; i++) out[i] = all[i].label;
        return out;
    }

    /** 未解锁时只返回非隐藏的选项。 */
    public static AppIconOption[] visible(boolean unlocked) {
        ArrayList<AppIconOption> o = new ArrayList<>();
        for (AppIconOption c : values()) {
            // When unlocked, every constant is returned in declaration order. Otherwise only the
            // constants with hidden false are returned.
            if (unlocked || !c.hidden) o.add(c);
        }
        return o.toArray(new AppIconOption[0]);
    }
}
