package net.selsanor.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import net.selsanor.app.widget.WidgetSmall;
import net.selsanor.app.widget.WidgetWide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SiteStub;

/**
 * The README's start: MainActivity from the launcher, a small and a wide widget on the host, the
 * site's session cookie, the scheduled sync job against the site's stand-in; prints what they show.
 * Run with: mvn -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        try (SiteStub site = SiteStub.start()) {
            MainActivity a = Host.launch().get();
            System.out.println("loaded: " + shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
            int small = Host.placeWidget(WidgetSmall.class);
            int wide = Host.placeWidget(WidgetWide.class);
            Host.signIn();
            Host.runJob(71901);
            print("small", small, R.id.dtw_num, R.id.dtw_cap, R.id.dtw_brand_big, R.id.dtw_btn);
            print("wide", wide, R.id.dtw_num, R.id.dtw_cap, R.id.dtw_approx, R.id.dtw_left, R.id.dtw_line, R.id.dtw_btn);
        }
    }

    private static void print(String name, int widget, int... ids) {
        View root = shadowOf(AppWidgetManager.getInstance(Host.app())).getViewFor(widget);
        StringBuilder sb = new StringBuilder("widget " + name + ":");
        for (int id : ids) {
            View v = root.findViewById(id);
            if (visible(v, root)) sb.append(" [").append(((TextView) v).getText()).append(']');
        }
        System.out.println(sb);
    }

    private static boolean visible(View v, View root) {
        for (; v != root; v = (View) v.getParent()) if (v.getVisibility() != View.VISIBLE) return false;
        return true;
    }
}
