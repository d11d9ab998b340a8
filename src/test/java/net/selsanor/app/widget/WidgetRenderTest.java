/*
 * Checks how WidgetSmall and WidgetWide draw what WidgetStore holds. Placing a widget renders the
 * stored answer at once, and the wide one adds the plan line and a question button. Clicks open
 * MainActivity with the question link or the plain launcher intent. After signedOut, an update
 * shows the sign-in texts and the brand in place of the count.
 */
package net.selsanor.app.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import net.selsanor.app.Host;
import net.selsanor.app.MainActivity;
import net.selsanor.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetRenderTest {
    private static final String READ = "https://learnhub.example/api/feat.php?a=A9.w";

    @Test
    public void widgetsDrawTheStoredAnswerAndTheSignInLineWhenSignedOut() {
        WidgetStore st = new WidgetStore(Host.app());
        st.setToken("ab".repeat(32), READ);
        // The answer is dated today in Tehran and stamped now, so it is neither stale nor carried
        // over from another day.
        st.setAnswer("{\"ok\":true,\"v\":1,\"day\":\"" + WidgetRender.tehranToday() + "\",\"days\":42,\"y\":1406,"
                + "\"approx\":0,\"plan\":{\"kind\":\"study\",\"n\":10,\"left\":3},\"q\":1,"
                + "\"url\":\"https://learnhub.example/qplay.php?id=5\"}", System.currentTimeMillis());
        int small = Host.placeWidget(WidgetSmall.class);
        int wide = Host.placeWidget(WidgetWide.class);
        assertEquals("42", Host.shown(small, R.id.dtw_num));
        assertEquals("days to 1406", Host.shown(small, R.id.dtw_cap));
        // Host.shown returns null for a view that is hidden or has a hidden parent, so the big
        // brand is off while data shows.
        assertEquals(null, Host.shown(small, R.id.dtw_brand_big));
        assertEquals("days to the 1406 exam", Host.shown(wide, R.id.dtw_cap));
        assertEquals(null, Host.shown(wide, R.id.dtw_approx));
        // The plan's left and n fields give the remaining-of-total line.
        assertEquals("3 of 10 left today", Host.shown(wide, R.id.dtw_left));
        assertEquals(null, Host.shown(wide, R.id.dtw_line));
        assertEquals("Question", Host.shown(wide, R.id.dtw_btn));

        // The question button opens MainActivity with the answer's qplay link as the intent data.
        Host.widgetView(wide).findViewById(R.id.dtw_btn).performClick();
        Intent q = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("https://learnhub.example/qplay.php?id=5", q.getDataString());
        assertEquals(MainActivity.class.getName(), q.getComponent().getClassName());
        // A click anywhere else on the small widget starts a MAIN intent, as the launcher would.
        Host.widgetView(small).findViewById(R.id.dtw_root).performClick();
        assertEquals(Intent.ACTION_MAIN, shadowOf(Host.app()).getNextStartedActivity().getAction());

        // After signedOut, updating the wide widget hides the count and shows the sign-in line;
        // the small widget shows the sign-in button and the big brand.
        st.signedOut();
        new WidgetWide().onUpdate(Host.app(), AppWidgetManager.getInstance(Host.app()), new int[]{wide});
        assertEquals(null, Host.shown(wide, R.id.dtw_count));
        assertEquals(Host.app().getString(R.string.dtw_signin_line), Host.shown(wide, R.id.dtw_line));
        assertEquals("Sign in", Host.shown(small, R.id.dtw_btn));
        assertEquals("LearnHub", Host.shown(small, R.id.dtw_brand_big));
    }
}
