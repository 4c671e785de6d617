/*
 * Turns an uploaded .xlsx workbook into a Timetable for a given semester. readXlsx buffers the
 * whole upload under a size cap, unzips only the workbook, relationship, shared-string and
 * worksheet entries, finds the first sheet and turns it into string rows with parseSheet.
 * parseRows then looks for a flat header row; failing that, gridToRows rewrites a day-by-section
 * grid into the flat shape and parseRows runs again on it. Rows become courses keyed by name and
 * teacher, and each course's back-to-back sessions are merged at the end. All members are static
 * and share no mutable state.
 */
package com.belnetix.campus.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Imports timetables from .xlsx spreadsheets: either a flat table with
 * 课程名称/星期/节次/周次/教师/教室 columns, or a grid with days as columns
 * and sections as rows.
 */
public final class ExcelTimetableImporter {
    /**
     * Caps both the number of row elements and any row number, so a sheet claiming row 1000000 is
     * rejected instead of being padded with that many empty rows.
     */
    private static final int MAX_ROWS = 5000;
    /**
     * A cell at zero-based column 128 (column "DY") or beyond aborts the import.
     */
    private static final int MAX_COLUMNS = 128;
    /**
     * Limit on the raw upload size; MAX_UNCOMPRESSED limits the sum of all unzipped entry bytes,
     * not each entry alone.
     */
    private static final int MAX_COMPRESSED = 8 * 1024 * 1024;
    private static final int MAX_UNCOMPRESSED = 16 * 1024 * 1024;

    /**
     * Only static methods are used, so no instances are made.
     */
    private ExcelTimetableImporter() { }

