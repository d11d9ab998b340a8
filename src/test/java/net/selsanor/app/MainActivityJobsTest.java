/*
 * Drives MainActivity through Host the way the system would, then checks the effects on the
 * WebView, DownloadManager, window flags, dialogs and the widget manager. Incoming VIEW intents
 * load only site links. Page downloads are queued with the session cookie and the page's user
 * agent. A page reporting reader mode keeps the screen on until pause. On a TV-class device the
 * activity injects a key script and routes Back through the page. Further cases cover the
 * outdated-WebView dialog, the open-links prompt on a later start, and widget pin requests.
 */
package net.selsanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.content.pm.verify.domain.IDomainVerificationManager;
import android.net.Uri;
import android.os.Process;
import android.util.Pair;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.selsanor.app.widget.WidgetSmall;
import net.selsanor.app.widget.WidgetWide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {

    /**
     * The URL last passed to loadUrl on the bridge's WebView; it stays unchanged when an intent is
     * refused.
     */
    private static String loaded(MainActivity a) {
        return shadowOf(a.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void siteLinksFromOutsideOpenInTheWebViewAndForeignOnesDoNot() {
        ActivityController<MainActivity> c = Host.launch();
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://panel.learnhub.example/exam/7")));
        assertEquals("https://panel.learnhub.example/exam/7", loaded(c.get()));
        // A foreign host that begins with the site name must leave the previous page in place.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://learnhub.example.evil.test/")));
        assertEquals("https://panel.learnhub.example/exam/7", loaded(c.get()));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://learnhub.example/")));
        assertEquals("https://learnhub.example/", loaded(c.get()));
    }

    @Test
    public void downloadsFromThePageAreQueuedWithCookieAndAgentOtherSchemesRefused() {
        MainActivity a = Host.launch().get();
        Host.signIn();
        // Calls the WebView's download listener as the engine would, with URL, user agent, content
        // disposition, MIME type and length.
        shadowOf(a.getBridge().getWebView()).getDownloadListener().onDownloadStart(
                "https://learnhub.example/files/notes.pdf", "TestAgent/1",
                "attachment; filename=\"notes.pdf\"", "application/pdf", 1234);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        List<Pair<String, String>> headers = shadowOf(shadowOf(dm).getRequest(Host.lastDownloadId())).getRequestHeaders();
        // The cookie set by Host.signIn and the page's user agent must both travel as request
        // headers.
        assertTrue(headers.toString().contains("DIBASID=s3ss10n-Cookie_0123456789"));
        assertTrue(headers.toString().contains("TestAgent/1"));
        assertEquals(a.getString(R.string.download_started, "notes.pdf"), ShadowToast.getTextOfLatestToast());

        // A blob: URL is refused: the request count stays at one and the failure toast replaces
        // the started one.
        shadowOf(a.getBridge().getWebView()).getDownloadListener().onDownloadStart(
                "blob:https://learnhub.example/1f2e", "TestAgent/1", "", "application/pdf", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(a.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReaderKeepsTheScreenOnUntilPause() {
        ActivityController<MainActivity> c = Host.launch();
        MainActivity a = c.get();
        // pageLoaded fires onPageLoaded by hand, because Robolectric never reports progress 100;
        // the activity then evaluates a script, and its callback is fed below.
        Host.pageLoaded(a, "https://learnhub.example/read/3");
        // The script's result arrives JSON-quoted; a reader value makes the activity set
        // FLAG_KEEP_SCREEN_ON.
        shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"reader|0\"");
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((a.getWindow().getAttributes().flags & keepOn) != 0);
        // Pausing must clear the keep-on flag again.
        c.pause();
        assertEquals(0, a.getWindow().getAttributes().flags & keepOn);
    }

    @Test
    public void onTvTheKeyScriptIsInjectedTheAgentTaggedAndBackAsksThePage() throws Exception {
        // FEATURE_LEANBACK marks the device as a TV, which turns on the user agent tag, the key
        // script and the page-handled Back.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        MainActivity a = Host.launch().get();
        WebView wv = a.getBridge().getWebView();
        assertTrue(wv.getSettings().getUserAgentString().endsWith(" MedPlayTV/1.0"));
        // The key script is injected after a delay, so the main looper is advanced 400 ms before
        // checking.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        String script = new String(a.getResources().openRawResource(R.raw.dt_tv_keys_v1).readAllBytes(), "UTF-8");
        assertEquals(script, shadowOf(wv).getLastEvaluatedJavascript());

        // Back is first offered to the page through a __dtTvBack call instead of closing the
        // activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("__dtTvBack"));
        // An answer of 1 from the page keeps the activity open after the 700 ms wait.
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertFalse(a.isFinishing());
        // The second Back gets no answer from the page, so once the wait passes the activity
        // finishes.
        a.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertTrue(a.isFinishing());
    }

    @Test
    public void anOldWebViewGetsTheStoreDialog() {
        // A default user agent with Chrome major version 89 is treated as an outdated WebView.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 9) Chrome/89.0.4389.105 Mobile Safari/537.36");
        MainActivity a = Host.launch().get();
        assertEquals(a.getString(R.string.webview_old_body), Host.message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void theSecondStartAsksToOpenLinksWhileAHostIsNotAllowed() {
        // The system's part: the site's subdomain is neither verified nor chosen by the user.
        DomainVerificationUserState state = new DomainVerificationUserState(UUID.randomUUID(),
                Host.app().getPackageName(), Process.myUserHandle(), true,
                Collections.singletonMap("panel.learnhub.example", DomainVerificationUserState.DOMAIN_STATE_NONE));
        // Registers a binder whose only answered call is getDomainVerificationUserState; every
        // other method returns null.
        ShadowServiceManager.addBinderService(Context.DOMAIN_VERIFICATION_SERVICE, IDomainVerificationManager.class,
                (IDomainVerificationManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{IDomainVerificationManager.class},
                        (proxy, m, args) -> m.getName().equals("getDomainVerificationUserState") ? state : null));
        // The first launch runs its full lifecycle and must show no dialog even after 3 s, so the
        // prompt belongs to a later start.
        Host.launch().pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        // On the second launch, after 2.5 s, the open-links dialog appears because the panel host
        // is in state NONE.
        MainActivity a = Host.launch().get();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(a.getString(R.string.dtl_body), Host.message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void pinRequestAsksTheLauncherToPinTheChosenWidget() {
        AppWidgetManager awm = AppWidgetManager.getInstance(Host.app());
        // Pinning is reported as supported; the manager then creates the requested widget at once,
        // which the counts below observe.
        shadowOf(awm).setRequestPinAppWidgetSupported(true);
        // ACTION_PIN with size small must place exactly one small widget and no wide one.
        Host.launch().newIntent(new Intent(MainActivity.ACTION_PIN).putExtra("size", "small"));
        assertEquals(1, awm.getAppWidgetIds(new ComponentName(Host.app(), WidgetSmall.class)).length);
        assertEquals(0, awm.getAppWidgetIds(new ComponentName(Host.app(), WidgetWide.class)).length);
    }
}
