/*
 * Imports a timetable from a mobile academic-affairs H5 page whose login token lives in the page's
 * sessionStorage. detect scores a URL and its HTML from 0 to 100. extractionJs builds a script
 * that runs inside the page and returns either one JSON string holding the term and per-week
 * curriculum, or a bare marker: NOTOKEN, NOAPI or ERR:. parse turns that text into a Result: each
 * week's items pass through addItem into Slots keyed by name, time, place and teacher. Those Slots
 * are then grouped into Courses by name and teacher, merged for overlaps and given colors.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 强智教务系统的「移动教务」H5（路径形如 /sjd/&lt;学校&gt;_njwhd/）。
 * 登录态在页面 sessionStorage 的 Token 里；课表走网页同源的 *_njwhd REST 接口，
 * 接口地址优先读页面的 serverconfig.json。登录在网页里完成，这里只导入课表数据。
 */
public final class QiangzhiH5Source implements TimetableSource {

    public static final String LABEL = "强智移动版";

    /**
     * Caps the number of weeks the script fetches; the value is spliced into the JavaScript as a
     * literal, so changing it changes the generated request loop.
     */
    private static final int MAX_WEEKS = 30;
    /**
     * Matches a term id such as 2023-2024-1 anywhere in the text, since find() is used rather than
     * matches().
     */
    private static final Pattern TERM_ID = Pattern.compile("(\\d{4})-(\\d{4})-(\\d)");

    @Override public SchoolProfile.Vendor vendor() { return SchoolProfile.Vendor.OTHER; }

    @Override public String label() { return LABEL; }

    /**
     * No timetable address is derived from the profile; data comes only from the page already
     * open.
     */
    @Override public String timetableUrl(SchoolProfile profile) {
        return null;
    }

    @Override public int detect(String url, String html) {
        // Scores add up: a URL with /sjd/ and _njwhd already earns 45+45=90 before any HTML is
        // looked at, and all three positive page markers give 90+25+20+20=155, clamped to 100.
        // kbtable or kbcontent subtracts 40, and the final clamp keeps the result within 0–100.
        String path = SchoolProfile.pathOf(url == null ? "" : url).toLowerCase(Locale.ROOT);
        int s = 0;
        if (path.contains("/sjd/") || path.endsWith("/sjd")) s += 45;
        String full = url == null ? "" : url.toLowerCase(Locale.ROOT);
        if (full.contains("/njwhd") || full.contains("_njwhd")) s += 45;
        if (html != null) {
            if (html.contains("移动教务")) s += 25;
            if (html.contains("static/config.js") && html.contains("static/icons.js")) s += 20;
            if (html.contains("njwhd")) s += 20;
            if (html.contains("kbtable") || html.contains("kbcontent")) s -= 40;
        }
        return Math.max(0, Math.min(100, s));
    }

    @Override public boolean isLoginPage(String url) { return false; }   // 登录判定靠页面里的 Token
    @Override public boolean isLoggedInPage(String url) { return false; }

