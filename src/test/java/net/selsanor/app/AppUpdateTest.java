/*
 * Checks the in-app update offer that MainActivity shows on launch. The offer is driven by the
 * "app" entry of the site data, which each test gets from a freshly started SiteStub. A normal
 * offer keeps its Later button, and when the app may not install packages it sends the user to the
 * unknown-sources settings; a forced offer hides Later. Accepting the offer queues a
 * DownloadManager request into the app's downloads folder. Only a completed download that is a
 * valid package archive leads to an installer intent through the app's FileProvider.
 */
package net.selsanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Started before each test and closed after it, so edits to its data, such as the force flag,
     * stay within one test.
     */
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
    public void aNewerVersionIsOfferedAndWaitsForTheInstallPermission() throws Exception {
        MainActivity a = Host.launch().get();
        // Host.dialog polls up to 200 times at 25 ms, because the update check posts its dialog to
        // the main thread from a background thread.
        AlertDialog d = (AlertDialog) Host.dialog();
        // The message is the localized body with the offered version, then a newline, then the
        // release notes from the site data.
        assertEquals(a.getString(R.string.upd_body, "1.1") + "\nWidgets refresh faster.", Host.message(d));
        assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the started activity and the toast exist before the
        // asserts.
        ShadowLooper.idleMainLooper();
        // The install permission was not granted in this test, so the positive button asks for it
        // instead of downloading.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(a.getString(R.string.upd_allow), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aForcedUpdateHasNoLater() throws Exception {
        // Setting force to 1 turns the offer into a mandatory one with a different body text.
        site.data.getJSONObject("app").put("force", 1);
        MainActivity a = Host.launch().get();
        AlertDialog d = (AlertDialog) Host.dialog();
        assertEquals(a.getString(R.string.upd_force_body, "1.1") + "\nWidgets refresh faster.", Host.message(d));
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void theDownloadedArchiveOfThisPackageOpensTheInstaller() throws Exception {
        // Granting the install permission lets the positive button go straight to the download.
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity a = Host.launch().get();
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Host reads ShadowDownloadManager's counter, which equals the id of the request queued
        // last.
        long id = Host.lastDownloadId();
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        File apk = new File(shadowOf(shadowOf(dm).getRequest(id)).getDestination().getPath());
        // The destination is named after the offered version inside the app's external Downloads
        // directory.
        assertEquals(new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-update-1.1.apk"), apk);

        // The host completes the download: first a broken file, then the build's own archive.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // 99 999 zero bytes are not a valid package archive, so completion gives the failure toast
        // and starts no installer.
        Files.write(apk.toPath(), new byte[99_999]);
        a.sendBroadcast(done);
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.upd_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        // The build's own archive of this package replaces the broken file under the same download
        // id, and the same broadcast is sent again.
        Files.copy(new File("target/app-res.apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        a.sendBroadcast(done);
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        // The archive is handed to the installer as a content URI of the app's FileProvider
        // authority, not as a file path.
        assertEquals("content://net.selsanor.app.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        assertFalse(uri.getPath().isEmpty());
    }
}
