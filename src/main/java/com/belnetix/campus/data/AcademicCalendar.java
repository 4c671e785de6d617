/*
 * The built-in school calendar of the current school year, kept as plain tables so that callers
 * without a Context (WeekMath) can read it. Dates are yyyy-MM-dd strings, which compare in date
 * order as plain strings. A term runs from its first class day to the end of the break after it.
 * The holiday events match the dates in Holidays.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** 内置校历：学期节点与校历事件（2026-2027 学年）。 */
public final class AcademicCalendar {

    /**
     * Holds only static tables and lookups, so it is never instantiated.
     */
    private AcademicCalendar() {}

    /** 一个学期：第 1 周周一、教学周数、期末考试周和随后的假期。 */
    public static final class Term {
        /**
         * termById matches this with String.equals, so a timetable's semester id must match it
         * exactly, case and dashes included.
         */
        public final String id;            // 与课表学期 id 同形，如 2026-2027-1
        public final String name;
        /**
         * statusLine counts teaching weeks from this day in whole 7-day steps, and termFor treats
         * it as the term's first day.
         */
        public final String classStart;    // 第 1 周周一
        public final int teachingWeeks;
        /**
         * statusLine ends the teaching phase the day before this date, so examStart itself already
         * counts as exam time.
         */
        public final String examStart;
        public final String examEnd;
        public final String breakName;
        public final String breakStart;
        /**
         * termFor closes the term's span here, so the break after a term still belongs to that
         * term.
         */
        public final String breakEnd;

        Term(String id, String name, String classStart, int teachingWeeks, String examStart,
             String examEnd, String breakName, String breakStart, String breakEnd) {
            this.id = id;
            this.name = name;
            this.classStart = classStart;
            this.teachingWeeks = teachingWeeks;
            this.examStart = examStart;
            this.examEnd = examEnd;
            this.breakName = breakName;
            this.breakStart = breakStart;
            this.breakEnd = breakEnd;
        }
    }

    /** 一条校历事件；单日事件 start 与 end 相同。 */
    public static final class Event {
        public final String label;
        public final String start;
        public final String end;
        public final boolean holiday;

        Event(String label, String start, String end, boolean holiday) {
            this.label = label;
            this.start = start;
            this.end = end;
            this.holiday = holiday;
        }
    }

    /**
     * Must stay in classStart order, because nextTerm returns the first entry that starts after
     * the given day.
     */
    private static final List<Term> TERMS = Collections.unmodifiableList(Arrays.asList(
            new Term("2026-2027-1", "2026-2027 学年第1学期", "2026-09-07", 17,
                    "2027-01-04", "2027-01-15", "寒假", "2027-01-16", "2027-02-28"),
            new Term("2026-2027-2", "2026-2027 学年第2学期", "2027-03-01", 17,
                    "2027-06-28", "2027-07-09", "暑假", "2027-07-10", "2027-08-29")
    ));

    /** 按开始日期排好。 */
    private static final List<Event> EVENTS = Collections.unmodifiableList(Arrays.asList(
            new Event("第1学期开始上课", "2026-09-07", "2026-09-07", false),
            new Event("中秋节", "2026-09-25", "2026-09-27", true),
            new Event("国庆节", "2026-10-01", "2026-10-07", true),
            new Event("元旦", "2027-01-01", "2027-01-01", true),
            new Event("第1学期期末考试", "2027-01-04", "2027-01-15", false),
            new Event("寒假", "2027-01-16", "2027-02-28", true),
            new Event("春节", "2027-02-06", "2027-02-06", true),
            new Event("第2学期开始上课", "2027-03-01", "2027-03-01", false),
            new Event("清明节", "2027-04-05", "2027-04-05", true),
            new Event("劳动节", "2027-05-01", "2027-05-05", true),
            new Event("第2学期期末考试", "2027-06-28", "2027-07-09", false),
            new Event("暑假", "2027-07-10", "2027-08-29", true)
    ));

