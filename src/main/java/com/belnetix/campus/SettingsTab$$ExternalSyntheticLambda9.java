/*
 * Runnable bound to one MainActivity. Its stored id decides which activity step runs when it
 * executes: dock blur refresh, timetable sync or tab refresh, startup, shortcut and export
 * handlers, or the command-applied callback.
 */
package com.belnetix.campus;

public final class SettingsTab$$ExternalSyntheticLambda9 implements Runnable {
    public final int $r8$classId;
    public final MainActivity f$0;

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.$r8$classId;
        MainActivity mainActivity = this.f$0;
        // Ids 4, 6, 10, 11 and 12 all lead to onCommandApplied, so changing that method affects
        // every one of them. Any id above 12, or below 0, runs refreshTimetableTab.
        switch (i) {
            case 0:
                mainActivity.refreshDockBlur();
                return;
            case 1:
                MainActivity.lambda$onCreate$5(mainActivity);
                return;
            // Ids 9, 2 and 3 reach three distinct exportIcs handlers, and 7 and 8 reach two
            // handleShortcut handlers, each taking only the activity.
            case 2:
                MainActivity.lambda$exportIcs$13(mainActivity);
                return;
            case 3:
                MainActivity.lambda$exportIcs$14(mainActivity);
                return;
            case 4:
                mainActivity.onCommandApplied();
                return;
            case 5:
                mainActivity.syncTimetable();
                return;
            case 6:
                mainActivity.onCommandApplied();
                return;
            case 7:
                MainActivity.lambda$handleShortcut$3(mainActivity);
                return;
            case 8:
                MainActivity.lambda$handleShortcut$4(mainActivity);
                return;
            case 9:
                MainActivity.lambda$exportIcs$12(mainActivity);
                return;
            case 10:
                mainActivity.onCommandApplied();
                return;
            case 11:
                mainActivity.onCommandApplied();
                return;
            case 12:
                mainActivity.onCommandApplied();
                return;
            default:
                mainActivity.refreshTimetableTab();
                return;
        }
    }

    public SettingsTab$$ExternalSyntheticLambda9(MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
    }
}
