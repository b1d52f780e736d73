/*
 * Checks restoring the database from a local backup file through the settings restore_storage
 * button and the backup list dialog it shows. setUp reports external storage as mounted. Each test
 * makes the backup by copying the live database file while it holds one memo, "from backup", then
 * changes the live database, so a successful restore shows as that single memo coming back. The
 * first test also checks the success toast and that the already-open main list refreshes; the
 * second checks that a backup inside a subfolder of DIRECTORY_BACKUP is listed.
 */
package com.peldalor.sync;

import static com.peldalor.AppState.memo;
import static com.peldalor.sync.DriveFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.nav.SettingsActivity;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RestoreDbDialogTest {

    private Application app;

    @Before
    public void setUp() {
        app = AppState.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void chosenBackupReplacesTheDatabaseAndTheMainListShowsItsMemos() throws Exception {
        Utils.db.CreateFolder(new Folder(0, "Memo", "#55A8B7", 0));
        long kept = memo("from backup", "2020-01-01 09:00", 1).getId();
        // Copying the database file now captures the one-memo state under the stamp
        // 20200101090000.
        Files.copy(PathUtils.DATA_DIRECTORY_DATABASE.toPath(),
                new File(PathUtils.DIRECTORY_BACKUP, "popmemo.20200101090000").toPath());
        // After this the live database holds two different memos, so the main list counts 2 before
        // the restore.
        Utils.db.deleteMemo(Utils.db.getMemo(kept));
        memo("written later", "2020-03-03 09:00", 1);
        memo("also later", "2020-03-04 09:00", 1);

        Utils.prefs.edit().putInt("default_view", 1).commit();
        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class, new Intent(app, PopMemoActivity.class))
                .setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.memoList);
        assertEquals(2, list.getAdapter().getItemCount());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class))
                .setup().get();
        settings.findViewById(R.id.restore_storage).performClick();
        Dialog restore = ShadowDialog.getLatestDialog();
        ListView backups = restore.findViewById(R.id.restore_list);
        waitFor("the backup list", () -> backups.getAdapter() != null);
        // Position 1 is the backup row after the header; the positive button of the confirmation
        // dialog then runs the restore.
        assertEquals(2, backups.getAdapter().getCount()); // the header and the one backup
        backups.performItemClick(backups.getAdapter().getView(1, null, backups), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        ShadowLooper.idleMainLooper();

        // The toast text is compared with the backup_51 string resource.
        assertEquals(app.getString(R.string.backup_51),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString());
        assertTrue(!restore.isShowing());
        // One memo: both later memos are gone and "from backup" is back.
        assertEquals(1, Utils.db.getAllMemoCount());
        assertEquals("from backup", Utils.db.getExistingMemos("2020-01-01 09:00").get(0).getNote());
        // The main list was built before the restore and shows the restored count of 1 without the
        // activity being rebuilt.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void backupInASubfolderIsListedAndRestored() throws Exception {
        Utils.db.CreateFolder(new Folder(0, "Memo", "#55A8B7", 0));
        long kept = memo("from backup", "2020-01-01 09:00", 1).getId();
        File old = new File(PathUtils.DIRECTORY_BACKUP, "old/popmemo.20200101090000");
        old.getParentFile().mkdirs();
        Files.copy(PathUtils.DATA_DIRECTORY_DATABASE.toPath(), old.toPath());
        Utils.db.deleteMemo(Utils.db.getMemo(kept));

        // The main screen is started before settings, as in the first test, though its list is not
        // read here.
        Robolectric.buildActivity(PopMemoActivity.class, new Intent(app, PopMemoActivity.class)).setup();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class))
                .setup().get();
        settings.findViewById(R.id.restore_storage).performClick();
        ListView backups = ShadowDialog.getLatestDialog().findViewById(R.id.restore_list);
        waitFor("the backup list", () -> backups.getAdapter() != null);
        assertEquals(2, backups.getAdapter().getCount());
        backups.performItemClick(backups.getAdapter().getView(1, null, backups), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, Utils.db.getAllMemoCount());
        assertEquals("from backup", Utils.db.getExistingMemos("2020-01-01 09:00").get(0).getNote());
    }
}
