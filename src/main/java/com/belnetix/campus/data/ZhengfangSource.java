/*
 * Supplies the addresses, page checks, vendor score and in-page script for one timetable source,
 * and hands the script's result text to JwglxtFetcher.parse. Every address check goes through
 * loginUrl first, so a login address never counts as a timetable, grades or logged-in page. The
 * script from extractionJs works out the path prefix, year and term inside the page, using
 * defaultTerm only as its last fallback.
 */
package com.belnetix.campus.data;

import java.util.Calendar;
import java.util.Locale;

/**
 * 正方教务系统（jwglxt）的 {@link TimetableSource} 实现。
 *
 * 课表由页面里的同步 XHR 向 kbcx 接口 POST 学年/学期取回 kbList JSON，再交给
 * {@link JwglxtFetcher#parse} 解析。学期代码：3 = 第 1 学期，12 = 第 2 学期，16 = 第 3 学期。
 */
public final class ZhengfangSource implements TimetableSource {

    /** 课表页、成绩页相对 jwBase 的路径。 */
    public static final String TIMETABLE_PATH = "kbcx/xskbcx_cxXskbcxIndex.html?gnmkdm=N2151&layout=default";
    public static final String GRADES_PATH = "cjcx/cjcx_cxDgXscj.html?gnmkdm=N305005&layout=default";
    /** 课表数据接口，相对教务路径前缀。 */
    static final String QUERY_PATH = "kbcx/xskbcx_cxXsKb.html?gnmkdm=N2151";

    @Override
    public SchoolProfile.Vendor vendor() { return SchoolProfile.Vendor.ZHENGFANG; }

