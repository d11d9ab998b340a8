package net.selsanor.app;

import static org.robolectric.Shadows.shadowOf;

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
        StringBuilder sb = new StringBuilder("widget " + name + ":");
        for (int id : ids) {
            String text = Host.shown(widget, id);
            if (text != null) sb.append(" [").append(text).append(']');
        }
        System.out.println(sb);
    }
}