    /**
     * The generated requests are synchronous (the third open() argument is false), so the whole
     * script finishes before returning its string. Only POST requests carry the token header.
     * JSON.parse is preceded by stripping a leading BOM. The first candidate base whose
     * teachingWeek returns non-empty data is used. For Get_sjkbms, the first kbjcmsid is the
     * default, but an entry whose mrms is '1' wins. A week is stored only when its curriculum
     * response has data[0].
     */
    @Override public String extractionJs(SchoolProfile profile, String schoolYear, String term) {
        // 优先读页面 serverconfig.json 的 ApiUrl；读不到再顺序试两个常见前缀。
        // 任何异常都由外层 try 变成 "ERR:" 前缀的结果。
        String js = "(function(){"
                + "try{"
                + "var tok=sessionStorage.getItem('Token');"
                + "if(!tok)return 'NOTOKEN';"
                + "function req(m,u,q){var x=new XMLHttpRequest();x.open(m,u+(q?'?'+q:''),false);"
                + "if(m==='POST')x.setRequestHeader('token',tok);x.send();"
                + "return x.status==200?x.responseText:'';}"
                + "function js(t){try{return JSON.parse(String(t).replace(/^\\uFEFF/,''));}catch(e){return null;}}"
                + "var dir=location.pathname.substring(0,location.pathname.lastIndexOf('/')+1);"
                // ApiUrl 在 serverconfig.json。
                + "var cfg=js(req('GET',dir+'serverconfig.json'))||{};"
                + "var api=cfg.ApiUrl||'';"
                + "if(api){try{api=location.origin+new URL(api,location.href).pathname;}catch(e){}}"
                + "var cands=api?[api]:[location.origin+'/bzb_njwhd',location.origin+'/njwhd'];"
                + "var base='',weeks=null;"
                + "for(var i=0;i<cands.length&&!weeks;i++){"
                + "var w=js(req('POST',cands[i].replace(/\\/$/,'')+'/teachingWeek'));"
                + "if(w&&w.data&&w.data.length){base=cands[i].replace(/\\/$/,'');weeks=w;}}"
                + "if(!weeks)return 'NOAPI';"
                + "var ms=js(req('POST',base+'/Get_sjkbms'));var mid='';"
                + "if(ms&&ms.data&&ms.data.length){mid=ms.data[0].kbjcmsid||'';"
                + "for(var j=0;j<ms.data.length;j++)if(String(ms.data[j].mrms)==='1'){mid=ms.data[j].kbjcmsid||mid;break;}}"
                // 逐周取课表，最多 MAX_WEEKS 周。
                + "var term=js(req('POST',base+'/currentTerm'));"
                + "var out={term:term&&term.data&&term.data[0]?term.data[0]:null,weeks:{}};"
                + "for(var k=0;k<weeks.data.length&&k<" + MAX_WEEKS + ";k++){"
                + "var wk=String(weeks.data[k].week);"
                + "var r=js(req('POST',base+'/student/curriculum','week='+encodeURIComponent(wk)+'&kbjcmsid='+encodeURIComponent(mid)));"
                + "if(r&&r.data&&r.data[0])out.weeks[wk]={item:r.data[0].item||[],date:r.data[0].date||[]};}"
                + "return JSON.stringify(out);"
                + "}catch(e){return 'ERR:'+e;}"
                + "})()";
        // The text is exactly what parse expects: {term, weeks}, where weeks is keyed by the week
        // number as a string and each entry holds item and date arrays; otherwise it is one of the
        // bare markers.
        return js;
    }

    @Override public String emptyHint(JwglxtFetcher.Result r) {
        // Shows the first warning that parse recorded when there is one, so marker-specific
        // messages reach the user; otherwise it falls back to a generic login prompt.
        if (r != null && !r.warnings.isEmpty()) return r.warnings.get(0);
        return "请先在这个网页里登录，再点「导入此页课表」。";
    }

