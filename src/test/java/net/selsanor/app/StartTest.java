/*
 * Checks a plain launcher start: the bridge loads LinkRules.START and a dt_app=1 cookie is set for
 * the portal host. The window is marked FLAG_SECURE, which keeps its content out of screenshots.
 * The start counter in the dt_app preferences reaches 1 after this first start.
 */
package net.selsanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartLoadsTheSiteMarksTheAppAndCountsTheStart() {
        MainActivity a = Host.launch().get();
        assertEquals(LinkRules.START, shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("https://portal.example/").contains("dt_app=1"));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(1, a.getSharedPreferences("dt_app", 0).getInt("starts", 0));
    }
}
