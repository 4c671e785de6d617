/*
 * Makes pure decisions on version codes and release-notes numbers, with no stored state.
 */
package com.belnetix.campus.data;

/**
 * "这次更新了啥"的纯判断：是否为升级、是否该弹更新说明。
 */
public final class WhatsNew {

    /** 当前更新说明的编号；已看过的编号落后于它时弹一次。 */
    public static final int NOTES_CODE = 62;

    private WhatsNew() {}

    /**
     * {@code firstInstallTime} 为 0 视为首装，不算升级；否则两者相差超过 1000 才算升级。
     */
    public static boolean isUpgrade(long firstInstallTime, long lastUpdateTime) {
        // For example, first 5000 with last 6001 is an upgrade, but last 6000 is not.
        return firstInstallTime > 0 && lastUpdateTime - firstInstallTime > 1000L;
    }

    /**
     * 只在编号为当前 NOTES_CODE 且尚未看过时弹；从未看过（lastSeen 为 0）时由 {@code firstTime} 决定。
     */
    public static boolean shouldShow(int lastSeen, int notesCode, boolean firstTime) {
        if (notesCode != WhatsNew.NOTES_CODE) return false; // 只有当前 NOTES_CODE 命中才弹
        if (lastSeen >= notesCode) return false;            // 已看过
        // Only reached when lastSeen is below notesCode, so any positive lastSeen shows the notes.
        // A zero or negative lastSeen defers to firstTime.
        return lastSeen > 0 ? lastSeen < notesCode : firstTime;
    }
}
