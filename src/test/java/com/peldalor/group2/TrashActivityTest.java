/*
 * Drives the trash screen's menu on four trashed memos: restoring one that has a reminder,
 * deleting for good one whose html names a photo and a recording, and emptying the rest.
 * Confirmation dialogs are answered with Fixtures.right for restore and Fixtures.left for delete.
 * The trashed and file helpers are package-visible, and TrashMemoActivityTest reuses trashed.
 */
package com.peldalor.group2;

import static com.peldalor.group.Fixtures.click;
import static com.peldalor.group.Fixtures.left;
import static com.peldalor.group.Fixtures.right;
import static com.peldalor.group.Fixtures.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.group.Fixtures;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class TrashActivityTest {

    /**
     * Default folder id, read again after each reset so it matches the fresh database.
     */
    private int folder;

    @Before
    public void setUp() {
        AppState.reset();
        folder = AppState.defaultFolder();
    }

    /**
     * Saves a memo, sets its trashed flag to 1 and stores it again. The row returned by
     * Fixtures.update is the one later asserts compare ids with.
     */
    static Memo trashed(int folder, String text, String edited) {
        Memo memo = AppState.memo(text, edited, folder);
        memo.setTrashed(1);
        return Fixtures.update(memo);
    }

    /**
     * Writes three bytes so a real file exists at the path, which the permanent delete later has
     * to remove. The parent directory must already exist, or the stream throws.
     */
    static File file(String path) throws IOException {
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    /**
     * Opens the toolbar menu and clicks the given item in the newest dialog, so the menu must be
     * the most recently shown dialog.
     */
    private static void menu(Activity activity, int item) {
        click(activity.findViewById(R.id.toolbar_menu));
        click(ShadowDialog.getLatestDialog().findViewById(item));
    }

    @Test
    public void restoresDeletesAndEmptiesTrashedMemosThroughItsMenu() throws IOException {
        AppState.memo("kept", "2024-01-01 10:00", folder);
        Memo reminded = trashed(folder, "dentist", "2024-01-05 10:00");
        // A reminder far in the future, so restoring the memo has an alarm to schedule again. The
        // second update stores it.
        reminded.setReminder("2099-05-01 09:00");
        reminded = Fixtures.update(reminded);
        Memo withFiles = trashed(folder, "", "2024-01-04 10:00");
        File photo = file(PathUtils.DIRECTORY_PHOTO + "t1.jpg");
        File audio = file(PathUtils.DIRECTORY_AUDIO + "t1.m4a");
        // The html names both files so the permanent delete can find and remove them alongside the
        // row.
        withFiles.setHtml("\u3014rec\u3015t1.m4a\u3014\u2235\u3015\u3014img\u3015t1.jpg");
        withFiles = Fixtures.update(withFiles);
        Memo third = trashed(folder, "old list", "2024-01-03 10:00");
        Memo fourth = trashed(folder, "old note", "2024-01-02 10:00");

        // PopMemoActivity's nav_trash: a plain intent, request 109.
        TrashActivity activity = Robolectric.buildActivity(TrashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TrashActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.trashList);
        TrashAdapter adapter = (TrashAdapter) list.getAdapter();
        assertEquals(4, adapter.getItemCount());
        // Rows are ordered newest edit first: reminded (01-05), withFiles (01-04), third (01-03),
        // fourth (01-02).
        assertEquals(reminded.getId(), adapter.getItem(0).getId());

        // Menu "Select", tap the first memo, restore it: back in the lists, its alarm set again.
        menu(activity, R.id.menu_item_03);
        click(row(list, 0));
        click(activity.findViewById(R.id.selection_02));
        // In this dialog the right button confirms the restore.
        right();
        assertEquals(0, Utils.db.getMemo(reminded.getId()).getTrashed());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Restoring schedules exactly one alarm; none existed before, because the memo was created
        // already trashed.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(reminded.getId(),
                shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getRequestCode());
        // Four trashed memos minus the restored one leaves 3 rows.
        assertEquals(3, adapter.getItemCount());

        // Delete the memo with a photo and a recording for good: row and files gone.
        menu(activity, R.id.menu_item_03);
        // With reminded gone, row 0 is now withFiles.
        click(row(list, 0));
        click(activity.findViewById(R.id.selection_06));
        // In this dialog the left button confirms the permanent delete.
        left();
        assertNull(Utils.db.getMemo(withFiles.getId()));
        assertFalse(photo.exists());
        assertFalse(audio.exists());

        // Empty the trash.
        menu(activity, R.id.menu_item_02);
        left();
        assertNull(Utils.db.getMemo(third.getId()));
        assertNull(Utils.db.getMemo(fourth.getId()));
        assertEquals(0, Utils.db.getAllMemoTrashedCount());
        assertEquals(0, adapter.getItemCount());
        // Only "kept" and the restored "dentist" memo remain.
        assertEquals(2, Utils.db.getAllMemoCount());

        click(activity.findViewById(R.id.toolbar_close));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The close result carries isUpdateView set to true, telling the caller to refresh its
        // lists.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isUpdateView", false));
    }
}
