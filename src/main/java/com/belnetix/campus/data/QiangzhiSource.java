/*
 * Scrapes the timetable from one academic-system vendor whose pages live under /jsxsd/, and parses
 * it into courses. URL checks tell login pages from signed-in pages. extractionJs builds a script
 * that runs in the browser and returns the timetable table HTML, or a "NOTABLE|" or "ERR:" string,
 * and that string is what parseHtml takes as input. parseHtml walks the table rows and maps each
 * column to a weekday. It splits each cell into course blocks and groups the sessions by name and
 * teacher, then passes them to JwglxtFetcher.mergeOverlaps and CourseColorAssigner. The static
 * patterns are compiled once and shared by every call.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 强智教务系统（/jsxsd/）的 {@link TimetableSource} 实现。
 *
 * 取到课表页的 {@code #kbtable} 表格后在本地解析：{@code td} 里的 {@code div.kbcontent}
 * 每块对应一门课，{@code <font title="...">} 标出教师、周次和地点。
 */
public final class QiangzhiSource implements TimetableSource {

    /** 课表页相对 jwBase 的路径。 */
    public static final String TIMETABLE_PATH = "xskb/xskb_list.do";

    @Override
    public SchoolProfile.Vendor vendor() { return SchoolProfile.Vendor.QIANGZHI; }

    @Override
    public boolean isLoginPage(String url) {
        if (url == null) {
            return false;
        }
        // Lower-casing first makes every check case-insensitive. The regex also accepts the bare
        // root with no "login" in it, such as a path ending in /jsxsd or /jsxsd/?a=1.
        String h = url.toLowerCase(Locale.ROOT);
        // 在 /jsxsd/ 下且含 login，或者就是 /jsxsd/ 根地址。
        return h.contains("/jsxsd/")
                && (h.contains("logintoxk") || h.contains("login") || h.matches(".*/jsxsd/?(\\?.*)?$"));
    }

    @Override
    public boolean isLoggedInPage(String pageUrl) {
        // Login pages are excluded first, so a URL that matches both the login rule and one of the
        // section markers below still counts as not signed in.
        if (pageUrl == null || isLoginPage(pageUrl)) {
            return false;
        }
        String url = pageUrl.toLowerCase(Locale.ROOT);
        return url.contains("/jsxsd/")
                && (url.contains("framework") || url.contains("xskb") || url.contains("xsmain")
                || url.contains("/grxx/") || url.contains("/kscj/"));
    }

    @Override
    public String timetableUrl(SchoolProfile school) {
        // Returns null when there is no base. The path is appended directly, so jwBase must end
        // with a slash: a base ending in /jsxsd/ gives .../jsxsd/xskb/xskb_list.do.
        if (school == null || school.jwBase == null || school.jwBase.isEmpty()) {
            return null;
        }
        return school.jwBase + TIMETABLE_PATH;
    }

