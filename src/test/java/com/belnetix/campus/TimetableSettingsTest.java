/*
 * Walks through timetable settings, section times and course editing from the main screen in
 * Robolectric, then goes back to the main screen to check the grid. start() saves a one-course
 * semester beginning this week and builds MainActivity once, keeping its controller in app. open()
 * stops that activity and builds the next screen from the intent the main screen started; back()
 * requires that screen to have finished, then restarts and resumes the same main activity. The
 * grid is read through drawn(), which records text drawn onto a canvas, and through tapCell(),
 * which returns the edit intent a tap produces.
 */
package com.belnetix.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belnetix.campus.data.SemesterArchive;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** 课表设置、作息时间、课程编辑，都从主界面进去，改完回到主界面看课表。 */
@RunWith(RobolectricTestRunner.class)
public class TimetableSettingsTest {

    /**
     * One controller serves the whole test, so coming back from another screen restarts the same
     * MainActivity rather than building a new one.
     */
    private ActivityController<MainActivity> app;
    /** 开学的周一，即 start() 那一刻的本周一（跨午夜跑也以它为准）。 */
    private String monday;

    /** 导入过的学期：本周一开学，周二 1-2 节只在第 2 周上「英语」。 */
    private MainActivity start() {
        // The semester starts on this Monday, so the current week is 1 when the app opens and the
        // week-2-only session is inactive.
        monday = WeekMath.normalizeToMonday(WeekMath.todayDateLabel());
        Timetable t = new Timetable();
        t.semester = new Timetable.Semester("t1", "测试学期", monday, 20);
        Timetable.Course c = new Timetable.Course();
        c.key = "eng";
        c.name = "英语";
        Timetable.Session s = new Timetable.Session();
        s.dayOfWeek = 2;
        // Only endSection is set; the tests find this session by tapping section 1 on day 2.
        s.endSection = 2;
        s.weeks.add(2);
        c.sessions.add(s);
        t.courses.add(c);
        // Saved before the activity is built, so it loads this timetable on start.
        assertTrue(TimetableStore.save(MainScreen.ctx(), t));
        app = Robolectric.buildActivity(MainActivity.class).setup();
        MainScreen.idle();
        return app.get();
    }

