/*
 * Tests the 设置 tab by driving it as a user would, through dock taps, row clicks, dialog buttons
 * and picker rows. It then checks both the screen and the stores the choices are saved in: Prefs,
 * Schools, TargetStore, and the timetable, grade and schedule stores. Its static helpers are
 * shared with other tests: openSettings starts the activity and lands on the settings root, while
 * click, press, segment and tapDock each idle the main looper after acting. dialog means the most
 * recent dialog and fails unless it is showing, so the helpers built on it act on whichever dialog
 * is on top.
 */
package com.belnetix.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belnetix.campus.data.Grades;
import com.belnetix.campus.data.GradesStore;
import com.belnetix.campus.data.SchoolProfile;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The 设置 tab as a user reaches it through the dock: its pages, theme, icon, school, targets, data. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Kept as a field so a test can call app.get() after a theme change and tell whether the
     * activity was recreated.
     */
    private ActivityController<MainActivity> app;

    /** Starts the app from the launcher and taps 设置 in the dock. */
    static MainActivity openSettings(ActivityController<MainActivity> c) {
        // setup() runs create, start and resume; the looper is idled before the dock tap so work
        // posted during startup has already run.
        MainActivity main = c.setup().get();
        ShadowLooper.idleMainLooper();
        tapDock(main, 2);
        assertTrue(shown(main, R.id.settings_page_root));
        return main;
    }

    /** A finger down and up on the dock's slot (0 课表, 1 拦截, 2 设置). */
    static void tapDock(Activity a, int slot) {
        View dock = a.findViewById(R.id.text_dock);
        // The dock is split into three equal slots and the tap lands at the centre of one: x is
        // width × (2·slot+1)/6, so on a 600 px dock slot 2 gives 500 px, and y is half the height.
        float x = dock.getWidth() * (2 * slot + 1) / 6f, y = dock.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        dock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at the same point form a tap.
        dock.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails the test if no dialog was shown or the latest one has been dismissed, so a helper
        // never acts on a closed dialog.
        assertTrue(d != null && d.isShowing());
        return (AlertDialog) d;
    }

    /** Presses a button of the dialog on top. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The view of the given type under root after skipping that many others, in tree order. */
    static <T extends View> T find(View root, Class<T> type, int skip) {
        // The skip count is wrapped in a one-element array so every recursive call shares and
        // decrements the same counter.
        return find(root, type, new int[]{skip});
    }

    private static <T extends View> T find(View v, Class<T> type, int[] left) {
        // Pre-order: a node is tested before its children. The post-decrement compares first and
        // then counts the match, so with skip 1 the first match is passed over and the second one
        // is returned.
        if (type.isInstance(v) && left[0]-- == 0) return type.cast(v);
        // The loop runs only for ViewGroups and stops at the first child subtree that returns a
        // match; null means fewer than skip+1 matches exist.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = find(((ViewGroup) v).getChildAt(i), type, left);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void settingsTabOpensEachPageAndBack() {
        app = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = openSettings(app);
        assertFalse(shown(main, R.id.timetable_view));
        // Each row holds the entry row, the page it opens, and that page's back button.
        int[][] pages = {
                {R.id.row_settings_timetable_page, R.id.settings_page_timetable, R.id.btn_settings_back_tt},
                {R.id.row_settings_widget_page, R.id.settings_page_widget, R.id.btn_settings_back_widget},
                {R.id.row_settings_general_page, R.id.settings_page_general, R.id.btn_settings_back_general}};
        for (int[] p : pages) {
            click(main, p[0]);
            assertTrue(shown(main, p[1]));
            assertFalse(shown(main, R.id.settings_page_root));
            click(main, p[2]);
            assertTrue(shown(main, R.id.settings_page_root));
            assertFalse(shown(main, p[1]));
        }
        // The back key leaves a sub-page for the root first, and only then the app.
        click(main, R.id.row_settings_general_page);
        // The first back press only closes the sub-page, so the activity must not be finishing
        // yet.
        main.onBackPressed();
        assertTrue(shown(main, R.id.settings_page_root));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Taps the index-th segment of a segmented picker on the settings page. */
    static void segment(Activity a, int boxId, int index) {
        ((ViewGroup) a.findViewById(boxId)).getChildAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void nightModeAndThemeRecreateWithTheChoiceKept() {
        app = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = openSettings(app);
        click(main, R.id.row_settings_general_page);
        assertFalse(G.NIGHT);

        // Index 2 of the night-mode picker stores 2 and recreates the activity, so app.get() now
        // returns a new instance.
        segment(main, R.id.seg_night_mode, 2);
        MainActivity dark = app.get();
        assertNotSame(main, dark);
        assertEquals(2, Prefs.nightMode(ctx));
        assertTrue(G.NIGHT);
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                dark.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // Back on the page the switch was made from.
        assertTrue(shown(dark, R.id.settings_page_general));

        // Index 1 of the theme picker stores THEME_GLASS and recreates the activity again; the
        // night choice carries over.
        segment(dark, R.id.seg_theme, 1);
        MainActivity glass = app.get();
        assertNotSame(dark, glass);
        assertEquals(G.THEME_GLASS, Prefs.theme(ctx));
        assertTrue(G.GLASS);
        assertTrue(G.NIGHT);
        assertTrue(shown(glass, R.id.settings_page_general));

        // The choice in use again changes nothing.
        segment(glass, R.id.seg_theme, 1);
        segment(glass, R.id.seg_night_mode, 2);
        assertSame(glass, app.get());
    }

    private int aliasState(String alias) {
        // Reads the enabled state of the launcher alias named by the suffix, which is what the
        // icon chooser writes through PackageManager.
        return ctx.getPackageManager().getComponentEnabledSetting(
                new ComponentName(ctx, "com.belnetix.campus." + alias));
    }

    @Test
    public void appIconChooserEnablesTheChosenAlias() {
        app = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = openSettings(app);
        click(main, R.id.row_settings_general_page);
        ViewGroup box = main.findViewById(R.id.box_app_icon);
        assertEquals(2, box.getChildCount());

        // Choosing an icon enables its alias and disables the alias that was in use before.
        box.getChildAt(1).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState("LauncherArt"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState("LauncherPear"));
        assertEquals("art", Prefs.appIcon(ctx));
        assertEquals("应用图标：大肥鱼，已选", box.getChildAt(1).getContentDescription());

        // Five quick taps on the icon in use bring out the hidden one.
        for (int i = 0; i < 5; i++) box.getChildAt(1).performClick();
        // The hidden choice appears as a third child of the same box.
        assertEquals(3, box.getChildCount());
        box.getChildAt(2).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState("LauncherBenben"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState("LauncherArt"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState("LauncherPear"));
    }

    /** Taps the picker row whose title starts with the given text. */
    static void pickRow(AlertDialog picker, String title) {
        // Rows are String[] items whose first element is the title. Matching is by prefix, so a
        // title with extra text after it still matches.
        ListView list = find(picker.getWindow().getDecorView(), ListView.class, 0);
        for (int i = 0; i < list.getCount(); i++) {
            if (((String[]) list.getItemAtPosition(i))[0].startsWith(title)) {
                // A null view is passed; the row index serves as both position and id.
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No row started with the text, so the test stops here and names the title it looked for.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void builtInAndCustomSchoolsCanBeChosen() {
        app = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = openSettings(app);
        TextView sub = main.findViewById(R.id.tv_settings_school_sub);
        assertTrue(sub.getText().toString().startsWith("东华理工大学 · "));

        click(main, R.id.row_settings_school);
        AlertDialog picker = dialog();
        find(picker.getWindow().getDecorView(), EditText.class, 0).setText("示例理工");
        // A built-in school is applied on the tap with no confirm step: the picker closes, a toast
        // names the school, and the subtitle is redrawn.
        pickRow(picker, "示例理工大学");
        assertFalse(picker.isShowing());
        assertEquals("sample-zf", Schools.current(ctx).id);
        assertEquals("已切换到 示例理工大学", ShadowToast.getTextOfLatestToast());
        assertTrue(sub.getText().toString().startsWith("示例理工大学 · 正方教务"));
        assertFalse(shown(main, R.id.row_settings_campus));

        // A custom school: an empty address is refused and changes nothing.
        click(main, R.id.row_settings_school);
        pickRow(dialog(), "手动输入教务网址");
        AlertDialog custom = dialog();
        // The second EditText is the address field, and it starts empty for a custom school.
        assertEquals("", find(custom.getWindow().getDecorView(), EditText.class, 1).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("网址不对，请检查一下", ShadowToast.getTextOfLatestToast());
        assertEquals("sample-zf", Schools.current(ctx).id);

        click(main, R.id.row_settings_school);
        pickRow(dialog(), "手动输入教务网址");
        custom = dialog();
        View form = custom.getWindow().getDecorView();
        find(form, EditText.class, 0).setText("示例学院");
        // A pasted login-page address is reduced to the system base: https is added as the scheme
        // and the path is cut after /jwglxt/, as the jwBase assertion shows.
        find(form, EditText.class, 1).setText("jw.example.edu.cn/jwglxt/xtgl/login_slogin.html");
        // The second vendor radio button selects the vendor the assertions expect, ZHENGFANG.
        find(form, RadioButton.class, 1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        SchoolProfile now = Schools.current(ctx);
        assertTrue(now.isCustom());
        assertEquals("示例学院", now.name);
        assertEquals(SchoolProfile.Vendor.ZHENGFANG, now.vendor);
        assertEquals("https://jw.example.edu.cn/jwglxt/", now.jwBase);
        assertTrue(sub.getText().toString().startsWith("示例学院 · 正方教务"));
        // After saving, another dialog is on top; its positive button opens the site in
        // WebShellActivity.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WebShellActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void targetsEditorSavesAnEdit() {
        app = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = openSettings(app);
        click(main, R.id.row_settings_general_page);
        click(main, R.id.btn_edit_targets);
        // Robolectric records the started intent instead of launching it, so the editor is built
        // by hand from the recorded intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        TargetEditActivity edit = Robolectric.buildActivity(TargetEditActivity.class, open).setup().get();
        ViewGroup rows = edit.findViewById(R.id.edit_container);
        assertEquals(3, rows.getChildCount());
        // The first entry's delete button is disabled, so that entry cannot be removed.
        assertFalse(rows.getChildAt(0).findViewById(R.id.btn_del).isEnabled());
        ((EditText) rows.getChildAt(1).findViewById(R.id.edit_title)).setText("  我的课表 ");

        // Leaving with an unsaved edit asks first.
        edit.onBackPressed();
        assertEquals("未保存修改", shadowOf(dialog()).getTitle());
        // Dismissing the prompt without choosing leaves the editor open with the edit kept.
        dialog().dismiss();
        assertFalse(edit.isFinishing());

        // An added entry left without a path is dropped on save.
        click(edit, R.id.btn_add);
        assertEquals(4, rows.getChildCount());
        // Saving trims the title and drops the blank added row: 4 rows are on screen, 3 are saved.
        click(edit, R.id.btn_save);
        assertTrue(edit.isFinishing());
        assertEquals("已保存，共 3 项", ShadowToast.getTextOfLatestToast());
        List<TargetStore.Target> saved = TargetStore.load(ctx);
        assertEquals(3, saved.size());
        assertEquals("我的课表", saved.get(1).title);

        // 重置 brings back the shipped entries.
        click(main, R.id.btn_reset_targets);
        assertEquals("课表查询", TargetStore.load(ctx).get(1).title);
    }

    @Test
    public void clearLocalDataEmptiesTheStores() throws Exception {
        // The stores are filled before the activity starts so the summary row reads them when it
        // is first shown.
        Timetable t = new Timetable();
        Timetable.Course math = new Timetable.Course();
        math.key = "math";
        math.name = "高等数学";
        math.sessions.add(new Timetable.Session());
        t.courses.add(math);
        assertTrue(TimetableStore.save(ctx, t));
        assertTrue(GradesStore.save(ctx, Grades.fromJson(
                "{\"semesters\":[{\"id\":\"2025-2026-1\",\"courses\":[{\"name\":\"高等数学\",\"score\":\"90\"}]}]}")));
        ScheduleSettings times = ScheduleSettingsStore.load(ctx);
        times.firstClassStart = "08:30";
        assertTrue(ScheduleSettingsStore.save(ctx, times));
        Prefs.setLastSyncTime(ctx, "03-01 08:00");

        app = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = openSettings(app);
        click(main, R.id.row_settings_timetable_page);
        TextView data = main.findViewById(R.id.tv_settings_data_summary);
        // The summary joins both course counts and the last sync time with " · " separators.
        assertEquals("本地课表：1 门  ·  本地成绩：1 门  ·  更新于 03-01 08:00", data.getText().toString());
        click(main, R.id.btn_settings_back_tt);
        click(main, R.id.row_settings_general_page);
        click(main, R.id.btn_clear_local_data);
        // Cancelling the confirm leaves every store as it was.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(TimetableStore.load(ctx).courses.isEmpty());

        click(main, R.id.btn_clear_local_data);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TimetableStore.load(ctx).courses.isEmpty());
        assertEquals(0, GradesStore.load(ctx).totalCourseCount());
        // Clearing puts the schedule settings back to their defaults, so the first class start
        // reads 08:00 again. The sync time becomes empty, which drops the 更新于 part from the
        // summary.
        assertEquals("08:00", ScheduleSettingsStore.load(ctx).firstClassStart);
        assertEquals("", Prefs.lastSyncTime(ctx));
        assertEquals("本地课表：0 门  ·  本地成绩：0 门", data.getText().toString());
        assertEquals("本地数据已清空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reminderAndGradeNoticeSwitchesKeepTheChoice() {
        app = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = openSettings(app);
        click(main, R.id.row_settings_timetable_page);
        TextView sub = main.findViewById(R.id.tv_class_remind_sub);
        assertEquals("提前 10 分钟通知课程和教室", sub.getText().toString());

        // The row turns reminders on; once on, it asks how early.
        click(main, R.id.row_class_remind);
        assertTrue(Prefs.classRemind(ctx));
        // Once reminders are on, the subtitle gains a suffix warning that notifications are off
        // and reminders would not arrive.
        assertTrue(sub.getText().toString().endsWith(" · 通知被关了，收不到"));
        click(main, R.id.row_class_remind);
        ListView leads = dialog().getListView();
        // Position 2 of the lead list is 15 minutes; it is saved and shown in the subtitle.
        leads.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(15, Prefs.classRemindLead(ctx));
        assertTrue(sub.getText().toString().startsWith("提前 15 分钟"));

        click(main, R.id.btn_settings_back_tt);
        click(main, R.id.row_settings_general_page);
        // Grade notices start on, and one click on the switch turns them off.
        assertTrue(Prefs.gradeNotify(ctx));
        click(main, R.id.switch_grade_notify);
        assertFalse(Prefs.gradeNotify(ctx));
    }
}