    @Override
    public String extractionJs(SchoolProfile school, String schoolYear, String term) {
        // 学年起始年 + 学期代码 → xnxq01id（如 2024-2025-1）："12" 为第 2 学期，"16" 为第 3 学期，其余为第 1 学期。
        String want;
        // Only a four-digit start year produces a term id. Any other value leaves want empty, and
        // the script then takes whatever term the page already shows.
        if (schoolYear != null && schoolYear.matches("\\d{4}")) {
            int startYear = Integer.parseInt(schoolYear);
            // For start year Y, term "12" gives "Y-(Y+1)-2" and term "16" gives "Y-(Y+1)-3". A
            // null or any other term code gives "Y-(Y+1)-1".
            want = startYear + "-" + (startYear + 1) + "-" + ("12".equals(term) ? 2 : "16".equals(term) ? 3 : 1);
        } else {
            want = "";
        }

        // 整段包在 IIFE 里：返回课表 HTML，或 "NOTABLE|<诊断>" / "ERR:<异常>"。
        StringBuilder js = new StringBuilder();
        // The outer try inside the immediately-invoked function makes the script's value a string
        // on every path: table HTML, a NOTABLE diagnostic, or "ERR:" plus the exception.
        js.append("(function(){try{");
        // pick prefers the element with id kbtable and otherwise takes the first table holding a
        // .kbcontent element. It puts the term select's outerHTML in front, so parseSemester can
        // read the selected term from the same string.
        js.append("function pick(d){"
                + "var t=d.getElementById('kbtable');"
                + "if(!t){var ts=d.getElementsByTagName('table');"
                + "for(var j=0;j<ts.length;j++){if(ts[j].querySelector&&ts[j].querySelector('.kbcontent')){t=ts[j];break;}}}"
                + "if(!t)return '';"
                + "var s=d.getElementById('xnxq01id');"
                + "return (s?s.outerHTML:'')+t.outerHTML;}");
        // want is either empty or only digits and hyphens, so it can be placed inside the quoted
        // literal as is.
        js.append("var want='").append(want).append("';");
        // 1) 没指定学期时，先在当前文档和同源 iframe 上直接找
        js.append("if(!want){var r=pick(document);if(r)return r;");
        // Reading the document of a cross-origin frame throws, and the empty catch skips that
        // frame.
        js.append("for(var f=0;f<window.frames.length;f++){try{var r2=pick(window.frames[f].document);if(r2)return r2;}catch(e){}}}");
        // 2) 从页面里收集 xskb_list 候选 URL
        js.append("var p=location.pathname;var i=p.indexOf('/jsxsd/');var base=i>=0?p.substring(0,i+7):'/jsxsd/';");
        // add ignores empty and already-listed URLs, so candidates keep their discovery order
        // without repeats.
        js.append("var cands=[];function add(u){if(u&&cands.indexOf(u)<0)cands.push(u);}");
        // The page and every readable frame are joined and scanned as plain text, so links inside
        // scripts and attributes are found as well.
        js.append("var all=document.documentElement.outerHTML;for(var f2=0;f2<window.frames.length;f2++){try{all+=window.frames[f2].document.documentElement.outerHTML;}catch(e){}}");
        js.append("var re=/[\\w\\/.-]*xskb\\/xskb_list\\.[a-z]+[^'\\\"\\s<>)]*/gi,m;");
        // Discovery stops once four candidates exist. Each match has &amp; decoded, and a relative
        // path is rebased on base from its "xskb/" part. When a term is wanted and the URL lacks
        // xnxq01id, the id is appended with ? or & as needed.
        js.append("while((m=re.exec(all))&&cands.length<4){var u=m[0].replace(/&amp;/g,'&');if(u.indexOf('/')!==0)u=base+u.substring(u.indexOf('xskb/'));"
                + "if(want&&u.indexOf('xnxq01id=')<0)u+=(u.indexOf('?')<0?'?':'&')+'xnxq01id='+encodeURIComponent(want);add(u);}");
        // 3) 再补上几种已知的课表路由，逐个同步请求
        js.append("var q=want?'xnxq01id='+encodeURIComponent(want):'';");
        // The known routes are added after the discovered ones, so they are tried last. add skips
        // any route already found on the page, and these three are not subject to the cap of four.
        js.append("add(base+'xskb/xskb_list.do?Ves632DSdyV=NEW_XSD_PYGL'+(q?'&'+q:''));");
        js.append("add(base+'xskb/xskb_list.do'+(q?'?'+q:''));");
        js.append("add(base+'xskb/xskb_list.htmlx'+(q?'?'+q:''));");
        // Each candidate is fetched synchronously, in order, and the first one whose response
        // yields a table ends the loop.
        js.append("var diag=[];for(var c=0;c<cands.length;c++){try{var x=new XMLHttpRequest();x.open('GET',cands[c],false);x.send();");
        js.append("var txt=x.responseText||'';var d=null;try{d=new DOMParser().parseFromString(txt,'text/html');}catch(e){}");
        js.append("var r3=d?pick(d):'';if(r3)return r3;");
        // If the parsed document gives no table but the raw text still mentions kbtable, the whole
        // response is returned so the Java side can parse it.
        js.append("if(txt.indexOf('kbtable')>=0)return txt;");
        js.append("var tt=d&&d.title?d.title:'';");
        // Each failed candidate leaves its URL without the query, the HTTP status, the response
        // length, up to 20 characters of the title, and a marker when kbcontent appears.
        js.append("diag.push(cands[c].replace(/\\?.*$/,'')+' '+x.status+' '+txt.length+'B '+tt.substring(0,20)+(txt.indexOf('kbcontent')>=0?' kbcontent':''));");
        js.append("}catch(e){diag.push(cands[c].replace(/\\?.*$/,'')+' ERR');}}");
        // parseHtml recognises this prefix, warns, and shows what follows it to the user.
        js.append("return 'NOTABLE|'+diag.join(' ; ');");
        js.append("}catch(e){return 'ERR:'+e;}})()");
        return js.toString();
    }

