/*
 * A single View.OnClickListener routes each click to one of thirty static MainActivity handlers,
 * passing the activity and the clicked view. The classId given at construction picks the handler.
 * Each value from 0 through 28 has its own target, and every other value, including negative ones,
 * falls into the default branch. The mapping from number to handler exists only in this switch.
 * Code that creates these listeners with a given id and this switch must therefore be changed
 * together, or a click silently runs a different handler.
 */
package com.belnetix.campus;

import android.view.View;

public final /* synthetic */ class MainActivityClickHandler implements View.OnClickListener {
    /**
     * Set once by the creator and never changed, so a given instance always calls the same
     * handler.
     */
    public final /* synthetic */ int classId;
    /**
     * Held for the listener's whole lifetime, so a view that keeps this listener also keeps the
     * activity reachable.
     */
    public final /* synthetic */ MainActivity activity;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Each case returns right after its call, so exactly one handler runs per click. For
        // example, classId 5 runs the sixth handler listed, while classId 29 and classId 100 both
        // reach the default one.
        switch (this.classId) {
            case 0:
                MainActivity.$r8$lambda$diTKduZ9oeThjUK3V06X5WG2K1w(this.activity, view);
                return;
            case 1:
                MainActivity.$r8$lambda$Oj5LKBKIpy7mpSy0podZLVvUccU(this.activity, view);
                return;
            case 2:
                MainActivity.$r8$lambda$NrZQyFGiKT2R_3ZxRCZ8PRrMRX8(this.activity, view);
                return;
            case 3:
                MainActivity.$r8$lambda$tgwcATcFy87_wQs3QMGrAKuBqcg(this.activity, view);
                return;
            case 4:
                MainActivity.$r8$lambda$K7w94kPajT0E3pxNWg4txN0vTK4(this.activity, view);
                return;
            case 5:
                MainActivity.$r8$lambda$YKp47SMZ4OVXttAGMC6dHLKNEN8(this.activity, view);
                return;
            case 6:
                MainActivity.$r8$lambda$whuX4ncWRSCYEh__o_DOX7DhsU8(this.activity, view);
                return;
            case 7:
                MainActivity.$r8$lambda$VGa52YOvyqxR2_rUSoNXESWX_OY(this.activity, view);
                return;
            case 8:
                MainActivity.$r8$lambda$Lg31TNkPuMESN8rNFdLMgEfXVo4(this.activity, view);
                return;
            case 9:
                MainActivity.$r8$lambda$wK0zgK5htAsguHeYJxD6Kc7b6Lo(this.activity, view);
                return;
            case 10:
                MainActivity.$r8$lambda$ZYPGxtWW_Ib8VU7KDzejTJWxfuc(this.activity, view);
                return;
            case 11:
                MainActivity.$r8$lambda$qxYEvV_nT_9pjF66dJZQJoIb_bs(this.activity, view);
                return;
            case 12:
                MainActivity.$r8$lambda$vYtTvAnBm1nhcLMZCPPQQv93PzM(this.activity, view);
                return;
            case 13:
                MainActivity.$r8$lambda$ow4lWvpUwyD0rKh1ZX1jtMOROCA(this.activity, view);
                return;
            case 14:
                MainActivity.$r8$lambda$w_lPhMpQwDpw0y1HIBWeQszLl9M(this.activity, view);
                return;
            case 15:
                MainActivity.$r8$lambda$TbCfreDlZ_EZEuj6clGzobgSucg(this.activity, view);
                return;
            case 16:
                MainActivity.$r8$lambda$Z_bJDd8wJETQI9rYy_6Llujv7iA(this.activity, view);
                return;
            case 17:
                MainActivity.$r8$lambda$AM8fKJN8WfWIKgCg5RT1Q_CrBGY(this.activity, view);
                return;
            case 18:
                MainActivity.$r8$lambda$yk2n5o6LPQYylMDwSwW5yrkHZfw(this.activity, view);
                return;
            case 19:
                MainActivity.$r8$lambda$mbqSeXZ0TXr8aWoPNApMAZJ8Aoo(this.activity, view);
                return;
            case 20:
                MainActivity.$r8$lambda$r_Y3LFHtmV90AeH1KDE2lP_66Zc(this.activity, view);
                return;
            case 21:
                MainActivity.$r8$lambda$j5J_6dkvIVCJt27hLb2PSGnb0CA(this.activity, view);
                return;
            case 22:
                MainActivity.$r8$lambda$BU3A742GCFYPmeQ5ubp1TZoJJOc(this.activity, view);
                return;
            case 23:
                MainActivity.$r8$lambda$AG_z3YP3Dmq74cS4_vUHWLqGLQ0(this.activity, view);
                return;
            case 24:
                MainActivity.$r8$lambda$dFoQ1AA2nPVy_i0YxkS_8vWMWwA(this.activity, view);
                return;
            case 25:
                MainActivity.$r8$lambda$dYwr13MhRtqzrilzArqHbBy11lE(this.activity, view);
                return;
            case 26:
                MainActivity.$r8$lambda$nnXHjV73BBTVtZCfaPy_3zMXmDA(this.activity, view);
                return;
            case 27:
                MainActivity.$r8$lambda$HypEn77Q_RHp6c9k176Z_jJHbVU(this.activity, view);
                return;
            case 28:
                MainActivity.$r8$lambda$cQ2R9_q8DKncdW7D557FmumhU5Q(this.activity, view);
                return;
            // Catches 29 and any value outside 0 to 28. An unexpected id still runs this handler
            // instead of doing nothing, which can hide a wrong id.
            default:
                MainActivity.$r8$lambda$FBR_AdCTygjjGl4Vwm_5l_MUDEk(this.activity, view);
                return;
        }
    }

    public /* synthetic */ MainActivityClickHandler(MainActivity mainActivity, int id) {
        this.classId = id;
        this.activity = mainActivity;
    }
}
