package net.selsanor.app.widget;

import android.content.Context;
import android.webkit.CookieManager;

import net.selsanor.app.LinkRules;

import org.json.JSONObject;

/**
 * Orchestrates one refresh. Best-effort, never throws. Issue is attempted
 * only when the web session already exists — the widget never creates or
 * solicits login material.
 */
public final class WidgetSync {
    /**
     * Serializes sync and drop within this process. Rendering happens outside the lock.
     */
    private static final Object LOCK = new Object();
    /** A failed issue must not turn every update into a new request. */
    private static final long ISSUE_BACKOFF_MS = 5 * 60_000;

    private WidgetSync() {}

    /** True only when a real widget exists and its token is unknown. */
    public static boolean needsToken(Context c) {
        try {
            return WidgetRender.hasAny(c) && new WidgetStore(c).token().isEmpty();
        } catch (Throwable t) { return false; }
    }

    /**
     * Runs on a fresh thread, outside JobScheduler. The application context keeps the thread from
     * holding the caller.
     */
    public static void refreshNow(Context c, final boolean allowIssue) {
        final Context app = c.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() { WidgetSync.run(app, allowIssue); }
        }, "dt-widget-now").start();
    }

    /** Full sync under the lock, then a repaint. */
    static void run(Context c, boolean allowIssue) {
        synchronized (LOCK) {
            try { sync(c, allowIssue); } catch (Throwable ignored) {}
        }
        WidgetRender.renderAll(c);
    }

    /**
     * With no widget left on the home screen, revoke the token server-side
     * and wipe local state. With a widget present this does nothing.
     */
    static void runDrop(Context c) {
        synchronized (LOCK) {
            try {
                if (WidgetRender.hasAny(c)) return;
                WidgetStore st = new WidgetStore(c);
                String t = st.token();
                String ru = st.readUrl();
                // The store is wiped regardless of whether the revoke succeeds.
                if (!t.isEmpty() && !ru.isEmpty()) WidgetApi.drop(c, ru, t);
                st.forgetAll();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * A 200 answer with the current token is stored and ends the sync. Any other failure except
     * 401 returns with the token and old answer kept. Only 401 clears the credential and falls
     * through to issuing.
     */
    private static void sync(Context c, boolean allowIssue) {
        if (!WidgetRender.hasAny(c)) return;
        WidgetStore st = new WidgetStore(c);
        long now = System.currentTimeMillis();
        String token = st.token();
        String ru = st.readUrl();
        if (!token.isEmpty() && !ru.isEmpty()) {
            HttpLite.Res r = WidgetApi.read(c, ru, token);
            // Retries once, only with a valid hinted URL that differs from the current one.
            if (r.code == 409) {
                // Lost stamp: adopt the server's, never mint a source.
                String hinted = field(r.body, "read");
                if (LinkRules.isWidgetRead(hinted) && !hinted.equals(ru)) {
                    st.setReadUrl(hinted);
                    r = WidgetApi.read(c, hinted, token);
                }
            }
            if (r.code == 200 && isAnswer(r.body)) {
                st.setAnswer(r.body, now);
                return;
            }
            if (r.code != 401) return;
            // Definitively dead credential: drop it, then try to reissue.
            st.signedOut();
        }
        // Without allowIssue, at most one issue attempt per 5 minutes. For example, a try 2
        // minutes ago means this sync skips issuing.
        if (!allowIssue && now - st.lastIssueTry() < ISSUE_BACKOFF_MS) return;
        String cookie = sessionCookie();
        if (cookie.isEmpty()) {
            // Only a missing session makes us assert signed-out.
            if (st.auth() != WidgetStore.AUTH_OUT) st.signedOut();
            return;
        }
        // Stamped before the request, so a failed attempt also starts the backoff.
        st.setLastIssueTry(now);
        HttpLite.Res r = WidgetApi.issue(c, cookie);
        if (r.code == 200) {
            String t = field(r.body, "token");
            String read = field(r.body, "read");
            // Nothing is stored unless both the token and the read URL pass their checks.
            if (t.matches("[a-f0-9]{64}") && LinkRules.isWidgetRead(read)) {
                st.setToken(t, read);
                HttpLite.Res a = WidgetApi.read(c, read, t);
                if (a.code == 200 && isAnswer(a.body)) {
                    // Stamped with the time the answer arrived.
                    st.setAnswer(a.body, System.currentTimeMillis());
                }
            }
        } else if ((r.code == 401 || r.code == 403)
                && st.auth() != WidgetStore.AUTH_OUT) {
            // Signed out on the server side.
            st.signedOut();
        }
    }

    /** Our one session cookie on this host — a foreign cookie must never be sent. */
    private static String sessionCookie() {
        try {
            String all = CookieManager.getInstance().getCookie(WidgetApi.ISSUE);
            if (all == null) return "";
            for (String part : all.split(";")) {
                String p = part.trim();
                // Returns the whole name=value pair; the value must be 16–160 letters, digits,
                // commas, underscores or hyphens.
                if (p.matches("DIBASID=[A-Za-z0-9,_-]{16,160}")) return p;
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Unparseable body or missing name gives "".
     */
    private static String field(String body, String name) {
        try { return new JSONObject(body).optString(name, ""); }
        catch (Exception e) { return ""; }
    }

    /**
     * Only checks that "day" has ten characters; WidgetState's epochDay validates it as a date.
     */
    private static boolean isAnswer(String body) {
        try {
            JSONObject o = new JSONObject(body);
            return o.optBoolean("ok", false) && o.optInt("v", 0) == 1
                    && o.optString("day", "").length() == 10;
        } catch (Exception e) { return false; }
    }
}