    /**
     * Reads the whole stream into memory before unzipping and leaves closing input to the caller;
     * any limit breach, bad entry name or missing sheet ends in an IOException.
     */
    public static Result readXlsx(InputStream input, Timetable.Semester semester)
            throws IOException, NoSuchAlgorithmException, ParserConfigurationException, JSONException, SAXException {
        if (input == null) throw new IOException("文件无法读取");
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Written as size > MAX - read so the sum never overflows: with 8 MB minus 100 bytes
            // already buffered and a read of 8192, the upload is rejected before writing.
            if (compressed.size() > MAX_COMPRESSED - read) throw new IOException("Excel 文件超过 8 MB 限制");
            compressed.write(buffer, 0, read);
        }
        Map<String, byte[]> entries = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(compressed.toByteArray()));
        try {
            ZipEntry entry;
            int totalUncompressed = 0;
            int entryCount = 0;
            while ((entry = zip.getNextEntry()) != null) {
                // Counts every entry, kept or not, so an archive of many tiny entries is stopped
                // after 256.
                if (++entryCount > 256) throw new IOException("Excel 文件包含过多内容项");
                String name = entry.getName();
                // Entry names that are absolute or climb with "../" reject the whole file, not
                // just that entry.
                if (name.startsWith("/") || name.contains("../")) throw new IOException("Excel 文件结构无效");
                // Only these entries are stored; a worksheet whose name does not match sheetN.xml
                // can never be found later.
                boolean keep = name.equals("xl/sharedStrings.xml") || name.equals("xl/workbook.xml")
                        || name.equals("xl/_rels/workbook.xml.rels")
                        || name.matches("xl/worksheets/sheet[0-9]+\\.xml");
                // Entries that are not needed are still read through so they count towards the size limit.
                ByteArrayOutputStream entryOutput = keep ? new ByteArrayOutputStream() : null;
                while ((read = zip.read(buffer)) != -1) {
                    totalUncompressed += read;
                    // Counted across all entries, so a 10 MB sheet plus a 7 MB skipped entry fails
                    // at the 16 MB total.
                    if (totalUncompressed > MAX_UNCOMPRESSED) throw new IOException("Excel 解压后超过大小限制");
                    if (entryOutput != null) entryOutput.write(buffer, 0, read);
                }
                if (entryOutput != null) entries.put(name, entryOutput.toByteArray());
                zip.closeEntry();
                // Only kept entries count here, so in practice this caps the number of worksheets.
                if (entries.size() > 32) throw new IOException("Excel 工作表过多");
            }
        } finally {
            zip.close();
        }
        String target = firstSheetPath(entries);
        // If the workbook or its relationships are missing or unresolvable, the first sheet is
        // assumed to be sheet1.xml.
        byte[] sheet = entries.get(target == null ? "xl/worksheets/sheet1.xml" : target);
        if (sheet == null) throw new IOException("没有找到 Excel 工作表");
        // A workbook without shared strings gives an empty list, and every shared-string cell then
        // reads as empty.
        List<String> shared = parseSharedStrings(entries.get("xl/sharedStrings.xml"));
        return parseRows(parseSheet(sheet, shared), semester);
    }

    /**
     * Also callable with rows from other sources; rows may be ragged or hold nulls, since value()
     * tolerates both.
     */
    public static Result parseRows(List<List<String>> rows, Timetable.Semester semester)
            throws JSONException, NoSuchAlgorithmException {
        if (rows == null || rows.isEmpty()) throw new JSONException("Excel 表格为空");
        if (semester == null || semester.id == null || semester.id.trim().isEmpty()) {
            throw new JSONException("请先设置当前学期，再导入 Excel");
        }
        int header = -1;
        Map<String, Integer> columns = null;
        // Only the first 20 rows are scanned; a row counts as the header when it maps name, day
        // and section columns.
        for (int i = 0; i < Math.min(rows.size(), 20); i++) {
            columns = columns(rows.get(i));
            if (columns.containsKey("name") && columns.containsKey("day") && columns.containsKey("section")) {
                header = i;
                break;
            }
        }
        if (header < 0) {
            // The grid output starts with a header of 课程名称/星期/节次, so the recursive call finds it
            // at row 0 and never recurses again.
            List<List<String>> grid = gridToRows(rows);
            if (grid != null) return parseRows(grid, semester);
            throw new JSONException("没识别出课表格式。支持带表头的课程明细表，或星期为列、节次为行的网格课表");
        }
        Timetable timetable = new Timetable();
        // A new Semester is built from the caller's fields so the imported timetable does not hold
        // the caller's object.
        timetable.semester = new Timetable.Semester(semester.id, semester.name,
                semester.startDate, semester.totalWeeks);
        timetable.semester.startDateTouched = semester.startDateTouched;
        timetable.semester.sortOrder = semester.sortOrder;
        Map<String, Timetable.Course> index = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();
        int rowsRead = 0;
        int skipped = 0;
        // Rows without a course name are ignored silently and are neither counted nor warned
        // about.
        for (int r = header + 1; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            String name = value(row, columns, "name");
            if (name.isEmpty()) continue;
            // Counted before validation, so rows later skipped for a bad day, section or week
            // still count in rowsRead.
            rowsRead++;
            int day = parseDay(value(row, columns, "day"));
            int[] sections = parseSections(value(row, columns, "section"));
            if (day < 1 || day > 7 || sections == null) {
                skipped++;
                continue;
            }
            String weeks = value(row, columns, "weeks");
            if (weeks.isEmpty()) {
                // With totalWeeks 18 the default is "1-18周"; 0 or less gives "1-1周", and more than
                // 99 is clamped to "1-99周".
                weeks = "1-" + Math.max(1, Math.min(WeekRange.MAX_WEEK, semester.totalWeeks)) + "周";
            }
            WeekRange.Parsed parsed = WeekRange.parse(weeks);
            if (!parsed.ok()) {
                skipped++;
                continue;
            }
            String teacher = value(row, columns, "teacher");
            // Name and teacher are compared trimmed and lower-cased, so "Math" and " math " with
            // the same teacher share one course.
            String identity = normalize(name) + "|" + normalize(teacher);
            Timetable.Course course = index.get(identity);
            if (course == null) {
                course = new Timetable.Course();
                course.name = name;
                course.teacher = teacher;
                // The key depends only on the normalized identity, so importing the same course
                // again yields the same 20-hex-character key.
                course.key = "excel_" + digest(identity).substring(0, 20);
                course.source = "import";
                // Credit is read only from the first row that creates the course; later rows for
                // the same course do not change it.
                course.credit = parseCredit(value(row, columns, "credit"));
                index.put(identity, course);
                timetable.courses.add(course);
            }
            Timetable.Session session = new Timetable.Session();
            session.dayOfWeek = day;
            session.startSection = sections[0];
            session.endSection = sections[1];
            session.location = value(row, columns, "location");
            session.weeks.addAll(parsed.weeks);
            session.weeksRaw = weeks;
            course.sessions.add(session);
        }
        // Fails when every named row was skipped, even though the header was found.
        if (timetable.courses.isEmpty()) throw new JSONException("没有导入课程；请检查星期和节次是否能识别");
        // Merging happens only after all rows are read, because sessions of one course can arrive
        // in any row order.
        for (Timetable.Course course : timetable.courses) coalesceAdjacentSessions(course.sessions);
        if (skipped > 0) warnings.add("有 " + skipped + " 行的星期或节次无法识别，已跳过");
        return new Result(timetable, rowsRead, warnings);
    }

    /**
     * Maps each known header label, trimmed, lower-cased and with spaces removed, to its column
     * index; unknown labels are ignored.
     */
    private static Map<String, Integer> columns(List<String> header) {
        Map<String, Integer> result = new HashMap<>();
        for (int c = 0; c < header.size(); c++) {
            String value = normalize(header.get(c)).replace(" ", "");
            // If two columns match the same key, the later column overwrites the earlier one.
            if (matches(value, "课程名称", "课程", "课程名", "科目", "course", "coursename", "subject")) result.put("name", c);
            else if (matches(value, "星期", "周几", "星期几", "上课星期", "day", "weekday")) result.put("day", c);
            else if (matches(value, "节次", "上课节次", "课时", "节数", "section", "sections", "period")) result.put("section", c);
            else if (matches(value, "周次", "上课周次", "上课周", "weeks", "week")) result.put("weeks", c);
            else if (matches(value, "教师", "老师", "任课教师", "teacher", "instructor")) result.put("teacher", c);
            else if (matches(value, "教室", "地点", "上课地点", "教室地点", "location", "room")) result.put("location", c);
            else if (matches(value, "学分", "credit", "credits")) result.put("credit", c);
        }
        return result;
    }

    private static boolean matches(String v, String... aliases) {
        for (String alias : aliases) {
            // Aliases go through the same normalization as the header text, so mixed-case English
            // aliases would still match.
            if (v.equals(normalize(alias).replace(" ", ""))) return true;
        }
        return false;
    }

    private static String value(List<String> row, Map<String, Integer> columns, String key) {
        Integer i = columns.get(key);
        // Missing columns, short rows and null cells all read as an empty string rather than
        // failing.
        if (i == null || i < 0 || i >= row.size() || row.get(i) == null) return "";
        return row.get(i).trim();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns 1 to 7 for Monday to Sunday, or -1; for example "星期三" becomes "周三" and gives 3.
     */
    private static int parseDay(String value) {
        String text = value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
                .replace(" ", "").replace("星期", "周").replace("礼拜", "周");
        String[] chinese = {"一", "二", "三", "四", "五", "六", "日"};
        for (int i = 0; i < chinese.length; i++) {
            // Characters are tried in order 一 to 日, so the first one in that order that appears
            // after 周 wins.
            if (text.contains("周" + chinese[i])) return i + 1;
        }
        if (text.contains("周天") || text.contains("周日") || text.contains("sunday")) return 7;
        if (text.contains("monday")) return 1;
        if (text.contains("tuesday")) return 2;
        if (text.contains("wednesday")) return 3;
        if (text.contains("thursday")) return 4;
        if (text.contains("friday")) return 5;
        if (text.contains("saturday")) return 6;
        // Fallback on bare digits: "3" gives 3, but "1-2节" becomes "12" and gives 12, which
        // callers reject as out of range; no digits make parseInt fail and return -1.
        text = text.replaceAll("[^0-9]", "");
        try { return Integer.parseInt(text); } catch (Exception ignored) { return -1; }
    }

    /**
     * Returns {start, end} inclusive, or null when nothing usable is found.
     */
    private static int[] parseSections(String value) {
        if (value == null) return null;
        String text = value.trim().replace("第", "").replace("节", "").replace(" ", "");
        // find takes the first match only: "1-2" gives {1,2}, "3" gives {3,3}, "1,3" gives {1,1},
        // and "123" gives {12,12} because at most two digits are taken.
        Matcher m = Pattern.compile("([0-9]{1,2})(?:[-~—至]([0-9]{1,2}))?").matcher(text);
        if (!m.find()) return null;
        try {
            int start = Integer.parseInt(m.group(1));
            int end = m.group(2) == null ? start : Integer.parseInt(m.group(2));
            // Rejects a section 0, a reversed range such as "5-3", and anything ending after 30.
            return start >= 1 && end >= start && end <= 30 ? new int[]{start, end} : null;
        } catch (NumberFormatException ignored) { return null; }
    }

    /**
     * Blank or non-numeric text gives 0 credits; "2.5" gives 2.5.
     */
    private static double parseCredit(String value) {
        try { return value == null || value.trim().isEmpty() ? 0 : Double.parseDouble(value.trim()); }
        catch (NumberFormatException ignored) { return 0; }
    }

    /**
     * The grid header may sit lower than the 20 rows scanned for a flat header.
     */
    private static final int HEADER_SCAN_ROWS = 30;

    /**
     * Converts a grid timetable (a header row with day names, a 节次 column on
     * the left, cells of "课程名 / 周次 / 教师 / 教室") into the flat shape the
     * normal path reads. Returns null when no row with at least three day names
     * is found or no course cell could be read.
     */
    private static List<List<String>> gridToRows(List<List<String>> rows) {
        // Any cell parseDay accepts counts as a day, including a bare digit 1 to 7, and a row with
        // three such cells is taken as the header.
        int header = -1;
        Map<Integer, Integer> dayCols = new LinkedHashMap<>();
        for (int r = 0; r < Math.min(rows.size(), HEADER_SCAN_ROWS); r++) {
            Map<Integer, Integer> found = new LinkedHashMap<>();
            List<String> row = rows.get(r);
            for (int c = 0; c < row.size(); c++) {
                int day = parseDay(row.get(c));
                if (day > 0 && day < 8) found.put(c, day);
            }
            if (found.size() >= 3) {
                header = r;
                dayCols = found;
                break;
            }
        }
        if (header < 0) return null;
        List<String> head = rows.get(header);
        // Day columns are stored in scan order, so the first key is the leftmost day column.
        int firstDayCol = dayCols.keySet().iterator().next();
        int sectionCol = -1;
        int lastCol = 0;
        // Only columns left of the first day column are considered; lastCol ends as the last one
        // checked, or 0 when there are none.
        for (int c = 0; c < Math.min(firstDayCol, head.size()); c++) {
            String v = normalize(head.get(c));
            if (v.contains("节") || v.contains("section") || v.contains("period")) {
                sectionCol = c;
                break;
            }
            lastCol = c;
        }
        // Without a labelled section column, use the last column before the day columns.
        if (sectionCol < 0) sectionCol = lastCol;
        List<List<String>> out = new ArrayList<>();
        out.add(Arrays.asList("课程名称", "星期", "节次", "周次", "教师", "教室"));
        for (int r = header + 1; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            // Rows too short to reach the section column, or whose section cell does not parse,
            // give no output.
            if (sectionCol >= row.size()) continue;
            int[] sections = parseSections(row.get(sectionCol));
            if (sections == null) continue;
            for (Map.Entry<Integer, Integer> e : dayCols.entrySet()) {
                int c = e.getKey();
                if (c >= row.size()) continue;
                String cell = row.get(c);
                if (cell == null || cell.trim().isEmpty()) continue;
                String name = "", teacher = "", week = "", location = "";
                // Each non-empty line is sorted: labelled teacher or location lines, then the
                // first line holding a digit and 周 as weeks, then the first other line as name and
                // the next as teacher if none is labelled.
                for (String line : cell.replace('\r', '\n').split("\\n+")) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    String t = afterLabel(line, "教师", "老师", "任课教师");
                    if (t != null) {
                        teacher = t;
                        continue;
                    }
                    String l = afterLabel(line, "教室", "地点", "上课地点");
                    if (l != null) {
                        location = l;
                        continue;
                    }
                    // Full-width digits also count, so "１-16周" is taken as weeks; only the first
                    // such line is used.
                    if (line.matches(".*[0-9０-９].*周.*") && week.isEmpty()) {
                        week = line;
                        continue;
                    }
                    // Lines beyond name and teacher are dropped; a cell holding only labelled or
                    // week lines yields no name and is skipped.
                    if (name.isEmpty()) name = line;
                    else if (teacher.isEmpty()) teacher = line;
                }
                if (name.isEmpty()) continue;
                // Sections are written back as "3" or "1-2" so parseSections on the flat path
                // reads them again unchanged.
                out.add(Arrays.asList(name, String.valueOf(e.getValue()),
                        sections[0] == sections[1]
                                ? String.valueOf(sections[0])
                                : (sections[0] + "-" + sections[1]),
                        week, teacher, location));
            }
        }
        // A result holding only the header means no course cell was read, and null makes parseRows
        // report an unknown format.
        return out.size() > 1 ? out : null;
    }

    /**
     * "教师：X" and "教师:X" both give "X"; a label with nothing after it gives null, so that line is
     * then treated as a name or teacher line.
     */
    private static String afterLabel(String line, String... labels) {
        for (String label : labels) {
            if (line.startsWith(label)) {
                String rest = line.substring(label.length()).replaceFirst("^[：:]", "").trim();
                return rest.isEmpty() ? null : rest;
            }
        }
        return null;
    }

    /**
     * Merges sessions that touch (sections 1-2 + 3-4 -> 1-4) when everything
     * else matches.
     */
    private static void coalesceAdjacentSessions(List<Timetable.Session> sessions) {
        // Order by day, then by first section.
        sessions.sort((a, b) -> {
            int compare = Integer.compare(a.dayOfWeek, b.dayOfWeek);
            return compare == 0 ? Integer.compare(a.startSection, b.startSection) : compare;
        });
        // The index advances only when no merge happens, so a merged session is compared again
        // with the next one: 1-2, 3-4 and 5-6 collapse into 1-4 and then 1-6.
        for (int i = 1; i < sessions.size(); ) {
            Timetable.Session prev = sessions.get(i - 1), cur = sessions.get(i);
            // Only touching ranges merge; overlapping or gapped ranges such as 1-2 and 4-5 stay
            // separate.
            if (prev.dayOfWeek == cur.dayOfWeek && prev.endSection + 1 == cur.startSection
                    && prev.weeks.equals(cur.weeks) && prev.location.equals(cur.location)
                    && prev.teacher.equals(cur.teacher) && prev.timeStart.equals(cur.timeStart)
                    && prev.timeEnd.equals(cur.timeEnd)) {
                prev.endSection = cur.endSection;
                sessions.remove(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Returns the 64-character lower-case hex SHA-256 of the UTF-8 text; b & 0xff keeps negative
     * bytes from printing as ffffff-prefixed values.
     */
    private static String digest(String value) throws NoSuchAlgorithmException {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * The list position of each si element is the index that shared-string cells store in their v
     * element.
     */
    private static List<String> parseSharedStrings(byte[] xml) throws IOException, ParserConfigurationException, SAXException {
        List<String> values = new ArrayList<>();
        if (xml == null) return values;
        Document d = parseXml(xml);
        NodeList items = d.getElementsByTagName("si");
        for (int i = 0; i < items.getLength(); i++) {
            // All t descendants are joined, so rich text split into several runs reads as one
            // string.
            NodeList children = ((Element) items.item(i)).getElementsByTagName("t");
            StringBuilder value = new StringBuilder();
            for (int j = 0; j < children.getLength(); j++) value.append(children.item(j).getTextContent());
            values.add(value.toString());
        }
        return values;
    }

    /**
     * Follows the first sheet element's relationship id into the rels file to find the sheet's
     * entry path, or returns null if any step is missing.
     */
    private static String firstSheetPath(Map<String, byte[]> entries) throws IOException, ParserConfigurationException, SAXException {
        byte[] workbook = entries.get("xl/workbook.xml");
        byte[] rels = entries.get("xl/_rels/workbook.xml.rels");
        if (workbook == null || rels == null) return null;
        Document wd = parseXml(workbook);
        NodeList sheets = wd.getElementsByTagName("sheet");
        // Needs the namespace-aware parser from parseXml, since the id attribute is read by its
        // relationships namespace.
        String relId = sheets.getLength() > 0 ? ((Element) sheets.item(0)).getAttributeNS(
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id") : null;
        if (relId == null) return null;
        Document rd = parseXml(rels);
        NodeList relationships = rd.getElementsByTagName("Relationship");
        for (int i = 0; i < relationships.getLength(); i++) {
            Element rel = (Element) relationships.item(i);
            if (relId.equals(rel.getAttribute("Id"))) {
                String target = rel.getAttribute("Target");
                // Targets containing ".." give null, and the caller then falls back to sheet1.xml.
                if (target == null || target.contains("..")) return null;
                // "worksheets/sheet2.xml" is relative to xl/ and becomes
                // "xl/worksheets/sheet2.xml"; "/xl/worksheets/sheet2.xml" just loses its leading
                // slash.
                return target.startsWith("/") ? target.substring(1) : "xl/" + target;
            }
        }
        return null;
    }

    /**
     * Returns rows indexed by zero-based row number, each padded with "" up to its last filled
     * column.
     */
    private static List<List<String>> parseSheet(byte[] xml, List<String> shared) throws IOException, ParserConfigurationException, SAXException {
        List<List<String>> rows = new ArrayList<>();
        Document d = parseXml(xml);
        NodeList xmlRows = d.getElementsByTagName("row");
        if (xmlRows.getLength() > MAX_ROWS) throw new IOException("Excel 行数超过限制");
        for (int ri = 0; ri < xmlRows.getLength(); ri++) {
            Element rowElement = (Element) xmlRows.item(ri);
            int rowIndex;
            // Row numbers are 1-based in the sheet; a missing or garbled number falls back to the
            // element's position.
            try { rowIndex = Integer.parseInt(rowElement.getAttribute("r")) - 1; }
            catch (Exception ignored) { rowIndex = ri; }
            // Gaps are filled with empty rows so that "r=5" after "r=2" lands at index 4.
            if (rowIndex < 0 || rowIndex >= MAX_ROWS) throw new IOException("Excel 行号超出限制");
            while (rows.size() < rowIndex) rows.add(new ArrayList<String>());
            List<String> row = new ArrayList<>();
            NodeList cells = rowElement.getElementsByTagName("c");
            for (int ci = 0; ci < cells.getLength(); ci++) {
                Element cell = (Element) cells.item(ci);
                // Every cell must carry a reference that starts with letters; otherwise
                // columnIndex throws and the import fails.
                int column = columnIndex(cell.getAttribute("r"));
                if (column >= MAX_COLUMNS) throw new IOException("Excel 列数超过限制");
                while (row.size() <= column) row.add("");
                String type = cell.getAttribute("t");
                NodeList values = cell.getElementsByTagName("v");
                String raw;
                if (values.getLength() > 0) {
                    raw = values.item(0).getTextContent();
                } else if ("inlineStr".equals(type)) {
                    NodeList text = cell.getElementsByTagName("t");
                    StringBuilder out = new StringBuilder();
                    for (int i = 0; i < text.getLength(); i++) out.append(text.item(i).getTextContent());
                    raw = out.toString();
                } else {
                    raw = "";
                }
                // Shared-string cells hold an index; a non-numeric or out-of-range index gives ""
                // instead of failing. Other types keep their stored text, so numbers stay as
                // written in the file.
                if ("s".equals(type)) {
                    try { row.set(column, shared.get(Integer.parseInt(raw))); }
                    catch (Exception ignored) { row.set(column, ""); }
                } else row.set(column, raw);
            }
            rows.add(row);
        }
        // Copy each merged range's top-left value into the other cells of the range.
        NodeList merged = d.getElementsByTagName("mergeCell");
        // For "A1:A3", start is {0,1} and end is {0,3}, so rows 0 to 2 of column 0 receive the
        // value of the first row.
        for (int i = 0; i < merged.getLength(); i++) {
            String ref = ((Element) merged.item(i)).getAttribute("ref");
            String[] parts = ref.split(":");
            if (parts.length != 2) continue;
            int[] start = cellPosition(parts[0]);
            int[] end = cellPosition(parts[1]);
            if (start == null || end == null) continue;
            // A merge whose top-left cell was never read is skipped rather than filled with empty
            // text.
            int startRow = start[1] - 1, startCol = start[0];
            if (startRow < 0 || startRow >= rows.size() || startCol >= rows.get(startRow).size()) continue;
            String value = rows.get(startRow).get(startCol);
            // End rows are 1-based, so r < end[1] includes the last row; rows and columns are
            // clamped to the limits.
            for (int r = startRow; r < Math.min(end[1], MAX_ROWS); r++) {
                while (rows.size() <= r) rows.add(new ArrayList<String>());
                List<String> row = rows.get(r);
                for (int c = start[0]; c <= Math.min(end[0], MAX_COLUMNS - 1); c++) {
                    while (row.size() <= c) row.add("");
                    if (r != startRow || c != startCol) row.set(c, value);
                }
            }
        }
        return rows;
    }

    /**
     * Converts the leading letters to a zero-based column: "B3" gives 1 and "AA10" gives 1*26+1-1
     * = 26; text without leading letters throws.
     */
    private static int columnIndex(String cell) throws IOException {
        if (cell == null || cell.isEmpty()) throw new IOException("Excel 单元格坐标无效");
        int column = 0, i = 0;
        while (i < cell.length() && Character.isLetter(cell.charAt(i))) {
            column = column * 26 + Character.toUpperCase(cell.charAt(i)) - 'A' + 1;
            i++;
        }
        if (i == 0) throw new IOException("Excel 单元格坐标无效");
        return column - 1;
    }

    /**
     * Returns {zero-based column, 1-based row}, for example "C5" gives {2,5}, or null when either
     * part does not parse.
     */
    private static int[] cellPosition(String cell) {
        if (cell == null) return null;
        try {
            int column = columnIndex(cell);
            int i = 0;
            while (i < cell.length() && Character.isLetter(cell.charAt(i))) i++;
            return new int[]{column, Integer.parseInt(cell.substring(i))};
        } catch (Exception ignored) { return null; }
    }

    private static Document parseXml(byte[] xml) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getAttributeNS in firstSheetPath.
        factory.setNamespaceAware(true);
        // Any DOCTYPE makes parsing fail, and external entities are switched off as well.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setExpandEntityReferences(false);
        // Parsers that do not support these attributes throw IllegalArgumentException, which is
        // ignored so parsing still proceeds.
        try { factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", ""); }
        catch (IllegalArgumentException ignored) { }
        try { factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", ""); }
        catch (IllegalArgumentException ignored) { }
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /**
     * rowsRead counts every row that had a course name, including rows skipped for a bad day,
     * section or week; warnings holds user-facing messages.
     */
    public static final class Result {
        public final Timetable timetable;
        public final int rowsRead;
        public final List<String> warnings;
        public Result(Timetable timetable, int rowsRead, List<String> warnings) {
            this.timetable = timetable;
            this.rowsRead = rowsRead;
            this.warnings = warnings;
        }
    }
}