    /** 按学期 id 找；没有返回 null。 */
    public static Term termById(String termId) {
        if (termId == null) return null;
        for (Term t : TERMS) if (t.id.equals(termId)) return t;
        return null;
    }

    /** day 落在哪个学期（从第 1 周周一到随后假期结束）；不在任何学期返回 null。 */
    public static Term termFor(String day) {
        if (day == null) return null;
        for (Term t : TERMS) {
            // Fixed-width yyyy-MM-dd strings compare in date order, and both ends are inclusive; a
            // day between one term's breakEnd and the next classStart falls in no term and gives
            // null.
            if (day.compareTo(t.classStart) >= 0 && day.compareTo(t.breakEnd) <= 0) return t;
        }
        return null;
    }

    /**
     * 今天的一句话状态：上课期间「第 N 教学周 · 距期末考试 N 天」，考试周「期末考试周 · x月x日结束」，
     * 假期「寒假中 · 距开学 N 天」；不在校历范围内时给出下个学期开学或未收录提示。
     */
    public static String statusLine(String today) {
        // Outside every term the line counts down to the next listed term, or falls back to the
        // not-listed text once the last term is over.
        Term t = termFor(today);
        if (t == null) {
            Term next = nextTerm(today);
            return next == null ? "校历暂未收录当前学期"
                    : "距开学还有 " + daysBetween(today, next.classStart) + " 天 · "
                    + shortDate(next.classStart) + " 上课";
        }
        if (today.compareTo(t.examStart) < 0) {
            // Integer division gives the week: classStart itself is day 0 and week 1, and a day 15
            // days later gives 15 / 7 = 2, plus 1, so week 3.
            long week = daysBetween(t.classStart, today) / 7 + 1;
            return "第 " + week + " 教学周 · 距期末考试 " + daysBetween(today, t.examStart) + " 天";
        }
        // examEnd is inclusive, so the last exam day still shows the exam-week line.
        if (today.compareTo(t.examEnd) <= 0) {
            return "期末考试周 · " + shortDate(t.examEnd) + "结束";
        }
        // From here on the day is in the break: it counts down to the next term when one is
        // listed, and otherwise shows when the break ends.
        Term next = nextTerm(today);
        return next != null
                ? t.breakName + "中 · 距开学 " + daysBetween(today, next.classStart) + " 天"
                : t.breakName + "中 · " + shortDate(t.breakEnd) + "结束";
    }

    private static Term nextTerm(String day) {
        // The comparison is strict, so a day equal to a term's classStart does not count that term
        // as next.
        for (Term t : TERMS) if (t.classStart.compareTo(day) > 0) return t;
        return null;
    }

    /** 覆盖 day 这一天的事件。 */
    public static List<Event> eventsOn(String day) {
        // Returns a new list on each call; a null day gives an empty list, not null.
        List<Event> out = new ArrayList<>();
        if (day == null) return out;
        for (Event e : EVENTS) {
            // Inclusive at both ends, so a one-day event whose start equals its end matches
            // exactly that day.
            if (day.compareTo(e.start) >= 0 && day.compareTo(e.end) <= 0) out.add(e);
        }
        return out;
    }

    /** 还没结束的事件（进行中的也算），按开始日期，最多 limit 条。 */
    public static List<Event> upcoming(String today, int limit) {
        List<Event> out = new ArrayList<>();
        for (Event e : EVENTS) {
            // The size is checked before adding, so a limit of 0 or below gives an empty list.
            if (out.size() >= limit) break;
            // An event still counts on its own end day, and one that started earlier but has not
            // ended is included; EVENTS order keeps the result sorted by start.
            if (e.end.compareTo(today) >= 0) out.add(e);
        }
        return out;
    }

    /** "2026-09-07" → "9月7日"。 */
    public static String shortDate(String day) {
        return Dates.md(day);
    }

    /** b 比 a 晚几天（a 晚于 b 时为负）。 */
    public static long daysBetween(String a, String b) {
        // Works in epoch days from Dates.epochDay, so b seven days after a gives 7, and the
        // reverse gives -7.
        return Dates.epochDay(b) - Dates.epochDay(a);
    }
}
