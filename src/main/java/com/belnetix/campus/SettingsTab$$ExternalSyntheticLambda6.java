/*
 * Click listener for many SettingsTab buttons. It holds only the tab and an id, and each click
 * calls one static SettingsTab handler with the tab and the clicked view. Ids are not grouped by
 * row: the auto-switch row handlers sit at 0, 3, 12 and 13, for example. The id passed where a
 * listener is built is therefore the only link to its handler, and renumbering a case silently
 * rewires a button.
 */
package com.belnetix.campus;

import android.view.View;

public final class SettingsTab$$ExternalSyntheticLambda6 implements View.OnClickListener {
    public final int $r8$classId;
    public final SettingsTab f$0;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.$r8$classId;
        SettingsTab settingsTab = this.f$0;
        // Ids 0 to 28 each name one handler. Any other value, 29 and above or below zero, runs the
        // card theme row handler in the default branch.
        switch (i) {
            case 0:
                SettingsTab.lambda$buildAutoSwitchRow$65(settingsTab, view);
                return;
            // Manual switcher handlers sit at 1, 2 and 14, view mode handlers at 4, 16 and 17, and
            // urgent switch handlers at 5 and 6.
            case 1:
                SettingsTab.lambda$buildManualSwitcher$30(settingsTab, view);
                return;
            case 2:
                SettingsTab.lambda$buildManualSwitcher$31(settingsTab, view);
                return;
            case 3:
                SettingsTab.lambda$buildAutoSwitchRow$66(settingsTab, view);
                return;
            case 4:
                SettingsTab.lambda$buildViewModeRow$18(settingsTab, view);
                return;
            case 5:
                SettingsTab.lambda$buildUrgentSwitch$55(settingsTab, view);
                return;
            case 6:
                SettingsTab.lambda$buildUrgentSwitch$56(settingsTab, view);
                return;
            // Ids 7, 8, 9, 15, 18, 20 and 24 all go to handlers defined in render rather than in a
            // row builder.
            case 7:
                SettingsTab.lambda$render$11(settingsTab, view);
                return;
            case 8:
                SettingsTab.lambda$render$12(settingsTab, view);
                return;
            case 9:
                SettingsTab.lambda$render$175(settingsTab, view);
                return;
            case 10:
                SettingsTab.lambda$buildSyllabusRow$70(settingsTab, view);
                return;
            case 11:
                SettingsTab.lambda$buildSyllabusRow$71(settingsTab, view);
                return;
            case 12:
                SettingsTab.lambda$buildAutoSwitchRow$63(settingsTab, view);
                return;
            case 13:
                SettingsTab.lambda$buildAutoSwitchRow$64(settingsTab, view);
                return;
            case 14:
                SettingsTab.lambda$buildManualSwitcher$33(settingsTab, view);
                return;
            case 15:
                SettingsTab.lambda$render$21(settingsTab, view);
                return;
            case 16:
                SettingsTab.lambda$buildViewModeRow$16(settingsTab, view);
                return;
            case 17:
                SettingsTab.lambda$buildViewModeRow$17(settingsTab, view);
                return;
            case 18:
                SettingsTab.lambda$render$29(settingsTab, view);
                return;
            // Reset row handlers sit at 19 and 21, school row handlers at 22 and 23, and period
            // reminder handlers at 25 and 27. Card theme uses 26 and the default branch.
            case 19:
                SettingsTab.lambda$buildResetRow$68(settingsTab, view);
                return;
            case 20:
                SettingsTab.lambda$render$24(settingsTab, view);
                return;
            case 21:
                SettingsTab.lambda$buildResetRow$41(settingsTab, view);
                return;
            case 22:
                SettingsTab.lambda$buildSchoolRow$36(settingsTab, view);
                return;
            case 23:
                SettingsTab.lambda$buildSchoolRow$37(settingsTab, view);
                return;
            case 24:
                SettingsTab.lambda$render$164(settingsTab, view);
                return;
            case 25:
                SettingsTab.lambda$buildPeriodReminderRow$78(settingsTab, view);
                return;
            case 26:
                SettingsTab.lambda$buildCardThemeRow$22(settingsTab, view);
                return;
            case 27:
                SettingsTab.lambda$buildPeriodReminderRow$80(settingsTab, view);
                return;
            case 28:
                SettingsTab.lambda$buildBackupCard$44(settingsTab, view);
                return;
            default:
                SettingsTab.lambda$buildCardThemeRow$21(settingsTab, view);
                return;
        }
    }

    public SettingsTab$$ExternalSyntheticLambda6(SettingsTab settingsTab, int i) {
        this.$r8$classId = i;
        this.f$0 = settingsTab;
    }
}
