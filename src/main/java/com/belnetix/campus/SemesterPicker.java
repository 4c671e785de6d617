/*
 * Shows a dialog of stored semester archives as capsule chips in a flow layout. Tapping a chip
 * switches the active semester, and a long press followed by a drag reorders the chips. A long
 * press released without moving asks to delete that semester, and a separate button creates a new
 * one. The list semesterEntries is reloaded on every show(), and its index i always matches child
 * i of semesterFlow; the click, long-click and touch handlers rely on that match. The long-click
 * listener must set draggingSemesterId before the touch listener treats events as a drag, and
 * storage is written only on ACTION_UP after a move.
 */
package com.belnetix.campus;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belnetix.campus.data.SemesterArchive;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStats;
import com.belnetix.campus.view.FlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 学期切换弹窗。
 * 学期档案胶囊 —— 点击切换、长按拖动排序、长按不动松手删除。拖动中胶囊实时换位 + hint 文案提示，
 * 松手后才落盘 reorderSave（取消则不落盘）。
 */
final class SemesterPicker {

    /**
     * Restored whenever a drag ends, whether by release or cancel.
     */
    private static final String HINT_DEFAULT = "点击切换 · 长按拖动排序 · 长按不动松手删除";

    private final MainActivity activity;

    private AlertDialog dialog;
    private TextView pickerHint;
    private FlowLayout semesterFlow;
    /**
     * Swapped in place while dragging, so it can differ from the stored order until a release
     * saves it.
     */
    private List<SemesterArchive.Entry> semesterEntries;
    // 拖动排序：长按胶囊进拖动态，松手落盘
    private String draggingSemesterId;
    /**
     * On release, true means save the new order and false means offer deletion.
     */
    private boolean dragMoved;

    public SemesterPicker(MainActivity activity) {
        this.activity = activity;
    }

    public void show() {
        // Returning early keeps an open dialog and its drag state intact instead of stacking a
        // second dialog.
        if (dialog != null && dialog.isShowing()) return;
        semesterEntries = SemesterArchive.listSemesters(activity);
        semesterOrderChanged = false;
        draggingSemesterId = null;
        dragMoved = false;

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle("选择学期");

        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        float d = activity.getResources().getDisplayMetrics().density;
        // Converts dp to pixels: at density 2.0, pad is 36 px, so the top padding is 18 px.
        int pad = Math.round(18 * d);
        wrap.setPadding(pad, pad / 2, pad, pad);

        TextView hint = new TextView(activity);
        hint.setText(HINT_DEFAULT);
        hint.setTextSize(11.5f);
        hint.setTextColor(G.MUTE);
        wrap.addView(hint);
        pickerHint = hint;

        semesterFlow = new FlowLayout(activity);
        wrap.addView(semesterFlow);
        // Must run after semesterEntries is loaded and semesterFlow exists, because chips are
        // built from the list.
        rebuildSemesterChips();

        TextView newBtn = newCapsule("＋ 新建学期课表", false, G.INK);
        newBtn.setOnClickListener(v -> {
            dismissSemesterPicker();
            promptCreateSemester();
        });
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nlp.topMargin = Math.round(12 * d);
        newBtn.setLayoutParams(nlp);
        wrap.addView(newBtn);

        ScrollView sv = new ScrollView(activity);
        sv.addView(wrap);
        b.setView(sv);
        b.setNegativeButton("取消", null);
        dialog = b.create();
        dialog.show();
    }

