/*
 * Stand-in for the site's server (learnhub.example widget API, portal.example update API), which
 * can't be had here. It is an HTTP proxy on this machine that accepts CONNECT and then speaks TLS
 * with a certificate for the site's names; the app reaches it through the JVM's https.proxyHost /
 * https.proxyPort settings and trusts it as a device trusts the site. Answers are computed from the
 * request and the data file beside it (stubs/site-data.json).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

public final class SiteStub implements AutoCloseable {
    private static final String SITE = "learnhub.example";
    private static final String PORTAL = "portal.example";
    private static final String[] READ_PATHS = {"/api/feat.php", "/assets/feat/api.php"};

    /** The data file's contents; a test may change them before a call. */
    public final JSONObject data;
    private final Set<String> tokens = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket server;
    private final SSLContext serverTls;

    private SiteStub() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File("stubs/site-data.json").toPath()),
                StandardCharsets.UTF_8));
        HeldCertificate cert = new HeldCertificate.Builder()
                .addSubjectAlternativeName(SITE)
                .addSubjectAlternativeName("*." + SITE)
                .addSubjectAlternativeName(PORTAL)
                .build();
        serverTls = new HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext();
        // The host's part: trust the certificate and check host names as Android does.
        SSLContext clientTls = new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslContext();
        SSLContext.setDefault(clientTls);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", server.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", Integer.toString(server.getLocalPort()));
        Thread t = new Thread(this::acceptLoop, "site-stub");
        t.setDaemon(true);
        t.start();
    }

    /** Starts the stand-in and points this JVM's https proxy setting at it. */
    public static SiteStub start() throws Exception {
        return new SiteStub();
    }

    @Override
    public void close() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.close();
    }

    /** Does the server still accept this token? */
    public synchronized boolean knows(String token) {
        return tokens.contains(token);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s), "site-stub-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket plain) {
        try (Socket s = plain) {
            s.setSoTimeout(10_000);
            String connect = readHead(s.getInputStream()).split("\r\n")[0];
            String[] p = connect.split(" ");
            String host = p.length > 1 ? p[1].replaceFirst(":443$", "").toLowerCase(Locale.ROOT) : "";
            OutputStream out = s.getOutputStream();
            if (!"CONNECT".equals(p[0]) || !(host.equals(SITE) || host.endsWith("." + SITE) || host.equals(PORTAL))) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket tls = (SSLSocket) serverTls.getSocketFactory()
                    .createSocket(s, host, s.getPort(), false)) {
                tls.setUseClientMode(false);
                InputStream in = tls.getInputStream();
                String[] lines = readHead(in).split("\r\n");
                Map<String, String> headers = new HashMap<>();
                for (int i = 1; i < lines.length; i++) {
                    int c = lines[i].indexOf(':');
                    if (c > 0) headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT),
                            lines[i].substring(c + 1).trim());
                }
                int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
                in.readNBytes(length);
                String[] req = lines[0].split(" ");
                String[] answer = answer(host, req[0], req[1], headers);
                byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
                OutputStream o = tls.getOutputStream();
                o.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: application/json\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                o.write(body);
                o.flush();
            }
        } catch (Exception ignored) {
            // A broken connection ends only itself.
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) throw new IOException("closed");
            head.write(b);
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    /** Returns the status line's code and reason, and the JSON body. */
    private synchronized String[] answer(String host, String method, String target,
                                         Map<String, String> headers) throws Exception {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new HashMap<>();
        if (q >= 0) {
            for (String kv : target.substring(q + 1).split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) query.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
            }
        }
        if (host.equals(PORTAL) && path.equals("/api/app/version.php") && method.equals("GET")) {
            return version(query);
        }
        String action = query.getOrDefault("a", "");
        if (host.equals(SITE) && path.equals("/api/feat.php") && action.equals("A9.issue") && method.equals("POST")) {
            String cookie = headers.getOrDefault("cookie", "");
            if (!cookie.matches("(.*; )?DIBASID=[^;]+(;.*)?")) return new String[]{"401 Unauthorized", "{\"ok\":false}"};
            StringBuilder t = new StringBuilder();
            for (int i = 0; i < 32; i++) t.append(String.format("%02x", random.nextInt(256)));
            tokens.add(t.toString());
            return new String[]{"200 OK", new JSONObject().put("token", t).put("read", readUrl()).toString()};
        }
        boolean readPath = path.equals(READ_PATHS[0]) || path.equals(READ_PATHS[1]);
        if (!host.equals(SITE) || !readPath) return new String[]{"404 Not Found", "{\"ok\":false}"};
        String token = headers.getOrDefault("x-dt-widget", "");
        if (action.equals("A9.drop") && method.equals("POST")) {
            tokens.remove(token);
            return new String[]{"200 OK", "{\"ok\":true}"};
        }
        if (!action.equals("A9.w") || !method.equals("GET")) return new String[]{"404 Not Found", "{\"ok\":false}"};
        if (!tokens.contains(token)) return new String[]{"401 Unauthorized", "{\"ok\":false}"};
        if (!path.equals(data.getString("read_path"))) {
            return new String[]{"409 Conflict", new JSONObject().put("ok", false).put("read", readUrl()).toString()};
        }
        return new String[]{"200 OK", widgetData().toString()};
    }

    private String readUrl() throws Exception {
        return "https://" + SITE + data.getString("read_path") + "?a=A9.w";
    }

    /** The widget data for today in Asia/Tehran. */
    private JSONObject widgetData() throws Exception {
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Tehran"));
        long days = ChronoUnit.DAYS.between(today, LocalDate.parse(data.getString("exam_day")));
        JSONObject plan = data.getJSONObject("plan");
        return new JSONObject()
                .put("ok", true).put("v", 1).put("day", today.toString())
                .put("days", days).put("y", data.getInt("y")).put("approx", data.getInt("approx"))
                .put("plan", new JSONObject().put("kind", plan.getString("kind"))
                        .put("n", plan.getInt("n")).put("left", plan.getInt("left")))
                .put("q", data.getInt("q")).put("url", data.getString("q_url"));
    }

    private String[] version(Map<String, String> query) throws Exception {
        JSONObject app = data.getJSONObject("app");
        int asked;
        try {
            asked = Integer.parseInt(query.getOrDefault("v", ""));
        } catch (NumberFormatException e) {
            return new String[]{"400 Bad Request", "{\"ok\":false}"};
        }
        boolean up = app.getInt("vc") > asked;
        return new String[]{"200 OK", new JSONObject()
                .put("up", up ? 1 : 0).put("vc", app.getInt("vc")).put("vn", app.getString("vn"))
                .put("note", app.getString("note")).put("url", app.getString("url"))
                .put("force", app.getInt("force")).toString()};
    }
}