    /** from 刚打开的界面：须是 cls，取出它的 intent。 */
    private static Intent started(Activity from, Class<?> cls) {
        // Takes the next started activity and fails if it is any other screen.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** 主界面打开了 cls：离开主界面，按那个 intent 启动它。 */
    private <T extends Activity> T open(Class<T> cls) {
        return open(started(app.get(), cls), cls);
    }

    private <T extends Activity> T open(Intent i, Class<T> cls) {
        // Pauses and stops the main activity first, as leaving it would, so back() can restart it.
        app.pause().stop();
        T a = Robolectric.buildActivity(cls, i).setup().get();
        MainScreen.idle();
        return a;
    }

    /** 那个界面已关，回到主界面。 */
    private MainActivity back(Activity closed) {
        assertTrue(closed.isFinishing());
        // Restart, start and resume replay returning to the main screen; idling then lets it show
        // the changed data.
        app.restart().start().resume();
        MainScreen.idle();
        return app.get();
    }

    private static void dock(MainActivity a, int slot) {
        View dock = a.findViewById(R.id.text_dock);
        // The dock is split into three equal slots, and (2 × slot + 1) / 6 of its width is a
        // slot's centre, for example 5/6 for slot 2. These tests use slot 0 for the grid and slot
        // 2 for settings.
        MainScreen.tap(dock, dock.getWidth() * (2 * slot + 1) / 6f, dock.getHeight() / 2f);
    }

    private static View grid(MainActivity a) {
        return a.findViewById(R.id.timetable_view);
    }

    /** 课表网格上写出的字：表头星期、节次号、每节起止时间。 */
    private static Set<String> drawn(MainActivity a) {
        View grid = grid(a);
        Set<String> out = new HashSet<>();
        // A canvas backed by a bitmap of the grid's size, whose four-argument String drawText
        // collects text instead of drawing it; other drawing still goes to the bitmap.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(),
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text);
            }
        });
        return out;
    }

    /** 点课表格子，返回它打开编辑页的 intent。 */
    private static Intent tapCell(MainActivity a, int day, int section) {
        float[] c = MainScreen.cell(grid(a), day, section);
        MainScreen.tap(grid(a), c[0], c[1]);
        return started(a, CourseEditActivity.class);
    }

    /** 滚轮往回拨一格，像手指往下拨。 */
    private static void turnBack(NumberPicker wheel) {
        int before = wheel.getValue();
        assertTrue(wheel.getHeight() > 0);
        // Scrolls one pixel at a time until the value changes and gives up after 1000 steps; the
        // height check above ensures the wheel was laid out.
        for (int i = 0; i < 1000 && wheel.getValue() == before; i++) wheel.scrollBy(0, 1);
    }

    @Test
    public void menuSettingsStartDateMovesTheWeek() {
        MainActivity main = start();
        main.findViewById(R.id.btn_more).performClick();
        MainScreen.menu("课表设置");
        TimetableSettingsActivity s = open(TimetableSettingsActivity.class);
        ((View) MainScreen.text(s.getWindow().getDecorView(), "作息时间").getParent().getParent())
                .performClick();
        // The 作息时间 row is clicked through its grandparent, and only the start of the schedule
        // screen is checked here.
        started(s, ScheduleSettingsActivity.class);

        // The same day a month earlier on the wheels; the screen takes that week's Monday.
        s.findViewById(R.id.tv_semester_start_value).performClick();
        MainScreen.idle();
        ViewGroup wheels = (ViewGroup) MainScreen.find(
                MainScreen.dialog().getWindow().getDecorView(), NumberPicker.class).getParent();
        // The dialog's wheels share one parent; child 1 is read as the month and child 0 as the
        // year.
        NumberPicker month = (NumberPicker) wheels.getChildAt(1);
        // Month value 0 is January: stepping back wraps to December, so the year wheel is stepped
        // back as well.
        boolean january = month.getValue() == 0;
        turnBack(month);
        if (january) turnBack((NumberPicker) wheels.getChildAt(0));
        MainScreen.button(DialogInterface.BUTTON_POSITIVE);
        // Saving writes the new date, and the settings screen then finishes.
        s.findViewById(R.id.btn_timetable_settings_save).performClick();
        main = back(s);

        // The expected start is one month back, moved to that week's Monday. For example,
        // 2026-01-12 gives 2025-12-12, a Friday, and so 2025-12-08.
        LocalDate first = LocalDate.parse(monday).minusMonths(1)
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        assertEquals(first.toString(), Prefs.semesterStartDate(main));
        assertEquals(first.toString(), SemesterArchive.loadSemester(main, "t1").semester.startDate);
        // The week number is the count of whole weeks from the new start to today, plus one, shown
        // with two digits; a start 5 weeks back reads 第 06 周.
        long week = ChronoUnit.WEEKS.between(first, LocalDate.now()) + 1;
        assertEquals(String.format("第 %02d 周", week),
                ((TextView) main.findViewById(R.id.tv_week_title)).getText().toString());
    }

    @Test
    public void settingsCardsChangeTheGridsTimesAndLayout() {
        MainActivity main = start();
        // 09:40 is among the section times drawn before anything is changed.
        assertTrue(drawn(main).contains("09:40"));
        // 英语 is not on this week: its slot is empty.
        assertFalse(tapCell(main, 2, 1).hasExtra("course_key"));

        dock(main, 2);
        main.findViewById(R.id.row_settings_timetable_page).performClick();
        main.findViewById(R.id.card_settings_schedule).performClick();
        ScheduleSettingsActivity times = open(ScheduleSettingsActivity.class);
        ViewGroup rows = times.findViewById(R.id.section_settings_container);
        ((EditText) ((ViewGroup) rows.getChildAt(1)).getChildAt(3)).setText("09:45");
        times.findViewById(R.id.btn_schedule_save).performClick();
        main = back(times);
        // Slot 0 brings the grid back so it can be drawn.
        dock(main, 0);
        assertTrue(drawn(main).contains("09:45"));
        assertFalse(drawn(main).contains("09:40"));

        dock(main, 2);
        main.findViewById(R.id.card_settings_timetable).performClick();
        TimetableSettingsActivity s = open(TimetableSettingsActivity.class);
        // Sets five days, shows inactive courses and puts all sections on one screen. The test
        // leaves by the back button, not save, and still expects the grid to show all three.
        s.findViewById(R.id.btn_days_five).performClick();
        s.findViewById(R.id.switch_show_inactive).performClick();
        ((View) MainScreen.text(s.getWindow().getDecorView(), "一屏显示全部节次").getParent().getParent())
                .performClick();
        s.findViewById(R.id.btn_timetable_settings_back).performClick();
        main = back(s);
        dock(main, 0);
        Set<String> grid = drawn(main);
        assertTrue(grid.contains("周五"));
        assertFalse(grid.contains("周六"));
        // Section number 10 is drawn once the one-screen layout puts every section on the grid.
        assertTrue(grid.contains("10"));
        // With inactive courses shown, the week-2-only 英语 now answers the tap.
        assertEquals("eng", tapCell(main, 2, 1).getStringExtra("course_key"));
    }

    @Test
    public void tappedEmptySlotAddsACourseThatTapsEditAndDelete() {
        MainActivity main = start();
        Intent add = tapCell(main, 3, 3);
        // A tap on an empty slot carries no course_key, only the tapped day and section and the
        // current week, which is 1 here.
        assertEquals(3, add.getIntExtra("default_day", 0));
        assertEquals(3, add.getIntExtra("default_section", 0));
        assertEquals(1, add.getIntExtra("current_week", 0));
        CourseEditActivity edit = open(add, CourseEditActivity.class);
        ((EditText) edit.findViewById(R.id.et_course_name)).setText("物理");
        edit.findViewById(R.id.btn_course_save).performClick();
        main = back(edit);

        Intent tapped = tapCell(main, 3, 3);
        // The new course follows 英语 at index 1.
        Timetable.Course added = TimetableStore.load(main).courses.get(1);
        assertEquals("物理", added.name);
        assertEquals(added.key, tapped.getStringExtra("course_key"));
        assertEquals(0, tapped.getIntExtra("session_index", -1));
        edit = open(tapped, CourseEditActivity.class);
        EditText name = edit.findViewById(R.id.et_course_name);
        assertEquals("物理", name.getText().toString());
        name.setText("");
        edit.findViewById(R.id.btn_course_save).performClick();
        // An empty name is refused with a toast, and the editor stays open.
        assertEquals("请填写课程名称", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        name.setText("大学物理");
        edit.findViewById(R.id.btn_course_save).performClick();
        main = back(edit);
        assertEquals("大学物理", TimetableStore.load(main).courses.get(1).name);

        edit = open(tapCell(main, 3, 3), CourseEditActivity.class);
        edit.findViewById(R.id.btn_delete_course).performClick();
        // Delete asks for confirmation first, and the positive button confirms it.
        MainScreen.button(DialogInterface.BUTTON_POSITIVE);
        main = back(edit);

        assertFalse(tapCell(main, 3, 3).hasExtra("course_key"));
        // Only 英语 is left.
        assertEquals(1, TimetableStore.load(main).courses.size());
    }
}
