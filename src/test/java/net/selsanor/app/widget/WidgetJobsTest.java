/*
 * Runs the widget sync job end to end against SiteStub's site. Placing a widget schedules job
 * 71901, which uses the session cookie to obtain a widget token, stores the site's answer in
 * WidgetStore and redraws the widgets. Removing the last widget schedules job 71902, which revokes
 * the token and clears the store. Further cases cover sign-out without a session, replacement of a
 * rejected token, a sync started from a panel page, and the backoff and read-address handling of
 * WidgetSync.run.
 */
package net.selsanor.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import net.selsanor.app.Host;
import net.selsanor.app.MainActivity;
import net.selsanor.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    private SiteStub site;

    @Before
    public void startSite() throws Exception {
        site = SiteStub.start();
    }

    @After
    public void stopSite() throws Exception {
        site.close();
    }

    @Test
    public void placedWidgetSyncsWithTheSessionAndShowsTheDays() throws Exception {
        int id = Host.placeWidget(WidgetWide.class);
        // Placing the first widget is what schedules job 71901.
        assertNotNull(Host.pendingJob(71901));
        Host.signIn();
        Host.runJob(71901);
        String token = new WidgetStore(Host.app()).token();
        assertTrue(site.knows(token));
        // The expected count is computed from today in Tehran to the site's target day, so the
        // test stays correct on any date.
        long days = ChronoUnit.DAYS.between(LocalDate.now(ZoneId.of("Asia/Tehran")), LocalDate.parse("2027-06-24"));
        assertEquals(Long.toString(days), Host.shown(id, R.id.dtw_num));
    }

    @Test
    public void withoutTheSessionTheStoreSaysSignedOut() throws Exception {
        int id = Host.placeWidget(WidgetSmall.class);
        Host.runJob(71901);
        // With no session cookie the job records AUTH_OUT, and the button switches to the sign-in
        // label.
        assertEquals(WidgetStore.AUTH_OUT, new WidgetStore(Host.app()).auth());
        assertEquals(Host.app().getString(R.string.dtw_btn_signin), Host.shown(id, R.id.dtw_btn));
    }

    @Test
    public void removingTheLastWidgetRevokesTheTokenAndWipesTheStore() throws Exception {
        Host.placeWidget(WidgetSmall.class);
        Host.signIn();
        Host.runJob(71901);
        WidgetStore before = new WidgetStore(Host.app());
        String token = before.token();
        // removeWidgets empties the host's widget list first, then calls onDisabled as the
        // launcher would.
        Host.removeWidgets(new WidgetSmall());
        assertNotNull(Host.pendingJob(71902));
        Host.runJob(71902);
        assertFalse(site.knows(token));
        // The revoked token must now be refused with 401 at the read address stored before
        // removal.
        assertEquals(401, WidgetApi.read(Host.app(), before.readUrl(), token).code);
        assertEquals("", new WidgetStore(Host.app()).token());
    }

    @Test
    public void aRejectedTokenSignsOutAndIssuesAgain() throws Exception {
        Host.placeWidget(WidgetWide.class);
        // A token the site never issued is planted with the read address; the sync must replace it
        // with one the site knows.
        new WidgetStore(Host.app()).setToken("0f".repeat(32), "https://learnhub.example/api/feat.php?a=A9.w");
        Host.signIn();
        Host.runJob(71901);
        String token = new WidgetStore(Host.app()).token();
        assertFalse(token.equals("0f".repeat(32)));
        assertTrue(site.knows(token));
    }

    @Test
    public void aPanelPageWithoutATokenStartsTheSyncFromTheApp() throws Exception {
        Host.placeWidget(WidgetSmall.class);
        MainActivity a = Host.launch().get();
        Host.signIn();
        Host.pageLoaded(a, "https://panel.learnhub.example/dashboard");
        // The sync runs in the background, so the test polls up to 200 times at 25 ms until an
        // answer is stored.
        for (int i = 0; i < 200 && new WidgetStore(Host.app()).answer().isEmpty(); i++) Thread.sleep(25);
        assertTrue(site.knows(new WidgetStore(Host.app()).token()));
    }

    @Test
    public void syncAdoptsTheHintedReadAddressAndIssuesOnlyAfterTheBackoff() throws Exception {
        Host.placeWidget(WidgetWide.class);
        Host.signIn();
        // A last issue attempt one minute ago is still inside the backoff, so the unforced run
        // issues no token; the forced run after it does.
        new WidgetStore(Host.app()).setLastIssueTry(System.currentTimeMillis() - 60_000);
        WidgetSync.run(Host.app(), false);
        assertEquals("", new WidgetStore(Host.app()).token());
        WidgetSync.run(Host.app(), true);
        WidgetStore st = new WidgetStore(Host.app());
        // A stored assets-path address is replaced by the address the site hints, and clearing the
        // answer makes the next run fetch again.
        st.setReadUrl("https://learnhub.example/assets/feat/api.php?a=A9.w");
        st.setAnswer("", 0);
        WidgetSync.run(Host.app(), false);
        st = new WidgetStore(Host.app());
        assertEquals("https://learnhub.example/api/feat.php?a=A9.w", st.readUrl());
        assertTrue(st.answer().contains("\"ok\":true"));
    }
}