    @Override public JwglxtFetcher.Result parse(String json) {
        JwglxtFetcher.Result result = new JwglxtFetcher.Result();
        // Markers are tested before any JSON parsing because the script returns them as plain
        // text; an ERR: result shares the generic message with empty input.
        if (json == null || json.trim().isEmpty() || json.startsWith("ERR:")) {
            result.warnings.add("没读到课表，请确认网页已经登录后再试。");
            return result;
        }
        if (json.startsWith("NOTOKEN")) {
            result.warnings.add("还没登录：请先在这个网页里登录，进到首页后再点「导入此页课表」。");
            return result;
        }
        if (json.startsWith("NOAPI")) {
            result.warnings.add("登录状态可能过期了：请在网页里重新登录一次，再点「导入此页课表」。");
            return result;
        }
        JSONObject root;
        try { root = new JSONObject(json); }
        catch (Exception e) { result.warnings.add("课表数据格式不对"); return result; }

        // The semester object belongs to the result and is filled in place.
        Timetable.Semester sem = result.timetable.semester;
        JSONObject term = root.optJSONObject("term");
        if (term != null) {
            // semesterName is read only when the semesterId key is absent. Example: "2023-2024-2"
            // yields the id 2023-2024-2 and the name "2023-2024 学年第2学期".
            Matcher m = TERM_ID.matcher(term.optString("semesterId", term.optString("semesterName", "")));
            if (m.find()) {
                sem.id = m.group(1) + "-" + m.group(2) + "-" + m.group(3);
                sem.name = m.group(1) + "-" + m.group(2) + " 学年第" + m.group(3) + "学期";
            }
        }

        JSONObject weeks = root.optJSONObject("weeks");
        LinkedHashMap<String, Slot> slots = new LinkedHashMap<>();
        int maxWeek = 0;
        JSONArray wKeys = weeks == null ? null : weeks.names();
        for (int i = 0; wKeys != null && i < wKeys.length(); i++) {
            // A key that is not a number becomes week 0. Its items are still added, but week 0
            // never serves as a fallback week in addItem.
            int week = parseInt(wKeys.optString(i), 0);
            if (week > maxWeek) maxWeek = week;
            JSONObject weekData = weeks.optJSONObject(wKeys.optString(i));
            if (weekData == null) continue;
            // The start date comes only from week 1's date array, and only the first time it is
            // found.
            if (week == 1 && sem.startDate.isEmpty()) sem.startDate = mondayOf(weekData.optJSONArray("date"));
            JSONArray items = weekData.optJSONArray("item");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject one = items.optJSONObject(j);
                if (one != null) addItem(one, week, slots, result);
            }
        }
        // At least 20 weeks: a maximum of 18 gives 20, and a maximum of 22 gives 22.
        sem.totalWeeks = Math.max(SemesterMetaPolicy.DEFAULT_WEEKS, maxWeek);

