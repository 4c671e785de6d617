package com.belnetix.campus;

import com.belnetix.campus.data.SchoolProfile;

import java.net.URI;
import java.util.Locale;

/**
 * URL gate for campus features. Accepts common ECUT hosts plus active school allow rules.
 */
final class CampusUrlPolicy {
    private static final String BARE_HOST = "172.20.130.13";
    private static final String PROXY_HOST = "172-20-130-13.atrust.ecut.edu.cn";
    private static final String EHALL_DIRECT_HOST = "ehall.ecut.edu.cn";
    private static final String EHALL_PROXY_HOST = "ehall-ecut-edu-cn-s.atrust.ecut.edu.cn";

    private CampusUrlPolicy() {}

    public static boolean isAllowedCampusUrl(String url) {
        if (url == null) return false;
        URI u;
        // URI.create throws on malformed syntax; such input is rejected.
        try { u = URI.create(url); }
        catch (IllegalArgumentException e) { return false; }
        String scheme = u.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return false;
        String host = u.getHost();
        if (host == null) return false;
        // Locale.US keeps lowercasing independent of the device locale, for example Turkish
        // dotless i.
        host = host.toLowerCase(Locale.US);
        // The leading dot means only real subdomains match, so a host like "notecut.edu.cn" is
        // refused.
        return host.endsWith(".ecut.edu.cn") || host.equals("ecut.edu.cn") || host.equals(BARE_HOST);
    }

    public static boolean isAllowedFor(SchoolProfile profile, String url) {
        // Profile rules only widen the ECUT set; a null profile allows ECUT hosts alone.
        return isAllowedCampusUrl(url) || (profile != null && profile.allowsUrl(url));
    }

    /** True when {@code url} is an EHALL/aTrust URL (normalized host comparison). */
    public static boolean isEhallUrl(String url) {
        if (url == null) return false;
        URI u;
        try { u = URI.create(url); }
        catch (IllegalArgumentException e) { return false; }
        String host = u.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.US);
        return host.equals(EHALL_DIRECT_HOST) || host.equals(EHALL_PROXY_HOST);
    }

    /**
     * If {@code url} targets bare host ECUT campus web, rewrite to the aTrust proxy host over https.
     * Keeps path, query, and fragment. Returns input unchanged otherwise (including null/empty).
     */
    public static String rewriteBareCampusHost(String url) {
        if (url == null || url.isEmpty()) return url;
        URI u;
        try { u = URI.create(url); }
        catch (IllegalArgumentException e) { return url; }
        String host = u.getHost();
        // Only the exact bare IP host is rewritten; every other host is returned untouched.
        if (!BARE_HOST.equals(host)) return url;
        StringBuilder sb = new StringBuilder("https://").append(PROXY_HOST);
        String path = u.getRawPath();
        // An empty path becomes "/", so the query never directly follows the host.
        sb.append(path != null && !path.isEmpty() ? path : "/");
        // The raw accessors keep percent-encoding as given, so nothing is decoded or encoded
        // twice.
        if (u.getRawQuery() != null) sb.append('?').append(u.getRawQuery());
        if (u.getRawFragment() != null) sb.append('#').append(u.getRawFragment());
        return sb.toString();
    }
}
