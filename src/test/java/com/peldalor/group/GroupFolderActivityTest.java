/*
 * Tests the screen that lists one folder's memos and its selection actions. setUp makes the
 * default folder and Work; open starts the screen with a "folder_id" extra. The first test reaches
 * the screen the way the drawer does and checks that trashed memos and other folders' memos are
 * left out. The second runs open, pin, move, trash and delete on four memos. The row indices it
 * uses follow the list order, which changes after each step as noted inline.
 */
package com.peldalor.group;

import static com.peldalor.group.Fixtures.click;
import static com.peldalor.group.Fixtures.left;
import static com.peldalor.group.Fixtures.longClick;
import static com.peldalor.group.Fixtures.right;
import static com.peldalor.group.Fixtures.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GroupFolderActivityTest {

    /**
     * The two folder ids made in setUp; Work is created second and shows as row 1 in folder lists.
     */
    private int home;
    private int work;

    @Before
    public void setUp() {
        AppState.reset();
        home = AppState.defaultFolder();
        work = Fixtures.folder("Work", "#F54D40", 1);
    }

    /** PopMemoActivity.FolderListItemClick: "folder_id", request 103. */
    private GroupFolderActivity open(int folderId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupFolderActivity.class);
        intent.putExtra("folder_id", folderId);
        return Robolectric.buildActivity(GroupFolderActivity.class, intent).setup().get();
    }

    private static GroupFolderAdapter adapter(Activity activity) {
        return (GroupFolderAdapter) ((RecyclerView) activity.findViewById(R.id.groupList)).getAdapter();
    }

    @Test
    public void aDrawerFolderRowListsOnlyThatFoldersMemos() {
        AppState.memo("at home", "2024-01-01 10:00", home);
        Memo report = AppState.memo("report", "2024-01-02 10:00", work);
        Memo old = AppState.memo("old report", "2024-01-03 10:00", work);
        old.setTrashed(1);
        // Trashed, so it must be left out of Work's list even though it belongs to that folder.
        Fixtures.update(old);

        // The drawer's folder list: open the section, tap Work.
        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PopMemoActivity.class)).setup().get();
        click(main.findViewById(R.id.nav_folder));
        // Row 1 of the drawer's folder list is Work; row 0 is the default folder.
        click(row(main.findViewById(R.id.nav_folderList), 1));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(103, started.requestCode);
        // Builds the screen from the drawer's own intent, so it carries whatever extras the drawer
        // set.
        GroupFolderActivity activity = Robolectric.buildActivity(GroupFolderActivity.class, started.intent).setup().get();

        assertEquals("Work", ((TextView) activity.findViewById(R.id.folder_name)).getText().toString());
        // Of Work's two memos, only the untrashed report is listed.
        assertEquals(1, adapter(activity).getItemCount());
        assertEquals(report.getId(), adapter(activity).getItem(0).getId());
    }

    @Test
    public void opensPinsMovesTrashesAndDeletesMemosAndReportsTheChange() {
        Memo m1 = AppState.memo("one", "2024-01-01 10:00", home);
        Memo m2 = AppState.memo("two", "2024-02-01 10:00", home);
        Memo m3 = AppState.memo("three", "2024-03-01 10:00", home);
        Memo m4 = AppState.memo("four", "2024-04-01 10:00", home);
        GroupFolderActivity activity = open(home);
        RecyclerView list = activity.findViewById(R.id.groupList);
        GroupFolderAdapter adapter = adapter(activity);
        // Newest first: m4, m3, m2, m1.

        // Open: the editor gets the list through Utils.mMemoArray; its OK result reloads the list.
        click(row(list, 0));
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MemoAddActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(100, editor.requestCode);
        // memo_mode 1 and the position extra tell the editor which memo to show; the position
        // indexes Utils.mMemoArray, not the adapter.
        assertEquals(1, editor.intent.getIntExtra("memo_mode", -1));
        assertEquals(m4.getId(), Utils.mMemoArray.get(editor.intent.getIntExtra("position", -1)).getId());
        m4.setHtml("\u3014txt\u3015four edited");
        Fixtures.update(m4);
        // The edit is written straight to the database; RESULT_OK then makes the screen reload, so
        // the adapter shows the new html.
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, new Intent());
        assertEquals("\u3014txt\u3015four edited", adapter.getItem(0).getHtml());

        // Pin m2: it moves to the top.
        longClick(row(list, 2));
        click(activity.findViewById(R.id.selection_03));
        // The right button (R.id.positive) confirms the pin.
        right();
        assertEquals(1, Utils.db.getMemo(m2.getId()).getPinned());
        assertEquals(m2.getId(), adapter.getItem(0).getId());
        // Now m2, m4, m3, m1.

        // Move m3 to Work through the folder dialog.
        longClick(row(list, 2));
        click(activity.findViewById(R.id.selection_02));
        RecyclerView folders = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        // Row 1 of the folder dialog is Work.
        click(row(folders, 1));
        right();
        assertEquals(work, Utils.db.getMemoFolder(m3.getId()).getId());
        // Now m2, m4, m1.

        // Trash m1 (note_delete off).
        longClick(row(list, 2));
        click(activity.findViewById(R.id.selection_06));
        left();
        assertEquals(1, Utils.db.getMemo(m1.getId()).getTrashed());

        // Delete m4 for good (note_delete on).
        Utils.savePrefs("note_delete", true);
        // The list is now m2, m4, so row 1 is m4; with note_delete on, the memo row is removed
        // entirely.
        longClick(row(list, 1));
        click(activity.findViewById(R.id.selection_06));
        left();
        assertNull(Utils.db.getMemo(m4.getId()));

        // Only the pinned m2 remains, both on screen and in the database for this folder.
        assertEquals(1, adapter.getItemCount());
        assertEquals(1, Utils.db.getAllMemoListByFolder(home, false).size());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