        LinkedHashMap<String, Timetable.Course> courses = new LinkedHashMap<>();
        for (Slot slot : slots.values()) {
            // Slots with the same name and teacher but a different day, section or room become
            // separate sessions of one course.
            String key = "qiangzhi_" + slot.name + "_" + slot.teacher;
            Timetable.Course course = courses.get(key);
            if (course == null) {
                course = new Timetable.Course();
                course.key = key;
                course.name = slot.name;
                course.teacher = slot.teacher;
                course.source = "jwglxt";
                courses.put(key, course);
            }
            Timetable.Session session = new Timetable.Session();
            session.dayOfWeek = slot.day;
            session.startSection = slot.start;
            session.endSection = slot.end;
            session.weeks.addAll(slot.weeks);
            // Keeps the original classWeek text when one was parsed; otherwise it compresses the
            // accumulated week set.
            session.weeksRaw = slot.weeksRaw.isEmpty() ? WeekRange.compress(session.weeks) : slot.weeksRaw;
            session.location = slot.location;
            session.teacher = slot.teacher;
            session.timeStart = slot.timeStart;
            session.timeEnd = slot.timeEnd;
            course.sessions.add(session);
        }
        List<Timetable.Course> list = new ArrayList<>(courses.values());
        // The number that mergeOverlaps returns is stored as mergedDuplicates.
        result.mergedDuplicates = JwglxtFetcher.mergeOverlaps(list);
        result.timetable.courses.addAll(list);
        CourseColorAssigner.assign(result.timetable);
        result.courseCount = result.timetable.courses.size();
        if (result.courseCount == 0) result.warnings.add("这学期的课表是空的；如果不对，请在网页里重新登录后再导入。");
        return result;
    }

    // ------------------------------------------------------------------
    // item → Slot：课程名、时间、地点、教师相同的条目合成一个 Slot，周次累加。
    // 周次依次取 classWeekDetails → classWeek → 当前周。

    private static void addItem(JSONObject item, int weekFallback,
                                Map<String, Slot> slots, JwglxtFetcher.Result result) {
        String name = item.optString("courseName", "").trim();
        int[] when = classTime(item.optString("classTime", ""));
        // Items without a name or a parseable classTime are dropped before rawRecords is
        // incremented, so they are not counted.
        if (name.isEmpty() || when == null) return;
        result.rawRecords++;
        String teacher = item.optString("teacherName", "").trim();
        String location = item.optString("location", "").trim();
        String key = name + "|" + when[0] + "|" + when[1] + "|" + when[2] + "|" + location + "|" + teacher;
        Slot slot = slots.get(key);
        if (slot == null) {
            slot = new Slot();
            slot.name = name;
            slot.teacher = teacher;
            slot.location = location;
            slot.day = when[0];
            slot.start = when[1];
            slot.end = when[2];
            // Start and end times are taken from the first item seen for a slot; later items do
            // not change them.
            slot.timeStart = item.optString("startTime", "").trim();
            String end = item.optString("endTime", "").trim();   // 字段也可能拼成 endTIme（大写 I）
            slot.timeEnd = end.isEmpty() ? item.optString("endTIme", "").trim() : end;
            slots.put(key, slot);
        }
        // Week sources in order: classWeekDetails, then classWeek as parsed by WeekRange, then the
        // week being fetched.
        List<Integer> ws = weekList(item.optString("classWeekDetails", ""));
        if (ws.isEmpty()) {
            String raw = item.optString("classWeek", "").trim();
            WeekRange.Parsed p = WeekRange.parse(raw);
            if (p.ok()) {
                ws = p.weeks;
                // weeksRaw holds the first classWeek text that parsed for this slot.
                if (slot.weeksRaw.isEmpty()) slot.weeksRaw = raw;
            }
        }
        if (ws.isEmpty() && weekFallback > 0) ws = Collections.singletonList(weekFallback);
        // Because weeks is a TreeSet, weeks from repeated items of the same slot are merged
        // without duplicates and kept sorted.
        slot.weeks.addAll(ws);
    }

    /** 「星期 + 若干两位节次」→ {星期, 起始节, 结束节}；格式不符或没有非零节次时返回 null。 */
    public static int[] classTime(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        // The pattern guarantees an even number of digits after the day, so the loop below always
        // reads whole two-digit pairs.
        if (!s.matches("[1-7](\\d{2})+")) return null; // 不是「星期+若干两位节次」
        int day = s.charAt(0) - '0', start = Integer.MAX_VALUE, end = 0;
        for (int i = 1; i + 2 <= s.length(); i += 2) {
            // Example: "30304" yields day 3 and the sections 03 and 04, giving {3, 3, 4}; in
            // "10000" every pair is 00, end stays 0, and null is returned.
            int n = Integer.parseInt(s.substring(i, i + 2));
            if (n > 0) { start = Math.min(start, n); end = Math.max(end, n); }
        }
        return end == 0 ? null : new int[]{day, start, end};
    }

    public static List<Integer> weekList(String raw) {
        ArrayList<Integer> weeks = new ArrayList<>();
        if (raw == null) return weeks;
        // Splits on ASCII or full-width commas and on whitespace. Example: "1,2，2 5" gives [1, 2,
        // 5]. A range like "1-16" fails to parse and gives an empty list, which sends addItem on
        // to classWeek.
        for (String part : raw.split("[,，\\s]+")) {
            int week = parseInt(part.trim(), 0);
            // Keeps only weeks 1–60, in first-seen order.
            if (week > 0 && week <= 60 && !weeks.contains(week)) weeks.add(week);
        }
        return weeks;
    }

    private static String mondayOf(JSONArray dates) {
        if (dates == null) return "";
        // Returns the mxrq of the first entry whose xqid is "1" or whose xqmc is "一", as long as
        // it is in yyyy-MM-dd form; otherwise it returns "".
        for (int i = 0; i < dates.length(); i++) {
            JSONObject day = dates.optJSONObject(i);
            if (day == null) continue;
            String date = day.optString("mxrq", "");
            if (("1".equals(day.optString("xqid")) || "一".equals(day.optString("xqmc")))
                    && date.matches("\\d{4}-\\d{2}-\\d{2}")) return date;
        }
        return "";
    }

    private static int parseInt(String raw, int fallback) {
        // Null, blank or non-numeric text gives the fallback.
        try { return Integer.parseInt(raw); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Mutable accumulator that addItem fills, one per distinct name/day/section/location/teacher
     * key.
     */
    public static final class Slot {
        String name;
        String teacher;
        String location;
        String timeStart;
        String timeEnd;
        int day;
        int start;
        int end;
        String weeksRaw = "";
        TreeSet<Integer> weeks = new TreeSet<>();
    }
}
