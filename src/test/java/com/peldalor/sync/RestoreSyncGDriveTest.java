/*
 * Checks restoring the database from a Drive backup chosen in RestoreSyncGDrive, and
 * DownloadManager failing when a listed file has since been deleted. The first test captures two
 * database snapshots with one memo each, uploads them as dated backups, leaves a third memo live,
 * and goes main screen, settings, restore_gdrive, RestoreSyncGDrive. Choosing the older backup
 * must replace the database, set SAVE_TIME to its stamp, return restoreOK and refresh the main
 * list.
 */
package com.peldalor.sync;

import static com.peldalor.sync.DriveFixture.idle;
import static com.peldalor.AppState.memo;
import static com.peldalor.sync.DriveFixture.memoNotes;
import static com.peldalor.sync.DriveFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.peldalor.AppState;
import com.peldalor.list.ListMemoAdapter;
import com.peldalor.nav.SettingsActivity;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RestoreSyncGDriveTest {
    @Rule
    public final DriveFixture fx = new DriveFixture();

    @Test
    public void chosenDriveBackupReplacesDatabaseAndMainScreenShowsIt() throws Exception {
        int folder = AppState.defaultFolder();
        // Each snapshot is taken while its memo is the only one, then that memo is deleted, so
        // "older" and "newer" each sit alone in their own snapshot.
        Memo older = memo("older", "2026-12-10 09:30", folder);
        byte[] olderDatabase = DriveFixture.databaseBytes();
        Utils.db.deleteMemo(older);
        Memo newer = memo("newer", "2026-12-10 09:30", folder);
        byte[] newerDatabase = DriveFixture.databaseBytes();
        Utils.db.deleteMemo(newer);
        memo("current", "2026-12-10 09:30", folder);
        File backup = fx.folder("backup", fx.folder("POPmemo", null));
        // The last argument is the backup's stamp; 20261101120000 is the value SAVE_TIME must take
        // after the restore.
        fx.upload(fx.drive(), backup, "popmemo.20261101120000", "", olderDatabase, "20261101120000");
        fx.upload(fx.drive(), backup, "popmemo.20261201120000", "", newerDatabase, "20261201120000");
        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class).setup().get();

        idle(1000);
        main.findViewById(R.id.nav_settings).performClick();
        // Settings is built from the intent the main screen started, so it runs with that request.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        settings.findViewById(R.id.restore_gdrive).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(SyncActivity.REQUEST_RESTORE_SYNC_GDRIVE, started.requestCode);
        assertEquals(RestoreSyncGDrive.class.getName(), started.intent.getComponent().getClassName());
        // Settings launches the restore with the "mode" extra set to 1.
        assertEquals(1, started.intent.getIntExtra("mode", 0));

        RestoreSyncGDrive restore = Robolectric.buildActivity(RestoreSyncGDrive.class, started.intent).setup().get();
        ListView list = restore.findViewById(R.id.gDriveList);
        waitFor("the backup list", () -> list.getAdapter() != null);
        // One header row plus the two uploaded backups.
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 is the header, row 1 the newest backup: take the older one.
        list.performItemClick(null, 2, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        waitFor("the restore", restore::isFinishing);

        // The finished activity reports success to its caller through the restoreOK extra.
        assertTrue(shadowOf(restore).getResultIntent().getBooleanExtra("restoreOK", false));
        assertEquals("20261101120000", Utils.prefs.getString("SAVE_TIME", ""));
        assertEquals(Collections.singletonList("older"), memoNotes());
        // The main screen built before the restore now lists only the restored memo.
        ListMemoAdapter shown = (ListMemoAdapter) ((RecyclerView) main.findViewById(R.id.memoList)).getAdapter();
        assertEquals(1, shown.getItemCount());
        assertEquals("older", shown.getItem(0).getNote());
    }

    @Test
    public void aBackupDeletedFromDriveAfterItWasListedFailsTheDownload() throws Exception {
        Drive drive = fx.drive();
        File backup = fx.upload(drive, fx.folder("backup", fx.folder("POPmemo", null)), "popmemo.20261201120000", "",
                DriveFixture.databaseBytes(), "20261201120000");
        // The metadata is fetched while the file still exists, then the file is deleted, so
        // DownloadManager receives a File whose id no longer resolves.
        File listed = drive.files().get(backup.getId()).execute();
        drive.files().delete(backup.getId()).execute();

        java.io.File target = new java.io.File(PathUtils.DIRECTORY_DATABASE + "popmemodb");
        // The download must surface the missing file as an IOException.
        assertThrows(IOException.class, () -> new DownloadManager(listed, target).download(drive));
    }
}
