/*
 * Stores the widget token, read URL, auth status, newest answer with its arrival time and the last
 * issue attempt as one JSON object in a no-backup file. The constructor loads the file once. Each
 * setter changes the in-memory object and rewrites the whole file, so an instance only sees writes
 * made before it was built.
 */
package net.selsanor.app.widget;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import net.selsanor.app.LinkRules;

import org.json.JSONObject;

/**
 * Credentials + newest answer, in no-backup storage, fully wipeable.
 */
final class WidgetStore {
    /**
     * UNKNOWN is the default when nothing was stored; WidgetRender shows it as plain, not
     * signed-out.
     */
    static final int AUTH_UNKNOWN = 0;
    static final int AUTH_OUT = 1;
    static final int AUTH_IN = 2;

    private final File f;
    private JSONObject j;

    WidgetStore(Context c) {
        // No-backup storage keeps the token on this device only.
        f = new File(c.getNoBackupFilesDir(), "dt_widget_v1.json");
        j = new JSONObject();
        try {
            // Files that are empty, 64 KiB or larger, unreadable or not valid JSON leave an empty
            // object.
            if (f.isFile() && f.length() > 0 && f.length() < 65536) {
                int sz = (int) f.length();
                byte[] b = new byte[sz];
                try (FileInputStream in = new FileInputStream(f)) {
                    // The loop is needed because read may return fewer bytes than requested.
                    for (int off = 0; off < sz; ) {
                        int r = in.read(b, off, sz - off);
                        if (r < 0) break;
                        off += r;
                    }
                }
                j = new JSONObject(new String(b, StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) { j = new JSONObject(); }
    }

    /**
     * Writes to a temp file, syncs it to disk, then renames it over the target, deleting the old
     * file if the first rename fails. A failed save still keeps the in-memory change.
     */
    private void save() {
        try {
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) {
                o.write(j.toString().getBytes(StandardCharsets.UTF_8));
                o.getFD().sync();
            }
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
        } catch (Exception ignored) {}
    }

    private void put(String k, Object v) { try { j.put(k, v); } catch (Exception ignored) {} }

    String token() {
        String t = j.optString("token", "");
        // Only 64 lowercase hex characters count; anything else reads as no token.
        return t.matches("[a-f0-9]{64}") ? t : "";
    }

    String readUrl() {
        String u = j.optString("read", "");
        return LinkRules.isWidgetRead(u) ? u : "";
    }

    void setToken(String t, String readUrl) {
        put("token", t);
        put("read", readUrl);
        put("auth", AUTH_IN);
        save();
    }

    void setReadUrl(String readUrl) {
        put("read", readUrl);
        save();
    }

    /**
     * issue_try_at is kept, so the issue backoff outlasts a sign-out.
     */
    void signedOut() {
        j.remove("token");
        j.remove("read");
        j.remove("answer");
        j.remove("answer_at");
        put("auth", AUTH_OUT);
        save();
    }

    /**
     * Clearing everything also resets auth to UNKNOWN.
     */
    void forgetAll() {
        j = new JSONObject();
        save();
    }

    int auth() { return j.optInt("auth", AUTH_UNKNOWN); }

    String answer() { return j.optString("answer", ""); }

    long answerAt() { return j.optLong("answer_at", 0); }

    void setAnswer(String answer, long at) {
        put("answer", answer);
        put("answer_at", at);
        put("auth", AUTH_IN);
        save();
    }

    long lastIssueTry() { return j.optLong("issue_try_at", 0); }

    void setLastIssueTry(long at) {
        put("issue_try_at", at);
        save();
    }
}
