package net.selsanor.app.widget;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.selsanor.app.LinkRules;

/**
 * HTTPS client of the widget over a plain socket with TLS, an HTTP proxy tunnel
 * when the system has one, and host name verification of the certificate.
 */
final class WidgetApi {
    /** Timeout for connecting and for each read. */
    private static final int TIMEOUT_MS = 8000;
    /** Largest answer accepted. */
    private static final int MAX_ANSWER = 64 * 1024;

    private WidgetApi() {}

    /**
     * This address is on the site, so it passes isOurs in call.
     */
    static final String ISSUE = "https://learnhub.example/api/feat.php?a=A9.issue";

    /** User agent of the widget requests. */
    static String userAgent(Context c) {
        String v;
        try {
            v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // If the version cannot be read, the user agent still gets a value.
            v = "1";
        }
        String ua = "LearnHubApp/" + v + " (widget; Android " + Build.VERSION.RELEASE + ")";
        // The Android release string may hold characters that request() rejects; the short form
        // avoids that.
        return HttpLite.clean(ua) ? ua : "LearnHubApp/" + v + " (widget)";
    }

    /** Asks the server to issue a widget ticket, sending the cookie. Code 0 = nothing was received. */
    static HttpLite.Res issue(Context c, String cookie) {
        return call(c, "POST", ISSUE, null, cookie);
    }

    /** Reads the widget data; only widget read addresses are called. */
    static HttpLite.Res read(Context c, String url, String widget) {
        // Anything else gives code 0 without any network access.
        if (!LinkRules.isWidgetRead(url)) return new HttpLite.Res();
        return call(c, "GET", url, widget, null);
    }

    /** Sends the "drop" action for the widget read address by POST. */
    static HttpLite.Res drop(Context c, String url, String widget) {
        String a = LinkRules.widgetAction(url, "drop");
        // An empty result means the address is not a widget read address.
        if (a.isEmpty()) return new HttpLite.Res();
        return call(c, "POST", a, widget, null);
    }

    /**
     * Opens the TCP connection; through the system HTTP proxy with CONNECT if there
     * is one, otherwise directly to port 443.
     */
    private static Socket open(URI u, String host) throws IOException {
        Proxy pr = Proxy.NO_PROXY;
        try {
            List<Proxy> ps = ProxySelector.getDefault().select(u);
            // Only the first proxy is used. DIRECT or SOCKS entries fall through to the direct
            // connection.
            if (ps != null && !ps.isEmpty() && ps.get(0) != null) pr = ps.get(0);
        } catch (Throwable ignored) {}
        Socket s = new Socket();
        try {
            if (pr.type() == Proxy.Type.HTTP && pr.address() instanceof InetSocketAddress) {
                InetSocketAddress pa = (InetSocketAddress) pr.address();
                // An unresolved proxy address is rebuilt so that connect resolves the name now.
                SocketAddress dst = pa.isUnresolved()
                        ? new InetSocketAddress(pa.getHostName(), pa.getPort()) : pa;
                s.connect(dst, TIMEOUT_MS);
                s.setSoTimeout(TIMEOUT_MS);
                OutputStream os = s.getOutputStream();
                os.write(("CONNECT " + host + ":443 HTTP/1.1\r\n"
                        + "Host: " + host + ":443\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                os.flush();
                InputStream is = s.getInputStream();
                StringBuilder head = new StringBuilder();
                while (head.indexOf("\r\n\r\n") < 0) {
                    // Reading one byte at a time consumes nothing past the proxy head, so TLS
                    // starts on a clean stream.
                    int b = is.read();
                    // The proxy answer head is limited to about 4 KB.
                    if (b < 0 || head.length() > 4096) throw new IOException("proxy");
                    head.append((char) b);
                }
                // Only a 200 answer means the tunnel is open.
                if (!head.toString().startsWith("HTTP/1.1 200")
                        && !head.toString().startsWith("HTTP/1.0 200")) {
                    throw new IOException("proxy");
                }
            } else {
                // No HTTP proxy: connect directly.
                s.connect(new InetSocketAddress(host, 443), TIMEOUT_MS);
                s.setSoTimeout(TIMEOUT_MS);
            }
            return s;
        } catch (IOException e) {
            try { s.close(); } catch (IOException ignored) {}
            throw e;
        }
    }

    private static HttpLite.Res call(Context c, String method, String url,
                                     String widget, String cookie) {
        // The host check comes before any connection is made.
        if (!LinkRules.isOurs(url)) return new HttpLite.Res();
        Socket tcp = null;
        SSLSocket s = null;
        try {
            URI u = new URI(url);
            // getHost is not null here, because isOurs already required a host.
            String host = u.getHost().toLowerCase(Locale.ROOT);
            byte[] req = HttpLite.request(method, host,
                    u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()),
                    userAgent(c), widget, cookie);
            tcp = open(u, host);
            // TLS is layered over the TCP or tunnel socket. host is used for SNI, and autoClose
            // true ties tcp to s.
            s = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(tcp, host, 443, true);
            s.setSoTimeout(TIMEOUT_MS);
            s.startHandshake();
            // The certificate must be valid for our exact host.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, s.getSession())) {
                throw new IOException("certificate is not for " + host);
            }

            OutputStream out = s.getOutputStream();
            out.write(req);
            out.flush();

            // Overall deadline for the answer, besides the per-read timeout.
            InputStream in = s.getInputStream();
            ByteArrayOutputStream ans = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // With 8000 ms, the whole answer must arrive within 24 s.
            long deadline = System.currentTimeMillis() + 3L * TIMEOUT_MS;
            try {
                int n;
                // Because of "Connection: close", the server ends the stream and read returns -1.
                while ((n = in.read(buf)) > 0) {
                    ans.write(buf, 0, n);
                    // The exception reaches the outer catch, so too long or too slow gives code 0.
                    if (ans.size() > MAX_ANSWER || System.currentTimeMillis() > deadline)
                        throw new IllegalStateException("answer too long");
                }
            } catch (IOException e) {
                // A read error after some data: let the parser decide whether the answer is complete.
                if (ans.size() == 0) throw e;
            }
            return HttpLite.parse(ans.toByteArray());
        } catch (Throwable e) {
            // Every failure, including a malformed URI or a bad header value, gives code 0.
            return new HttpLite.Res();
        } finally {
            if (s != null) try { s.close(); } catch (Throwable ignored) {}
            // Closing tcp matters when s was never created. Otherwise s already closed it.
            if (tcp != null) try { tcp.close(); } catch (Throwable ignored) {}
        }
    }
}
