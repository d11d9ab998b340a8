package net.selsanor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;

/**
 * Helps the user let the app open the site's https links (Android 12+).
 * Asks at most twice, at least 30 days apart, and only while some host is not
 * allowed to open in the app.
 */
final class LinksHelp {
    private static final int MAX_ASKS = 2;
    /**
     * 30 days is 2,592,000,000 ms, more than an int holds, hence the long literal.
     */
    private static final long EVERY_MS = 30L * 24 * 3600 * 1000;

    private LinksHelp() {}

    /** Is link handling off, or is there a host that is not set to open in the app? */
    static boolean needsHelp(Activity a) {
        try {
            DomainVerificationManager m = a.getSystemService(DomainVerificationManager.class);
            if (m == null) return false;
            DomainVerificationUserState s = m.getDomainVerificationUserState(a.getPackageName());
            if (s == null) return false;
            if (!s.isLinkHandlingAllowed()) return true;
            for (Map.Entry<String, Integer> e : s.getHostToStateMap().entrySet()) {
                Integer state = e.getValue();
                // DOMAIN_STATE_NONE means the host is neither verified nor chosen by the user.
                if (state != null && state == DomainVerificationUserState.DOMAIN_STATE_NONE) return true;
            }
        } catch (Throwable ignored) {}
        // Any failure counts as "no help needed", so no dialog is shown.
        return false;
    }

    /** Go to the settings for opening links by default; falls back to the app details. */
    static void openSettings(Activity a) {
        try {
            // This settings screen exists from Android 12. If no activity handles it, the fallback
            // opens the app details screen.
            a.startActivity(new Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,
                    Uri.parse("package:" + a.getPackageName())));
        } catch (Throwable e) {
            try {
                a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + a.getPackageName())));
            } catch (Throwable ignored) {}
        }
    }

    static void maybeAsk(final Activity a, int launches) {
        // DomainVerificationManager exists only from API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        // Never asks on the first launch.
        if (launches < 2) return;
        final SharedPreferences sp = a.getSharedPreferences("dt_app", Context.MODE_PRIVATE);
        // Captured before the delay and written back as asked + 1.
        final int asked = sp.getInt("links_asked", 0);
        long now = System.currentTimeMillis();
        // links_asked_at defaults to 0, so the first ask always passes the time check.
        if (asked >= MAX_ASKS || now - sp.getLong("links_asked_at", 0) < EVERY_MS) return;
        if (!needsHelp(a)) return;
        // Wait a little and check again before asking.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                try {
                    // The activity may have closed during the 2.5 s delay, or the user may have
                    // changed the setting meanwhile.
                    if (a.isFinishing() || a.isDestroyed() || !needsHelp(a)) return;
                    // Counter/time are saved before the dialog, so a failure below does not lead to asking again.
                    sp.edit().putInt("links_asked", asked + 1)
                            .putLong("links_asked_at", System.currentTimeMillis()).apply();
                    new AlertDialog.Builder(a)
                            .setTitle(R.string.dtl_title)
                            .setMessage(R.string.dtl_body)
                            .setPositiveButton(R.string.dtl_go,
                                    (d, w) -> openSettings(a))
                            .setNegativeButton(R.string.dtl_later, null)
                            .show();
                } catch (Throwable ignored) {
                    // Never crash here.
                }
            }
        }, 2500);
    }
}
