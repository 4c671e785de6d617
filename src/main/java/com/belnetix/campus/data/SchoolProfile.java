/*
 * Describes one school's academic-affairs system (vendor, base URL, login entry, access mode,
 * allowed hosts, aliases) and answers questions about it, such as whether a URL's host is allowed
 * or whether grades can be synced. Profiles are read from JSON: parseList calls fromJson for each
 * entry and keeps only those with both an id and a name. fromJson fills gaps by deriving hosts
 * from jwBase and loginUrl and by defaulting loginUrl to jwBase. custom instead builds a profile
 * from an arbitrary URL, using normalizeUrl, guessVendor and the string helpers to infer the base
 * path, access mode and a wildcard parent-domain host. All fields are public and mutable, so
 * callers can change them after construction.
 */
package com.belnetix.campus.data;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 高校档案：教务系统样式、入口、白名单域名的数据描述。
 */
public final class SchoolProfile {

    /** 入口访问方式：直连 / aTrust 客户端 / WebVPN。 */
    public enum Access {
        DIRECT, ATRUST, WEBVPN;

        /**
         * Lowercase constant name, e.g. "webvpn"; toJson writes this form and parse reads it back,
         * so the value survives a round trip.
         */
        public String key() { return name().toLowerCase(Locale.ROOT); }

        /**
         * Matching ignores case and surrounding spaces, so " WebVPN " gives WEBVPN; null or any
         * unknown text falls back to DIRECT.
         */
        public static Access parse(String s) {
            if (s == null) {
                return DIRECT;
            }
            switch (s.trim().toLowerCase(Locale.ROOT)) {
                case "webvpn":
                    return WEBVPN;
                case "atrust":
                    return ATRUST;
                default:
                    return DIRECT;
            }
        }
    }

    /** 教务系统厂商。 */
    public enum Vendor {
        ZHENGFANG("正方"), QIANGZHI("强智"), OTHER("其他");

        /**
         * Display text only; key and parse never use it.
         */
        public final String label;

        Vendor(String label) {
            this.label = label;
        }

        public String key() { return name().toLowerCase(Locale.ROOT); }

        /**
         * Also accepts the short forms "zf" and "zf_new" for ZHENGFANG and "qz" for QIANGZHI;
         * null, blank or anything else gives OTHER.
         */
        public static Vendor parse(String s) {
            if (s == null) {
                return OTHER;
            }
            switch (s.trim().toLowerCase(Locale.ROOT)) {
                case "zhengfang":
                case "zf":
                case "zf_new":
                    return ZHENGFANG;
                case "qiangzhi":
                case "qz":
                    return QIANGZHI;
                default:
                    return OTHER;
            }
        }
    }

    /**
     * Id that isEcut compares against; it is independent of the ecutFeatures flag.
     */
    public static final String ECUT_ID = "ecut";
    /** 用户自定义高校。 */
    public static final String CUSTOM_ID = "custom";

    /**
     * Stays empty until fromJson or custom sets it; parseList drops any profile whose id or name
     * is still empty.
     */
    public String id = "";
    public String name = "";
    public Vendor vendor = Vendor.OTHER;
    /** 教务系统根地址，斜杠结尾，如 https://jwglxt.school.example/jwglxt/。 */
    public String jwBase = "";
    public Access access = Access.DIRECT;
    /** 统一登录入口（可能不同于 jwBase）。 */
    public String loginUrl = "";
    /** 允许的宿主名（支持 *. 通配）。 */
    public List<String> hosts = new ArrayList<>();
    /** 校名同义词。 */
    public List<String> aliases = new ArrayList<>();
    /** 是否已验证。 */
    public boolean verified;
    /** 是否启用学校专属能力。 */
    public boolean ecutFeatures;

    public SchoolProfile() {
    }

    /**
     * Returns "" when jwBase is empty, unparsable or has no host, so callers can test with
     * isEmpty.
     */
    public String jwHost() {
        return hostOf(jwBase);
    }

    /** 教务路径前缀，如 https://h/jwglxt/ → "/jwglxt/"。 */
    public String jwPathPrefix() {
        try {
            String p = URI.create(jwBase).getRawPath();
            if (p == null || p.isEmpty()) {
                return "/";
            }
            return p.endsWith("/") ? p : p + "/";
        } catch (IllegalArgumentException e) {
            return "/";
        }
    }

    public boolean isEcut() {
        return ECUT_ID.equals(id);
    }

    public boolean isCustom() {
        return CUSTOM_ID.equals(id);
    }

    /** 能否同步成绩：正方、强智且有教务根地址（成绩页由它拼出）。 */
    public boolean supportsGrades() {
        return (vendor == Vendor.ZHENGFANG || vendor == Vendor.QIANGZHI)
                && jwBase != null && !jwBase.isEmpty();
    }

