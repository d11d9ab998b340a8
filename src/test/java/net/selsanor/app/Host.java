package net.selsanor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.getcapacitor.WebViewListener;

import java.util.List;
import java.util.Map;

import net.selsanor.app.widget.WidgetSmall;
import net.selsanor.app.widget.WidgetSyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Plays the Android host's part in tests: launcher, WebView package, widget host, JobScheduler, sign-in. */
public final class Host {
    private Host() {}

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device's WebView package, which Capacitor's Bridge asks for. */
    public static void webView(String versionName) {
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = versionName;
        ShadowWebView.setCurrentWebViewPackage(wv);
    }

    /** Starts MainActivity as the launcher does: its MAIN/LAUNCHER intent, created, started, resumed. */
    public static ActivityController<MainActivity> launch() {
        webView("120.0.6099.230");
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * The WebView engine finished loading url: Capacitor tells its listeners only when the engine
     * reports progress 100, which Robolectric's WebView never does.
     */
    public static void pageLoaded(MainActivity a, String url) {
        a.getBridge().getWebView().loadUrl(url);
        List<WebViewListener> listeners = ReflectionHelpers.getField(a.getBridge(), "webViewListeners");
        for (WebViewListener l : listeners) l.onPageLoaded(a.getBridge().getWebView());
    }

    /** The id of the request that DownloadManager queued last. */
    public static long lastDownloadId() {
        return ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
    }

    /** The text a placed widget shows in view id, or null when it or a parent is hidden. */
    public static String shown(int widget, int id) {
        View root = widgetView(widget);
        View v = root.findViewById(id);
        for (View p = v; p != root; p = (View) p.getParent()) if (p.getVisibility() != View.VISIBLE) return null;
        return ((TextView) v).getText().toString();
    }

    public static View widgetView(int widget) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget);
    }

    /** The message text of a dialog. */
    public static String message(android.app.Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for a dialog that a background thread asks the main thread to show. */
    public static android.app.Dialog dialog() throws InterruptedException {
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return ShadowDialog.getLatestDialog();
    }

    /** The site's sign-in leaves its session cookie. */
    public static void signIn() {
        CookieManager.getInstance().setCookie("https://learnhub.example",
                "DIBASID=s3ss10n-Cookie_0123456789; Path=/; Secure");
    }

    public static int placeWidget(Class<? extends AppWidgetProvider> provider) {
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider,
                provider == WidgetSmall.class ? R.layout.dt_widget_small : R.layout.dt_widget_wide);
    }

    /** The user removes every widget; the launcher tells the provider. */
    public static void removeWidgets(AppWidgetProvider provider) {
        Map<?, ?> placed = ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(app())), "widgetInfos");
        placed.clear();
        provider.onDisabled(app());
    }

    public static JobInfo pendingJob(int id) {
        return app().getSystemService(JobScheduler.class).getPendingJob(id);
    }

    /** Runs a scheduled job as JobScheduler would, and waits until the service says it finished. */
    public static void runJob(int id) throws InterruptedException {
        JobInfo info = pendingJob(id);
        JobParameters p = Shadow.newInstanceOf(JobParameters.class);
        ReflectionHelpers.setField(p, "jobId", info.getId());
        ReflectionHelpers.setField(p, "extras", info.getExtras());
        JobService s = Robolectric.buildService(WidgetSyncService.class).create().get();
        app().getSystemService(JobScheduler.class).cancel(id);
        assertTrue(s.onStartJob(p));
        for (int i = 0; i < 300 && !shadowOf(s).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue("job finished", shadowOf(s).getIsJobFinished());
    }
}
