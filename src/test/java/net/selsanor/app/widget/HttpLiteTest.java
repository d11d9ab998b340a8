/*
 * Exercises HttpLite's byte-level HTTP/1.1 helpers without a network. request builds the exact
 * request bytes and rejects input that could break the header block. parse turns raw response
 * bytes into a Res holding a status code and a body. A code of 0 is the one signal for any answer
 * that is cut short or malformed, including null input.
 */
package net.selsanor.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpLiteTest {
    private static HttpLite.Res parse(String s) {
        return HttpLite.parse(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void requestsCarryTheirHeadersAndRefuseInjectedLines() {
        // Arguments are method, host, path, user agent, widget token and cookie; a null token or
        // cookie leaves its header out.
        String post = new String(HttpLite.request("POST", "learnhub.example", "/api/feat.php?a=A9.issue",
                "UA/1", null, "DIBASID=x"), StandardCharsets.US_ASCII);
        // A POST always carries an empty JSON object, so Content-Length is 2 and Content-Type
        // follows the Cookie line.
        assertEquals("POST /api/feat.php?a=A9.issue HTTP/1.1\r\nHost: learnhub.example\r\nUser-Agent: UA/1\r\n"
                + "Accept: application/json\r\nConnection: close\r\nCookie: DIBASID=x\r\n"
                + "Content-Type: application/json\r\nContent-Length: 2\r\n\r\n{}", post);
        String get = new String(HttpLite.request("GET", "h", "/r", "UA", "tok", null), StandardCharsets.US_ASCII);
        // A token becomes the X-DT-Widget header, written last before the blank line.
        assertEquals(true, get.endsWith("X-DT-Widget: tok\r\n\r\n"));
        // A CR LF inside a header value, the method PUT, or a path without a leading slash each
        // throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> HttpLite.request("GET", "h", "/r", "UA", "t\r\nX: 1", null));
        assertThrows(IllegalArgumentException.class, () -> HttpLite.request("PUT", "h", "/r", "UA", null, null));
        assertThrows(IllegalArgumentException.class, () -> HttpLite.request("GET", "h", "r", "UA", null, null));
    }

    @Test
    public void bodiesEndByLengthChunksOrClose() {
        // Content-Length limits the body, so only the first two bytes are kept and the trailing
        // ones are dropped.
        HttpLite.Res r = parse("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}extra");
        assertEquals(200, r.code);
        assertEquals("{}", r.body);
        // Chunked encoding wins over Content-Length; a chunk extension after ';' is skipped, and 5
        // plus 6 bytes join into 11 characters.
        assertEquals("hello world", parse("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Length: 1\r\n\r\n"
                + "5;x=1\r\nhello\r\n6\r\n world\r\n0\r\n\r\n").body);
        // Without a length or chunking, an HTTP/1.0 body runs to the end of input and the 401 is
        // kept.
        r = parse("HTTP/1.0 401 Unauthorized\r\n\r\n{\"ok\":false}");
        assertEquals(401, r.code);
        assertEquals("{\"ok\":false}", r.body);
    }

    @Test
    public void incompleteOrMalformedAnswersGiveCodeZero() {
        // Code 0 results from a body shorter than its length, a truncated or negative chunk, a
        // non-numeric length, a status that is non-numeric or above 599, a non-HTTP protocol, or a
        // header block with no blank line.
        assertEquals(0, parse("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n{}").code);
        assertEquals(0, parse("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhel").code);
        assertEquals(0, parse("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n-1\r\n").code);
        assertEquals(0, parse("HTTP/1.1 200 OK\r\nContent-Length: x\r\n\r\n").code);
        assertEquals(0, parse("HTTP/1.1 20x OK\r\n\r\n").code);
        assertEquals(0, parse("HTTP/1.1 600 Odd\r\n\r\n").code);
        assertEquals(0, parse("SPDY 200 OK\r\n\r\n").code);
        assertEquals(0, parse("HTTP/1.1 200 OK\r\n").code);
        assertEquals(0, HttpLite.parse(null).code);
    }
}
