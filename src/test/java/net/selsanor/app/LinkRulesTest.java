/*
 * Pins down LinkRules' URL checks as plain string functions that need no Android runtime. It
 * covers which addresses count as the site's, which hosts are panel hosts, the exact widget read
 * address and the action addresses derived from it, and how question play links are rewritten.
 * Most cases pair an accepted form with near-misses that differ only in scheme, host suffix or
 * prefix, user info, port, whitespace or a backslash.
 */
package net.selsanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinkRulesTest {
    @Test
    public void onlyHttpsLinksOfTheSiteAndItsSubdomainsAreOurs() {
        assertTrue(LinkRules.isOurs("https://learnhub.example/"));
        // Host matching ignores case and accepts the explicit default HTTPS port 443.
        assertTrue(LinkRules.isOurs("https://A.LearnHub.example:443/x"));
        assertFalse(LinkRules.isOurs("http://learnhub.example/"));
        // A host that only contains the site name, as a longer label or as the start of another
        // domain, is rejected.
        assertFalse(LinkRules.isOurs("https://xlearnhub.example/"));
        assertFalse(LinkRules.isOurs("https://learnhub.example.evil.test/"));
        // User info, a non-default port, a space in the path and a backslash before an @ are each
        // enough for rejection.
        assertFalse(LinkRules.isOurs("https://user@learnhub.example/"));
        assertFalse(LinkRules.isOurs("https://learnhub.example:8443/"));
        assertFalse(LinkRules.isOurs("https://learnhub.example/a b"));
        assertFalse(LinkRules.isOurs("https://learnhub.example\\@evil.test/"));
        assertFalse(LinkRules.isOurs(null));
    }

    @Test
    public void panelHostsAreSubdomainsOtherThanWww() {
        assertTrue(LinkRules.isPanelHost("https://panel.learnhub.example/"));
        assertFalse(LinkRules.isPanelHost("https://www.learnhub.example/"));
        assertFalse(LinkRules.isPanelHost("https://learnhub.example/"));
        // For a host outside the site, hostOf returns the empty string rather than the foreign
        // host.
        assertEquals("", LinkRules.hostOf("https://evil.test/"));
    }

    @Test
    public void widgetAddressesAreExactAndActionsReplaceTheReadAction() {
        // The assets path is accepted as a read address; a trailing slash after the script, an
        // extra parameter or a fragment each fail.
        assertTrue(LinkRules.isWidgetRead("https://learnhub.example/assets/feat/api.php?a=A9.w"));
        assertFalse(LinkRules.isWidgetRead("https://learnhub.example/api/feat.php/?a=A9.w"));
        assertFalse(LinkRules.isWidgetRead("https://learnhub.example/api/feat.php?a=A9.w&b=1"));
        assertFalse(LinkRules.isWidgetRead("https://learnhub.example/api/feat.php?a=A9.w#f"));
        // The w after the dot is replaced by the given action. A capitalized action, or a base
        // that is not a widget read address, both give the empty string.
        assertEquals("https://learnhub.example/api/feat.php?a=A9.drop",
                LinkRules.widgetAction("https://learnhub.example/api/feat.php?a=A9.w", "drop"));
        assertEquals("", LinkRules.widgetAction("https://learnhub.example/api/feat.php?a=A9.w", "Drop"));
        assertEquals("", LinkRules.widgetAction("https://learnhub.example/x?a=A9.w", "drop"));
    }

    @Test
    public void questionPlayLinksBecomeTheQuestionBank() {
        // A qplay.php link on a site host becomes that host's qbank page, lowercased and without
        // query. Other paths pass unchanged, and foreign hosts give the empty string.
        assertEquals("https://p.learnhub.example/qbank", LinkRules.timelessQuestion("https://P.learnhub.example/qplay.php?id=3"));
        assertEquals("https://learnhub.example/q?id=3", LinkRules.timelessQuestion("https://learnhub.example/q?id=3"));
        assertEquals("", LinkRules.timelessQuestion("https://evil.test/qplay.php"));
    }
}