    // ---- 解析：#kbtable > td > div.kbcontent ----------------------

    // 所有标签匹配都用 DOTALL | CASE_INSENSITIVE。
    private static final int FLAGS = Pattern.DOTALL | Pattern.CASE_INSENSITIVE;
    /**
     * A row runs until the next <tr, </table> or the end of the input, so a missing </tr> does not
     * merge rows. Any </tr> that is present stays in the group, and CELL stops there.
     */
    private static final Pattern TR = Pattern.compile("<tr\\b[^>]*>(.*?)(?=<tr\\b|</table>|$)", FLAGS);
    // 单元格内容只到下一个 <td>/<th> 或 </tr> 之前，不会吞进后面的格子。
    private static final Pattern CELL = Pattern.compile("<(td|th)\\b([^>]*)>(.*?)(?=<td\\b|<th\\b|</tr>|$)", FLAGS);
    // div 内容到第一个 </div> 为止。
    private static final Pattern DIV = Pattern.compile("<div\\b([^>]*)>(.*?)</div>", FLAGS);
    // <font ...>...</font>，用于取 title（老师/周次/地点）。
    private static final Pattern FONT = Pattern.compile("<font\\b([^>]*)>(.*?)</font>", FLAGS);
    /**
     * Only quoted values are accepted: group 2 holds a double-quoted value and group 3 a
     * single-quoted one.
     */
    private static final Pattern TITLE_ATTR = Pattern.compile("\\btitle\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", FLAGS);
    /**
     * Group 4 also accepts an unquoted value, which ends at whitespace or >.
     */
    private static final Pattern CLASS_ATTR = Pattern.compile("\\bclass\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", FLAGS);
    private static final Pattern ID_ATTR = Pattern.compile("\\bid\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", FLAGS);
    /**
     * The count is the run of digits after an optional opening quote.
     */
    private static final Pattern COLSPAN = Pattern.compile("\\bcolspan\\s*=\\s*[\"']?(\\d+)", FLAGS);
    // 同一格里多门课之间的分隔线：可选 <br> + 至少 5 个连字符 + 可选 <br>。
    private static final Pattern SEPARATOR = Pattern.compile(
            "(?:<br\\s*/?>\\s*)?-{5,}\\s*(?:<br\\s*/?>)?", FLAGS);
    /**
     * Square, fullwidth and black lenticular brackets are all accepted, and the open and close
     * marks need not match. Group 1 is the text between them.
     */
    private static final Pattern BRACKET_SECTIONS = Pattern.compile("[\\[［【]([^\\]］】]*)[\\]］】]");
    /**
     * The term dropdown is found by either its id or its name being xnxq01id.
     */
    private static final Pattern SELECT_TERM = Pattern.compile(
            "<select\\b[^>]*(?:id|name)\\s*=\\s*[\"']?xnxq01id[\"']?[^>]*>(.*?)</select>", FLAGS);
    private static final Pattern OPTION = Pattern.compile("<option\\b([^>]*)>", FLAGS);
    /**
     * The value ends at a quote, whitespace or >, so a quoted term id such as "A-B-1" is captured
     * whole.
     */
    private static final Pattern VALUE_ATTR = Pattern.compile("\\bvalue\\s*=\\s*[\"']?([^\"'\\s>]+)", FLAGS);
    private static final Pattern TERM_ID = Pattern.compile("(\\d{4})-(\\d{4})-(\\d)");

