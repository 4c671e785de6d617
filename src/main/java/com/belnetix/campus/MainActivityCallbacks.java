/*
 * One object implements five listener interfaces and forwards each callback, with its argument, to
 * the MainActivity it holds. The classId fixed at construction changes the target only in
 * onTabSelected and onPick. The other callbacks ignore classId. One class can therefore stand in
 * for several distinct handlers, with the caller choosing which interface to register it under.
 */
package com.belnetix.campus;

import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.view.WeekDialView;

public final /* synthetic */ class MainActivityCallbacks implements CommandUi.Editor, GaugeMenu.OnPick, CapsuleDock.OnTabSelectedListener, WeekDialView.OnWeekPicked, TimetableView.OnVerticalScrollListener {
    /**
     * Fixed at construction. onTabSelected singles out 3 and onPick singles out 0, and every other
     * value goes to the default branch.
     */
    public final /* synthetic */ int classId;
    public final /* synthetic */ MainActivity activity;

    public /* synthetic */ MainActivityCallbacks(MainActivity mainActivity, int id) {
        this.classId = id;
        this.activity = mainActivity;
    }

    @Override // com.belnetix.campus.TimetableView.OnVerticalScrollListener
    public final void onVerticalScrollEnd() {
        MainActivity.$r8$lambda$1scIg2GSZf8Nw84QKk4a0klnKDw(this.activity);
    }

    @Override // com.belnetix.campus.CapsuleDock.OnTabSelectedListener
    public final void onTabSelected(int i) {
        // classId 3 sends the tab index to one MainActivity handler. Any other classId, including
        // 0, sends it to the second handler.
        switch (this.classId) {
            case 3:
                MainActivity.$r8$lambda$Jq2x0GL_wKDvHihK5EaRHIi2OWA(this.activity, i);
                return;
            default:
                MainActivity.$r8$lambda$UZ02b80U9MJgMub7Udrv60GYURk(this.activity, i);
                return;
        }
    }

    @Override // com.belnetix.campus.view.WeekDialView.OnWeekPicked
    public final void onPicked(int i) {
        MainActivity.$r8$lambda$Had4gKJfnccgXshVY3q0QD4LMGU(this.activity, i);
    }

    @Override // com.belnetix.campus.GaugeMenu.OnPick
    public final void onPick(String str) {
        switch (this.classId) {
            case 0:
                MainActivity.$r8$lambda$VstfTeJfPc_wwyzDud_SLrVu5GE(this.activity, str);
                return;
            default:
                MainActivity.$r8$lambda$_OFOrcPA8m8JGayBcYld0cRFjXM(this.activity, str);
                return;
        }
    }

    @Override // com.belnetix.campus.CommandUi.Editor
    public final void open(Timetable.Course course, Timetable.Session session) {
        // Both branches call openCourseEditor with the same arguments, so classId has no effect on
        // the result here.
        switch (this.classId) {
            case 1:
                this.activity.openCourseEditor(course, session);
                return;
            default:
                this.activity.openCourseEditor(course, session);
                return;
        }
    }
}
