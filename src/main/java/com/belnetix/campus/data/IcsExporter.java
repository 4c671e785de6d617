/*
 * Builds an iCalendar text from a Timetable by expanding every session into one event per teaching
 * week. Week 1 starts on the Monday of the semester's start date. For each week, WeekOverlay says
 * which base sessions are cancelled and which extra sessions are added. Each event's date comes
 * from the week and weekday, and its times come from custom times or from ScheduleSettings section
 * times. Deterministic UIDs mean re-exporting the same timetable updates events in a calendar
 * instead of duplicating them.
 */
package com.belnetix.campus.data;

import com.belnetix.campus.ScheduleSettings;
import com.belnetix.campus.WeekMath;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 课表导出 .ics（RFC 5545）。
 *
 *   - 以学期开始日期所在周的周一为第 1 周
 *   - 此周调课引起的取消（WeekOverlay.cancelled）不导出，加课（WeekOverlay.extras）导出
 *   - 时间以 Asia/Shanghai 本地时间写（TZID）
 *   - UID 稳定哈希：重复导出同一学期不会反复生成一堆日历项
 */
public final class IcsExporter {

    private IcsExporter() {
    }

    /** 生成 .ics 全文；生成失败返回 null。calName 是日历显示名。 */
    public static String export(Timetable timetable, ScheduleSettings settings, String calName) {
        // Returns null when there is no semester, or when the start date cannot be turned into a
        // Monday (empty result).
        if (timetable == null || timetable.semester == null) return null;
        String start = WeekMath.normalizeToMonday(timetable.semester.startDate);
        if (start.isEmpty()) return null;
        // The week count comes from SemesterMetaPolicy.clampWeeks, so a bad stored totalWeeks does
        // not drive the loop directly.
        int totalWeeks = SemesterMetaPolicy.clampWeeks(timetable.semester.totalWeeks);
        // A null settings object falls back to the defaults, so section times can always be
        // resolved.
        ScheduleSettings config = settings != null ? settings : ScheduleSettings.createDefault();

        // iCalendar lines must end in CRLF, so every append below uses "\r\n" rather than "\n".
        StringBuilder out = new StringBuilder("BEGIN:VCALENDAR\r\n"
                + "VERSION:2.0\r\n"
                + "PRODID:-//TangLi//Timetable//CN\r\n"
                + "CALSCALE:GREGORIAN\r\n"
                + "X-WR-CALNAME:");
        out.append(escape(calName)).append("\r\n");

        // DTSTAMP 用 UTC（RFC 5545 要求 DTSTAMP 为 UTC）
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // One timestamp is shared by every event in a single export.
        String dtStamp = utc.format(new Date());

        Calendar startCal = WeekMath.parseDate(start);
        if (startCal == null) return null;
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // WeekOverlay is rebuilt for each week because cancellations and extra classes are
        // week-specific.
        for (int week = 1; week <= totalWeeks; week++) {
            // 取本周的叠加层，跳过 cancelled
            WeekOverlay overlay = WeekOverlay.build(timetable, start, week);
            // 基础课程
            for (Timetable.Course course : timetable.courses) {
                for (Timetable.Session session : course.sessions) {
                    // dayOfWeek must be 1 to 7 (1 = Monday, since week 1 starts on Monday).
                    // Anything else would put the event on the wrong day, so it is skipped.
                    if (session.dayOfWeek < 1 || session.dayOfWeek > 7) continue;
                    if (!session.isActive(week)) continue;
                    // Cancellations are looked up by the session object itself, so only the same
                    // Session instance counts as cancelled.
                    if (overlay.cancelled.containsKey(session)) continue;
                    appendEvent(out, timetable, startCal, dateFmt, config, dtStamp, week, course, session);
                }
            }
            // 加课
            for (WeekOverlay.Extra extra : overlay.extras) {
                Timetable.Session session = extra.session;
                // Extra sessions skip the isActive(week) check because the overlay already built
                // them for this week.
                if (session.dayOfWeek < 1 || session.dayOfWeek > 7) continue;
                appendEvent(out, timetable, startCal, dateFmt, config, dtStamp, week,
                        extra.course, session);
            }
        }
        out.append("END:VCALENDAR\r\n");
        return out.toString();
    }