    /**
     * Index i holds the numeral for i+1, so rowLabelSections maps 第N大节 to sections 2N-1 and 2N.
     */
    private static final String[] CN_NUM = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    public static JwglxtFetcher.Result parseHtml(String html) {
        JwglxtFetcher.Result result = new JwglxtFetcher.Result();
        // Empty input and the script's sentinel strings stop parsing with a warning and an empty
        // timetable.
        if (html == null || html.trim().isEmpty() || html.startsWith("ERR:") || html.startsWith("NOTABLE")) {
            result.warnings.add("页面里没有课表表格");
            // extractionJs 没找到表格时返回 NOTABLE|<每个候选 url 的状态与长度>，把它露给用户。
            if (html != null && html.startsWith("NOTABLE|") && html.length() > 8) {
                String diag = html.substring(8);
                result.warnings.add("试过: " + (diag.length() > 400 ? diag.substring(0, 400) : diag));
            }
            return result;
        }
        parseSemester(html, result.timetable.semester);
        // The week count is always the default; nothing on the page overrides it.
        result.timetable.semester.totalWeeks = SemesterMetaPolicy.DEFAULT_WEEKS;

        // The first "kbtable" is usually inside the table tag's id. The slice backs up to that
        // tag's '<' and runs through the first </table> after it, or to the end of the page when
        // none follows.
        int kbTable = indexOfIgnoreCase(html, "kbtable");
        String tableHtml;
        if (kbTable >= 0) {
            int start = html.lastIndexOf('<', kbTable);
            int end = indexOfIgnoreCase(html, "</table>", kbTable);
            tableHtml = html.substring(Math.max(0, start), end < 0 ? html.length() : end + "</table>".length());
        } else {
            result.warnings.add("没有 #kbtable，按整页解析");
            tableHtml = html;
        }

        // Keyed by name and teacher, with insertion order kept, so courses come out in the order
        // they first appear in the table.
        Map<String, Timetable.Course> courses = new LinkedHashMap<>();
        Matcher trMatcher = TR.matcher(tableHtml);
        int rowIndex = 0;
        // Filled only by the first header row. Until then, and when no header exists, each day
        // comes from the div id or the column.
        int[] dayForColumn = null;
        while (trMatcher.find()) {
            List<String[]> cells = cells(trMatcher.group(1));
            if (cells.isEmpty()) {
                continue;
            }
            if (dayForColumn == null && looksLikeHeader(cells)) {
                dayForColumn = headerDays(cells);
                continue;
            }
            // Rows with no td, such as header-only rows, are skipped before rowIndex advances, so
            // they do not shift the fallback sections.
            boolean hasTd = false;
            for (String[] cell : cells) {
                if ("td".equals(cell[0])) {
                    hasTd = true;
                    break;
                }
            }
            if (!hasTd) {
                continue;
            }
            // rowIndex counts data rows from 1. Row 3 falls back to sections 5–6.
            rowIndex++;
            int column = 0;
            int[] rowFallbackSections = null;
            for (String[] cell : cells) {
                // A cell counts as a row label when it is a th, or when it is the first column,
                // holds no course, and its text reads like a section label.
                boolean labelCell = "th".equals(cell[0])
                        || (column == 0 && !cell[2].contains("kbcontent") && looksLikeRowLabel(cell[2]));
                if (labelCell) {
                    // Only the first label in a row sets its sections; later label cells are
                    // skipped.
                    if (rowFallbackSections == null) {
                        rowFallbackSections = rowLabelSections(text(cell[2]), rowIndex);
                    }
                    continue;
                }
                int span = colspan(cell[1]);
                if (cell[2].contains("kbcontent")) {
                    // A row that reaches a course cell without any label gets sections from
                    // rowIndex: row 2 gives {3, 4}.
                    if (rowFallbackSections == null) {
                        rowFallbackSections = new int[]{rowIndex * 2 - 1, rowIndex * 2};
                    }
                    // Label cells never advance column, and headerDays drops a leading header cell
                    // that names no day, so index 0 lines up with the first course column.
                    int headerDay = dayForColumn != null && column < dayForColumn.length ? dayForColumn[column] : 0;
                    for (String[] contentDiv : contentDivs(cell[2])) {
                        // The day comes from the header first, then from the div id, and finally
                        // from the column: column 0 gives Monday.
                        int day = headerDay > 0 ? headerDay : dayFromId(contentDiv[0]);
                        if (day <= 0) {
                            day = column + 1;
                        }
                        // A day outside 1..7, such as from an eighth course column, is dropped.
                        if (day < 1 || day > 7) {
                            continue;
                        }
                        // One div can hold several courses separated by a dashed line, and each
                        // piece becomes its own block.
                        for (String block : SEPARATOR.split(contentDiv[1])) {
                            addBlock(block, day, rowFallbackSections, courses, result);
                        }
                    }
                }
                // Columns advance by colspan, so a cell spanning two days pushes later cells two
                // header slots to the right.
                column += span;
            }
        }

        // Courses are merged and coloured only after every row has been read, and courseCount
        // reflects the list left after merging.
        List<Timetable.Course> merged = new ArrayList<>(courses.values());
        result.mergedDuplicates = JwglxtFetcher.mergeOverlaps(merged);
        result.timetable.courses.addAll(merged);
        CourseColorAssigner.assign(result.timetable);
        result.courseCount = result.timetable.courses.size();
        if (result.courseCount == 0) {
            result.warnings.add("课表表格里没有课程");
        }
        return result;
    }