    /** 关闭学期弹窗（切换/新建/删除后调用） */
    private void dismissSemesterPicker() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    // 切换激活学期：更新 active 指针、同步镜像并重置"今天在第几周"。
    // 起始日为合法周一则按今天推算周次；否则回退到该学期课表最忙周。
    private void switchToSemester(String id) {
        Timetable t = SemesterArchive.loadSemester(activity, id);
        // If the id cannot be loaded, nothing changes, even though the caller has already closed
        // the picker.
        if (t == null) return;
        SemesterArchive.setActiveSemester(activity, id);
        SemesterArchive.syncActiveMirror(activity, id);
        // 按新起始日推出当前周次；无合法起始日则落到课表最忙周
        String startMonday = WeekMath.normalizeToMonday(t.semester.startDate);
        if (!startMonday.isEmpty()) {
            int span = WeekMath.openWeekSpan(startMonday);
            Prefs.setCurrentWeek(activity, WeekMath.currentWeek(startMonday, span));
        } else {
            Prefs.setCurrentWeek(activity, TimetableStats.busiestWeek(t));
        }
        activity.refreshTimetableTab();
        Toast.makeText(activity, "已切换到 " + t.semester.name, Toast.LENGTH_SHORT).show();
    }

    private void promptCreateSemester() {
        EditText input = new EditText(activity);
        input.setHint("如 2025-2026 学年第1学期");
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad / 2, pad, pad / 2);
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle("新建学期课表");
        b.setMessage("学期第一周默认为今天，可稍后在「课表设置」修改。");
        b.setView(input);
        b.setNegativeButton("取消", null);
        b.setPositiveButton("创建", (dd, ww) -> {
            String name = input.getText().toString().trim();
            Timetable created = SemesterArchive.createCustomSemester(activity, name);
            // 新建即变为激活学期，周次定位到第 1 周
            Prefs.setCurrentWeek(activity, 1);
            activity.refreshTimetableTab();
            Toast.makeText(activity, "已创建并切换：" + created.semester.name, Toast.LENGTH_SHORT).show();
        });
        b.show();
    }

    /** 构建一个学期档案胶囊（点击切换 / 长按拖动排序或删除）。 */
    private View buildSemesterChip(SemesterArchive.Entry e, String activeId) {
        boolean active = e.id.equals(activeId);
        // For example, a custom entry with 8 courses reads as its display name followed by "（自定义）
        // · 8 门".
        String label = e.displayName() + (e.custom ? "（自定义）" : "") + " · " + e.courseCount + " 门";
        // For an active chip, newCapsule replaces this text color with G.CARD.
        TextView chip = newCapsule(label, active, active ? G.INK : G.SUB2);
        if (e.id.equals(draggingSemesterId)) chip.setAlpha(0.55f); // 拖动中的胶囊视觉下沉
        // 点击 = 切换激活学期
        chip.setOnClickListener(v -> {
            if (draggingSemesterId != null) return; // 拖动态不触发点击
            // The position is read when the click happens, not captured when the chip is built,
            // because drag swaps change which entry each chip shows.
            int pos = semesterFlow.indexOfChild(v);
            if (pos < 0 || pos >= semesterEntries.size()) return;
            dismissSemesterPicker();
            switchToSemester(semesterEntries.get(pos).id);
        });
        // 长按 = 进入拖动排序态：拖动中换位，松手后落盘；长按后不拖且松手 = 删除档案。
        // touch 监听器只在拖动态处理事件。
        chip.setOnLongClickListener(v -> {
            // Allows only one drag at a time.
            if (draggingSemesterId != null) return false;
            int pos = semesterFlow.indexOfChild(v);
            if (pos < 0 || pos >= semesterEntries.size()) return false;
            draggingSemesterId = semesterEntries.get(pos).id;
            dragMoved = false;
            chip.setAlpha(0.55f);
            chip.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            SemesterArchive.Entry dragging = semesterById(draggingSemesterId);
            if (dragging != null && pickerHint != null) {
                pickerHint.setText("已抓起「" + dragging.displayName() + "」：拖到其他胶囊交换位置，原地松手删除");
                pickerHint.setTextColor(G.INK);
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
        chip.setOnTouchListener((v, ev) -> {
            // Returning false lets normal view handling detect clicks and long presses.
            if (draggingSemesterId == null) return false; // 不在拖动态：交给 click/longClick
            switch (ev.getActionMasked()) {
                case android.view.MotionEvent.ACTION_MOVE: {
                    // Recomputed on every move because each swap shifts the dragged entry. With
                    // [A,B,C] and B dragged over child 2, the list becomes [A,C,B], and the next
                    // move sees from = 2.
                    int from = semesterIndexOf(draggingSemesterId);
                    int to = capsuleIndexUnder(ev.getRawX(), ev.getRawY());
                    // Chip views never move. Swapping the entries and relabeling in place makes
                    // the dragged label appear under the finger.
                    if (from >= 0 && to >= 0 && to != from) {
                        java.util.Collections.swap(semesterEntries, from, to); // 实时换位
                        dragMoved = true;
                        semesterOrderChanged = true;
                        refreshChipVisualsInPlace(); // 就地刷新标签，不换实例
                    }
                    return true;
                }
                case android.view.MotionEvent.ACTION_UP:
                case android.view.MotionEvent.ACTION_CANCEL: {
                    // Both values are copied before the shared state is cleared, because the reset
                    // has to happen for both UP and CANCEL.
                    boolean moved = dragMoved;
                    final String dragId = draggingSemesterId;
                    draggingSemesterId = null;
                    dragMoved = false;
                    v.setAlpha(1f);
                    if (pickerHint != null) {
                        pickerHint.setText(HINT_DEFAULT);
                        pickerHint.setTextColor(G.MUTE);
                    }
                    // On CANCEL, neither saving nor deletion happens; the stored order is reloaded
                    // and the visuals are reset.
                    if (ev.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
                        if (moved) {
                            persistSemesterOrder(); // 只有松手才落盘，取消不落盘
                        } else {
                            // Returns before the rebuild. If deletion is confirmed,
                            // onDeleteConfirmed reopens the picker, which builds new chips.
                            if (dragId != null) confirmDeleteSemester(semesterById(dragId));
                            return true;
                        }
                    } else if (moved) {
                        semesterEntries = SemesterArchive.listSemesters(activity); // 取消：丢弃未落盘的换位
                    }
                    // New chips are created with alpha 1, because draggingSemesterId is already
                    // null.
                    rebuildSemesterChips(); // 恢复非拖动态视觉
                    return true;
                }
                default:
                    return false;
            }
        });
        return chip;
    }

    /**
     * Reset by show() and set by every swap made during a drag.
     */
    private boolean semesterOrderChanged; // 本次弹窗拖动排序是否换过位

    /** 把当前（拖动后的）内存顺序持久化到档案 index。 */
    private void persistSemesterOrder() {
        ArrayList<String> ids = new ArrayList<>();
        for (SemesterArchive.Entry e : semesterEntries) ids.add(e.id);
        // The id list follows the on-screen chip order.
        SemesterArchive.reorderSave(activity, ids);
    }

    /** 取屏幕坐标 x/y 下的胶囊下标（拖动中按指针命中测试换位），未命中返回 -1。 */
    private int capsuleIndexUnder(float rawX, float rawY) {
        // Children are tested in order, and the first hit wins. Bounds are compared in raw screen
        // coordinates, so scrolling does not matter. A chip at (100,400) that is 200×60 matches
        // (150,430), but not (300,430), because the right edge is exclusive. The new-semester
        // button is not a child of semesterFlow, so it is never matched.
        for (int i = 0; i < semesterFlow.getChildCount(); i++) {
            View c = semesterFlow.getChildAt(i);
            int[] loc = new int[2];
            c.getLocationOnScreen(loc);
            if (rawX >= loc[0] && rawX < loc[0] + c.getWidth()
                    && rawY >= loc[1] && rawY < loc[1] + c.getHeight()) return i;
        }
        return -1;
    }

    /** 按内存顺序就地刷新胶囊文案与样式，不换实例。 */
    private void refreshChipVisualsInPlace() {
        String activeId = SemesterArchive.activeSemesterId(activity);
        // Bounded by both counts, so a length mismatch cannot throw.
        for (int i = 0; i < semesterFlow.getChildCount() && i < semesterEntries.size(); i++) {
            // The cast holds because rebuildSemesterChips adds only TextViews made by newCapsule.
            TextView c = (TextView) semesterFlow.getChildAt(i);
            SemesterArchive.Entry e = semesterEntries.get(i);
            boolean active = e.id.equals(activeId);
            c.setText(e.displayName() + (e.custom ? "（自定义）" : "") + " · " + e.courseCount + " 门");
            c.setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            c.setTextColor(active ? G.CARD : G.SUB2);
            c.setBackground(capsuleBackground(active));
            c.setAlpha(e.id.equals(draggingSemesterId) ? 0.55f : 1f);
        }
    }

    private SemesterArchive.Entry semesterById(String id) {
        // Linear search by id; returns null when no entry matches.
        for (SemesterArchive.Entry e : semesterEntries) if (e.id.equals(id)) return e;
        return null;
    }

    private int semesterIndexOf(String id) {
        for (int i = 0; i < semesterEntries.size(); i++) {
            if (semesterEntries.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    /** 长按不动松手后的确认删除（带学期名+门数，不可恢复）。 */
    private void confirmDeleteSemester(SemesterArchive.Entry e) {
        // Null when the id no longer appears in the list.
        if (e == null) return;
        String label = e.displayName() + (e.custom ? "（自定义）" : "");
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle("删除学期");
        b.setMessage("删除「" + label + "」及其 " + e.courseCount + " 门课程？不可恢复。");
        b.setNegativeButton("取消", null);
        b.setPositiveButton("删除", (dd, ww) -> onDeleteConfirmed(e, label));
        b.show();
    }

    private void onDeleteConfirmed(SemesterArchive.Entry e, String label) {
        // Read before deleting, because deletion may change the active id.
        boolean wasActive = e.id.equals(SemesterArchive.activeSemesterId(activity));
        // 提前取一个备用目标（排第一的非自身档），删除后若删掉的是激活档就切过去
        String fallback = "";
        // The first other entry in the current memory order is chosen. With [A,B,C], deleting A
        // falls back to B. Deleting the only entry leaves fallback empty, so no switch happens.
        for (SemesterArchive.Entry other : semesterEntries) {
            if (!other.id.equals(e.id)) { fallback = other.id; break; }
        }
        // On failure, nothing else is touched and the picker stays as it is.
        if (!SemesterArchive.deleteSemester(activity, e.id)) {
            Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
            return;
        }
        if (wasActive && !fallback.isEmpty()) switchToSemester(fallback);
        activity.refreshTimetableTab();
        Toast.makeText(activity, "已删除：" + label, Toast.LENGTH_SHORT).show();
        // 重开弹窗刷新胶囊列表
        dismissSemesterPicker();
        // Reopening reloads semesterEntries from the archive, so the deleted entry disappears.
        show();
    }

    private void rebuildSemesterChips() {
        // Throws away the old chips and their listeners. The new chips pick up the current drag
        // state for their alpha.
        semesterFlow.removeAllViews();
        String activeId = SemesterArchive.activeSemesterId(activity);
        for (int i = 0; i < semesterEntries.size(); i++) {
            semesterFlow.addView(buildSemesterChip(semesterEntries.get(i), activeId));
        }
    }

    /** 胶囊样式：圆角 6；激活=墨底白字+粗，否则透明底描边。 */
    private TextView newCapsule(String text, boolean active, int textColor) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(13.5f);
        tv.setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        tv.setTextColor(textColor);
        float d = activity.getResources().getDisplayMetrics().density;
        int padH = Math.round(16 * d);
        int padV = Math.round(9 * d);
        tv.setPadding(padH, padV, padH, padV);
        // Ink background with card-colored text, overriding the textColor argument.
        if (active) tv.setTextColor(G.CARD);
        tv.setBackground(capsuleBackground(active));
        return tv;
    }

    private GradientDrawable capsuleBackground(boolean active) {
        float d = activity.getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        // Corner radius is 6 dp, scaled by density.
        bg.setCornerRadius(6 * d);
        if (active) {
            bg.setColor(G.INK);
        } else {
            bg.setColor(android.graphics.Color.TRANSPARENT);
            // The stroke is at least 1 px on any density.
            bg.setStroke(Math.max(1, Math.round(d)), G.STROKE);
        }
        return bg;
    }
}
