/*
 * Drives the settings screen's export and import dialogs end to end under Robolectric and checks
 * the files and database rows they produce. setUp builds a fixed data set: two folders, three
 * memos (one from 1999, before the chosen start year), and one photo file referenced by a memo.
 * exportFrom2001 and pickerFrom2001 walk the export dialog with the year wheel set to 2001, then
 * return the single folder written under PathUtils.STORAGE_EXPORT. importFolder feeds that folder
 * back through the import dialog's tree-picker request and returns the summary dialog. The
 * round-trip test wipes the database and photo between export and import, so every restored row or
 * byte must come from the exported files.
 */
package com.peldalor.export;

import static com.peldalor.AppState.memo;
import static com.peldalor.sync.DriveFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.lib.gregorianlunarcalendar.GregorianLunarCalendar;
import com.peldalor.nav.SettingsActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.helper.MemoDBHelper;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sync.FolderDocumentsProvider;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /**
     * Content of p1.jpg, compared byte for byte after import to prove the photo archive restores
     * it unchanged.
     */
    private static final byte[] PHOTO = {1, 2, 3, 4, 5};
    private Application app;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        app = AppState.reset();
        // Grants WRITE_EXTERNAL_STORAGE on the shadow application, so permission checks for it
        // report granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Utils.db.CreateFolder(new Folder(0, "Memo", "#55A8B7", 0));
        long work = Utils.db.CreateFolder(new Folder(0, "Work", "#F54D40", 1));
        // The only memo in Work, and the only one whose html references a photo, p1.jpg.
        memo("alpha", "2010-06-15 10:00", work, "\u3014img\u3015p1.jpg");
        memo("beta", "2012-01-02 09:00", 1);
        // Dated 1999, before the 2001 start, so the export counts 2 memos, not 3.
        memo("too old", "1999-05-05 08:00", 1);
        Files.write(new File(PathUtils.DIRECTORY_PHOTO, "p1.jpg").toPath(), PHOTO);
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class))
                .setup().get();
    }

    @Test
    public void exportWritesEncryptedMemosAndPhotoArchiveForThePickedRange() throws Exception {
        File folder = exportFrom2001();

        String name = folder.getName().substring("memo_".length());
        File jsn = new File(folder, name + ".jsn");
        File ase = new File(folder, name + ".ase");
        // The export folder holds exactly the two files named from the folder name minus its
        // "memo_" prefix: the memo data (.jsn) and the photo archive (.ase).
        assertEquals(2, folder.list().length);
        assertTrue(jsn.length() > 0 && ase.length() > 0);
        // ISO_8859_1 maps every byte to one char, so any file content decodes; the plain memo text
        // must not appear in it.
        assertFalse(new String(Files.readAllBytes(jsn.toPath()), StandardCharsets.ISO_8859_1).contains("alpha"));
        byte[] head = new byte[2];
        System.arraycopy(Files.readAllBytes(ase.toPath()), 0, head, 0, 2);
        // "PK" is the signature a zip file starts with, so the archive must not be a plain
        // readable zip.
        assertFalse("PK".equals(new String(head, StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void exportImportsBackIntoAnEmptyAppAndSkipsMemosAlreadyThere() throws Exception {
        File folder = exportFrom2001();
        // Closes the helper's connection before deleting the file under it, then reopens a helper
        // on a new, empty database.
        Utils.db.getReadableDatabase().close();
        app.deleteDatabase("popmemodb");
        Utils.db = MemoDBHelper.reInstance(app);
        // Removes the photo so the later byte check can only pass if the import restores it.
        new File(PathUtils.DIRECTORY_PHOTO, "p1.jpg").delete();

        Dialog summary = importFolder(folder);

        // On this first import the summary is formatted with 2 and 0; the second import below
        // gives 0 and 2 for the same two memos.
        assertEquals(app.getString(R.string.vivi_125, 2, 0),
                ((TextView) summary.findViewById(R.id.import_content)).getText().toString());
        assertEquals(1, Utils.db.getExistingMemos("2010-06-15 10:00").size());
        assertEquals(1, Utils.db.getExistingMemos("2012-01-02 09:00").size());
        // The 1999 memo was never exported, so it stays absent after the import.
        assertEquals(0, Utils.db.getExistingMemos("1999-05-05 08:00").size());
        long id = Utils.db.getExistingMemos("2010-06-15 10:00").get(0).getId();
        // The imported memo lands in a folder named Work, although the database was emptied before
        // the import.
        assertEquals("Work", Utils.db.getMemoFolder(id).getName());
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(PathUtils.DIRECTORY_PHOTO, "p1.jpg").toPath()));

        // Imports the same folder again into the now filled database.
        summary = importFolder(folder);
        assertEquals(app.getString(R.string.vivi_125, 0, 2),
                ((TextView) summary.findViewById(R.id.import_content)).getText().toString());
        // Both memos were already present, so the total stays at 2 instead of doubling.
        assertEquals(2, Utils.db.getAllMemoCount());
    }

    @Test
    public void exportOfChosenFoldersCountsOnlyTheirMemos() {
        Dialog picker = pickerFrom2001();
        picker.findViewById(R.id.tv_album).performClick();
        Dialog folders = ShadowDialog.getLatestDialog();
        RecyclerView list = folders.findViewById(R.id.dialog_list);
        // A RecyclerView creates no view holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(1).itemView.performClick(); // "Work"
        folders.findViewById(R.id.positive).performClick();
        picker.findViewById(R.id.export_OK).performClick();

        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.export_content);
        // Only alpha is both in Work and inside the range, so the count is 1.
        assertEquals(app.getString(R.string.vivi_118, 1), content.getText().toString());
    }

    /** Settings' export row, with the year wheel moved to 2001 for the start date. */
    private Dialog pickerFrom2001() {
        settings.findViewById(R.id.data_export).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The year wheel is taken to be the calendar widget's first child.
        NumberPicker year = (NumberPicker) ((GregorianLunarCalendar) picker.findViewById(R.id.export_picker)).getChildAt(0);
        int today = year.getValue();
        year.setValue(2001);
        // NumberPicker.setValue does not notify its OnValueChangeListener, so the listener is
        // called by hand with old value today and new value 2001.
        shadowOf(year).getOnValueChangeListener().onValueChange(year, today, 2001);
        return picker;
    }

    /** Exports from 2001 to today and returns the export folder. */
    private File exportFrom2001() {
        pickerFrom2001().findViewById(R.id.export_OK).performClick();

        Dialog summary = ShadowDialog.getLatestDialog();
        TextView content = summary.findViewById(R.id.export_content);
        // Before confirming, the summary shows 2 memos: beta and alpha, but not the 1999 one.
        assertEquals(app.getString(R.string.vivi_118, 2), content.getText().toString());
        summary.findViewById(R.id.positive).performClick();
        // Polls until the dialog text switches to the finished message, because the export
        // completes after the click returns.
        waitFor("the export message", () -> app.getString(R.string.vivi_127).equals(content.getText().toString()));

        File[] exports = new File(PathUtils.STORAGE_EXPORT).listFiles();
        // setUp starts from a reset state, so exactly one export folder is expected and returned.
        assertEquals(1, exports.length);
        return exports[0];
    }

    /** Settings' import row, then the folder "picked" in the tree picker (request 8002). */
    private Dialog importFolder(File folder) {
        settings.findViewById(R.id.data_import).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.import_saf).performClick();
        // Tapping import_saf must start a document-tree picker for a result; the test then answers
        // it in place of the user.
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Returns RESULT_OK with a tree URI for the export folder, served by
        // FolderDocumentsProvider.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.treeUri(folder)));

        Dialog summary = ShadowDialog.getLatestDialog();
        assertNotNull(summary.findViewById(R.id.import_content));
        // Waits until the summary's positive button is shown, which the test uses as the sign that
        // the import has finished.
        waitFor("the summary", () -> summary.findViewById(R.id.positive).isShown());
        return summary;
    }
}
