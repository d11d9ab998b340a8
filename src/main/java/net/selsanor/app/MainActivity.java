package net.selsanor.app;

import android.app.DownloadManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.selsanor.app.widget.WidgetSmall;
import net.selsanor.app.widget.WidgetSync;
import net.selsanor.app.widget.WidgetWide;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    // Intent action used by the widget pin shortcut; carries a "size" extra.
    public static final String ACTION_PIN = "net.selsanor.app.action.PIN_WIDGET";

    private static final String SITE = "https://portal.example";
    // Appended to the WebView user agent on TV devices.
    private static final String TV_UA = "MedPlayTV/1.0";

    // TV state: the key-binding script is only loaded on TV devices. The page
    // reports through TV_BACK_JS whether it handled Back itself.
    private boolean isTv = false;
    private String tvJs = "";
    private boolean videoPlaying = false;
    private int tvBackSeq = 0;
    private static final String TV_BACK_JS =
        "(function(){try{return window.__dtTvBack?window.__dtTvBack():'0';}catch(e){return '0';}})()";
    private static final long TV_BACK_WAIT_MS = 700;
    // Re-inject the TV key script at these delays after a page starts loading.
    private static final long[] TV_INJECT_AT_MS = {300L, 900L, 2000L, 4000L, 8000L};
    /**
     * A single stored Runnable lets removeCallbacks cancel every pending injection; a fresh method
     * reference per post would not match.
     */
    private final Runnable tvInjectNow = this::tvInject;

    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Block screenshots and screen recording of the app window.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                             android.view.WindowManager.LayoutParams.FLAG_SECURE);

        // Marker cookie that lets the server recognise requests from the app.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Max-Age 31536000 s is 365 days. The leading dot covers subdomains, and Secure limits the
        // cookie to https requests.
        cm.setCookie(SITE, "dt_app=1; Domain=.portal.example; Path=/; Max-Age=31536000; Secure; SameSite=Lax");
        // flush writes the cookie to storage instead of waiting for the next automatic sync.
        cm.flush();

        // The cookie is set before this check, so it is stored even when no WebView exists.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        WebView wv = getBridge().getWebView();

        try { wv.getSettings().setMediaPlaybackRequiresUserGesture(false); } catch (Throwable ignore) {}

        wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                startDownload(url, userAgent, contentDisposition, mimetype));

        isTv = detectTv();
        if (isTv) tvSetup(wv);

        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                // setWake("", "") changes the kind, which releases any keep-screen-on hold from
                // the previous page.
                videoPlaying = false; // a new page has no claim until it reports one
                setWake("", "");

                if (!isTv) return;
                // Cancels injections still queued from the previous page before scheduling five
                // new ones at 300 to 8000 ms, so quick successive loads do not stack them.
                ui.removeCallbacks(tvInjectNow);
                for (long delay : TV_INJECT_AT_MS) ui.postDelayed(tvInjectNow, delay);
            }

            @Override
            public void onPageLoaded(WebView view) {
                // The script is run here, at each scheduled delay and on every wake tick, so
                // running it again must be harmless.
                tvInject();
                probeWake();
                // Second probe for pages whose scripts are not ready at load time.
                ui.postDelayed(() -> probeWake(), 1500);

                // On the panel host, refresh the widgets if they still lack a token.
                if (LinkRules.isPanelHost(view.getUrl()) && WidgetSync.needsToken(MainActivity.this)) {
                    kickWidget(true);
                }
            }
        });

        checkWebViewVersion();
        checkAppUpdate();

        // Count app starts; the links prompt decides from the count whether to ask.
        SharedPreferences sp = getSharedPreferences("dt_app", MODE_PRIVATE);
        // The count is saved before the prompt sees it, so the first start passes 1.
        int starts = sp.getInt("starts", 0) + 1;
        sp.edit().putInt("starts", starts).apply();
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && !isTv) {
            LinksHelp.maybeAsk(this, starts);
        }
    }

    // TV if the UI mode says so or the device has the leanback feature.
    private boolean detectTv() {
        try {
            android.app.UiModeManager um = (android.app.UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (um != null && um.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) return true;
            PackageManager pm = getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || pm.hasSystemFeature("android.software.leanback_only");
        } catch (Throwable t) { return false; }
    }

    /**
     * Load the TV key-binding script, tag the user agent and take over Back.
     */
    private void tvSetup(WebView wv) {
        // On a read error this is "", which tvInject and tvBack treat as having no TV script.
        tvJs = readRaw(R.raw.dt_tv_keys_v1);

        // Add the TV marker to the user agent and reload once so requests carry it.
        try {
            WebSettings s = wv.getSettings();
            String ua = s.getUserAgentString();
            // The contains test keeps the tag from being appended twice, and the reload happens
            // only when the agent actually changed.
            if (ua != null && !ua.contains(TV_UA)) {
                s.setUserAgentString(ua + " " + TV_UA);
                String url = wv.getUrl();
                // Falls back to the app URL when no https page is loaded yet.
                if (url == null || !url.startsWith("https://")) url = getBridge().getAppUrl();
                if (url != null && url.startsWith("https://")) wv.loadUrl(url);
            }
        } catch (Throwable ignore) {}

        // Back is first offered to the page; see tvBack().
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                tvBack(this);
            }
        });
    }

    private void tvInject() {
        if (!isTv || tvJs.isEmpty() || getBridge() == null || getBridge().getWebView() == null) return;
        try { getBridge().getWebView().evaluateJavascript(tvJs, null); } catch (Throwable ignore) {}
    }

    private void tvBack(OnBackPressedCallback cb) {
        // Each Back press takes a new sequence number; a page answer or timeout from an earlier
        // press sees seq != tvBackSeq and does nothing, so a slow reply can never fire Back for a
        // later press.
        final int seq = ++tvBackSeq;
        // The page callback and the delayed escape share this flag, and whichever runs first wins
        // while the other returns. It is a one-element array because lambdas can only capture
        // effectively final locals.
        final boolean[] handled = { false };
        final Runnable escape = () -> {
            if (handled[0] || seq != tvBackSeq) return;
            handled[0] = true;
            // Disable the callback while delegating so the press is not caught again.
            cb.setEnabled(false);
            // With this callback disabled, the dispatcher falls through to the remaining callbacks
            // or the default action, which may finish the activity. It is re-enabled afterwards so
            // the next press reaches tvBack again.
            getOnBackPressedDispatcher().onBackPressed();
            cb.setEnabled(true);
        };
        try {
            // Without a page or a TV script there is nobody to ask, so Back acts at once.
            if (getBridge() == null || getBridge().getWebView() == null || tvJs.isEmpty()) {
                escape.run();
                return;
            }
            getBridge().getWebView().evaluateJavascript(TV_BACK_JS, result -> {
                if (handled[0] || seq != tvBackSeq) return;
                // evaluateJavascript hands back the JSON-encoded value, so '1' arrives as "\"1\""
                // and contains("1") still matches. A null result, '0' or an error result falls
                // through to normal Back.
                if (result != null && result.contains("1")) {
                    // The page consumed this press.
                    handled[0] = true;
                    return;
                }
                escape.run();
            });
            // Fall back to normal Back if the page does not answer in time.
            ui.postDelayed(escape, TV_BACK_WAIT_MS);
        } catch (Throwable t) {
            escape.run();
        }
    }

    /** Raw resource text, or "" on any error. */
    private String readRaw(int resId) {
        try (java.io.InputStream in = getResources().openRawResource(resId)) {
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            return buf.toString("UTF-8");
        } catch (Exception e) { return ""; }
    }

    // Links or pin requests arriving while the activity is already running.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        try { handleIntent(intent); } catch (Throwable ignore) {}
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();

        // The pin shortcut carries no link data, so handle it before the VIEW branch.
        if (ACTION_PIN.equals(action)) {
            // A null size or anything other than "small" pins the wide widget.
            pinWidget(intent.getStringExtra("size")); return;
        }
        if (Intent.ACTION_VIEW.equals(action)) {
            // Ignore intents replayed from recents.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
            Uri data = intent.getData();
            if (data == null) return;
            String url = data.toString();
            if (LinkRules.isOurs(url) && getBridge() != null && getBridge().getWebView() != null) {
                WebView wv = getBridge().getWebView();
                // A link to the page already shown does not reload it.
                if (!url.equals(wv.getUrl())) wv.loadUrl(url);
            }
        }
    }

    // Ask the launcher to pin the small or wide widget.
    private void pinWidget(String size) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        AppWidgetManager awm = AppWidgetManager.getInstance(this);
        if (awm == null || !awm.isRequestPinAppWidgetSupported()) return;
        awm.requestPinAppWidget(new ComponentName(this, "small".equals(size)
                ? WidgetSmall.class : WidgetWide.class), null, null);
    }

    // Ask the page which kind of view is open ("reader", "qb", "exam") and,
    // on TV, whether a video is playing; both decide the keep-screen-on flag.
    private void probeWake() {
        if (!inFront || getBridge() == null || getBridge().getWebView() == null) return;
        WebView wv = getBridge().getWebView();
        try {
            // The page answers "kind|off"; a kind only counts when off is 0.
            wv.evaluateJavascript(WAKE_JS, result -> {
                // The result is JSON-encoded, so quotes are stripped first. For example
                // "\"reader|0\"" becomes "reader|0", giving sep = 6 and kind "reader". "qb|1"
                // fails the "|0" test and gives "". sep > 0 rejects a bare "|0" with no kind.
                String raw = result == null ? "" : result.replace("\"", "");
                int sep = raw.indexOf('|');
                String kind = (sep > 0 && raw.endsWith("|0"))
                        ? raw.substring(0, sep) : "";
                // Only these three kinds can hold the screen on; any other answer clears the hold.
                if (!"reader".equals(kind) && !"qb".equals(kind) && !"exam".equals(kind))
                    kind = "";
                String cur = wv.getUrl();
                setWake(kind, cur == null ? "" : cur);
            });
        } catch (Throwable t) { setWake("", ""); }

        if (isTv) {
            try {
                wv.evaluateJavascript(VIDEO_JS, result -> {
                    boolean on = result != null && result.contains("1");
                    if (on == videoPlaying) return;
                    videoPlaying = on;
                    applyWake();
                });
            } catch (Throwable t) { videoPlaying = false; }
        }
    }

    private static final String WAKE_JS =
        "(function(){try{var F=window.DTFeat;if(!F||typeof F.kind!==\"function\")return \"\";"
        + "if(typeof F.has===\"function\"&&!F.has(\"A2\"))return \"\";"
        + "var o=0;try{o=(F.store&&F.store.get(\"a2off\",false)===true)?1:0;}catch(e){}"
        + "return F.kind()+\"|\"+o;}catch(e){return \"\";}})()";
    private String wakeKind = "", wakeUrl = "";
    private boolean wakeHeld = false, inFront = false;
    private long lastTouchAt = 0L, kindSince = 0L;
    private static final long WAKE_IDLE_MS   = 10 * 60 * 1000L;  // reader/qb: released after 10 min without input
    private static final long WAKE_EXAM_MAX_MS = 4 * 60 * 60 * 1000L; // exam: held at most 4 h
    private static final long WAKE_TICK_MS   = 20000L; // probe interval while in front
    private static final String VIDEO_JS =
        "(function(){try{var a=document.querySelectorAll('video');"
        + "for(var i=0;i<a.length;i++){var v=a[i];"
        + "if(!v.paused&&!v.ended&&v.readyState>2)return '1';}}catch(e){}return '0';})()";

    private final Runnable wakeTick = new Runnable() {
        @Override public void run() {
            probeWake();
            // The tick also re-injects the TV script, and stops reposting itself once the activity
            // is no longer in front.
            if (inFront) tvInject();
            if (inFront) ui.postDelayed(this, WAKE_TICK_MS);
        }
    };

    private void setWake(String kind, String url) {
        long now = android.os.SystemClock.elapsedRealtime();
        // The timers restart only when the kind or URL changes. Repeated probes every 20 s with
        // the same answer leave kindSince alone, so an exam opened at t stays held until t + 4 h
        // no matter how many probes run.
        if (!kind.equals(wakeKind) || !url.equals(wakeUrl)) {
            wakeKind = kind; wakeUrl = url; kindSince = now;
            lastTouchAt = now;   // a newly opened view is never idle
        }
        applyWake();
    }

    // Runs on the main thread (changes window flags).
    private void applyWake() {
        long now = android.os.SystemClock.elapsedRealtime();
        boolean hold;
        // The order matters: leaving the foreground overrides everything, and a playing video
        // overrides the per-kind limits.
        if (!inFront)                             hold = false;
        else if (videoPlaying)                    hold = true;
        else if ("exam".equals(wakeKind))       hold = (now - kindSince) < WAKE_EXAM_MAX_MS;
        else if ("reader".equals(wakeKind) || "qb".equals(wakeKind))
                                                  hold = (now - lastTouchAt) < WAKE_IDLE_MS;
        else                                      hold = false;
        // Window flags are only touched when the decision changes.
        if (hold == wakeHeld) return;
        wakeHeld = hold;
        if (hold) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else      getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void touched() {  // any touch or key press restarts the idle window
        lastTouchAt = android.os.SystemClock.elapsedRealtime();
        // When the screen is already held, updating lastTouchAt is enough for the next check. A
        // reader or qb view released after 10 idle minutes is switched back on here at the first
        // input.
        if (!wakeHeld && !wakeKind.isEmpty()) applyWake();
    }

    @Override public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        if (ev != null && ev.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) touched();
        return super.dispatchTouchEvent(ev);
    }
    @Override public boolean dispatchKeyEvent(android.view.KeyEvent ev) {
        if (ev != null && ev.getAction() == android.view.KeyEvent.ACTION_DOWN) touched();
        return super.dispatchKeyEvent(ev);
    }
    @Override public void onResume() {
        super.onResume(); inFront = true;
        // Continue an update download that waited for the install permission.
        resumeUpdate();
        checkAppUpdate();
        // A forced update comes back when the user returns from the permission page or installer.
        if (forcedUpdate != null && !forcedUpdate.isShowing()) forcedUpdate.show();
        ui.removeCallbacks(wakeTick);
        // Clearing first keeps a resume from starting a second tick chain; the first probe runs
        // 400 ms after resume.
        ui.postDelayed(wakeTick, 400);
    }

    private void resumeUpdate() {
        try {
            if (pendingUrl == null || pendingUrl.length() == 0) return;
            // While the install permission is still missing, the request stays parked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) return;
            // The parked request is cleared before posting, so a second resume cannot start the
            // same download twice.
            final String u = pendingUrl;
            final String n = pendingName;
            pendingUrl = "";
            pendingName = "";
            ui.postDelayed(() -> downloadUpdate(u, n), 600);
        } catch (Throwable t) {}
    }

    @Override public void onPause() {
        // inFront is cleared before applyWake so the keep-screen-on flag is dropped while paused.
        inFront = false; ui.removeCallbacks(wakeTick); applyWake(); super.onPause();
    }

    // Widget refresh rate limits, separate for page-open and leave kicks.
    private long lastWidgetAsk = 0L, lastWidgetLeave = 0L;
    private static final long WIDGET_ASK_MS = 60 * 1000L;
    private static final long WIDGET_LEAVE_MS = 15 * 1000L;
    @Override public void onStop() {
        super.onStop();
        kickWidget(false);
    }

    @Override public void onDestroy() {
        if (updateRx != null) { try { unregisterReceiver(updateRx); } catch (Throwable t) {} updateRx = null; }
        super.onDestroy();
    }

    private static final String UPDATE_API = "https://portal.example/api/app/version.php";
    private static final String UPDATE_FROM = "https://portal.example/app/";
    private static final long UPDATE_EVERY_MS  = 15 * 60 * 1000L; // check at most every 15 min
    private static final long UPDATE_SNOOZE_MS = 12 * 60 * 60 * 1000L; // "later" on an optional update

    // ── Update self-check ──────────────────────────────────────────────────
    // Asks the server for a newer build and offers it in a dialog; only
    // https .apk URLs under UPDATE_FROM are accepted.
    private void checkAppUpdate() {
        try {
            // updBusy blocks a second check while one is running, and updOffered stops all checks
            // once the dialog has been shown.
            if (updBusy || updOffered) return;
            SharedPreferences sp = getSharedPreferences("dt_app", MODE_PRIVATE);
            long now = System.currentTimeMillis();
            // At most one server check per 15 minutes by wall clock; now is captured here and
            // written only after a reply.
            if (now - sp.getLong("upd_asked_at", 0L) < UPDATE_EVERY_MS) return;
            if (now < sp.getLong("upd_snooze_until", 0L)) return;

            updBusy = true;
            final String ua = WebSettings.getDefaultUserAgent(this);
            new Thread(new Runnable() {
                @Override public void run() {
                    HttpURLConnection c = null;
                    try {
                        int cur = getPackageManager()
                            .getPackageInfo(getPackageName(), 0).versionCode;
                        URL u = new URL(UPDATE_API + "?p="
                            + Uri.encode(getPackageName()) + "&v=" + cur);
                        c = (HttpURLConnection) u.openConnection();
                        c.setConnectTimeout(8000);
                        c.setReadTimeout(8000);
                        c.setRequestProperty("User-Agent", ua);
                        // A non-200 reply leaves upd_asked_at unchanged, so the next resume tries
                        // again.
                        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { updBusy = false; return; }
                        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                        java.io.InputStream is = c.getInputStream();
                        byte[] buf = new byte[1024];
                        int n, total = 0;
                        // The body is capped. The size test runs before each read, so up to 1023
                        // bytes past 8192 can land, and at most 9215 bytes are kept.
                        while ((n = is.read(buf)) > 0 && total < 8192) { bos.write(buf, 0, n); total += n; }
                        is.close();
                        JSONObject j = new JSONObject(bos.toString("UTF-8"));
                        // Record the check time only once the server has answered.
                        sp.edit().putLong("upd_asked_at", now).apply();
                        if (j.optInt("up", 0) != 1) { updBusy = false; return; }
                        final int rc = j.optInt("vc", 0);
                        final String rn = j.optString("vn", "");
                        final String rnote = j.optString("note", "");
                        final String rurl = j.optString("url", "");
                        final boolean rforce = j.optInt("force", 0) == 1;
                        // The offered versionCode must be higher than the installed one, and the
                        // URL must lie under UPDATE_FROM and end in .apk; otherwise nothing is
                        // offered.
                        if (rc <= cur || !rurl.startsWith(UPDATE_FROM) || !rurl.endsWith(".apk")) {
                            updBusy = false; return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override public void run() { showUpdateDialog(rn, rnote, rurl, rforce); }
                        });
                        updBusy = false;
                    } catch (Throwable t) {
                        updBusy = false;  // network error or offline: try again later
                    } finally {
                        if (c != null) c.disconnect();
                    }
                }
            }).start();
        } catch (Throwable t) {
            // A failing update check must never break the activity.
        }
    }

    private boolean updBusy = false;
    // The update dialog is offered at most once per activity; onResume shows a forced one again.
    private boolean updOffered = false;
    private AlertDialog forcedUpdate;

    private void showUpdateDialog(String vn, String note, final String url, final boolean force) {
        try {
            if (isFinishing() || updOffered) return;
            // Set before the dialog is built, so a second call returns even if showing fails.
            updOffered = true;
            String msg = getString(force ? R.string.upd_force_body : R.string.upd_body, vn);
            if (note != null && note.length() > 0) msg += "\n" + note;
            // A forced update cannot be dismissed; an optional one can be snoozed.
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(force ? R.string.upd_force_title : R.string.upd_title)
                .setMessage(msg)
                .setCancelable(!force)
                .setPositiveButton(R.string.upd_now, (d, w) -> downloadUpdate(url, vn));
            // A forced update gets no "later" button and is neither cancelable nor dismissable by
            // touching outside.
            if (!force) b.setNegativeButton(R.string.upd_later, (d, w) -> snoozeUpdate());
            AlertDialog dlg = b.create();
            if (force) dlg.setCanceledOnTouchOutside(false);
            if (force) forcedUpdate = dlg;
            dlg.show();
        } catch (Throwable t) {
            // A dialog failure must never lock the user out of the app.
        }
    }

    private void snoozeUpdate() {
        try {
            getSharedPreferences("dt_app", MODE_PRIVATE).edit()
                .putLong("upd_snooze_until", System.currentTimeMillis() + UPDATE_SNOOZE_MS)
                .apply();
        } catch (Throwable t) {}
    }

    // Download + install: DownloadManager fetches the apk, the completion
    // broadcast opens the installer.
    private long updateId = -1;
    private String updateName = "";
    private String pendingUrl = "";
    private String pendingName = "";            // version tag of the queued update
    private BroadcastReceiver updateRx;

    private void downloadUpdate(final String url, final String name) {
        try {
            // Without the install permission, park the request and open its settings page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                pendingUrl = url;
                pendingName = name;
                Toast.makeText(this, R.string.upd_allow, Toast.LENGTH_LONG).show();
                try {
                    startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:" + getPackageName())));
                } catch (Throwable t) {}
                return;
            }
            // Characters outside [0-9A-Za-z._-] are dropped, so "2.4 beta/1" gives
            // "app-update-2.4beta1.apk", and an empty name gives "app-update-.apk".
            updateName = "app-update-" + name.replaceAll("[^0-9A-Za-z._-]", "") + ".apk";
            File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir != null) {
                File old = new File(dir, updateName);
                // installUpdate looks the file up by updateName, so an old apk of the same name
                // must not remain in its place.
                if (old.exists() && !old.delete()) {
                    // A stale file that cannot be deleted: use a fresh name instead.
                    updateName = "app-update-" + System.currentTimeMillis() + ".apk";
                }
            }
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle(getString(R.string.upd_title));
            req.setMimeType("application/vnd.android.package-archive");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, updateName);
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // The receiver is registered before enqueueing so a fast completion is not missed.
            registerUpdateReceiver();
            // The receiver compares incoming download ids against this value.
            updateId = dm.enqueue(req);
            Toast.makeText(this, R.string.upd_downloading, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Toast.makeText(this, R.string.upd_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void registerUpdateReceiver() {
        if (updateRx != null) return;
        updateRx = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                try {
                    // updateId stays -1 until a download has been enqueued.
                    if (i == null || updateId < 0) return;
                    // Only react to our own download.
                    long did = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (did != updateId) return;
                    installUpdate();
                } catch (Throwable t) {}
            }
        };
        IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(updateRx, f, Context.RECEIVER_EXPORTED);
            else registerReceiver(updateRx, f);
        } catch (Throwable t) {}
    }

    // Open the package installer for the downloaded apk; files under 100 KB
    // are treated as failed downloads.
    private void installUpdate() {
        try {
            File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File f = (dir == null) ? null : new File(dir, updateName);
            // Anything under 100000 bytes counts as a failed or partial download.
            if (f == null || !f.exists() || f.length() < 100000) {
                Toast.makeText(this, R.string.upd_failed, Toast.LENGTH_LONG).show();
                return;
            }
            // The archive must be a build of this package, so the installer
            // checks it against the installed signing certificate.
            android.content.pm.PackageInfo pi =
                getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(), 0);
            // An archive that cannot be parsed or that belongs to another package is never passed
            // to the installer.
            if (pi == null || !getPackageName().equals(pi.packageName)) {
                Toast.makeText(this, R.string.upd_failed, Toast.LENGTH_LONG).show();
                return;
            }
            // The authority must match the FileProvider declared for this app, or getUriForFile
            // throws and the catch reports failure.
            Uri uri = FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", f);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets the installer start from a receiver callback, and the read grant lets
            // it open the content URI.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Throwable t) {
            Toast.makeText(this, R.string.upd_failed, Toast.LENGTH_LONG).show();
        }
    }

    // Open the store page for a package, falling back to the Play web page.
    private void openStore(String pkg) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (Exception e2) {
                Toast.makeText(this, R.string.webview_old_body, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void kickWidget(boolean ask) {
        // Best-effort: a missing widget provider must never take the activity down.
        try {
            long now = android.os.SystemClock.elapsedRealtime();
            long last = ask ? lastWidgetAsk : lastWidgetLeave;
            // last == 0 means no refresh has been sent yet, so the first call always passes.
            // Page-open refreshes are limited to one per 60 s and leave refreshes to one per 15 s.
            if (last != 0 && now - last < (ask ? WIDGET_ASK_MS : WIDGET_LEAVE_MS)) return;

            // Only refresh when at least one widget is placed.
            AppWidgetManager awm = AppWidgetManager.getInstance(this);
            if (awm == null) return;
            int live = awm.getAppWidgetIds(
                    new ComponentName(this, WidgetWide.class)).length
                + awm.getAppWidgetIds(
                    new ComponentName(this, WidgetSmall.class)).length;
            // With no widget placed, the timestamp is not updated, so a later call stays eligible.
            if (live == 0) return;

            if (ask) lastWidgetAsk = now;
            else lastWidgetLeave = now;
            WidgetSync.refreshNow(this, ask);
        } catch (Throwable t) {}
    }

    private void startDownload(String url, String userAgent, String contentDisposition, String mimetype) {
        try {
            // Only http and https links are queued; blob:, data: and other schemes are refused.
            if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
                Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
                return;
            }
            String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // Pass the WebView's cookies so protected files authenticate.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            if (mimetype != null && !mimetype.isEmpty()) request.setMimeType(mimetype);
            request.setTitle(filename);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared Downloads folder; no storage permission needed.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            } else {
                // App-specific Downloads folder.
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename);
            }

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(this, getString(R.string.download_started, filename), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }

    // ── Old WebView warning ────────────────────────────────────────────────────
    // Minimum Chrome major version of the system WebView.
    private static final int MIN_WEBVIEW_MAJOR = 90;

    private static final long WARN_EVERY_MS = 7L * 24 * 60 * 60 * 1000; // re-warn at most weekly

    // If the system WebView is older than MIN_WEBVIEW_MAJOR, offer to update
    // it in the store.
    private void checkWebViewVersion() {
        try {
            String ua = WebSettings.getDefaultUserAgent(this);
            // For example "Chrome/89.0.4389.105" gives 89, which is below 90, so a warning may be
            // shown.
            Matcher m = Pattern.compile("Chrome/(\\d+)").matcher(ua);
            if (!m.find()) return;                       // no Chrome version in the UA
            int major = Integer.parseInt(m.group(1));
            if (major >= MIN_WEBVIEW_MAJOR) return;      // new enough: nothing to say

            SharedPreferences sp = getSharedPreferences("dt_app", MODE_PRIVATE);
            long now = System.currentTimeMillis();
            if (now - sp.getLong("webview_warned_at", 0L) < WARN_EVERY_MS) return;
            // The time is stored before the dialog opens, so a dismissed or failed dialog still
            // waits a week before the next warning.
            sp.edit().putLong("webview_warned_at", now).apply();

            // Falls back to the common WebView package where the current provider cannot be
            // queried.
            final String pkg = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && WebView.getCurrentWebViewPackage() != null)
                ? WebView.getCurrentWebViewPackage().packageName : "com.google.android.webview";
            new AlertDialog.Builder(this)
                .setTitle(R.string.webview_old_title)
                .setMessage(R.string.webview_old_body)
                .setPositiveButton(R.string.webview_old_update, (d, w) -> openStore(pkg))
                .setNegativeButton(R.string.webview_old_later, null)
                .show();
        } catch (Exception e) {
            // A failed version probe must never break the activity.
        }
    }
}
