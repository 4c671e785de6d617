/*
 * Compares a freshly synced grade book with the saved one. A course is new when its semester and
 * course key were not saved before, and changed when its score text differs. newGrades lists those
 * courses for the notification; newKeys gives their "<semester id>|<code or name>" keys, which
 * GradesActivity splits at the first '|' to mark the cards.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** 新出或变动的成绩。 */
public final class GradeDiff {

    private GradeDiff() {}

    /** 新出或分数变了的课（按 fresh 的顺序）。 */
    public static List<Grades.CourseGrade> newGrades(Grades old, Grades fresh) {
        List<Grades.CourseGrade> out = new ArrayList<>();
        Map<String, Grades.CourseGrade> before = index(old);
        for (Grades.SemesterGrades s : fresh.semesters) {
            for (Grades.CourseGrade c : s.courses) {
                if (isNew(before, s, c)) out.add(c);
            }
        }
        return out;
    }

    /** 与 {@link #newGrades} 同一批课的键：「学期 id|课程代码（无代码时课程名）」。 */
    public static List<String> newKeys(Grades old, Grades fresh) {
        List<String> out = new ArrayList<>();
        Map<String, Grades.CourseGrade> before = index(old);
        for (Grades.SemesterGrades s : fresh.semesters) {
            for (Grades.CourseGrade c : s.courses) {
                if (isNew(before, s, c)) out.add(key(s, c));
            }
        }
        return out;
    }

    private static boolean isNew(Map<String, Grades.CourseGrade> before,
                                 Grades.SemesterGrades s, Grades.CourseGrade c) {
        Grades.CourseGrade was = before.get(key(s, c));
        return was == null || !Objects.equals(was.score, c.score);
    }

    private static Map<String, Grades.CourseGrade> index(Grades g) {
        Map<String, Grades.CourseGrade> map = new HashMap<>();
        for (Grades.SemesterGrades s : g.semesters) {
            for (Grades.CourseGrade c : s.courses) map.put(key(s, c), c);
        }
        return map;
    }

    private static String key(Grades.SemesterGrades s, Grades.CourseGrade c) {
        return s.id + "|" + (c.code != null && !c.code.isEmpty() ? c.code : c.name);
    }
}
