/*
 * Drives MainActivity under Robolectric through its AndroidNative bridge and checks the update
 * installer, saved login and lists, TV detection, BACK handling and the player's lifecycle. Each
 * test first calls open, which fills the shared fields from Launch. The page shadow records every
 * script the activity evaluates, so most checks read page.scripts. The update test serves
 * target/app.apk from a local HTTP server and takes the download service's part through
 * Launch.download.
 */
package uk.dorterex.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.webkit.WebView;
import androidx.media3.exoplayer.ExoPlayer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Update, login, lists, TV mode, BACK and the activity's life through MainActivity as Robolectric creates it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.Page.class)
public class AppTest {
    /**
     * Null until open runs, and replaced by each later open, so a loop that opens twice leaves
     * them holding the last activity.
     */
    ActivityController<MainActivity> c; MainActivity a; MainActivity.Bridge b; Launch.Page page;
    /**
     * The tv flag switches UiModeManager to television before setup, so the activity sees the mode
     * while it is created.
     */
    void open(boolean tv) { c = Launch.start(tv); a = c.get(); b = Launch.bridge(a); page = Launch.page(a); }
    ExoPlayer player() { return Launch.player(a); }
    /**
     * The shadow package manager reports this for the downloaded file: one package name with
     * exactly one signature.
     */
    static PackageInfo archive(String pkg, Signature s) { PackageInfo i = new PackageInfo(); i.packageName = pkg; i.signatures = new Signature[] { s }; return i; }

    /**
     * Neither mismatch may install: the right signature on another package, or the right package
     * with another signature. Each must end in the error toast and no started activity; only the
     * matching pair opens the installer.
     */
    @Test public void installsOnlyItsOwnSignedUpdate() throws Exception {
        open(false);
        Signature mine = new Signature("0102"), other = new Signature("0304");
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        // The app's own signature becomes mine, so only the archive signed with mine and named
        // uk.dorterex.iptv matches.
        pm.getInternalMutablePackageInfo(a.getPackageName()).signatures = new Signature[] { mine };
        // The activity downloads to this path, and setPackageArchiveInfo is keyed by it.
        File apk = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "z4k-update.apk");
        HttpServer s = Launch.serve(new File("target/app.apk"));
        try {
            String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/app.apk";
            for (PackageInfo bad : new PackageInfo[] { archive("other.app", mine), archive("uk.dorterex.iptv", other) }) {
                pm.setPackageArchiveInfo(apk.getPath(), bad);
                b.installUpdate(url);
                // Launch.download counts ids from 0, so id 99 matches no request made here; the
                // page must stay silent.
                a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
                ShadowLooper.idleMainLooper();
                assertTrue(page.scripts.isEmpty());
                // Fetches the newest request and broadcasts its real id, after which the
                // mismatching archive must produce the error toast.
                Launch.download(a);
                // remove(0) empties the list, so the next round's isEmpty check starts from
                // nothing.
                assertEquals("window.z4kToast&&z4kToast('Erro ao instalar')", page.scripts.remove(0));
            }
            pm.setPackageArchiveInfo(apk.getPath(), archive("uk.dorterex.iptv", mine));
            b.installUpdate(url);
            // The previous round's download left this file, so installUpdate must delete it before
            // enqueuing again.
            assertFalse("the earlier download is removed", apk.exists());
            Launch.download(a);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            // The APK reaches the installer as a FileProvider content URI, not a file path.
            assertEquals("content://uk.dorterex.iptv.fileprovider/downloads/z4k-update.apk", i.getData().toString());
            assertEquals("application/vnd.android.package-archive", i.getType());
            // Exact equality, so any extra flag on the intent fails the test.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, i.getFlags());
            assertTrue(page.scripts.isEmpty());
        } finally { s.stop(0); }
    }

    /**
     * getCreds joins user and password with a newline and gives an empty string when nothing is
     * saved; the quote and backslash must come back unchanged.
     */
    @Test public void savesLogin() {
        open(false);
        assertEquals("", b.getCreds());
        b.saveCreds("bob", "p'a\\ss");
        assertEquals("bob\np'a\\ss", b.getCreds());
        b.clearCreds();
        assertEquals("", b.getCreds());
    }

    /**
     * Lists are kept as the raw JSON text given and read back as an empty string before any save.
     */
    @Test public void savesLists() {
        open(false);
        assertEquals("", b.getLists());
        b.saveLists("[\"http://127.0.0.1/a.m3u\"]");
        assertEquals("[\"http://127.0.0.1/a.m3u\"]", b.getLists());
    }

    @Test public void tvModeOnlyOnTv() {
        for (boolean tv : new boolean[] { false, true }) {
            open(tv);
            assertEquals(tv, b.isTv());
            assertEquals(tv, ((WebView) ReflectionHelpers.getField(a, "web")).getSettings().getLoadWithOverviewMode());
        }
        // After the loop player() belongs to the TV activity; the values are in microseconds, 1.2
        // s and 1.8 s.
        assertEquals(1200000L, PlaybackTest.loadControl(player(), "bufferForPlaybackUs")); // no phone caps
        assertEquals(1800000L, PlaybackTest.loadControl(player(), "bufferForPlaybackAfterRebufferUs"));
    }

    @Test public void backAsksThePage() {
        open(false);
        // A JSON string answer from the page keeps the activity open.
        assertFalse(Launch.back(a, "\"1\""));
        assertTrue(page.getLastEvaluatedJavascript().contains("z4kBack()"));
        // A null answer lets the activity finish.
        assertTrue(Launch.back(a, "null"));
    }

    @Test public void pausesAndReleasesWithTheActivity() throws Exception {
        open(false);
        b.play(PlaybackTest.URL, "t");
        assertTrue(Launch.await(page, "'ready'"));
        // Pausing the activity stops playback, and resuming must not restart it.
        c.pause();
        assertFalse(player().getPlayWhenReady());
        c.resume();
        assertFalse(player().getPlayWhenReady());
        c.stop().destroy();
        // The release is checked through the player's internal flag, read by reflection.
        assertTrue((Boolean) ReflectionHelpers.getField(player(), "playerReleased"));
        int n = page.scripts.size();
        // Three seconds of looper time after destroy must add no script, so nothing keeps
        // reporting to the page.
        Launch.pass(3000);
        assertEquals(n, page.scripts.size());
    }
}