    /** 能否后台同步课表：教务系统有登记的课表来源（正方、强智）。 */
    public boolean supportsBackgroundSync() {
        // The result depends entirely on whether TimetableSources has an entry for this vendor.
        return TimetableSources.forVendor(vendor) != null;
    }

    /** 宿主是否在本档案白名单（含 *.base 通配：base 自身或其任意子域）。 */
    public boolean allowsHost(String host) {
        // A null or empty host, or a null pattern list, is never allowed.
        if (host == null || host.isEmpty() || hosts == null) {
            return false;
        }
        // Both the host and each trimmed pattern are lowercased, so the comparison ignores case.
        String h = host.toLowerCase(Locale.ROOT);
        for (String pattern : hosts) {
            if (pattern == null || pattern.isEmpty()) {
                continue;
            }
            String p = pattern.trim().toLowerCase(Locale.ROOT);
            if (p.startsWith("*.")) {
                // Example: the pattern "*.school.edu.cn" accepts "school.edu.cn" and
                // "jw.school.edu.cn". It rejects "myschool.edu.cn", because the suffix must be
                // preceded by a dot.
                String base = p.substring(2);
                if (h.equals(base) || h.endsWith("." + base)) {
                    return true;
                }
            } else if (h.equals(p)) {
                return true;
            }
        }
        return false;
    }

