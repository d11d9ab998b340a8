package net.selsanor.app.widget;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Minimal HTTP/1.1: builds GET/POST requests with "Connection: close" and parses
 * answers with Content-Length, chunked or close-delimited bodies. Pure Java.
 */
public final class HttpLite {
    private HttpLite() {}

    /** Is the header value printable ASCII only? */
    static boolean clean(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Rejecting CR and LF keeps a value from starting an extra header line.
            if (c < 0x20 || c > 0x7E) return false;
        }
        return true;
    }

    /**
     * Builds the request bytes. Widget header and cookie may be null; POST sends "{}".
     */
    public static byte[] request(String method, String host, String path,
                                 String userAgent, String widget, String cookie) {
        if (!"GET".equals(method) && !"POST".equals(method)) {
            throw new IllegalArgumentException("method");
        }
        if (host == null || path == null || userAgent == null
                || !path.startsWith("/") || path.indexOf(' ') >= 0) {
            throw new IllegalArgumentException("request");
        }
        for (String v : new String[]{host, path, userAgent, widget, cookie}) {
            if (v != null && !clean(v)) throw new IllegalArgumentException("header value");
        }
        StringBuilder sb = new StringBuilder(256);
        sb.append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
                .append("Host: ").append(host).append("\r\n")
                .append("User-Agent: ").append(userAgent).append("\r\n")
                .append("Accept: application/json\r\n")
                .append("Connection: close\r\n");
        if (widget != null) sb.append("X-DT-Widget: ").append(widget).append("\r\n");
        if (cookie != null) sb.append("Cookie: ").append(cookie).append("\r\n");
        // Content-Length 2 is the byte length of "{}".
        if ("POST".equals(method)) {
            // POST always carries an empty JSON object
            sb.append("Content-Type: application/json\r\n")
                    .append("Content-Length: 2\r\n\r\n{}");
        } else {
            sb.append("\r\n");
        }
        // US_ASCII loses nothing, because every value passed clean.
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Finds the pattern in the data starting at from; returns its start or -1. */
    private static int find(byte[] data, int from, byte[] pat) {
        // Plain byte-by-byte search. Returns the first match at or after from.
        for (int i = from; i + pat.length <= data.length; i++) {
            int j = 0;
            while (j < pat.length && data[i + j] == pat[j]) j++;
            if (j == pat.length) return i;
        }
        return -1;
    }

    public static final class Res {
        public int code;          // 0 = no valid status was received
        public String body = "";  // decoded as UTF-8
    }

    /** Parses a complete answer; anything incomplete or malformed gives code 0. */
    public static Res parse(byte[] resp) {
        Res res = new Res();
        if (resp == null) return res;
        byte[] sep = {13, 10, 13, 10};
        int hend = find(resp, 0, sep);
        if (hend < 0) return res;
        // ISO_8859_1 maps each byte to one char, so header text lines up with the bytes.
        String head = new String(resp, 0, hend, StandardCharsets.ISO_8859_1);
        String[] lines = head.split("\r\n");
        // For example, "HTTP/1.1 204 No Content" gives st[1] = "204".
        String[] st = lines[0].split(" ");
        if (st.length < 2 || !st[0].startsWith("HTTP/1.")) return res;
        int code;
        try {
            code = Integer.parseInt(st[1]);
        } catch (NumberFormatException e) {
            return res;
        }
        if (code < 100 || code > 599) return res;
        int cl = -1;
        boolean chunked = false;
        for (int i = 1; i < lines.length; i++) {
            String lower = lines[i].toLowerCase(Locale.ROOT);
            // If both headers are present, chunked takes precedence over Content-Length.
            if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) chunked = true;
            if (lower.startsWith("content-length:")) {
                try {
                    // When the header repeats, the last Content-Length wins. A negative value acts
                    // as if there were none.
                    cl = Integer.parseInt(lower.substring("content-length:".length()).trim());
                } catch (NumberFormatException e) {
                    return res;
                }
            }
        }
        // hend + 4 skips the blank CRLF CRLF line.
        byte[] body = Arrays.copyOfRange(resp, hend + 4, resp.length);
        if (chunked) {
            body = dechunk(body);
            if (body == null) return res;    // incomplete chunked body
        } else if (cl >= 0) {
            if (cl > body.length) return res; // body shorter than Content-Length
            // Bytes beyond Content-Length are dropped.
            body = Arrays.copyOf(body, cl);
        }
        // cl < 0 and not chunked: close-delimited — the whole body is the remaining bytes
        res.code = code;
        res.body = new String(body, StandardCharsets.UTF_8);
        return res;
    }

    /** Decodes a chunked body; null if it is incomplete or malformed. */
    private static byte[] dechunk(byte[] src) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] crlf = {13, 10};
        int pos = 0;
        while (true) {
            int nl = find(src, pos, crlf);
            if (nl < 0) return null;
            String line = new String(src, pos, nl - pos, StandardCharsets.ISO_8859_1);
            int semi = line.indexOf(';');     // chunk extensions are ignored
            if (semi >= 0) line = line.substring(0, semi);
            int size;
            try {
                // Sizes are hexadecimal: "1a" is 26 bytes.
                size = Integer.parseInt(line.trim(), 16);
            } catch (NumberFormatException e) {
                return null;
            }
            // parseInt accepts a sign such as "-1", so negative sizes are rejected here.
            if (size < 0) return null;
            pos = nl + 2;
            // Trailer headers after the last chunk are not read.
            if (size == 0) return out.toByteArray();  // last chunk
            if (pos + size > src.length) return null;
            out.write(src, pos, size);
            // The two bytes after the chunk data are skipped without being checked.
            pos += size + 2;                          // skip the CRLF after the chunk
        }
    }
}
