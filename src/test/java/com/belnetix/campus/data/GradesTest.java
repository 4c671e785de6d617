/*
 * Robolectric tests for the grade data layer. They cover saving and reloading a grade book with
 * its credit-weighted summary, parsing grid rows into semesters, and diffing two books for new or
 * changed grades. They also cover the pass rules for text and numeric scores, and parsing a
 * Zhengfang timetable response with its default term. Fixtures are built in memory by the course,
 * book and row helpers, and the save test writes through GradesStore into the Robolectric
 * application context.
 */
package com.belnetix.campus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GradesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Derives scoreValue and isPassed from the score string with the same Grades helpers under
     * test, so a fixture cannot disagree with its own score; the name is the code plus " 课".
     */
    private static Grades.CourseGrade course(String code, String score, double credit, Double point) {
        Grades.CourseGrade c = new Grades.CourseGrade();
        c.code = code;
        c.name = code + " 课";
        c.score = score;
        c.scoreValue = Grades.tryParseDouble(score);
        c.credit = credit;
        c.gradePoint = point;
        c.isPassed = Grades.evaluatePassed(score, c.scoreValue);
        return c;
    }

    /**
     * Wraps the courses in a Grades holding one semester of the given id.
     */
    private static Grades book(String semId, Grades.CourseGrade... courses) {
        Grades g = new Grades();
        Grades.SemesterGrades s = new Grades.SemesterGrades();
        s.id = semId;
        s.courses.addAll(Arrays.asList(courses));
        g.semesters.add(s);
        return g;
    }

    /** Zhengfang grid row: row number, then 学年 学期 代码 名称 性质 学分 成绩 备注 绩点 成绩性质 … 任课教师. */
    private static String row(String year, String term, String code, String name, String credit,
                              String score, String point) {
        // The score lands at index 7, an empty 备注 at 8, the point at 9 and 正常考试 at 10; the last
        // cell, index 18, is the teacher the parse test expects to read.
        return "[\"1\",\"" + year + "\",\"" + term + "\",\"" + code + "\",\"" + name + "\",\"必修课\",\""
                + credit + "\",\"" + score + "\",\"\",\"" + point + "\",\"正常考试\",\"否\",\"否\","
                + "\"理学院\",\"\",\"通识教育\",\"\",\"高数1班\",\"张老师\"]";
    }

    @Test
    public void savedGradesLoadBackWithCreditWeightedSummary() {
        Grades g = book("2025-2026-1", course("A1", "90", 2, 4.0),
                course("B1", "不及格", 1, 0.0), course("C1", "优秀", 1, 4.5));
        g.updatedAt = "2026-12-17T10:00:00+08:00";
        assertTrue(GradesStore.save(ctx, g));

        Grades loaded = GradesStore.load(ctx);
        assertEquals(3, loaded.totalCourseCount());
        assertEquals("2026-12-17T10:00:00+08:00", loaded.updatedAt);
        // 优秀 is not numeric, so C1 has no scoreValue, and the round trip keeps it null rather than
        // zero.
        assertNull(loaded.semesters.get(0).courses.get(2).scoreValue);
        // GPA over every graded course, weighted score over numeric scores only, credits and count
        // over passed courses only.
        assertEquals(3.13, loaded.summary.gpa, 1e-9);
        // Only A1 has a numeric score, so the weighted score is 90×2 / 2 = 90.
        assertEquals(90.0, loaded.summary.weightedScore, 1e-9);
        // A1's 2 credits plus C1's 1; the failed B1 is left out.
        assertEquals(3.0, loaded.summary.totalCredit, 1e-9);
        assertEquals(2, loaded.summary.passedCount);
        // The semester's own GPA matches the book's because the book holds only this one semester.
        assertEquals(3.13, loaded.semesters.get(0).gpa, 1e-9);
    }

    @Test
    public void gridRowsParseIntoSemestersNewestFirst() {
        // The older 2023-2024 term comes first in the input, and records is 2 to match the two
        // rows.
        String data = "{\"rows\":[" + row("2023-2024", "2", "GG1002ZB", "高等数学", "5.0", "58", "0")
                + "," + row("2024-2025", "1", "TY1001ZB", "大学体育", "1.0", "良好", "3.50")
                + "],\"records\":2}";
        Grades g = Grades.parseFromDomRows(data);
        assertTrue(GradeGridQuery.complete(data, g.totalCourseCount()));
        // Semester ids join year and term with a dash, and the newer term is at index 0 despite
        // its input order.
        assertEquals("2024-2025-1", g.semesters.get(0).id);
        Grades.CourseGrade pe = g.semesters.get(0).courses.get(0);
        assertEquals("大学体育", pe.name);
        assertEquals("良好", pe.score);
        // 良好 has no number, yet it passes by the text rule and its 3.50 point is still read.
        assertNull(pe.scoreValue);
        assertEquals(3.5, pe.gradePoint, 1e-9);
        assertEquals("正常考试", pe.examType);
        assertEquals("张老师", pe.teacher);
        assertTrue(pe.isPassed);
        Grades.CourseGrade math = g.semesters.get(1).courses.get(0);
        assertEquals("GG1002ZB", math.code);
        assertEquals(5.0, math.credit, 1e-9);
        // 58 is below 60, so the math course fails.
        assertFalse(math.isPassed);

        // A row without a 学年 cell is not taken, so the result no longer counts as complete.
        String broken = "{\"rows\":[[\"1\",\"\",\"\",\"X\"]," + row("2024-2025", "1", "A", "英语", "2", "80", "3.0")
                + "],\"records\":2}";
        // Only the 英语 row becomes a course, so one parsed course against records 2 is not
        // complete.
        assertFalse(GradeGridQuery.complete(broken, Grades.parseFromDomRows(broken).totalCourseCount()));
    }

    @Test
    public void diffFindsNewAndChangedGrades() {
        Grades old = book("2024-2025-1", course("A1", "85", 2, 3.5), course("B1", "70", 2, 2.0));
        // B1's score moves from 70 to 75, A1 is unchanged, and the third course has an empty code.
        Grades fresh = book("2024-2025-1", course("A1", "85", 2, 3.5), course("B1", "75", 2, 2.5),
                course("", "90", 1, 4.0));
        // Set after course(), which would have named it " 课" from the empty code; the diff then
        // keys this course by its name.
        fresh.semesters.get(0).courses.get(2).name = "新课";

        assertEquals(Arrays.asList("B1 课", "新课"), names(GradeDiff.newGrades(old, fresh)));
        // Keys are the semester id and the code, or the name when the code is empty, joined by |.
        assertEquals(Arrays.asList("2024-2025-1|B1", "2024-2025-1|新课"), GradeDiff.newKeys(old, fresh));
        // A book compared with itself has nothing new.
        assertEquals(Collections.emptyList(), GradeDiff.newGrades(fresh, fresh));
    }

    /**
     * Keeps list order, so the assertions also check the order the diff returns.
     */
    private static java.util.List<String> names(java.util.List<Grades.CourseGrade> list) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Grades.CourseGrade c : list) out.add(c.name);
        return out;
    }

    @Test
    public void passRules() {
        // Passing grade words, checked with no numeric value.
        for (String s : new String[]{"优秀", "良好", "中等", "及格", "合格", "通过"}) {
            assertTrue(s, Grades.evaluatePassed(s, null));
        }
        // The failing words and the empty string all fail.
        for (String s : new String[]{"不及格", "不合格", "不通过", "缺考", ""}) {
            assertFalse(s, Grades.evaluatePassed(s, null));
        }
        // Numeric scores pass from 60 up: 60 passes and 59.5 fails.
        assertTrue(Grades.evaluatePassed("60", 60.0));
        assertFalse(Grades.evaluatePassed("59.5", 59.5));
    }

    @Test
    public void zhengfangSourceParsesKbList() {
        // xqj 2 becomes dayOfWeek 2, jcor 3-4 starts at section 3 and 1-16周 expands to 16 weeks.
        // The id comes from XNMC and XQMMC, not from XNM and XQM.
        TimetableSource zf = TimetableSources.forVendor(SchoolProfile.Vendor.ZHENGFANG);
        JwglxtFetcher.Result r = zf.parse("{\"xsxx\":{\"XNM\":\"2026\",\"XQM\":\"3\",\"XNMC\":\"2026-2027\","
                + "\"XQMMC\":\"1\"},\"kbList\":[{\"kcmc\":\"高等数学\",\"xm\":\"张老师\",\"jxb_id\":\"J1\","
                + "\"xqj\":\"2\",\"jcor\":\"3-4\",\"zcd\":\"1-16周\",\"cdmc\":\"A101\",\"xf\":\"5\"}]}");
        assertTrue(r.ok());
        assertEquals("2026-2027-1", r.timetable.semester.id);
        Timetable.Session s = r.timetable.courses.get(0).sessions.get(0);
        assertEquals(2, s.dayOfWeek);
        assertEquals(3, s.startSection);
        assertEquals(16, s.weeks.size());
        // The default term: autumn and January are term 1 ("3"), spring is term 2 ("12").
        assertEquals(Arrays.asList("2026", "3"),
                Arrays.asList(ZhengfangSource.defaultTerm(new GregorianCalendar(2026, 11, 17))));
        assertEquals(Arrays.asList("2026", "12"),
                Arrays.asList(ZhengfangSource.defaultTerm(new GregorianCalendar(2027, 2, 1))));
    }
}