    /**
     * Reads the term from the first option marked selected in the xnxq01id dropdown. If there is
     * no dropdown, no selected option or no id of the form digits-digits-digit, the semester is
     * left untouched. A selected value "A-B-2" gives id "A-B-2" and name "A-B 学年第2学期".
     */
    private static void parseSemester(String html, Timetable.Semester semester) {
        Matcher select = SELECT_TERM.matcher(html);
        if (!select.find()) {
            return;
        }
        Matcher option = OPTION.matcher(select.group(1));
        String selected = "";
        while (option.find()) {
            // The \b boundaries match a bare selected attribute as well as selected="selected".
            if (option.group(1).toLowerCase(Locale.ROOT).matches(".*\\bselected\\b.*")) {
                selected = attr(VALUE_ATTR, option.group(1));
                break;
            }
        }
        Matcher matcher = TERM_ID.matcher(selected);
        if (!matcher.find()) {
            return;
        }
        semester.id = matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
        semester.name = matcher.group(1) + "-" + matcher.group(2) + " 学年第" + matcher.group(3) + "学期";
    }

    /**
     * Turns one course block into a session of the course keyed by name and teacher. Each <font>
     * is cut out of the text and classified by its title; the name is the first non-blank line
     * left; a bracketed part of the week text may override the row's fallback sections.
     */
    private static void addBlock(String raw, int day, int[] fallbackSections,
                                 Map<String, Timetable.Course> courses, JwglxtFetcher.Result result) {
        StringBuilder withoutFonts = new StringBuilder();
        Matcher font = FONT.matcher(raw);
        int cursor = 0;
        String teacher = "";
        String weekText = "";
        String location = "";
        List<String> strayText = new ArrayList<>();
        while (font.find()) {
            withoutFonts.append(raw, cursor, font.start());
            // Putting <br> where each font was keeps the text on either side on separate lines, so
            // the name line is not joined to the teacher or week text.
            withoutFonts.append("<br>");
            cursor = font.end();
            String title = attr(TITLE_ATTR, font.group(1));
            String value = text(font.group(2));
            // A font with empty text is still cut out of the text, but sets nothing.
            if (value.isEmpty()) {
                continue;
            }
            // For each field, the first non-empty font wins and later ones are ignored.
            if (title.contains("老师") || title.contains("教师")) {
                if (teacher.isEmpty()) {
                    teacher = value;
                }
            } else if (title.contains("周次") || title.contains("节次")) {
                if (weekText.isEmpty()) {
                    weekText = value;
                }
            } else if (title.contains("教室") || title.contains("地点") || title.contains("场地")) {
                if (location.isEmpty()) {
                    location = value;
                }
            } else if (title.isEmpty()) {
                // 无 title 的 <font> 文本留作课名/周次的备选。
                strayText.add(value);
            }
        }
        withoutFonts.append(raw.substring(cursor));
        List<String> lines = lines(withoutFonts.toString());

        String name = "";
        for (String line : lines) {
            // Lines made only of dashes and spaces are separator remnants and are not taken as the
            // name.
            if (!line.isEmpty() && !line.matches("[-\\s]+")) {
                name = line;
                break;
            }
        }
        if (name.isEmpty() && !strayText.isEmpty()) {
            name = strayText.remove(0);   // 课名可能在无 title 的 <font> 里
        }
        // Leading bullet symbols are removed, and a name that is left empty drops the whole block.
        name = name.replaceAll("^[●★○◆■\\s]+", "").trim();
        if (name.isEmpty()) {
            return;
        }

        if (weekText.isEmpty()) {
            // 没有带 title 的周次时，从无 title 的 <font> 里找含「周」的文本。
            for (String source : strayText) {
                if (source.contains("周")) {
                    weekText = source;
                    break;
                }
            }
        }

        // Example: "1-16(周)[01-02节]" has a bracket followed by 节. That sets sections 1–2 and
        // leaves weeks "1-16(周)". With "2-9[3-4]", no bracket mentions 节, so [3-4] becomes the
        // label and weeks become "2-9".
        int start = fallbackSections[0];
        int end = fallbackSections[1];
        String weeks = weekText;
        int labelAt = -1;
        int[] label = null;
        Matcher fullLabel = BRACKET_SECTIONS.matcher(weeks);
        while (fullLabel.find()) {
            String inner = fullLabel.group(1);
            String after = weeks.substring(fullLabel.end()).trim();
            int[] sections = sectionsFrom(inner);
            // A bracket with no number from 1 to 20 is ignored and does not end the scan.
            if (sections == null) {
                continue;
            }
            // A bracket tied to 节 wins at once and discards any unmarked bracket found earlier.
            if (inner.contains("节") || after.startsWith("节")) {
                start = sections[0];
                end = sections[1];
                weeks = weeks.substring(0, fullLabel.start()).trim();
                label = null;
                break;
            }
            // Only the first unmarked bracket that is not tied to 周 is kept as a fallback label.
            if (label == null && !inner.contains("周") && !after.startsWith("周")) {
                labelAt = fullLabel.start();
                label = sections;
            }
        }
        if (label != null) {
            start = label[0];
            end = label[1];
            weeks = weeks.substring(0, labelAt).trim();
        }
        // The same course name under two teachers produces two separate courses.
        String key = "qiangzhi_" + name + "_" + teacher;
        Timetable.Course course = courses.get(key);
        if (course == null) {
            course = new Timetable.Course();
            course.key = key;
            course.name = name;
            course.teacher = teacher;
            course.source = "jwglxt";
            courses.put(key, course);
        }
        // Every block counts as a raw record, including ones later dropped as duplicate sessions.
        result.rawRecords++;

        Timetable.Session session = new Timetable.Session();
        session.dayOfWeek = day;
        session.startSection = start;
        session.endSection = end;
        session.weeksRaw = weeks;
        WeekRange.Parsed parsed = WeekRange.parse(weeks);
        session.weeks.addAll(parsed.weeks);
        // A failed week expression is counted and warned about, but the session is still kept with
        // whatever weeks the parser returned.
        if (!parsed.ok()) {
            result.failedWeekExpr++;
            result.warnings.add("周次解析失败: '" + weeks + "' (" + name + ")");
        }
        session.location = location;
        session.teacher = teacher;
        // Blocks repeated across cells are ignored when day, sections and raw week text all match;
        // location is not compared.
        for (Timetable.Session existing : course.sessions) {
            if (existing.dayOfWeek == session.dayOfWeek
                    && existing.startSection == session.startSection
                    && existing.endSection == session.endSection
                    && existing.weeksRaw.equals(session.weeksRaw)) {
                return;
            }
        }
        course.sessions.add(session);
    }
    /**
     * Returns the first non-null capture from group 2 upward, trimmed, which covers both double-
     * and single-quoted forms. It returns group 1 when none is set, and "" for null attributes or
     * no match.
     */
    private static String attr(Pattern pattern, String attrs) {
        if (attrs == null) {
            return "";
        }
        Matcher matcher = pattern.matcher(attrs);
        if (!matcher.find()) {
            return "";
        }
        for (int group = 2; group <= matcher.groupCount(); group++) {
            if (matcher.group(group) != null) {
                return matcher.group(group).trim();
            }
        }
        return matcher.group(1) == null ? "" : matcher.group(1).trim();
    }

