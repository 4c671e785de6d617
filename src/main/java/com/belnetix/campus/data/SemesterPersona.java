/*
 * Builds an offline "semester persona" card from a timetable and an optional GPA. stats() marks
 * every section the displayed week actually uses in a weekday-by-section grid. From that grid it
 * derives the section count, class days, the longest consecutive run, early and evening days, and
 * free weekdays. pick() turns those Stats into a title, a tagline and at most three fact lines
 * built by the *Line helpers. gpa() supplies the GPA only when real graded credits exist, so
 * callers typically compute gpa(), then stats(), then pick().
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.List;

/** 本地学期画像：不联网，把你这学期过成一句段子。 */
public final class SemesterPersona {

    private SemesterPersona() {}

    /** 从课表算出的统计数据 */
    public static final class Stats {
        public int weeklySections;      // 本周节数（去重）
        public int courses;             // 课程门数
        public int classDays;           // 有课天数
        public int maxRun;              // 最长连上
        public int earlyDays;           // 有 09:00 前早课的天数
        public int eveningDays;         // 有 ≥18:00 晚课的天数
        public List<Integer> freeWeekdays = new ArrayList<>();  // 周一~五空课日
        public Double gpa;              // null=还没成绩
    }

    public static final class Card {
        public String title = "";
        public String tagline = "";
        public List<String> lines = new ArrayList<>();
        public Stats stats;
    }

    static final int EARLY_BEFORE = 9 * 60;
    static final int EVENING_FROM = 18 * 60;
    static final int BREAK_MIN = 60;
    static final String[] DAY = {"", "一", "二", "三", "四", "五", "六", "日"};

    /** 只算「本周会上」的课 */
    public static Stats stats(Timetable tt, int displayWeek,
                              int[] starts, int[] ends,
                              Double gpa) {
        // maxP is the highest section index present in both starts and ends. Sections are 1-based
        // and index 0 is unused, so empty or one-element arrays give maxP 0 and no section is ever
        // counted.
        int maxP = Math.max(0, Math.min(starts.length, ends.length) - 1);
        // Rows 1..7 are weekdays, and row 0 plus the spare column stay false. Overlapping sessions
        // set the same cell, which is what deduplicates weeklySections.
        boolean[][] hold = new boolean[8][maxP + 2];
        Stats s = new Stats();
        s.gpa = gpa;
        if (tt != null && tt.courses != null) {
            for (Timetable.Course c : tt.courses) {
                boolean counted = false;
                for (Timetable.Session ss : c.sessions) {
                    if (ss.dayOfWeek < 1 || ss.dayOfWeek > 7) continue;
                    if (!ss.isActive(displayWeek)) continue;
                    counted = true;
                    // Sections outside 1..maxP are clipped away. The course is still counted in
                    // courses even if none of its sections fit.
                    for (int p = Math.max(1, ss.startSection); p <= Math.min(maxP, ss.endSection); p++) {
                        hold[ss.dayOfWeek][p] = true;
                    }
                }
                if (counted) s.courses++;
            }
        }
        for (int d = 1; d <= 7; d++) {
            int cnt = 0, run = 0, earlySection = 0;
            boolean hasLate = false;
            for (int p = 1; p <= maxP; p++) {
                if (hold[d][p]) {
                    cnt++;
                    // 与上一节相邻且课间不足 BREAK_MIN 分钟才算连上
                    boolean adj = p > 1 && hold[d][p - 1]
                            && (starts[p] - ends[p - 1]) < BREAK_MIN;
                    // For example, with sections 3 and 4 held, ends[3]=600 and starts[4]=620, the
                    // 20-minute gap makes run go from 1 to 2. A gap of 60 or more minutes resets
                    // run to 1.
                    run = adj ? run + 1 : 1;
                    s.maxRun = Math.max(s.maxRun, run);
                    if (starts[p] >= EVENING_FROM) hasLate = true;
                    // Only whether earlySection is above zero matters. It marks that the day has at
                    // least one section starting before 09:00.
                    if (starts[p] < EARLY_BEFORE) earlySection = p;
                }
            }
            s.weeklySections += cnt;
            if (cnt > 0) s.classDays++;
            if (earlySection > 0) s.earlyDays++;
            if (hasLate) s.eveningDays++;
            // Free weekdays are added in day order, so the list always starts with the earliest
            // free weekday.
            if (cnt == 0 && d <= 5) s.freeWeekdays.add(d); // 只关心工作日空课
        }
        return s;
    }

