/*
 * Runs the app's Google Drive sync end to end against the Drive served by the DriveFixture rule,
 * and reads the results from shared preferences (SYNC_STATUS, SAVE_TIME, SYNC_TIME, SYNC_NAME) and
 * from the folders the fixture finds. Each test seeds memos through AppState, builds
 * PopMemoActivity, then either waits for the sync started at launch or clicks nav_sync. Every wait
 * ends when SYNC_STATUS appears in the preferences, so a test that syncs twice must remove that
 * key in between. The tests cover uploading the database and media, the mobile-data setting, and a
 * Drive root holding two POPmemo folders.
 */
package com.peldalor.sync;

import static com.peldalor.sync.DriveFixture.idle;
import static com.peldalor.sync.DriveFixture.localFile;
import static com.peldalor.AppState.memo;
import static com.peldalor.sync.DriveFixture.memoNotes;
import static com.peldalor.sync.DriveFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.view.View;

import com.google.api.services.drive.model.File;
import com.peldalor.AppState;
import com.peldalor.dialog.SyncDialog;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    /**
     * Supplies the Drive double and its account, plus the find, folder, upload, content and
     * childTitles helpers each test reads Drive state through.
     */
    @Rule
    public final DriveFixture fx = new DriveFixture();

    @Test
    public void launchSyncUploadsDatabaseAndMediaThenDrawerSyncRestoresNewerDriveBackup() throws Exception {
        int folder = AppState.defaultFolder();
        // The extra strings make the memo refer to p1.jpg and a wav recording; the two localFile
        // calls give those references real files, so the sync has media to upload.
        memo("with media", "2026-12-10 09:30", folder, "\u3014img\u3015p1.jpg", "\u3014rec\u301520261210093000.wav");
        localFile(PathUtils.DIRECTORY_PHOTO, "p1.jpg", "photo bytes");
        localFile(PathUtils.DIRECTORY_AUDIO, "20261210093000.wav", "audio bytes");
        // isIntro is stored before the activity is built; this test then waits for a launch sync,
        // while the other tests start theirs from the drawer.
        Utils.savePrefs("isIntro", true);

        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class).setup().get();
        // Completion is detected by the key appearing, not by its value, so success is asserted
        // separately on the next line.
        waitFor("the launch sync", () -> Utils.prefs.contains("SYNC_STATUS"));

        assertTrue(Utils.prefs.getBoolean("SYNC_STATUS", false));
        String stamp = Utils.prefs.getString("SAVE_TIME", "");
        // A successful sync records one stamp as both save time and sync time, and the same stamp
        // names the uploaded database, as popmemo.<SAVE_TIME>.
        assertEquals(stamp, Utils.prefs.getString("SYNC_TIME", ""));
        assertEquals(DriveFixture.ACCOUNT, Utils.prefs.getString("SYNC_NAME", ""));
        // Expected layout: a POPmemo folder at the Drive root (null parent) holding backup, photo
        // and audio folders.
        File root = fx.find("POPmemo", null);
        File backup = fx.find("backup", root);
        File photo = fx.find("photo", root);
        File audio = fx.find("audio", root);
        assertEquals(Collections.singletonList("popmemo." + stamp), fx.childTitles(backup));
        assertArrayEquals("photo bytes".getBytes(StandardCharsets.UTF_8), fx.content("p1.jpg", photo));
        assertEquals(Collections.singletonList("20261210093000.wav"), fx.childTitles(audio));
        // These bytes hold the one-memo database and are uploaded again below as another device's
        // backup.
        byte[] database = fx.content("popmemo." + stamp, backup);
        assertTrue(database.length > 0);

        // Another device left a newer backup (the one above: one memo); this device has one more.
        fx.upload(fx.drive(), backup, "popmemo.20991231235959", "", database, "20991231235959");
        memo("only here", "2026-12-10 09:30", folder);
        // Without this removal the wait below would return at once on the first sync's key.
        Utils.prefs.edit().remove("SYNC_STATUS").commit();

        idle(1000);
        main.findViewById(R.id.nav_sync).performClick();
        waitFor("the drawer sync", () -> Utils.prefs.contains("SYNC_STATUS"));

        // The newer Drive backup wins: SAVE_TIME takes its stamp and the database is replaced, so
        // the local "only here" memo is gone and only "with media" remains.
        assertEquals("20991231235959", Utils.prefs.getString("SAVE_TIME", ""));
        assertTrue(Utils.prefs.getBoolean("SYNC_STATUS", false));
        assertEquals(Collections.singletonList("with media"), memoNotes());
        // Restoring adds no third file: both backups remain, the earlier stamp listed first.
        assertEquals(Arrays.asList("popmemo." + stamp, "popmemo.20991231235959"), fx.childTitles(backup));
    }

    @Test
    public void mobileDataIsUsedOnlyWhenTheSettingAllowsIt() throws Exception {
        AppState.defaultFolder();
        DriveFixture.network(ConnectivityManager.TYPE_MOBILE);
        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class).setup().get();

        idle(1000);
        main.findViewById(R.id.nav_sync).performClick();
        idle(1000);
        // No SYNC_TIME was stored and fx.titles returns an empty list, so nothing was written to
        // Drive.
        assertFalse(Utils.prefs.contains("SYNC_TIME"));
        assertEquals(Collections.emptyList(), fx.titles(""));

        // With the setting on, the same click syncs over mobile data and uploads exactly one
        // database backup.
        Utils.savePrefs("SYNCUSEDATA", true);
        main.findViewById(R.id.nav_sync).performClick();
        waitFor("the sync", () -> Utils.prefs.contains("SYNC_STATUS"));
        File backup = fx.find("backup", fx.find("POPmemo", null));
        assertEquals(Collections.singletonList("popmemo." + Utils.prefs.getString("SAVE_TIME", "")), fx.childTitles(backup));
    }

    @Test
    public void duplicatePopmemoFoldersStopTheSyncAndAreReported() throws Exception {
        AppState.defaultFolder();
        fx.folder("POPmemo", null);
        fx.folder("POPmemo", null);
        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class).setup().get();

        idle(1000);
        main.findViewById(R.id.nav_sync).performClick();
        waitFor("the sync", () -> Utils.prefs.contains("SYNC_STATUS"));

        // The default is true here, so the assertion passes only if false was actually stored.
        assertFalse(Utils.prefs.getBoolean("SYNC_STATUS", true));
        // Still exactly the two seeded folders: the sync neither removed nor added one.
        assertEquals(Arrays.asList("POPmemo", "POPmemo"), fx.titles(""));
        assertTrue(ShadowDialog.getLatestDialog() instanceof SyncDialog);
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_sync_fail).getVisibility());
    }
}