    /**
     * Each entry is {lower-case tag name, raw attributes, inner HTML}. The last matching close tag
     * and anything after it are removed from the content.
     */
    private static List<String[]> cells(String rowHtml) {
        List<String[]> result = new ArrayList<>();
        Matcher matcher = CELL.matcher(rowHtml);
        while (matcher.find()) {
            String content = matcher.group(3);
            // 去掉内容末尾同名的闭合标签。
            String tag = matcher.group(1).toLowerCase(Locale.ROOT);
            int closeAt = lastIndexOfIgnoreCase(content, "</" + tag + ">");
            if (closeAt >= 0) {
                content = content.substring(0, closeAt);
            }
            result.add(new String[]{matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2), content});
        }
        return result;
    }

    /**
     * A missing colspan gives 1. Values are clamped to 1..14, and digits too long for an int also
     * give 1.
     */
    private static int colspan(String attrs) {
        Matcher matcher = COLSPAN.matcher(attrs == null ? "" : attrs);
        if (!matcher.find()) {
            return 1;
        }
        try {
            return Math.max(1, Math.min(14, Integer.parseInt(matcher.group(1))));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Returns {id, inner HTML} for each div whose class list has kbcontent as a whole token. A
     * class like "kbcontent1" does not count as kbcontent.
     */
    private static List<String[]> contentDivs(String cellHtml) {
        List<String[]> strict = new ArrayList<>();
        List<String[]> fallback = new ArrayList<>();
        Matcher matcher = DIV.matcher(cellHtml);
        while (matcher.find()) {
            String classes = attr(CLASS_ATTR, matcher.group(1));
            String[] div = new String[]{attr(ID_ATTR, matcher.group(1)), matcher.group(2)};
            if (classes.matches("(^|.*\\s)kbcontent(\\s.*|$)")) {
                strict.add(div);
            } else if (classes.matches("(^|.*\\s)kbcontent1(\\s.*|$)")) {
                fallback.add(div);
            }
        }
        // 有 kbcontent 就只用它，没有时才退回 kbcontent1。
        return strict.isEmpty() ? fallback : strict;
    }

    /**
     * Any URL containing xskb in any case is treated as a timetable page.
     */
    public static boolean isTimetablePage(String url) {
        return url != null && url.toLowerCase(Locale.ROOT).contains("xskb");
    }

    private static int lastIndexOfIgnoreCase(String text, String needle) {
        return text.toLowerCase(Locale.ROOT).lastIndexOf(needle.toLowerCase(Locale.ROOT));
    }
    /**
     * Each <br> becomes a line break, tags are stripped and entities unescaped. Every line is
     * trimmed, and blank lines stay as empty strings.
     */
    private static List<String> lines(String html) {
        String text = html.replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?is)<[^>]+>", "");
        List<String> result = new ArrayList<>();
        for (String line : unescape(text).split("\n")) {
            result.add(line.trim());
        }
        return result;
    }

    /**
     * Tries three readings in turn. A lone four-digit group such as "0304" gives {3, 4}. Otherwise
     * the first and last numbers are used after a leading 第N大节 is removed, so "第一大节1-2节" gives {1,
     * 2}. A bare 第三大节 gives {5, 6}. Finally the row number is used. The first two readings need
     * start ≥ 1 and a span under six.
     */
    public static int[] rowLabelSections(String rowText, int fallbackRow) {
        String text = rowText == null ? "" : rowText.replaceAll("\\s+", "");
        Matcher range = Pattern.compile("(?<![0-9])(\\d{2})(\\d{2})(?![0-9])").matcher(text);
        if (range.find()) {
            int start = Integer.parseInt(range.group(1));
            int end = Integer.parseInt(range.group(2));
            if (start > 0 && end >= start && end - start < 6) {
                return new int[]{start, end};
            }
        }
        String withoutHeading = text.replaceAll("^第[一二三四五六七八九十]+大节", "");
        Matcher numbers = Pattern.compile("\\d+").matcher(withoutHeading);
        List<Integer> values = new ArrayList<>();
        while (numbers.find()) {
            values.add(Integer.parseInt(numbers.group()));
        }
        if (values.size() >= 2) {
            int start = values.get(0);
            int end = values.get(values.size() - 1);
            if (start > 0 && end >= start && end - start < 6) {
                return new int[]{start, end};
            }
        }
        for (int index = CN_NUM.length - 1; index >= 0; index--) {
            if (text.contains("第" + CN_NUM[index] + "大节")) {
                return new int[]{index * 2 + 1, index * 2 + 2};
            }
        }
        // A row number below 1 is treated as 1, so the fallback never yields section 0 or less.
        int row = Math.max(1, fallbackRow);
        return new int[]{row * 2 - 1, row * 2};
    }

    /**
     * A cell reads as a row label when its text mentions 大节 or 小节, or starts with an optional 第, a
     * numeral and 节.
     */
    private static boolean looksLikeRowLabel(String html) {
        String text = text(html);
        return text.contains("大节") || text.contains("小节")
                || text.matches("^第?[0-9一二三四五六七八九十]+节.*");
    }

    /**
     * A row is treated as the weekday header when at least five of its cells name a day.
     */
    private static boolean looksLikeHeader(List<String[]> cells) {
        int days = 0;
        for (String[] cell : cells) {
            if (dayFromText(text(cell[2])) > 0) {
                days++;
            }
        }
        return days >= 5;
    }

    /**
     * Each day is repeated once per column its cell spans, so the result is indexed by course
     * column. Only a leading cell with no day is dropped; later cells with no day give 0, and 0
     * means the day must come from elsewhere.
     */
    private static int[] headerDays(List<String[]> cells) {
        List<Integer> result = new ArrayList<>();
        boolean first = true;
        for (String[] cell : cells) {
            int day = dayFromText(text(cell[2]));
            if (!first || day != 0) {
                int span = colspan(cell[1]);
                for (int index = 0; index < span; index++) {
                    result.add(day);
                }
            }
            first = false;
        }
        int[] out = new int[result.size()];
        for (int index = 0; index < out.length; index++) {
            out[index] = result.get(index);
        }
        return out;
    }

    /**
     * Reads the day from an id ending in "-<day digit>-<digit>", so "x-3-2" gives 3. A digit
     * outside 1..7 gives 0.
     */
    public static int dayFromId(String id) {
        if (id == null) {
            return 0;
        }
        Matcher matcher = Pattern.compile("-(\\d)-\\d$").matcher(id.trim());
        if (!matcher.find()) {
            return 0;
        }
        int day = Integer.parseInt(matcher.group(1));
        return day >= 1 && day <= 7 ? day : 0;
    }

    /**
     * 星期X may appear anywhere, while 周X must start the text; Monday to Saturday give 1..6. Sunday,
     * written with 日 or 天, gives 7, and anything else gives 0.
     */
    public static int dayFromText(String value) {
        if (value == null) {
            return 0;
        }
        String text = value.replaceAll("\\s+", "");
        String[] names = {"一", "二", "三", "四", "五", "六"};
        for (int index = 0; index < names.length; index++) {
            if (text.contains("星期" + names[index])
                    || text.equals("周" + names[index])
                    || text.startsWith("周" + names[index])) {
                return index + 1;
            }
        }
        if (text.contains("星期日") || text.contains("星期天")
                || text.startsWith("周日") || text.startsWith("周天")) {
            return 7;
        }
        return 0;
    }

    /**
     * Returns the smallest and largest numbers from 1 to 20 in the text, so "01-02-03" gives {1,
     * 3}. It returns null when no number falls in that range.
     */
    public static int[] sectionsFrom(String inner) {
        Matcher numbers = Pattern.compile("\\d+").matcher(inner);
        int min = Integer.MAX_VALUE;
        int max = -1;
        while (numbers.find()) {
            int value = Integer.parseInt(numbers.group());
            if (value > 0 && value <= 20) {
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
        }
        return max < 0 ? null : new int[]{min, max};
    }

    /**
     * Each <br> becomes a space, tags are stripped and entities unescaped, and whitespace runs
     * collapse to single spaces.
     */
    public static String text(String html) {
        if (html == null) {
            return "";
        }
        return unescape(html.replaceAll("(?i)<br\\s*/?>", " ").replaceAll("(?is)<[^>]+>", ""))
                .replaceAll("\\s+", " ").trim();
    }

    private static String unescape(String value) {
        // Non-breaking-space entities are replaced before JwglxtFetcher.clean, and en and em
        // spaces after it.
        value = JwglxtFetcher.clean(value.replace("&nbsp;", " ").replace("&#160;", " "));
        return value.replace("&ensp;", " ").replace("&emsp;", " ");
    }

    private static int indexOfIgnoreCase(String text, String needle) {
        return indexOfIgnoreCase(text, needle, 0);
    }

    /**
     * Both strings are lower-cased with Locale.ROOT on every call, so the returned index refers to
     * the lower-cased text.
     */
    private static int indexOfIgnoreCase(String text, String needle, int start) {
        return text.toLowerCase(Locale.ROOT).indexOf(needle.toLowerCase(Locale.ROOT), start);
    }

    @Override
    public int detect(String currentUrl, String pageText) {
        // Scores this vendor for the page. A /jsxsd/ URL on xskb whose text holds kbtable and
        // kbcontent reaches 50+20+25+20=115, which is capped at 100.
        int score = 0;
        String url = currentUrl == null ? "" : currentUrl.toLowerCase(Locale.ROOT);
        if (url.contains("/jsxsd/") || url.endsWith("/jsxsd")) {
            score += 50;
        }
        if (url.contains("xskb")) {
            score += 20;
        }
        if (pageText != null) {
            if (pageText.contains("kbtable")) {
                score += 25;
            }
            if (pageText.contains("kbcontent")) {
                score += 20;
            }
            if (pageText.contains("/jsxsd/")) {
                score += 10;
            }
            if (pageText.contains("xnxq01id")) {
                score += 5;
            }
        }
        return Math.min(100, score);
    }

    @Override
    public JwglxtFetcher.Result parse(String html) {
        // Delegates to the static parser, so this instance keeps no state of its own.
        return parseHtml(html);
    }
}