    /**
     * 按日期推默认学期 {xnm, xqm}：7~12 月为当年第 1 学期，1 月仍是上一学年第 1 学期，
     * 2~6 月为上一学年第 2 学期。学年从 7 月算起，与历史学期同步一致。
     */
    public static String[] defaultTerm(Calendar now) {
        int year = now.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1. For example, March 2025 gives {"2024",
        // "12"}, September 2025 gives {"2025", "3"} and January 2026 gives {"2025", "3"}.
        int month = now.get(Calendar.MONTH) + 1;
        if (month >= 7) return new String[]{String.valueOf(year), "3"};
        if (month == 1) return new String[]{String.valueOf(year - 1), "3"};
        return new String[]{String.valueOf(year - 1), "12"};
    }

    /** 成绩查询页；没有教务根地址时返回 null。 */
    public static String gradesUrl(SchoolProfile p) {
        // The path is appended to jwBase with no separator, so jwBase has to end in a slash for
        // the result to be a page under it.
        return (p == null || p.jwBase == null || p.jwBase.isEmpty()) ? null : p.jwBase + GRADES_PATH;
    }

    /** 成绩查询页（cjcx），登录页除外。 */
    public static boolean isGradesPage(String url) {
        // The match is case-sensitive, unlike detect, which lowercases the address first.
        return url != null && url.contains("cjcx") && !loginUrl(url);
    }

    /** 课表查询页（xskbcx 或 /kbcx/），登录页除外。 */
    public static boolean isTimetablePage(String url) {
        return url != null && (url.contains("xskbcx") || url.contains("/kbcx/")) && !loginUrl(url);
    }

    private static boolean loginUrl(String url) {
        // "/login" also matches longer segments that start with it, while "login_slogin" catches
        // that page even without a slash in front.
        return url.contains("login_slogin") || url.contains("/login");
    }

    @Override
    public int detect(String url, String html) {
        // A null address scores as empty, so only the HTML can add points.
        String u = url == null ? "" : url.toLowerCase(Locale.ROOT);
        int score = 0;
        // For example, ".../jwglxt/kbcx/xskbcx_cxXskbcxIndex.html" scores 50 + 20 = 70. A page
        // whose HTML has all three markers adds 50 more, and the total of 120 is capped to 100
        // below.
        if (u.contains("/jwglxt/") || u.endsWith("/jwglxt")) score += 50;
        if (u.contains("xskbcx") || u.contains("/kbcx/")) score += 20;
        if (html != null) {
            if (html.contains("xskbcx")) score += 20;
            if (html.contains("kbgrid_table")) score += 20;
            if (html.contains("jwglxt")) score += 10;
        }
        return Math.min(100, score);
    }

    @Override
    public String timetableUrl(SchoolProfile school) {
        if (school == null || school.jwBase == null || school.jwBase.isEmpty()) {
            return null;
        }
        return school.jwBase + TIMETABLE_PATH;
    }

    /** 参数是地址：登录页（login_slogin、/login）。 */
    @Override
    public boolean isLoginPage(String url) {
        return url != null && loginUrl(url);
    }

    /** 参数是地址：教务模块页（jwglxt、xtgl、kbcx、cjcx），登录页除外。 */
    @Override
    public boolean isLoggedInPage(String url) {
        if (url == null || loginUrl(url)) return false;
        // Each module name must sit between slashes here, which is stricter than the bare "xskbcx"
        // accepted by isTimetablePage.
        return url.contains("/jwglxt/") || url.contains("/xtgl/")
                || url.contains("/kbcx/") || url.contains("/cjcx/");
    }

    @Override
    public String extractionJs(SchoolProfile school, String schoolYear, String term) {
        // 指定了学年/学期就用指定的；否则取页面上的 xnm/xqm 选择框，再不行按日期推默认学期。
        String[] defaults = defaultTerm(Calendar.getInstance());
        // matches needs the whole string to fit, so only all-digit values are inlined as JS
        // literals. Anything else falls back to the page's select value, and then to the default
        // computed in Java when the script is built.
        String xnmExpr = (schoolYear != null && schoolYear.matches("\\d{4}"))
                ? "'" + schoolYear + "'"
                : "((yEl&&yEl.value)?yEl.value:'" + defaults[0] + "')";
        String xqmExpr = (term != null && term.matches("\\d{1,2}"))
                ? "'" + term + "'"
                : "((tEl&&tEl.value)?tEl.value:'" + defaults[1] + "')";
        // 教务路径前缀从当前页地址里找模块段（xtgl/kbcx/cjcx）之前的部分，WebVPN 改写过的路径也适用；
        // 找不到时用档案里的前缀。
        String prefix = school != null ? school.jwPathPrefix().replace("'", "") : "/jwglxt/";
        // The loop stops at the first segment found, in list order, and base keeps the path
        // through that segment's leading slash. For example, "/jwglxt/kbcx/x.html" finds '/kbcx/'
        // at index 7, so base is "/jwglxt/". Passing false to open makes the XHR synchronous, so
        // the function can return responseText directly. Thrown errors come back as text starting
        // with "ERR:".
        return "(function(){try{var p=location.pathname;var i=-1;var ms=['/xtgl/','/kbcx/','/cjcx/'];"
                + "for(var k=0;k<ms.length&&i<0;k++)i=p.indexOf(ms[k]);"
                + "var base=i>=0?p.substring(0,i+1):'" + prefix + "';"
                + "var yEl=document.getElementById('xnm');var tEl=document.getElementById('xqm');"
                + "var xnm=" + xnmExpr + ";var xqm=" + xqmExpr + ";"
                + "var xhr=new XMLHttpRequest();xhr.open('POST',base+'" + QUERY_PATH + "',false);"
                + "xhr.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "xhr.setRequestHeader('X-Requested-With','XMLHttpRequest');"
                + "xhr.send('xnm='+encodeURIComponent(xnm)+'&xqm='+encodeURIComponent(xqm)+'&kzlx=ck');"
                + "return xhr.responseText||'';}catch(e){return 'ERR:'+e;}})()";
    }

    @Override
    public JwglxtFetcher.Result parse(String payload) {
        // Delegates unchanged, so the parsing rules all live in JwglxtFetcher.
        return JwglxtFetcher.parse(payload);
    }
}
