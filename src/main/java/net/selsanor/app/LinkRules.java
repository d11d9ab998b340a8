package net.selsanor.app;

import java.net.URI;
import java.util.Locale;

/**
 * Link rules of the app: which https links belong to the site and which widget
 * addresses may be called.
 */
public final class LinkRules {
    private LinkRules() {}

    /** Address the app starts with. */
    public static final String START = "https://learnhub.example/app-start";

    /** Root domain of the site; subdomains belong to it too. */
    private static final String ROOT = "learnhub.example";

    /** Returns the parsed link if it is an https link of the site, otherwise null; never throws. */
    private static URI parse(String s) {
        if (s == null || s.length() < 12 || s.length() > 2048) return null;
        // Whitespace, control characters and backslashes are rejected: parsers disagree on them.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= 0x20 || c == 0x7F || c == '\\') return null;
        }
        try {
            URI u = new URI(s);
            if (!"https".equalsIgnoreCase(u.getScheme())) return null;
            if (u.getRawUserInfo() != null) return null;  // user@host
            int port = u.getPort();
            // -1 means no port was written. An explicit 443 is the https default and is allowed;
            // any other port is rejected.
            if (port != -1 && port != 443) return null;
            String host = u.getHost();
            if (host == null) return null;
            host = host.toLowerCase(Locale.ROOT);
            // The leading dot keeps look-alikes out: "xlearnhub.example" fails, while
            // "a.learnhub.example" passes.
            if (!host.equals(ROOT) && !host.endsWith("." + ROOT)) return null;
            return u;
        } catch (Exception e) {
            return null;
        }
    }

    /** Is this an https link of the site? */
    public static boolean isOurs(String url) {
        return parse(url) != null;
    }

    /** Lower-case host of a link of the site; empty string if the link is not ours. */
    public static String hostOf(String url) {
        URI u = parse(url);
        // getHost is never null here, because parse already rejected links without a host.
        return u == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
    }

    /** Is the link on a subdomain of the site other than the root and www? */
    public static boolean isPanelHost(String url) {
        String h = hostOf(url);
        return !h.isEmpty() && !h.equals(ROOT) && !h.equals("www." + ROOT);
    }

    /**
     * Widget read address: exactly /api/feat.php or /assets/feat/api.php with the
     * query a=A9.w and no fragment.
     */
    public static boolean isWidgetRead(String url) {
        URI u = parse(url);
        if (u == null) return false;
        String rpath = u.getRawPath();
        // Raw paths are compared exactly, so percent-encoded or trailing-slash forms do not match.
        boolean feat = "/api/feat.php".equals(rpath) || "/assets/feat/api.php".equals(rpath);
        if (!feat) return false;
        // Only "a=A9.w" — without any other parameter
        return "a=A9.w".equals(u.getRawQuery()) && u.getRawFragment() == null;
    }

    /**
     * Widget action address: the read address with the action in place of "w".
     * Empty string if the address is not a widget read address or the action is not
     * 1 to 16 lower-case letters.
     */
    public static String widgetAction(String url, String action) {
        if (!isWidgetRead(url)) return "";
        // The action is appended to the caller's string itself. For example, "...feat.php?a=A9.w"
        // with "drop" gives "...feat.php?a=A9.drop".
        if (action == null || !action.matches("[a-z]{1,16}")) return "";
        // isWidgetRead: ends with a=A9.w; we change w to the action.
        return url.substring(0, url.length() - 1) + action;
    }

    /**
     * For a /qplay.php link of the site returns the /qbank address on the same host;
     * other links of the site are returned unchanged, foreign links give "".
     */
    public static String timelessQuestion(String url) {
        URI u = parse(url);
        if (u == null) return "";
        if ("/qplay.php".equals(u.getRawPath())) {
            return "https://" + u.getHost().toLowerCase(Locale.ROOT) + "/qbank";
        }
        // The original string is returned as given, not normalized.
        return url;
    }
}
