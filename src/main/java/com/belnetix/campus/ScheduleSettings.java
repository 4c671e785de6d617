/*
 * Holds a class-period schedule: a first-class start time, an active section count from 8 to 16,
 * and a list of 16 sections, each with a duration and the break after it. A section's start and
 * end times are worked out from the first start by adding the duration and break of every earlier
 * section, so changing one section moves all the sections after it. fromJson and toJson store all
 * 16 sections along with a schema version, while fromShare and toShare carry only the active
 * sections, as short arrays. normalizeSections keeps the list at exactly 16 non-null, numbered,
 * clamped entries before index access.
 */
package com.belnetix.campus;

import com.belnetix.campus.data.Timetable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persisted, user-editable class-period schedule. */
public final class ScheduleSettings {

    /**
     * toJson writes this as schemaVersion, and fromJson rejects any higher value; a missing
     * version reads as 0 and is accepted.
     */
    public static final int SCHEMA_VERSION = 1;

    public static final int MIN_SECTIONS = 8;

    public static final int MAX_SECTIONS = 16;

    public static final int DEFAULT_SECTION_COUNT = 10;

    public static final String DEFAULT_FIRST_CLASS_START = "08:00";

    /**
     * Indexed by section number minus one; both tables need MAX_SECTIONS entries because
     * resetToDefaults and normalizeSections read every index up to 15.
     */
    private static final int[] DEFAULT_DURATIONS =
            {45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45};
    /**
     * The entry for section 16 is 0 because no section follows it.
     */
    private static final int[] DEFAULT_BREAKS =
            {10, 20, 10, 140, 10, 20, 10, 80, 10, 10, 10, 10, 10, 10, 10, 0};

    public String firstClassStart = DEFAULT_FIRST_CLASS_START;
    /**
     * The raw field may hold any value, so readers should use sectionCount(), which clamps it to
     * 8..16.
     */
    public int sectionCount = DEFAULT_SECTION_COUNT;
    /**
     * Always meant to hold all MAX_SECTIONS sections, including inactive ones, so raising the
     * count brings back their stored values.
     */
    public List<Section> sections = new ArrayList<Section>();

    public ScheduleSettings() {
        resetToDefaults();
    }

    /** A section's duration and the break that follows it. */
    public static final class Section {
        /**
         * One-based number; normalizeSections rewrites it to match the section's position in the
         * list.
         */
        public int section;
        public int durationMinutes = 45;
        public int breakAfterMinutes = 0;

        public Section() {
        }

        public Section(int section, int durationMinutes, int breakAfterMinutes) {
            this.section = section;
            this.durationMinutes = durationMinutes;
            this.breakAfterMinutes = breakAfterMinutes;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject value = new JSONObject();
            value.put("section", section);
            value.put("durationMinutes", durationMinutes);
            value.put("breakAfterMinutes", breakAfterMinutes);
            return value;
        }
    }

    /**
     * Discards every edit and rebuilds all 16 sections from the default tables.
     */
    public void resetToDefaults() {
        firstClassStart = DEFAULT_FIRST_CLASS_START;
        sectionCount = DEFAULT_SECTION_COUNT;
        sections.clear();
        for (int i = 0; i < MAX_SECTIONS; i++) {
            sections.add(new Section(i + 1, DEFAULT_DURATIONS[i], DEFAULT_BREAKS[i]));
        }
    }

    public static ScheduleSettings fromJson(String text) throws JSONException {
        return fromJson(new JSONObject(text));
    }

