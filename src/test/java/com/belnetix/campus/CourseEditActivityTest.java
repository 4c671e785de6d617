/*
 * Drives CourseEditActivity under Robolectric and checks the results in what TimetableStore holds
 * afterward, plus toasts and whether the activity finishes. Edit tests first call seed to store a
 * one-course timetable, then open the activity with extras naming a course key and session index.
 * The create tests pass default day and section extras instead. The helpers type into fields,
 * click the n-th chip of rows the activity builds in code, and look a course up by key in a
 * freshly loaded timetable.
 */
package com.belnetix.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CourseEditActivityTest {

    /**
     * Robolectric gives each test a fresh application. newCourseFromDrawnRangeIsSaved relies on
     * this when it expects exactly one stored course without seeding.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** 课表里放一门两时段的课：周一 1-2 节、周三 3-4 节，1-16 周。 */
    private void seed() throws Exception {
        // The second session, index 1, is Wednesday sections 3-4.
        // editChangesTheTappedSessionAndColour opens that session, while session 0 must stay on
        // Monday.
        Timetable t = Timetable.fromJson("{\"semester\":{\"id\":\"2024-2025-1\"},\"courses\":[{"
                + "\"key\":\"k1\",\"name\":\"线性代数\",\"teacher\":\"王\",\"colorIndex\":2,"
                + "\"sessions\":[{\"dayOfWeek\":1,\"startSection\":1,\"endSection\":2,\"weeksRaw\":\"1-16\"},"
                + "{\"dayOfWeek\":3,\"startSection\":3,\"endSection\":4,\"weeksRaw\":\"1-16\"}]}]}");
        // save reports success as a boolean, and asserting it stops a test from running against a
        // timetable that was never stored.
        assertTrue(TimetableStore.save(ctx, t));
    }

    private CourseEditActivity open(Intent extras) {
        // putExtras copies the given extras onto an intent aimed at the activity. setup runs the
        // lifecycle through resume, so views exist before the caller types or clicks.
        Intent intent = new Intent(ctx, CourseEditActivity.class).putExtras(extras);
        return Robolectric.buildActivity(CourseEditActivity.class, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** 某个由代码建的格子行里第 index 个格子。 */
    private static void tap(Activity a, int rowId, int index) {
        ((ViewGroup) a.findViewById(rowId)).getChildAt(index).performClick();
    }

    /**
     * A linear search by key that returns null when no course has it. Callers that read a field of
     * the result then fail with a NullPointerException if a save lost the course.
     */
    private static Timetable.Course find(Timetable t, String key) {
        for (Timetable.Course c : t.courses) if (c.key.equals(key)) return c;
        return null;
    }

    @Test
    public void newCourseFromDrawnRangeIsSaved() {
        // The extras MainActivity sends when a range is drawn on empty slots.
        CourseEditActivity a = open(new Intent().putExtra("default_day", 3)
                .putExtra("default_section", 3).putExtra("default_end_section", 4)
                .putExtra("current_week", 2));
        // The spaces around the name check that save trims it, since the stored name has none.
        type(a, R.id.et_course_name, " 大学物理 ");
        type(a, R.id.et_course_teacher, "李");
        type(a, R.id.et_session_location, "A101");
        // With this mode chosen, the assertions below expect weeksRaw 1-19单 and the ten odd weeks
        // 1 to 19.
        tap(a, R.id.week_mode_row, 1);   // 单周
        a.findViewById(R.id.btn_course_save).performClick();

        // A successful save finishes the activity with RESULT_OK.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Timetable t = TimetableStore.load(ctx);
        assertEquals(1, t.courses.size());
        Timetable.Course c = t.courses.get(0);
        assertEquals("大学物理", c.name);
        assertEquals("李", c.teacher);
        // A course made in this screen, not imported, must carry SOURCE_CUSTOM.
        assertEquals(Timetable.SOURCE_CUSTOM, c.source);
        Timetable.Session s = c.sessions.get(0);
        assertEquals(3, s.dayOfWeek);
        assertEquals(3, s.startSection);
        assertEquals(4, s.endSection);
        assertEquals("A101", s.location);
        assertEquals("1-19单", s.weeksRaw);
        assertEquals(Arrays.asList(1, 3, 5, 7, 9, 11, 13, 15, 17, 19), s.weeks);
    }

    @Test
    public void editChangesTheTappedSessionAndColour() throws Exception {
        seed();
        // session_index 1 selects the Wednesday session, so only its day, sections and weeks
        // should change.
        CourseEditActivity a = open(new Intent().putExtra("course_key", "k1")
                .putExtra("session_index", 1).putExtra("current_week", 5));
        // The name field is filled from the stored course before any typing.
        assertEquals("线性代数", ((EditText) a.findViewById(R.id.et_course_name)).getText().toString());
        type(a, R.id.et_course_name, "线性代数 II");
        // Day chips start at Monday, so index 4 is Friday, stored as dayOfWeek 5.
        tap(a, R.id.day_selector_row, 4);          // 周五
        // Picking a colour chip sets colorIndex to 7 and also sets the colorTouched flag checked
        // below.
        tap(a, R.id.course_color_row, 7);
        // The typed range 2-8双 must parse into the even weeks 2, 4, 6 and 8.
        type(a, R.id.et_weeks_value, "2-8双");
        // Section chips: tapping 6 extends 3-4 to 3-6.
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.section_selector_row)).getChildAt(0))
                .getChildAt(5).performClick();
        a.findViewById(R.id.btn_course_save).performClick();

        // The course is read back from the store, so the checks cover what save wrote rather than
        // the activity's own state.
        Timetable.Course c = find(TimetableStore.load(ctx), "k1");
        assertEquals("线性代数 II", c.name);
        assertEquals(7, c.colorIndex);
        assertTrue(c.colorTouched);
        // Session 0 keeps Monday, which shows the edit touched only the session that was opened.
        assertEquals(1, c.sessions.get(0).dayOfWeek);
        Timetable.Session s = c.sessions.get(1);
        assertEquals(5, s.dayOfWeek);
        assertEquals(3, s.startSection);
        assertEquals(6, s.endSection);
        assertEquals(Arrays.asList(2, 4, 6, 8), s.weeks);
    }

    @Test
    public void deletingASessionButNotTheLast() throws Exception {
        seed();
        CourseEditActivity a = open(new Intent().putExtra("course_key", "k1")
                .putExtra("session_index", 0).putExtra("current_week", 1));
        a.findViewById(R.id.btn_delete_session).performClick();
        // Only after save does the reloaded course have one session, the Wednesday one with
        // dayOfWeek 3.
        a.findViewById(R.id.btn_course_save).performClick();
        Timetable.Course c = find(TimetableStore.load(ctx), "k1");
        assertEquals(1, c.sessions.size());
        assertEquals(3, c.sessions.get(0).dayOfWeek);

        // This reopens on the one session left, this time without current_week. Deleting that
        // session must be refused, so the store still holds one session.
        a = open(new Intent().putExtra("course_key", "k1").putExtra("session_index", 0));
        // The last session can't go on its own (deleting the course: TimetableSettingsTest).
        a.findViewById(R.id.btn_delete_session).performClick();
        assertEquals(1, find(TimetableStore.load(ctx), "k1").sessions.size());
    }

    @Test
    public void emptyNameAndUnreadableWeeksAreRefused() {
        // A new-course form given only a start section. Both saves below must be refused and
        // nothing may be stored.
        CourseEditActivity a = open(new Intent().putExtra("default_day", 1)
                .putExtra("default_section", 1).putExtra("current_week", 1));
        // A name of spaces alone counts as empty, so save shows the name-required toast and the
        // activity stays open.
        type(a, R.id.et_course_name, "   ");
        a.findViewById(R.id.btn_course_save).performClick();
        assertEquals("请填写课程名称", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        type(a, R.id.et_course_name, "体育");
        // A mode marker with no week numbers can't be parsed. The toast quotes the raw input, and
        // neither refused save stores a course.
        type(a, R.id.et_weeks_value, "单");
        a.findViewById(R.id.btn_course_save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("周次「单」看不懂"));
        assertFalse(a.isFinishing());
        assertTrue(TimetableStore.load(ctx).courses.isEmpty());
    }
}
