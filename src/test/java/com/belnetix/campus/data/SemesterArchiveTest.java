/*
 * Robolectric tests for per-school semester storage. TimetableStore saves into SemesterArchive,
 * which keeps each semester apart, tracks the active one, mirrors it for TimetableStore.load and
 * copies its start date into Prefs. The tests also cover adopting a mirror written while no
 * archive exists, and ScheduleSettingsStore with class times read from a TimetableShare code.
 * State persists in the Robolectric application context, so within a test each step builds on the
 * one before.
 */
package com.belnetix.campus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belnetix.campus.Prefs;
import com.belnetix.campus.ScheduleSettings;
import com.belnetix.campus.ScheduleSettingsStore;
import com.belnetix.campus.Schools;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SemesterArchiveTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * A one-course timetable whose key and name are both the course string, with a single empty
     * session; the semester name is the id plus " 学期".
     */
    private static Timetable term(String id, String start, String course) {
        Timetable t = new Timetable();
        t.semester = new Timetable.Semester(id, id + " 学期", start, 20);
        Timetable.Course c = new Timetable.Course();
        c.key = course;
        c.name = course;
        c.sessions.add(new Timetable.Session());
        t.courses.add(c);
        return t;
    }

    /**
     * Gives the empty string when nothing is loaded, which later assertions use to show that a
     * school or semester has no data.
     */
    private String loadedCourse() {
        Timetable t = TimetableStore.load(ctx);
        return t.courses.isEmpty() ? "" : t.courses.get(0).name;
    }

    @Test
    public void semestersKeptApartSwitchedReorderedAndDeleted() {
        // Each save adds its semester; the second save ends up active, as the next assertions
        // check.
        assertTrue(TimetableStore.save(ctx, term("2023-2024-2", "2024-02-26", "高数")));
        assertTrue(TimetableStore.save(ctx, term("2024-2025-1", "2024-09-02", "英语")));
        // The newest save is the active semester; the other one is kept as it was.
        assertEquals("英语", loadedCourse());
        assertEquals("高数", SemesterArchive.loadSemester(ctx, "2023-2024-2").courses.get(0).name);
        // Saving also copies the active semester's start date into Prefs.
        assertEquals("2024-09-02", Prefs.semesterStartDate(ctx));

        // listSemesters then follows the saved order.
        SemesterArchive.reorderSave(ctx, Arrays.asList("2024-2025-1", "2023-2024-2"));
        assertEquals("2024-2025-1", SemesterArchive.listSemesters(ctx).get(0).id);

        // Switching is done here in two calls, setActiveSemester and then syncActiveMirror, after
        // which load, the mirror and the Prefs start date all follow the older semester.
        SemesterArchive.setActiveSemester(ctx, "2023-2024-2");
        SemesterArchive.syncActiveMirror(ctx, "2023-2024-2");
        assertEquals("高数", loadedCourse());
        assertEquals("高数", TimetableStore.readActiveMirror(ctx).courses.get(0).name);
        assertEquals("2024-02-26", Prefs.semesterStartDate(ctx));

        // Another school sees none of it, and switching back finds it again.
        Schools.select(ctx, SchoolProfile.custom("https://jw.example.edu.cn/jwglxt/", null));
        assertEquals("", loadedCourse());
        assertTrue(SemesterArchive.listSemesters(ctx).isEmpty());
        // Setting the id back to ecut finds the earlier data again, so storage is keyed by school
        // id.
        Prefs.setSchoolId(ctx, "ecut");
        assertEquals("高数", loadedCourse());

        assertTrue(SemesterArchive.deleteSemester(ctx, "2023-2024-2"));
        // Deleting the active semester leaves no active id rather than picking the remaining one.
        assertEquals("", SemesterArchive.activeSemesterId(ctx));
        // Once the archive exists, a missing active semester is empty, not the old mirror.
        assertEquals("", loadedCourse());
        assertEquals(1, SemesterArchive.listSemesters(ctx).size());
        // With no active semester there is nothing to update, so the call returns false.
        assertFalse(SemesterArchive.updateActiveSemesterMeta(ctx, "2024-09-02", 18));
    }

    @Test
    public void legacyMirrorIsAdoptedWithItsStartDate() {
        Prefs.setSemesterStartDate(ctx, "2024-09-04");
        // The mirror is written directly while no archive exists, and the start date is only in
        // Prefs.
        TimetableStore.writeMirrorFromArchive(ctx, term("2024-2025-1", "", "物理"));
        assertFalse(SemesterArchive.isInitialized(ctx));

        // Loading adopts the mirror into the archive, which isInitialized then reports.
        assertEquals("物理", loadedCourse());
        assertTrue(SemesterArchive.isInitialized(ctx));
        // The old app kept the start date in Prefs; it belonged to this semester.
        assertEquals("2024-09-02", SemesterArchive.listSemesters(ctx).get(0).startDate);
    }

    @Test
    public void classTimesSavedLoadedAndReadFromShareCode() throws Exception {
        ScheduleSettings defaults = ScheduleSettingsStore.load(ctx);
        // With nothing saved, load gives defaults whose first section starts at 08:00.
        assertEquals(ScheduleSettings.DEFAULT_SECTION_COUNT, defaults.sectionCount());
        assertEquals("08:00", defaults.startTime(1));

        JSONObject w = new JSONObject()
                .put("s", "08:10")
                .put("d", new JSONArray(Arrays.asList(40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40)))
                .put("b", new JSONArray(Arrays.asList(5, 15)));
        String code = TimetableShare.encode(term("2024-2025-1", "", "化学"), "小林", w);
        ScheduleSettings theirs = ScheduleSettings.fromShare(TimetableShare.decode(code).schedule);
        assertEquals(12, theirs.sectionCount());
        // Traced from the share code: 08:10 + 40 = 08:50, + 5 = 08:55; then + 40 = 09:35, + 15 =
        // 09:50.
        assertEquals("08:55", theirs.startTime(2));
        assertEquals("09:50", theirs.startTime(3));
        assertFalse(defaults.sameTimesAs(theirs));
        // A code encoded without the schedule argument yields null settings rather than defaults.
        assertNull(ScheduleSettings.fromShare(TimetableShare.decode(
                TimetableShare.encode(term("2024-2025-1", "", "化学"), "小林")).schedule));

        assertTrue(ScheduleSettingsStore.save(ctx, theirs));
        assertTrue(ScheduleSettingsStore.load(ctx).sameTimesAs(theirs));
        // After clear, load falls back to the defaults.
        ScheduleSettingsStore.clear(ctx);
        assertTrue(ScheduleSettingsStore.load(ctx).sameTimesAs(defaults));
    }
}