    public static ScheduleSettings fromJson(JSONObject json) throws JSONException {
        // A null object counts as version 0, so it passes the version check and returns the
        // defaults.
        int version = json == null ? 0 : json.optInt("schemaVersion", 0);
        if (version > SCHEMA_VERSION) {
            throw new JSONException("作息配置版本 " + version
                    + " 高于当前支持版本 " + SCHEMA_VERSION);
        }
        // Starting from the defaults means any missing or invalid field keeps its default value.
        ScheduleSettings value = createDefault();
        if (json == null) {
            return value;
        }
        String start = json.optString("firstClassStart", DEFAULT_FIRST_CLASS_START);
        // An unreadable start such as "25:00" or "8" is ignored, leaving 08:00.
        if (parseHm(start) >= 0) {
            value.firstClassStart = start;
        }
        value.sectionCount = clamp(json.optInt("sectionCount", DEFAULT_SECTION_COUNT),
                MIN_SECTIONS, MAX_SECTIONS);
        JSONArray array = json.optJSONArray("sections");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // An item with no section number uses its one-based position. Out-of-range numbers
                // are skipped. If two items name the same section, the later one wins.
                int section = item.optInt("section", i + 1);
                if (section < 1 || section > MAX_SECTIONS) {
                    continue;
                }
                Section target = value.sections.get(section - 1);
                // Durations are clamped to 1..300 and breaks to 0..600, so a stored duration of 0
                // is read as 1.
                target.durationMinutes = clamp(item.optInt(
                        "durationMinutes", target.durationMinutes), 1, 300);
                target.breakAfterMinutes = clamp(item.optInt(
                        "breakAfterMinutes", target.breakAfterMinutes), 0, 600);
            }
        }
        return value;
    }

    /**
     * Reads the schedule a share code carries (TimetableShare's "w"): s is the first class start
     * "HH:mm", d the section durations and b the breaks after each section, in minutes; the length
     * of d is the section count. Returns null when w is null, s is unreadable or d is empty.
     */
    public static ScheduleSettings fromShare(JSONObject w) {
        if (w == null) {
            return null;
        }
        String start = w.optString("s", "");
        JSONArray durations = w.optJSONArray("d");
        JSONArray breaks = w.optJSONArray("b");
        if (parseHm(start) < 0 || durations == null || durations.length() == 0) {
            return null;
        }
        ScheduleSettings value = createDefault();
        value.firstClassStart = start;
        // The count is clamped, so a 5-entry d gives 8 active sections, with sections 6 to 8
        // keeping their defaults. A 20-entry d gives 16, and the extra entries are ignored.
        value.setSectionCount(durations.length());
        // Only the first MAX_SECTIONS entries count; missing breaks keep the default.
        for (int i = 0; i < Math.min(MAX_SECTIONS, durations.length()); i++) {
            Section target = value.sections.get(i);
            target.durationMinutes = clamp(durations.optInt(i, target.durationMinutes), 1, 300);
            if (breaks != null && i < breaks.length()) {
                target.breakAfterMinutes = clamp(breaks.optInt(i, target.breakAfterMinutes), 0, 600);
            }
        }
        return value;
    }

    /** The schedule in a share code's "w" form, as {@link #fromShare} reads it. */
    public JSONObject toShare() throws JSONException {
        JSONArray durations = new JSONArray();
        JSONArray breaks = new JSONArray();
        // Only the active sections are exported; stored values for inactive sections are not
        // carried.
        for (int i = 1; i <= sectionCount(); i++) {
            durations.put(section(i).durationMinutes);
            breaks.put(section(i).breakAfterMinutes);
        }
        return new JSONObject().put("s", firstClassStart).put("d", durations).put("b", breaks);
    }

    /** Same section count, and every section starts and ends at the same time. */
    public boolean sameTimesAs(ScheduleSettings other) {
        // Compares the computed times rather than the raw fields, so the break after the last
        // active section is not compared, since it moves no active section.
        if (other == null || sectionCount() != other.sectionCount()) {
            return false;
        }
        for (int section = 1; section <= sectionCount(); section++) {
            if (startMinutes(section) != other.startMinutes(section)
                    || endMinutes(section) != other.endMinutes(section)) {
                return false;
            }
        }
        return true;
    }

    public JSONObject toJson() throws JSONException {
        // Normalizes in place, so serializing also changes this object's section list.
        normalizeSections();
        JSONObject value = new JSONObject();
        value.put("schemaVersion", SCHEMA_VERSION);
        value.put("firstClassStart", firstClassStart);
        // Writes the clamped count, not the raw field.
        value.put("sectionCount", sectionCount());
        JSONArray array = new JSONArray();
        for (Section section : sections) {
            array.put(section.toJson());
        }
        value.put("sections", array);
        return value;
    }

    public int sectionCount() {
        return clamp(sectionCount, MIN_SECTIONS, MAX_SECTIONS);
    }

    public void setSectionCount(int value) {
        sectionCount = clamp(value, MIN_SECTIONS, MAX_SECTIONS);
    }

    /**
     * Raises the active count so it reaches maxSection, clamped to 8..16. Returns false and
     * changes nothing when the current count already covers it.
     */
    public boolean ensureCovers(int maxSection) {
        int requested = clamp(maxSection, MIN_SECTIONS, MAX_SECTIONS);
        if (requested <= sectionCount()) {
            return false;
        }
        normalizeSections();
        // The loop fixes zero breaks on the old last section and on each newly opened section
        // except the final one. Example: a count of 10 raised to 12 sets sections 10 and 11 to a
        // 10-minute break if theirs was 0, so a new section does not begin the moment the previous
        // one ends.
        for (int section = sectionCount(); section < requested; section++) {
            if (section(section).breakAfterMinutes == 0) {
                section(section).breakAfterMinutes = 10;
            }
        }
        sectionCount = requested;
        return true;
    }

    /**
     * The index is one-based and clamped: 0 or less returns section 1, and 20 returns section 16.
     * The list is normalized only when it is short, so a full list is returned as it stands.
     */
    public Section section(int index) {
        int safe = Math.max(0, Math.min(MAX_SECTIONS - 1, index - 1));
        if (sections.size() < MAX_SECTIONS) {
            normalizeSections();
        }
        return sections.get(safe);
    }

    /**
     * Returns minutes from midnight without wrapping, so the value can pass 1440. With the
     * defaults, section 3 starts at 480+45+10+45+20 = 600, which is "10:00".
     */
    public int startMinutes(int section) {
        int start = parseHm(firstClassStart);
        if (start < 0) {
            start = parseHm(DEFAULT_FIRST_CLASS_START);
        }
        for (int earlier = 1; earlier < section; earlier++) {
            Section current = section(earlier);
            // Math.max keeps unnormalized zero or negative values from pulling later start times
            // backwards.
            start += Math.max(1, current.durationMinutes);
            start += Math.max(0, current.breakAfterMinutes);
        }
        return start;
    }

    public int endMinutes(int section) {
        return startMinutes(section) + Math.max(1, section(section).durationMinutes);
    }

    public String startTime(int section) {
        return formatHm(startMinutes(section));
    }

    public String endTime(int section) {
        return formatHm(endMinutes(section));
    }

    public String rangeLabel(int section) {
        return startTime(section) + "-" + endTime(section);
    }

    /**
     * Both arrays are indexed by section number, with index 0 unused, so at least two entries are
     * needed. The count can only rise here, and the break after the highest section is left
     * unchanged. Example: starts[1]=480, ends[1]=525 and starts[2]=535 give a duration of 45 and a
     * break of 10.
     */
    public void applyRanges(int[] starts, int[] ends) {
        normalizeSections();
        int highest = Math.min(MAX_SECTIONS, Math.min(starts.length, ends.length) - 1);
        if (highest < 1) {
            return;
        }
        if (highest > sectionCount) {
            sectionCount = clamp(highest, MIN_SECTIONS, MAX_SECTIONS);
        }
        // formatHm wraps the value into a single day.
        firstClassStart = formatHm(starts[1]);
        for (int section = 1; section <= highest; section++) {
            Section target = section(section);
            target.durationMinutes = Math.max(1, ends[section] - starts[section]);
            if (section < highest) {
                target.breakAfterMinutes = Math.max(0, starts[section + 1] - ends[section]);
            }
        }
    }

    /**
     * Returns the highest section any session touches, capped at 16, or 0 when there are no
     * courses or sessions.
     */
    public static int maxSectionUsed(Timetable timetable) {
        int highest = 0;
        if (timetable == null || timetable.courses == null) {
            return 0;
        }
        for (Timetable.Course course : timetable.courses) {
            List<Timetable.Session> sessions = course.sessions;
            if (sessions == null) {
                continue;
            }
            for (Timetable.Session session : sessions) {
                highest = Math.max(highest, Math.max(session.startSection, session.endSection));
            }
        }
        return Math.min(MAX_SECTIONS, highest);
    }

    /**
     * Accepts "H:mm" or "HH:mm" with surrounding spaces, so "08:00" gives 480. Returns -1 for any
     * other form; for example, "08:" splits into one part because split drops trailing empty
     * strings.
     */
    public static int parseHm(String value) {
        if (value == null) {
            return -1;
        }
        String[] parts = value.trim().split(":");
        if (parts.length != 2) {
            return -1;
        }
        try {
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return -1;
            }
            return hour * 60 + minute;
        } catch (NumberFormatException error) {
            return -1;
        }
    }

    /**
     * Wraps the value into one day: -30 becomes 1410, which is "23:30", and 1500 becomes "01:00".
     */
    public static String formatHm(int minutesOfDay) {
        int value = minutesOfDay % (24 * 60);
        if (value < 0) {
            value += 24 * 60;
        }
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%02d:%02d", value / 60, value % 60);
    }

    public static ScheduleSettings createDefault() {
        return new ScheduleSettings();
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Padding comes first, so the default tables are indexed only below 16. Then extra entries are
     * cut off, null entries are replaced with defaults, and every section is renumbered and
     * clamped.
     */
    private void normalizeSections() {
        if (sections == null) {
            sections = new ArrayList<Section>();
        }
        while (sections.size() < MAX_SECTIONS) {
            int index = sections.size();
            sections.add(new Section(index + 1,
                    DEFAULT_DURATIONS[index], DEFAULT_BREAKS[index]));
        }
        if (sections.size() > MAX_SECTIONS) {
            // Copies the sublist so the field holds a standalone list rather than a view of the
            // longer one.
            sections = new ArrayList<Section>(sections.subList(0, MAX_SECTIONS));
        }
        for (int index = 0; index < sections.size(); index++) {
            Section section = sections.get(index);
            if (section == null) {
                section = new Section(index + 1,
                        DEFAULT_DURATIONS[index], DEFAULT_BREAKS[index]);
                sections.set(index, section);
            }
            section.section = index + 1;
            section.durationMinutes = clamp(section.durationMinutes, 1, 300);
            section.breakAfterMinutes = clamp(section.breakAfterMinutes, 0, 600);
        }
    }
}
