/*
 * A Runnable that performs one of several MainActivity follow-up steps, chosen by classId, when it
 * runs. Values 0, 2, 9 and 10, and any unlisted value, call onCommandApplied directly. Values 4, 7
 * and 8 share one static handler, and 1, 3, 5 and 6 each have their own.
 */
package com.belnetix.campus;

public final /* synthetic */ class MainActivityCommandTask implements Runnable {
    public final /* synthetic */ int classId;
    /**
     * Referenced until the task itself is dropped, so a task that is queued or delayed keeps the
     * activity reachable until then.
     */
    public final /* synthetic */ MainActivity activity;

    @Override // java.lang.Runnable
    public final void run() {
        // Many ids lead to the same work, so changing a shared target such as onCommandApplied
        // affects every id that reaches it. For example, classId 11 falls to the default and
        // behaves exactly like 0.
        switch (this.classId) {
            case 0:
                this.activity.onCommandApplied();
                return;
            case 1:
                MainActivity.$r8$lambda$zlCPKtIc5fMDGyLKXW8AlSeghXU(this.activity);
                return;
            case 2:
                this.activity.onCommandApplied();
                return;
            case 3:
                MainActivity.$r8$lambda$pBBKgtbq9E7vObBkpSYXdlCvev0(this.activity);
                return;
            case 4:
                MainActivity.$r8$lambda$1V_saFydWBFVKF64mfHwd_blXCY(this.activity);
                return;
            case 5:
                MainActivity.$r8$lambda$fXpoHOHLe_NbewZ_rscxmfZMQ2c(this.activity);
                return;
            case 6:
                MainActivity.$r8$lambda$yMUVudmUugKHniv91QcvMv_XBo0(this.activity);
                return;
            case 7:
                MainActivity.$r8$lambda$1V_saFydWBFVKF64mfHwd_blXCY(this.activity);
                return;
            case 8:
                MainActivity.$r8$lambda$1V_saFydWBFVKF64mfHwd_blXCY(this.activity);
                return;
            case 9:
                this.activity.onCommandApplied();
                return;
            case 10:
                this.activity.onCommandApplied();
                return;
            default:
                this.activity.onCommandApplied();
                return;
        }
    }

    public /* synthetic */ MainActivityCommandTask(MainActivity mainActivity, int id) {
        this.classId = id;
        this.activity = mainActivity;
    }
}
