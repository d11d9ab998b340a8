/*
 * Checks that WidgetStore keeps its values in a file, so a new WidgetStore on the same app context
 * reads what an earlier one wrote, and that malformed input reads back as empty.
 */
package net.selsanor.app.widget;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import net.selsanor.app.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetStoreTest {
    private static final String READ = "https://learnhub.example/api/feat.php?a=A9.w";

    @Test
    public void valuesSurviveTheFileAndSignOutKeepsTheIssueBackoff() {
        WidgetStore st = new WidgetStore(Host.app());
        // Sixty-four lowercase characters and this exact read URL are accepted here; the second
        // test shows that the uppercase form and an extra query parameter are not.
        st.setToken("c0".repeat(32), READ);
        st.setAnswer("{\"ok\":true}", 1234L);
        st.setLastIssueTry(99L);
        WidgetStore again = new WidgetStore(Host.app());
        assertEquals("c0".repeat(32), again.token());
        assertEquals(READ, again.readUrl());
        assertEquals("{\"ok\":true}", again.answer());
        assertEquals(1234L, again.answerAt());
        assertEquals(WidgetStore.AUTH_IN, again.auth());
        // Signing out empties the token and answer and gives AUTH_OUT, but the issue-attempt time
        // of 99 is kept; forgetAll below returns to AUTH_UNKNOWN.
        again.signedOut();
        WidgetStore out = new WidgetStore(Host.app());
        assertEquals("", out.token());
        assertEquals("", out.answer());
        assertEquals(WidgetStore.AUTH_OUT, out.auth());
        assertEquals(99L, out.lastIssueTry());
        out.forgetAll();
        assertEquals(WidgetStore.AUTH_UNKNOWN, new WidgetStore(Host.app()).auth());
    }

    @Test
    public void badValuesAndABrokenFileReadAsEmpty() throws Exception {
        WidgetStore st = new WidgetStore(Host.app());
        st.setToken("C0".repeat(32), "https://learnhub.example/api/feat.php?a=A9.w&x=1");
        assertEquals("", st.token());
        assertEquals("", st.readUrl());
        // A truncated JSON file in the no-backup directory must not throw; the new store reads it
        // as holding no state.
        Files.write(new File(Host.app().getNoBackupFilesDir(), "dt_widget_v1.json").toPath(), "{\"token\":".getBytes());
        assertEquals(WidgetStore.AUTH_UNKNOWN, new WidgetStore(Host.app()).auth());
    }
}