    /** 选人格 + 填短句（不确定的行不写，不瞎编）。 */
    public static Card pick(Stats s) {
        Card c = new Card();
        c.stats = s;
        if (s.weeklySections == 0) {
            c.title = "空白课表观察员";
            c.tagline = "课表还是一张白纸，先去同步一下吧";
            c.lines.add("本周 0 节课");
            return c;
        }
        // Branch order decides the persona, and the first match wins. A GPA of 3.8 with four early
        // days still yields the top-GPA title.
        if (s.gpa != null && s.gpa >= 3.7) {
            c.title = "满绩卷王预备役";
            c.tagline = "绩点在发光，别忘了也睡个好觉";
            c.lines.add(gpaLine(s));
        } else if (s.earlyDays >= 3) {
            c.title = "早八渡劫散仙";
            c.tagline = "每一个早八，都是一次小型飞升";
            c.lines.add(earlyLine(s));
        } else if (s.eveningDays >= 2) {
            c.title = "夜行听课侠";
            c.tagline = "月亮出来了，你还在教室里";
            c.lines.add("晚课 " + s.eveningDays + " 天");
        } else if (s.maxRun >= 6) {
            c.title = "连堂铁人";
            c.tagline = "一坐就是半天，意志力拉满";
            c.lines.add(runLine(s));
        } else if (s.weeklySections >= 26) {
            c.title = "课表苦行僧";
            c.tagline = "课多不怕，怕的是没带水杯";
            c.lines.add(weeklyLine(s));
        } else if (!s.freeWeekdays.isEmpty()) {
            // Only the first free weekday is named. With Tuesday and Friday free, the title uses
            // Tuesday.
            c.title = "周" + DAY[s.freeWeekdays.get(0)] + "空课神仙";
            c.tagline = "别人上课，你在人间游荡";
            c.lines.add(freeLine(s));
        } else if (s.gpa != null && s.gpa >= 3.2) {
            c.title = "学霸稳健派";
            c.tagline = "不声不响，稳稳上分";
            c.lines.add(gpaLine(s));
        } else if (s.weeklySections <= 12) {
            c.title = "佛系选课人";
            c.tagline = "课少心宽，时间都是自己的";
            c.lines.add(weeklyLine(s));
        } else if (s.gpa != null && s.gpa < 2.0) {
            c.title = "逆风翻盘候选人";
            c.tagline = "低开才好高走，这学期就看你了";
            c.lines.add(gpaLine(s));
        } else {
            c.title = "均衡发展型选手";
            c.tagline = "不偏科不熬夜，稳得像个闹钟";
            c.lines.add(weeklyLine(s));
        }
        // 补 1~2 条真实事实（跳过无数据的行）
        String[] more = {
                s.earlyDays > 0 ? earlyLine(s) : null,
                s.gpa != null ? gpaLine(s) : null,
                runLine(s), freeLine(s), weeklyLine(s)
        };
        // Lines are filled up to three in total. contains() skips a fact already used as the
        // headline line, and null marks a fact with no data behind it.
        for (String m : more) {
            if (c.lines.size() >= 3) break;
            if (m != null && !c.lines.contains(m)) c.lines.add(m);
        }
        return c;
    }

    public static String weeklyLine(Stats s) { return "每周 " + s.weeklySections + " 节 · " + s.courses + " 门课"; }
    public static String freeLine(Stats s) {
        if (s.freeWeekdays.isEmpty()) return "工作日天天有课";
        StringBuilder b = new StringBuilder("空课日 ");
        for (int i = 0; i < s.freeWeekdays.size(); i++) {
            if (i > 0) b.append('、');
            b.append('周').append(DAY[s.freeWeekdays.get(i)]);
        }
        return b.toString();
    }
    public static String earlyLine(Stats s)  { return "早八 " + s.earlyDays + "/" + s.classDays + " 天"; }
    public static String runLine(Stats s)    { return "最长连上 " + s.maxRun + " 节"; }
    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale. For example,
     * 3.456 prints as 3.46.
     */
    public static String gpaLine(Stats s)    { return s.gpa == null ? "还没有绩点" : String.format(java.util.Locale.US, "平均绩点 %.2f", s.gpa); }

    /** 取当前加载的绩点：至少有一门有效成绩（有绩点且学分 > 0）时才返回 summary 中的绩点，否则返回 null。 */
    public static Double gpa(Grades g) {
        if (g == null) return null;
        boolean any = false;
        // This only checks that a usable grade exists; nothing is averaged here.
        for (Grades.SemesterGrades sg : g.semesters) {
            for (Grades.CourseGrade c : sg.courses) {
                if (c.gradePoint != null && c.credit > 0) { any = true; break; }
            }
            if (any) break;
        }
        if (!any) return null;
        // The GPA comes straight from the summary and is not recomputed from the scanned courses.
        return g.summary.gpa;
    }
}
