/*
 * Works on school homepage text without fetching anything. It builds homepage URL guesses from a
 * domain, pulls icon links out of HTML with regexes and orders them with /favicon.ico last, and
 * reduces hosts to a root domain. A domain chosen by schoolDomain, through rootDomain votes, can
 * feed homepageCandidates. A page's HTML and URL then go to iconCandidates, which makes each href
 * absolute with resolve. No state is shared.
 */
package com.belnetix.campus.data;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 从学校首页 HTML 里按尺寸排出 favicon 候选地址，并归纳学校根域名。纯文本处理。 */
public final class SchoolBadge {

    private SchoolBadge() {}

    /**
     * Matches a whole link tag up to the first '>', in any case; a '>' inside an attribute value
     * ends the match early.
     */
    private static final Pattern LINK =
            Pattern.compile("<link\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the name, and the value sits in group 3 (double-quoted), 4 (single-quoted) or 5
     * (unquoted). Bare attributes without '=' are not matched.
     */
    private static final Pattern ATTR =
            Pattern.compile("([a-zA-Z-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    /**
     * Checks only the dotted-quad shape; parts above 255 still match.
     */
    private static final Pattern IPV4 = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");

    private static Map<String, String> attrs(String tag) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = ATTR.matcher(tag);
        while (m.find()) {
            String value =
                    m.group(3) != null ? m.group(3) : (m.group(4) != null ? m.group(4) : m.group(5));
            // Lowercased names let rel and href be found in any case. A repeated attribute
            // overwrites the earlier value, and only &amp; is unescaped.
            map.put(m.group(1).toLowerCase(Locale.ROOT), value.replace("&amp;", "&"));
        }
        return map;
    }

    /** 首页 URL 候选，按优先级：www、裸域名、http www。 */
    public static List<String> homepageCandidates(String domain) {
        ArrayList<String> urls = new ArrayList<>();
        if (domain == null || domain.isEmpty()) return urls;
        urls.add("https://www." + domain + "/");
        urls.add("https://" + domain + "/");
        urls.add("http://www." + domain + "/");
        return urls;
    }

    private static String hostOf(String url) {
        if (url == null || url.isEmpty()) return "";
        try {
            // Malformed input such as unescaped spaces makes URI.create throw. Any failure, or a
            // URI without a host, yields an empty string, which rootDomain turns into no vote.
            String host = URI.create(url.trim()).getHost();
            return host == null ? "" : host;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns absolute icon URLs, highest score first, without duplicates. Even for null html, the
     * list holds the /favicon.ico fallback when pageUrl resolves.
     */
    public static List<String> iconCandidates(String html, String pageUrl) {
        ArrayList<String[]> entries = new ArrayList<>(); // {url, score}
        if (html != null) {
            Matcher m = LINK.matcher(html);
            while (m.find()) {
                Map<String, String> a = attrs(m.group());
                String rel = a.getOrDefault("rel", "").toLowerCase(Locale.ROOT);
                String href = a.getOrDefault("href", "").trim();
                if (href.isEmpty() || href.startsWith("data:")) continue;
                // rel must mention icon (for example, shortcut icon or apple-touch-icon) but not
                // mask-icon.
                if (!rel.contains("icon") || rel.contains("mask-icon")) continue;
                if (href.toLowerCase(Locale.ROOT).endsWith(".svg")) continue;
                // apple-touch-icon 优先；普通 icon 按 sizes 声明的最大边打分，无 sizes 最低
                int score =
                        rel.contains("apple-touch-icon") ? 1000 : 100 + maxSize(a.getOrDefault("sizes", ""));
                String resolved = resolve(pageUrl, href);
                if (resolved.isEmpty()) continue;
                entries.add(new String[] {resolved, String.valueOf(score)});
            }
        }
        // Sorts by descending score. List.sort is stable, so equal scores keep document order.
        entries.sort((x, y) -> Integer.parseInt(y[1]) - Integer.parseInt(x[1]));
        ArrayList<String> out = new ArrayList<>();
        for (String[] e : entries) {
            // A URL listed under several tags keeps its highest-scored position.
            if (!out.contains(e[0])) out.add(e[0]);
        }
        // /favicon.ico 作为最后兜底
        String fallback = resolve(pageUrl, "/favicon.ico");
        if (!fallback.isEmpty() && !out.contains(fallback)) out.add(fallback);
        return out;
    }

    private static int maxSize(String sizes) {
        int best = 0;
        for (String token : sizes.toLowerCase(Locale.ROOT).split("\\s+")) {
            int x = token.indexOf('x');
            // Skips tokens with no 'x' or nothing before it, such as "any". Only the width is
            // read, so "48x32" counts 48.
            if (x <= 0) continue;
            try {
                best = Math.max(best, Integer.parseInt(token.substring(0, x)));
            } catch (NumberFormatException ignored) {
            }
        }
        // Empty or unparsable sizes give 0.
        return Math.min(best, 512);
    }

    /** 把相对 href 按页面地址解析成绝对地址；解析不出有效 http(s) 地址返回空串。 */
    public static String resolve(String pageUrl, String href) {
        try {
            // Only spaces are escaped. Other illegal characters, a null pageUrl or a null href
            // throw and end in the catch with an empty string.
            URI resolved = URI.create(pageUrl).resolve(href.replace(" ", "%20"));
            String scheme = resolved.getScheme();
            // Drops mailto:, javascript: and other non-web schemes. It also drops a null scheme,
            // which comes from a relative pageUrl.
            if (!"http".equals(scheme) && !"https".equals(scheme)) return "";
            return resolved.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** 把 host 归纳成根域名（cn / hk / tw 下的 edu、com、org、ac 取三段，其余取二段）；IP 或无点返回空串。 */
    public static String rootDomain(String host) {
        if (host == null) return "";
        String h = host.trim().toLowerCase(Locale.ROOT);
        // Removes a wildcard prefix, a port and trailing dots before splitting on dots.
        if (h.startsWith("*.")) h = h.substring(2);
        int colon = h.indexOf(':');
        if (colon >= 0) h = h.substring(0, colon);
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        if (h.isEmpty() || IPV4.matcher(h).matches() || !h.contains(".")) return "";
        String[] parts = h.split("\\.");
        int keep = 2;
        if (parts.length >= 3) {
            String tld = parts[parts.length - 1];
            String sld = parts[parts.length - 2];
            // For example, jw.example.edu.cn keeps example.edu.cn, while portal.example.com keeps
            // example.com.
            if ((tld.equals("cn") || tld.equals("hk") || tld.equals("tw"))
                    && (sld.equals("edu") || sld.equals("com") || sld.equals("org") || sld.equals("ac"))) {
                keep = 3;
            }
        }
        if (parts.length < keep) return "";
        StringBuilder out = new StringBuilder();
        for (int i = parts.length - keep; i < parts.length; i++) {
            if (out.length() > 0) out.append('.');
            out.append(parts[i]);
        }
        return out.toString();
    }

    /** 从学校档案归纳「学校根域名」——各 host 投票取票数最多的（票数相同取先出现者）。 */
    public static String schoolDomain(SchoolProfile profile) {
        if (profile == null) return "";
        LinkedHashMap<String, Integer> votes = new LinkedHashMap<>();
        // profile.hosts is iterated directly, so it must not be null. Each host, plus the jwBase
        // and loginUrl hosts, casts one vote, and empty roots are ignored.
        for (String host : profile.hosts) vote(votes, rootDomain(host));
        vote(votes, rootDomain(hostOf(profile.jwBase)));
        vote(votes, rootDomain(hostOf(profile.loginUrl)));
        String best = "";
        int bestVotes = 0;
        for (Map.Entry<String, Integer> e : votes.entrySet()) {
            // Strict '>' over first-vote order keeps the earliest root on a tie. For example,
            // hosts jw.example.edu.cn and mail.other.com plus a jwBase on example.edu.cn give
            // example.edu.cn 2 votes to 1. With no valid hosts, the result is an empty string.
            if (e.getValue() > bestVotes) {
                best = e.getKey();
                bestVotes = e.getValue();
            }
        }
        return best;
    }

    private static void vote(Map<String, Integer> votes, String root) {
        if (root == null || root.isEmpty()) return;
        Integer v = votes.get(root);
        votes.put(root, v == null ? 1 : v + 1);
    }
}
