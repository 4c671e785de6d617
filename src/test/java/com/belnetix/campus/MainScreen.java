/*
 * Shared helpers for MainActivity tests. seed stores a two-course timetable whose term starts this
 * Monday, and start launches the activity and idles the main looper. The touch helpers build
 * MotionEvent sequences and send them straight to a view. cell turns a day and section into pixel
 * coordinates from fixed layout sizes, which tests pass to tap and swipe. dialog, button and item
 * act on the latest showing AlertDialog, menu acts on the latest popup window, and text and find
 * search a view tree depth-first. downTime and eventTime are static, so each gesture must start
 * with ACTION_DOWN and gestures must not interleave.
 */
package com.belnetix.campus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** 主界面测试的手：存课表、启动、点按 / 长按 / 滑动、点弹窗和浮层菜单。 */
final class MainScreen {

    /** 本次测试的 App（每个测试一个新的）。 */
    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private MainScreen() {}

    /** 本周一开学（今天是第 1 周）：周一 1-2 节第 1 周上「高数」，第 2 周上「英语」。 */
    static void seed() {
        Timetable t = new Timetable();
        t.semester = new Timetable.Semester("t1", "测试学期",
                WeekMath.normalizeToMonday(WeekMath.todayDateLabel()), 20);
        t.courses.add(course("math", "高数", 1));
        t.courses.add(course("eng", "英语", 2));
        TimetableStore.save(ctx(), t);
    }

    /**
     * Only endSection and one week are set. The tests find these sessions at Monday section 1, so
     * they rely on Session's defaults for the day and start section.
     */
    private static Timetable.Course course(String key, String name, int week) {
        Timetable.Course c = new Timetable.Course();
        c.key = key;
        c.name = name;
        Timetable.Session s = new Timetable.Session();
        s.endSection = 2;
        s.weeks.add(week);
        c.sessions.add(s);
        return c;
    }

    static MainActivity start(Intent intent) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling after setup lets work posted during startup run before the test acts.
        idle();
        return a;
    }

    static MainActivity start() {
        return start(new Intent(ctx(), MainActivity.class));
    }

    static void idle() {
        // Advances the main looper clock by one second and runs any tasks that fall due, including
        // delayed callbacks such as long-press detection.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static long downTime, eventTime;

    /** 一串触摸事件：按下时记时，之后每个事件至少晚 10ms。 */
    static void touch(View v, int action, float x, float y) {
        // Every event after the down comes at least 10 ms after the previous one, even when the
        // clock hasn't moved, so event times always increase.
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = eventTime = now;
        else eventTime = Math.max(now, eventTime + 10);
        MotionEvent e = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // obtain draws from a pool, so the event is recycled once dispatch returns.
        e.recycle();
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    static void longPress(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        // The one-second idle between down and up passes the default long-press timeout, so the
        // long press fires before release.
        idle();
        touch(v, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** 横着拖 dx 像素后松手。 */
    static void swipe(View v, float x, float y, float dx) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        // Ten evenly spaced moves, then a release at the full offset. For example, dx = -540 moves
        // -54 pixels each step.
        for (int i = 1; i <= 10; i++) touch(v, MotionEvent.ACTION_MOVE, x + dx * i / 10, y);
        touch(v, MotionEvent.ACTION_UP, x + dx, y);
        idle();
    }

    /** 课表格子 (星期, 节次) 的中心，按 TimetableView 的格局：38dp 时间列、46dp 表头、58dp 一节。 */
    static float[] cell(View grid, int day, int section) {
        // Layout: a 38dp time column, then displayDays equal columns, with a 46dp header above
        // 58dp rows. Day 1, section 1 lands at x = 38dp + colW/2 and y = 46dp + 29dp.
        float dp = grid.getResources().getDisplayMetrics().density;
        float colW = (grid.getWidth() - 38 * dp) / Prefs.displayDays(ctx());
        return new float[]{38 * dp + (day - .5f) * colW, 46 * dp + (section - .5f) * 58 * dp};
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null if the latest dialog isn't an AlertDialog or isn't showing. button and item
        // then throw a NullPointerException.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static void button(int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE.
        dialog().getButton(which).performClick();
        idle();
    }

    static void item(int index) {
        android.widget.ListView list = dialog().getListView();
        // Builds the row view from the adapter and reports a click with position and id both equal
        // to index, which reaches the dialog's item listener.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle();
    }

    /** 最近弹出的 GaugeMenu 里点一项。 */
    static void menu(String label) {
        View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView();
        ((View) text(root, label).getParent()).performClick();
        idle();
    }

    /** root 下文字含 s 的第一个 TextView，没有为 null。 */
    static TextView text(View root, String s) {
        // A pre-order search, so the first match in layout order wins. Matching is by substring,
        // so a short s can hit a longer label first.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = text(((ViewGroup) root).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** root 下某类的第一个 View。 */
    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }
}
