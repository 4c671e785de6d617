/*
 * Pure string helpers for locating the school calendar. latestArticleUrl picks the calendar
 * article from a list page, and imageUrl pulls the calendar image, or a PDF as a fallback, out of
 * that article. Both pass what they find through absolute to get a full URL on BASE. The regex
 * patterns are compiled once as static fields and shared by every call.
 */
package com.belnetix.campus.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 抓取学校官网校历图的纯逻辑（无副作用），只做 HTML 解析与 URL 补全。
 * Pattern 预编译，避免每次调用重新编译。
 */
public final class CalendarSource {

    /** 学校主域名。 */
    public static final String BASE = "https://www.ecut.edu.cn";

    private CalendarSource() {}

    /** 列表页里指向文章页（page.htm）的链接。 */
    private static final Pattern LIST_ITEM =
            Pattern.compile("href=['\"]([^'\"]+?page\\.htm)['\"]", Pattern.CASE_INSENSITIVE);

    /** 文章里的图片（wp_articlecontent 里的 img）。 */
    private static final Pattern CONTENT_IMG = Pattern.compile(
            "wp_articlecontent[\\s\\S]*?<img[^>]+?src=['\"]([^'\"]+)['\"]",
            Pattern.CASE_INSENSITIVE);

    /** 图片没找到时回退：PDF 嵌入页里的 pdfsrc。 */
    private static final Pattern CONTENT_PDF =
            Pattern.compile("pdfsrc=['\"]([^'\"]+\\.pdf)['\"]", Pattern.CASE_INSENSITIVE);

    /**
     * 从校历列表页挑第一条标题带"校历"的文章，返回其绝对 URL；没找到返回 null。
     * 标题取链接之后到下一个 page.htm（最多 600 字符）之间去掉标签的文字。
     */
    public static String latestArticleUrl(String html) {
        if (html == null) return null;
        Matcher m = LIST_ITEM.matcher(html);
        while (m.find()) {
            // The title window runs from the end of the href to the next "page.htm" or 600
            // characters on, whichever comes first, so a link is not judged by the following
            // entry's title. indexOf gives -1 when there is no later link, which leaves the 600
            // cap in place.
            int end = Math.min(html.length(), m.end() + 600);
            int next = html.indexOf("page.htm", m.end());
            if (next > 0 && next < end) end = next;
            String title = html.substring(m.end(), end).replaceAll("<[^>]*>", "");
            if (title.contains("校历")) {
                return absolute(m.group(1));
            }
        }
        return null;
    }

    /** 把相对 URL 补完整。 */
    public static String absolute(String href) {
        if (href.startsWith("http://") || href.startsWith("https://")) return href;
        if (href.startsWith("//")) return "https:" + href;
        // Other hrefs are joined to BASE with exactly one slash, e.g. "a/page.htm" becomes BASE +
        // "/a/page.htm".
        return BASE + (href.startsWith("/") ? "" : "/") + href;
    }

    /**
     * 从文章 HTML 里抽校历图地址（绝对地址）。优先取 wp_articlecontent 下的
     * 图片；不行再回退到 PDF 嵌入路径。都没命中返回 null。
     */
    public static String imageUrl(String html) {
        if (html == null) return null;
        Matcher m = CONTENT_IMG.matcher(html);
        if (m.find()) return absolute(m.group(1));

        // Only reached when no img follows the article-content marker.
        Matcher pdf = CONTENT_PDF.matcher(html);
        if (pdf.find()) return absolute(pdf.group(1));
        return null;
    }
}