    /** URL 宿主是否允许（仅 https/http）。 */
    public boolean allowsUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            // A syntax error becomes false. A URL without a host yields a null host, which
            // allowsHost also rejects.
            URI u = URI.create(url);
            String scheme = u.getScheme();
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                return false;
            }
            return allowsHost(u.getHost());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Matches in both directions, case-insensitively: alias "abc university" matches key "abc" and
     * also key "abc university east". Key must be non-null, and an empty key matches any alias.
     */
    public boolean aliasMatch(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        for (String a : aliases) {
            String ai = a.toLowerCase(Locale.ROOT);
            if (ai.contains(k) || k.contains(ai)) {
                return true;
            }
        }
        return false;
    }

    /** 诊断摘要，不含 cookie/密码。 */
    public String diagSummary() {
        // Shows "-" when jwBase yields no host; " verified" is appended only for verified
        // profiles.
        return "school=" + id + " vendor=" + vendor.key() + " access=" + access.key()
                + " host=" + (jwHost().isEmpty() ? "-" : jwHost()) + (verified ? " verified" : "");
    }

    public JSONObject toJson() {
        // Enums are written in key() form so fromJson can parse them back. Any exception from put
        // is ignored, so the returned object may be partly filled.
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("name", name);
            o.put("vendor", vendor.key());
            o.put("jwBase", jwBase);
            o.put("access", access.key());
            o.put("loginUrl", loginUrl);
            o.put("hosts", new JSONArray(hosts));
            o.put("aliases", new JSONArray(aliases));
            o.put("verified", verified);
            o.put("ecutFeatures", ecutFeatures);
        } catch (Exception ignored) {
        }
        return o;
    }

    /**
     * Missing fields fall back to their defaults; a null object gives a blank profile.
     */
    public static SchoolProfile fromJson(JSONObject o) {
        SchoolProfile s = new SchoolProfile();
        if (o == null) {
            return s;
        }
        s.id = o.optString("id", "").trim();
        s.name = o.optString("name", "").trim();
        s.vendor = Vendor.parse(o.optString("vendor", ""));
        // A trailing slash is forced so jwPathPrefix and path joins built on jwBase see a
        // directory.
        s.jwBase = withSlash(o.optString("jwBase", "").trim());
        s.access = Access.parse(o.optString("access", ""));
        s.loginUrl = o.optString("loginUrl", "").trim();
        // Entries are trimmed and blank ones dropped; a missing or non-array "hosts" leaves the
        // list empty.
        JSONArray jh = o.optJSONArray("hosts");
        if (jh != null) {
            for (int i = 0; i < jh.length(); i++) {
                String h = jh.optString(i, "").trim();
                if (!h.isEmpty()) {
                    s.hosts.add(h);
                }
            }
        }
        JSONArray ja = o.optJSONArray("aliases");
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                String a = ja.optString(i, "").trim();
                if (!a.isEmpty()) {
                    s.aliases.add(a);
                }
            }
        }
        s.verified = o.optBoolean("verified", false);
        s.ecutFeatures = o.optBoolean("ecutFeatures", false);
        if (s.hosts.isEmpty()) {
            String h = hostOf(s.jwBase);
            if (!h.isEmpty()) {
                s.hosts.add(h);
            }
            String lh = hostOf(s.loginUrl);
            if (!lh.isEmpty() && !s.hosts.contains(lh)) {
                s.hosts.add(lh);
            }
        }
        // Runs after host derivation, so an empty loginUrl adds no host beyond the one from
        // jwBase.
        if (s.loginUrl.isEmpty()) {
            s.loginUrl = s.jwBase;
        }
        return s;
    }

    /** 由 JSON 文本解析档案列表；解析失败返回空列表。 */
    public static List<SchoolProfile> parseList(String json) {
        List<SchoolProfile> out = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return out;
        }
        try {
            // Any parse error discards the whole list rather than returning the entries read so
            // far. A missing "schools" array gives an empty list, and non-object entries are
            // skipped.
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.optJSONArray("schools");
            if (arr == null) {
                return out;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                SchoolProfile s = fromJson(o);
                if (!s.id.isEmpty() && !s.name.isEmpty()) {
                    out.add(s);
                }
            }
        } catch (Exception e) {
            // This empty list is immutable, unlike the list returned on the other paths.
            return Collections.emptyList();
        }
        return out;
    }

    /** 按 id 在一组档案中查找；null=未命中。 */
    public static SchoolProfile find(List<SchoolProfile> all, String id) {
        // Linear scan; when ids repeat, the first profile in list order wins.
        if (all == null || id == null) {
            return null;
        }
        for (SchoolProfile s : all) {
            if (id.equals(s.id)) {
                return s;
            }
        }
        return null;
    }

    /** 是否同一所学校（同 id；custom 还需 jwHost 相同）。 */
    public static boolean sameSchool(SchoolProfile a, SchoolProfile b) {
        if (a == null || b == null || a.id == null || !a.id.equals(b.id)) {
            return false;
        }
        // Every custom profile shares the id "custom", so the jwBase hosts, compared ignoring
        // case, tell them apart.
        if (a.isCustom()) {
            return a.jwHost().equalsIgnoreCase(b.jwHost());
        }
        return true;
    }

    /**
     * 从任意高校 URL 构造"自定义"档案，按 vendor 推教务根：
     * 正方取 /jwglxt/（或 /xtgl/、/kbcx/、/cjcx/ 之前的路径）；强智取 /jsxsd/；其他取 origin/。
     * vendor 为 null 时由 {@link #guessVendor} 嗅探。URL 无效时返回 null。
     */
    public static SchoolProfile custom(String anyUrl, Vendor vendor) {
        String n = normalizeUrl(anyUrl);
        if (n == null) {
            return null;
        }
        String host = hostOf(n);
        if (host.isEmpty()) {
            return null;
        }
        String origin = originOf(n);
        // An explicit vendor overrides URL sniffing.
        Vendor v = vendor != null ? vendor : guessVendor(n);
        SchoolProfile s = new SchoolProfile();
        s.id = CUSTOM_ID;
        s.name = "自定义学校";
        s.vendor = v;
        s.loginUrl = n;
        // Access is inferred from the host text: "webvpn" anywhere gives WEBVPN, otherwise
        // "atrust" gives ATRUST, otherwise DIRECT.
        s.access = host.toLowerCase(Locale.ROOT).contains("webvpn") ? Access.WEBVPN
                : host.toLowerCase(Locale.ROOT).contains("atrust") ? Access.ATRUST : Access.DIRECT;
        String path = pathOf(n);
        String pathLc = path.toLowerCase(Locale.ROOT);
        String base;
        if (v == Vendor.ZHENGFANG) {
            // 正方：路径含 /jwglxt/ 时截到其末尾；否则按功能模块段推断，再不行兜底 /jwglxt/
            int idx = pathLc.indexOf("/jwglxt/");
            if (idx >= 0) {
                // Example: path "/jwglxt/kbcx/index" gives origin + "/jwglxt/". The original path
                // case is kept, since only the index came from the lowercased copy.
                base = origin + path.substring(0, idx + "/jwglxt/".length());
            } else if (pathLc.endsWith("/jwglxt")) {
                base = origin + path + "/";
            } else {
                // Example: path "/zfjw/xtgl/login" finds "/xtgl/" at index 5, so substring(0, 6)
                // is "/zfjw/" and the base becomes origin + "/zfjw/".
                int mi = indexOfAny(pathLc, "/xtgl/", "/kbcx/", "/cjcx/");
                base = mi >= 0 ? origin + path.substring(0, mi + 1) : origin + "/jwglxt/";
            }
        } else if (v == Vendor.QIANGZHI) {
            // 强智：根为 /jsxsd/
            int idx = pathLc.indexOf("/jsxsd/");
            if (idx >= 0) {
                // Example: path "/jsxsd/xskb/list" gives origin + "/jsxsd/"; a path without jsxsd
                // falls back to origin + "/jsxsd/".
                base = origin + path.substring(0, idx + "/jsxsd/".length());
            } else if (pathLc.endsWith("/jsxsd")) {
                base = origin + path + "/";
            } else {
                base = origin + "/jsxsd/";
            }
        } else {
            // 其他：取 origin/
            base = origin + "/";
        }
        s.jwBase = base;
        // Example: host "jw.a.edu.cn" gives hosts ["jw.a.edu.cn", "*.a.edu.cn"]. An IP host or a
        // short host gets no wildcard entry.
        s.hosts.add(host.toLowerCase(Locale.ROOT));
        String parent = parentDomain(host);
        if (parent != null) {
            s.hosts.add("*." + parent);
        }
        s.verified = false;     // 自定义一律未验证
        s.ecutFeatures = false;
        return s;
    }

    /**
     * 由 URL 嗅探 vendor：
     * 路径含 /jsxsd → 强智；含 /jwglxt 或 host 以 jwglxt. 开头 → 正方；其他 OTHER。
     */
    public static Vendor guessVendor(String anyUrl) {
        if (anyUrl == null) {
            return Vendor.OTHER;
        }
        String path = pathOf(anyUrl).toLowerCase(Locale.ROOT);
        // /jsxsd is checked first, so a path containing both segments counts as QIANGZHI.
        if (path.contains("/jsxsd")) {
            return Vendor.QIANGZHI;
        }
        if (path.contains("/jwglxt")) {
            return Vendor.ZHENGFANG;
        }
        String host = hostOf(anyUrl).toLowerCase(Locale.ROOT);
        if (host.startsWith("jwglxt.")) {
            return Vendor.ZHENGFANG;
        }
        return Vendor.OTHER;
    }

    // --------------- 纯字符串工具 ---------------

    /** 取 URL path；解析不了返回 ""。 */
    public static String pathOf(String anyUrl) {
        try {
            // The raw path keeps percent-encoding; a syntax error gives "".
            String p = URI.create(anyUrl).getRawPath();
            return p != null ? p : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String withSlash(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        return s.endsWith("/") ? s : s + "/";
    }

    /** 去空格、缺 scheme 时补 https://，校验 host 含点；无效返回 null。 */
    public static String normalizeUrl(String raw) {
        if (raw == null) {
            return null;
        }
        // Removes every space, including inner ones, not only the ends.
        String s = raw.trim().replace(" ", "");
        if (s.isEmpty()) {
            return null;
        }
        if (!s.matches("(?i)^https?://.*")) {
            s = "https://" + s;
        }
        try {
            URI u = URI.create(s);
            String host = u.getHost();
            // The host must contain a dot, so a bare "localhost" is rejected.
            if (host == null || !host.contains(".")) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return s;
    }

    public static String originOf(String url) {
        // Expects a parsable URL and does not catch errors; custom calls it only after
        // normalizeUrl has accepted the URL.
        URI u = URI.create(url);
        String scheme = u.getScheme() == null ? "https" : u.getScheme().toLowerCase(Locale.ROOT);
        return scheme + "://" + u.getRawAuthority();
    }

    public static String hostOf(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        try {
            String h = URI.create(url).getHost();
            return h == null ? "" : h;
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * host 的上级域名：取末两段（edu.cn 这类二级后缀取末三段）；
     * 为 IP 或段数不多于所取段数时返回 null。
     */
    public static String parentDomain(String host) {
        if (host == null) {
            return null;
        }
        String h = host.toLowerCase(Locale.ROOT);
        // A host of only digits and dots is treated as an IPv4 address.
        if (h.matches("[0-9.]+")) {
            return null;
        }
        String[] parts = h.split("\\.");
        // Example: "jw.a.edu.cn" matches the two-level suffix, so need is 3 and the result is
        // "a.edu.cn". "jw.example.com" needs 2 and gives "example.com". "a.edu.cn" has only 3
        // parts and gives null.
        int need = h.matches(".*\\.(edu|com|org|net|gov|ac)\\.[a-z]{2}") ? 3 : 2;
        if (parts.length <= need) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = parts.length - need; i < parts.length; i++) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /** 按顺序取首个命中的 needle 位置（无则 -1）。 */
    private static int indexOfAny(String haystack, String... needles) {
        // Needles are tried in the given order and the first one found wins, even if a later
        // needle occurs earlier in the haystack.
        int best = -1;
        for (String t : needles) {
            int i = haystack.indexOf(t);
            if (i >= 0) {
                best = i;
                break;
            }
        }
        return best;
    }
}
