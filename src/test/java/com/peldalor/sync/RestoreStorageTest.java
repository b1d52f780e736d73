/*
 * Checks the RestoreStorage flow: backups from a folder chosen in the system tree picker are
 * copied into DIRECTORY_BACKUP and then listed in RestoreDbDialog. The test builds Other/backup
 * and POPmemo/backup under the cache directory, each holding one backup file, and answers the
 * picker through FolderDocumentsProvider. Picking the folder not named POPmemo shows a toast and
 * copies nothing; picking POPmemo copies its backup and lists it; dismissing the dialog finishes
 * the activity with RESULT_CANCELED.
 */
package com.peldalor.sync;

import static com.peldalor.sync.DriveFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalor.AppState;
import com.peldalor.nav.SettingsActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RestoreStorageTest {

    private Application app;

    @Before
    public void setUp() {
        app = AppState.reset();
    }

    @Test
    public void pickedPOPmemoFolderIsCopiedInAndItsBackupsListed() throws Exception {
        File shared = new File(app.getCacheDir(), "shared");
        File other = new File(shared, "Other/backup");
        File popmemo = new File(shared, "POPmemo/backup");
        // mkdirs also creates the shared parents; because && short-circuits, the second call runs
        // only if the first succeeds.
        assertTrue(other.mkdirs() && popmemo.mkdirs());
        new File(other, "popmemo.20190101090000").createNewFile();
        new File(popmemo, "popmemo.20200101090000").createNewFile();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class))
                .setup().get();
        settings.findViewById(R.id.restore_storage).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1006, started.requestCode);
        // RestoreStorage is built from the exact intent settings started, so it receives the same
        // extras and request.
        ActivityController<RestoreStorage> controller = Robolectric.buildActivity(RestoreStorage.class, started.intent).setup();
        RestoreStorage storage = controller.get();

        // A folder not named POPmemo is refused.
        pick(storage, other.getParentFile());
        assertEquals(app.getString(R.string.settings_052),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString());
        // The refused pick copies nothing, so its 2019 backup is absent locally.
        assertFalse(new File(PathUtils.DIRECTORY_BACKUP, "popmemo.20190101090000").exists());

        pick(storage, popmemo.getParentFile());
        // The dialog and its list adapter are awaited before the copied file is checked.
        waitFor("the restore dialog", () -> ShadowDialog.getLatestDialog() instanceof RestoreDbDialog);
        Dialog restore = ShadowDialog.getLatestDialog();
        ListView backups = restore.findViewById(R.id.restore_list);
        waitFor("the backup list", () -> backups.getAdapter() != null);
        assertTrue(new File(PathUtils.DIRECTORY_BACKUP, "popmemo.20200101090000").exists());
        assertEquals(2, backups.getAdapter().getCount()); // the header and the copied backup

        // Dismissing without choosing a backup ends the activity and reports RESULT_CANCELED to
        // settings.
        restore.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(storage.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(storage).getResultCode());
    }

    /**
     * Plays the picker: clicks restore_button, checks that an ACTION_OPEN_DOCUMENT_TREE request
     * was started, and answers RESULT_OK with the provider's tree URI for folder.
     */
    private void pick(RestoreStorage storage, File folder) {
        storage.findViewById(R.id.restore_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(storage).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(storage).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.treeUri(folder)));
    }
}
