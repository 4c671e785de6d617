/*
 * Works out the Monday of week 1 of the current term from data gathered inside a page. probeJs
 * builds a script that returns a JSON string with the visible page text and, for the QIANGZHI
 * vendor, the HTML of jxzl/jxzl_query. detect reads that string back. It first scans the calendar
 * HTML for a week-1 row that passes the 300-day check, and only if that fails does it count back
 * from a "current week N" phrase. Dates travel as yyyy-MM-dd strings, and the methods here report
 * failure with an empty string.
 */
package com.belnetix.campus.data;

import com.belnetix.campus.WeekMath;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 开学日探测的纯逻辑层：给定设备上
 * {@link #probeJs 运行的脚本}取回的数据（强智 jxzl_query 日历 HTML +
 * 页面文字，经 JS 桥以 JSON 串返回），算出本学期第 1 周一的日期。
 * <p>
 * 校历只扫日期行的第一格（常见 01/1、第1周 等）。
 */
public final class TermStartProbe {

    /**
     * DOTALL lets the lazy .*? in the row and cell patterns run across line breaks, since calendar
     * HTML spreads one row over many lines.
     */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    /**
     * A row ends at the next <tr, at </table> or at the end of input, so rows without a closing
     * </tr> are still split apart.
     */
    private static final Pattern TR = Pattern.compile("<tr\\b[^>]*>(.*?)(?=<tr\\b|</table>|$)", FLAGS);
    private static final Pattern FIRST_CELL = Pattern.compile("<t[dh]\\b[^>]*>(.*?)(?=<t[dh]\\b|</tr>|$)", FLAGS);
    /**
     * The year must start with 20, and separators may be -, /, . or the year and month characters,
     * so both 2024年9月2日 and 2024/09/02 give the groups 2024, 9 and 2.
     */
    private static final Pattern FULL_DATE = Pattern.compile("(20\\d{2})\\s*[-/.年]\\s*(\\d{1,2})\\s*[-/.月]\\s*(\\d{1,2})");
    /** 页面文字里"当前/本周 第N教学周"。 */
    private static final Pattern WEEK_TEXT = Pattern.compile(
            "(当前|本周|今天|现在|目前)[^第\\n]{0,6}第\\s*(\\d{1,2})\\s*(?:教学)?周");

    private TermStartProbe() {
    }

    /** 在设备上取回开学日探测信息的脚本：当前页可见文字 + 强智 jxzl_query 原始 HTML。 */
    public static String probeJs(SchoolProfile.Vendor vendor, String termId) {
        // Only a term id shaped like 2024-2025-1 is kept; anything else sends the query without
        // xnxq01id, so only digits and dashes reach the script text.
        String xnxq = (termId != null && termId.matches("\\d{4}-\\d{4}-\\d")) ? termId : "";
        boolean qiangzhi = vendor == SchoolProfile.Vendor.QIANGZHI;
        StringBuilder js = new StringBuilder("(function(){var o={jxzl:'',text:''};")
                .append("try{o.text=((document.body&&document.body.innerText)||'').substring(0,60000);}catch(e){}");
        // The base path is cut just after "/jsxsd/" (7 characters), and it falls back to "/jsxsd/"
        // when the current path has no such segment.
        if (qiangzhi) {
            // 同源同步 GET jxzl_query，有学期号时带上 xnxq01id。
            js.append("try{var p=location.pathname;var i=p.indexOf('/jsxsd/');")
                    .append("var base=i>=0?p.substring(0,i+7):'/jsxsd/';var x=new XMLHttpRequest();")
                    .append("x.open('GET',base+'jxzl/jxzl_query").append(xnxq.isEmpty() ? "" : "?xnxq01id=" + xnxq)
                    .append("',false);x.send();o.jxzl=(x.responseText||'').substring(0,60000);}catch(e){}");
        }
        js.append("return JSON.stringify(o);})()");
        return js.toString();
    }

    /** 解析 probeJs 的返回：先认校历里的第 1 周，认不出再用页面文字里的当前周反推。 */
    public static String detect(String probeResult, String todayDate) {
        if (probeResult == null || probeResult.isEmpty()) {
            return "";
        }
        String jxzl = "";
        // The text starts as the whole input, so a result that is not JSON is still searched for a
        // week phrase while jxzl stays empty.
        String text = probeResult;
        try {
            JSONObject obj = new JSONObject(probeResult);
            jxzl = obj.optString("jxzl", "");
            text = obj.optString("text", "");
        } catch (Exception e) {
            // 不是 JSON 时整串当页面文字用
        }
        String fromCalendar = fromQiangzhiCalendar(jxzl, todayDate);
        if (!fromCalendar.isEmpty()) {
            return fromCalendar;
        }
        return fromWeekText(text, todayDate);
    }

    /** 在校历 HTML 中找第 1 周的日期行（首格 01/第1周），返回第一个可信的周一；没有则 ""。 */
    public static String fromQiangzhiCalendar(String calendarHtml, String todayDate) {
        if (calendarHtml == null || calendarHtml.isEmpty()) {
            return "";
        }
        Matcher rows = TR.matcher(calendarHtml);
        while (rows.find()) {
            String row = rows.group(1);
            Matcher cell = FIRST_CELL.matcher(row);
            if (!cell.find()) {
                continue;
            }
            // Spaces are removed, so "第 1 周" becomes 第1周; only 1 or 01 with an optional 第 and 周
            // passes, which rejects 10 and 11.
            String first = QiangzhiSource.text(cell.group(1)).replace(" ", "");
            if (!first.matches("(第)?0?1(周)?")) {
                continue;
            }
            // The first full date anywhere in the row is used, e.g. 2024年9月4日 becomes 2024-09-04
            // before it is moved to its Monday; an implausible row lets the search go on.
            Matcher d = FULL_DATE.matcher(row);
            if (!d.find()) {
                continue;
            }
            // 第 1 周的任意一天归一到周一 = 第 1 周一。
            String monday = WeekMath.normalizeToMonday(String.format(Locale.US, "%s-%02d-%02d",
                    d.group(1), Integer.parseInt(d.group(2)), Integer.parseInt(d.group(3))));
            if (plausible(monday, todayDate)) {
                return monday;
            }
        }
        return "";
    }

    /**
     * 页面文字里"当前/本周 第N教学周"反推第 1 周一：周一 = today周一 - (N-1)×7。
     * 只认 1~25 周。
     */
    public static String fromWeekText(String pageText, String todayDate) {
        if (pageText == null || pageText.isEmpty()) {
            return "";
        }
        Matcher m = WEEK_TEXT.matcher(pageText);
        if (!m.find()) {
            return "";
        }
        int week = Integer.parseInt(m.group(2));
        // Only the first phrase in the text is read, and a week outside 1 to 25 ends the search
        // instead of trying later phrases.
        if (week < 1 || week > 25) {
            return "";
        }
        // Example: week 3 with today's Monday 2024-09-16 goes back 14 days to 2024-09-02; a today
        // that cannot be parsed gives "".
        Calendar today = parse(WeekMath.normalizeToMonday(todayDate));
        if (today == null) {
            return "";
        }
        today.add(Calendar.DATE, -7 * (week - 1));
        return format(today.getTime());
    }

    /** 探测出的周一与今天相差不超过 300 天才算可信。 */
    public static boolean plausible(String monday, String todayDate) {
        Calendar m = parse(monday);
        Calendar t = parse(todayDate);
        // Days are counted by truncating division, so 300 days plus some hours still passes;
        // either date failing to parse gives false.
        return m != null && t != null
                && Math.abs(m.getTimeInMillis() - t.getTimeInMillis()) / 86400000L <= 300;
    }

    private static Calendar parse(String date) {
        if (date == null || date.isEmpty()) {
            return null;
        }
        try {
            // A fresh formatter per call means no SimpleDateFormat, which is not thread-safe, is
            // shared.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Non-lenient parsing rejects impossible dates such as 2024-02-30 instead of rolling
            // them over.
            format.setLenient(false);
            Calendar cal = Calendar.getInstance();
            cal.setTime(format.parse(date));
            return cal;
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

}
