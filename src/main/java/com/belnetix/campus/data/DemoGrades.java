/*
 * Removes fixed seed course rows from a Grades object. isDemo requires the code and name to match
 * a DEMO entry exactly, and hasRealOrigin must find no usable teacher or college. strip walks
 * semesters and courses with their iterators and deletes in place. It drops emptied semesters and
 * calls recomputeAll once, and only when something was removed.
 */
package com.belnetix.campus.data;

import java.util.Iterator;
import java.util.List;

/**
 * 判定并剔除成绩里的旧内置种子课。
 *
 * 只有课程号+课程名都与种子一致、且没有真实授课教师或开课学院的行才算种子课；
 * 带真实来源的同名同号行按真实成绩保留。剔除后空学期一并移除。幂等。
 */
public final class DemoGrades {

    /** 旧内置种子课（课程号, 课程名）。 */
    private static final String[][] DEMO = {
            {"DK2104ZB", "构造地质学"},
            {"DK2108ZB", "结晶学与矿物学"},
            {"DK2112ZB", "岩石学（岩浆岩与变质岩）"},
            {"DK2119ZW", "古生物学与地史学"},
            {"DK1101ZB", "专业导论"},
            {"DK7002ZW", "普通地质学"},
            {"GG1002ZB", "高等数学 A(一)"},
            {"TY1001ZB", "大学体育（太极拳）"},
    };

    private DemoGrades() {}

    /**
     * 有真实教师（非空、不以「教师」开头、不是「无」），或有开课学院且不是「地球与行星科学学院」，
     * 就算有真实来源。
     */
    private static boolean hasRealOrigin(Grades.CourseGrade g) {
        String teacher = g.teacher == null ? "" : g.teacher.trim();
        boolean hasTeacher = !teacher.isEmpty() && !teacher.startsWith("教师") && !"无".equals(teacher);
        String college = g.college == null ? "" : g.college.trim();
        // A college equal to this one name counts the same as a blank one.
        boolean hasCollege = !college.isEmpty() && !college.equals("地球与行星科学学院");
        return hasTeacher || hasCollege;
    }

    /** 判定单行（课程号+课程名匹配种子，且无真实来源） */
    public static boolean isDemo(Grades.CourseGrade g) {
        if (g == null || g.code == null || g.name == null) return false;
        if (hasRealOrigin(g)) return false;
        for (String[] d : DEMO) if (d[0].equals(g.code) && d[1].equals(g.name)) return true;
        return false;
    }

    /**
     * 从成绩中剔除种子课，空学期一并移除，有剔除时重算。幂等（清净后再调删 0 门）。
     *
     * @return 本次剔除门数
     */
    public static int strip(Grades g) {
        if (g == null) return 0;
        List<Grades.SemesterGrades> semesters = g.semesters;
        if (semesters == null) return 0;
        int removed = 0;
        // Iterator removal lets rows and semesters be deleted while walking the lists without a
        // ConcurrentModificationException.
        for (Iterator<Grades.SemesterGrades> sit = semesters.iterator(); sit.hasNext();) {
            Grades.SemesterGrades s = sit.next();
            if (s.courses == null) continue;
            for (Iterator<Grades.CourseGrade> cit = s.courses.iterator(); cit.hasNext();) {
                if (isDemo(cit.next())) { cit.remove(); removed++; }
            }
            // A semester whose list was already empty is dropped too. It adds nothing to removed,
            // so on its own it does not trigger recomputeAll.
            if (s.courses.isEmpty()) sit.remove();
        }
        if (removed > 0) g.recomputeAll();
        return removed;
    }
}