    /** 单条事件：日期 = 第 week 周 + 星期 (session.dayOfWeek - 1)，时间取自自定义时间或 ScheduleSettings。 */
    private static void appendEvent(StringBuilder out, Timetable timetable, Calendar base,
                                    SimpleDateFormat dateFmt, ScheduleSettings config,
                                    String dtStamp, int week,
                                    Timetable.Course course, Timetable.Session session) {
        Calendar date = (Calendar) base.clone();
        // Offset in days = (week-1)*7 + (dayOfWeek-1). For example, week 3, Friday (5) gives 14+4
        // = 18 days after the start Monday, and Calendar handles month and year rollover.
        date.add(Calendar.DAY_OF_YEAR, (week - 1) * 7 + (session.dayOfWeek - 1));
        String ymd = dateFmt.format(date.getTime());   // yyyy-MM-dd
        String ymdShort = ymd.replace("-", "");         // yyyyMMdd
        // Sections are clamped to 1–16, and the end is never before the start. For example, 0..20
        // becomes 1..16, and 5..3 becomes 5..5.
        int startSec = Math.max(1, Math.min(ScheduleSettings.MAX_SECTIONS, session.startSection));
        int endSec = Math.max(startSec, Math.min(ScheduleSettings.MAX_SECTIONS, session.endSection));
        // Custom times on a session override the section table for both start and end.
        int startMinute = session.hasCustomTime() ? Timetable.Session.minutesOf(session.timeStart)
                : config.startMinutes(startSec);
        int endMinute = session.hasCustomTime() ? Timetable.Session.minutesOf(session.timeEnd)
                : config.endMinutes(endSec);
        // Local time with no seconds. For example, minute 490 becomes "0810", so the value is
        // yyyyMMdd + "T081000".
        String dtStart = ymdShort + "T" + hm(startMinute) + "00";
        String dtEnd = ymdShort + "T" + hm(endMinute) + "00";

        out.append("BEGIN:VEVENT\r\n");
        // The UID is built from the semester, course, week, weekday and sections, so each weekly
        // occurrence is its own event with its own stable identity.
        out.append("UID:").append(stableUid(timetable.semester, course, session, week))
           .append("@ecut.campus\r\n");
        out.append("DTSTAMP:").append(dtStamp).append("\r\n");
        out.append("DTSTART;TZID=Asia/Shanghai:").append(dtStart).append("\r\n");
        out.append("DTEND;TZID=Asia/Shanghai:").append(dtEnd).append("\r\n");
        out.append("SUMMARY:").append(escape(course.name)).append("\r\n");
        String loc = session.location != null ? session.location.trim() : "";
        if (!loc.isEmpty()) {
            out.append("LOCATION:").append(escape(loc)).append("\r\n");
        }
        // Uses the teacher for this specific week, with course.teacher as the fallback. A blank
        // teacher leaves out DESCRIPTION.
        String teacher = session.teacherFor(week, course.teacher).trim();
        if (!teacher.isEmpty()) {
            out.append("DESCRIPTION:").append(escape(teacher)).append("\r\n");
        }
        out.append("END:VEVENT\r\n");
    }

    /** RFC 5545 文本转义：反斜杠、分号、逗号、换行 */
    public static String escape(String value) {
        // Backslash is escaped first so the backslashes added for ; and , are not doubled. CRLF is
        // replaced before LF so one line break becomes a single \n.
        if (value == null) return "";
        return value
                .replace("\\", "\\\\")
                .replace(";", "\\;")
                .replace(",", "\\,")
                .replace("\r\n", "\\n")
                .replace("\n", "\\n");
    }

    private static String hm(int minutes) {
        // Clamps to 00:00–23:59. For example, 1500 minutes becomes "2359", and a negative value
        // becomes "0000".
        int clamped = Math.max(0, Math.min(23 * 60 + 59, minutes));
        return String.format(Locale.US, "%02d%02d", clamped / 60, clamped % 60);
    }

    /**
     * 稳定 UID：基于名字的 UUID（学期 + 课程 + 周 + 星期 + 开始节 + 结束节 + 自定义时间）。
     * 同一份课表再次导出 → UID 不变，导入日历时视为更新而非重复添加。
     */
    private static String stableUid(Timetable.Semester semester, Timetable.Course course,
                                    Timetable.Session session, int week) {
        // When the semester id is blank, startDate is used instead. Course identity likewise falls
        // back from key to name.
        String sid = semester.id != null && !semester.id.trim().isEmpty()
                ? semester.id.trim() : semester.startDate;
        String cid = course.key != null && !course.key.trim().isEmpty() ? course.key.trim() : course.name;
        String raw = sid + "|" + cid + "|" + week + "|" + session.dayOfWeek
                + "|" + session.startSection + "|" + session.endSection + "|"
                + (session.hasCustomTime() ? session.timeStart + "-" + session.timeEnd : "");
        // 基于名字的 UUID（v3 = MD5）
        UUID uuid = UUID.nameUUIDFromBytes(raw.getBytes(StandardCharsets.UTF_8));
        return "tangli-" + uuid.toString();
    }

}
