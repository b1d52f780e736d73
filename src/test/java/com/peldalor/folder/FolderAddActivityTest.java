/*
 * Exercises the folder editor screen: it adds, renames, recolours, sets default, reorders by drag
 * and deletes folders, and checks the refusal rules. open starts FolderAddActivity in mode 0, and
 * save types a name and taps save. names reads folder names back from the database in
 * getAllFolderPos order, which serves as the order shown after a reorder. drag feeds the list a
 * press, twenty small moves and a release on a row's handle, laying out the window after each move
 * so the list can react while the finger moves.
 */
package com.peldalor.folder;

import static com.peldalor.group.Fixtures.click;
import static com.peldalor.group.Fixtures.left;
import static com.peldalor.group.Fixtures.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.group.Fixtures;
import com.peldalor.lib.colorpickerview.ColorPickerView;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FolderAddActivityTest {

    /**
     * Id of the default folder made by AppState, which the second test expects to survive a delete
     * attempt.
     */
    private int home;

    @Before
    public void setUp() {
        AppState.reset();
        home = AppState.defaultFolder();
    }

    /** PopMemoActivity's nav_add_folder: "mode" 0, request 101. */
    private FolderAddActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderAddActivity.class);
        intent.putExtra("mode", 0);
        return Robolectric.buildActivity(FolderAddActivity.class, intent).setup().get();
    }

    private static void save(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.folder_name)).setText(name);
        click(activity.findViewById(R.id.folder_action_save));
    }

    private static ArrayList<String> names() {
        ArrayList<String> names = new ArrayList<>();
        for (Folder folder : Utils.db.getAllFolderPos()) names.add(folder.getName());
        return names;
    }

    /** Presses the row's drag handle and moves the finger by dy pixels, a little at a time. */
    private static void drag(RecyclerView list, int position, int dy) {
        View handle = row(list, position).findViewById(R.id.folder_item_order);
        Rect at = new Rect();
        // Turns the handle's bounds into the list's coordinates, so the touch lands on the handle
        // and not elsewhere in the row.
        handle.getDrawingRect(at);
        list.offsetDescendantRectToMyCoords(handle, at);
        float x = at.centerX();
        float y = at.centerY();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves in 20 steps 16 ms apart; with dy = -250, step 10 is at y - 125 and step 20 at y -
        // 250.
        for (int step = 1; step <= 20; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 16, MotionEvent.ACTION_MOVE, x, y + dy * step / 20f, 0));
            Fixtures.layout(list);
        }
        // Releases 400 ms after the press, at the final offset y + dy.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y + dy, 0));
        Fixtures.layout(list);
    }

    @Test
    public void addsRenamesRecoloursMakesDefaultReordersAndDeletesFolders() {
        // Work sits at position 1, after the default folder at 0.
        int work = Fixtures.folder("Work", "#F54D40", 1);
        Memo report = AppState.memo("report", "2024-01-02 10:00", work);
        FolderAddActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.folder_list);

        // Add: goes last, in the editor's starting colour.
        save(activity, "Ideas");
        // Index 2 is the third folder by position, after the default folder and Work, so a new
        // folder is added last.
        Folder ideas = Utils.db.getAllFolderPos().get(2);
        assertEquals("Ideas", ideas.getName());
        assertEquals("#55A8B7", ideas.getColor());

        // Rename, recolour through the colour picker and make default.
        click(row(list, 2));
        ((EditText) activity.findViewById(R.id.folder_name)).setText("Plans");
        click(activity.findViewById(R.id.folder_icon));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ColorPickerView) picker.findViewById(R.id.colorPickerView)).setColor(0xFF8BC34A, true);
        click(picker.findViewById(R.id.folder_positive));
        click(activity.findViewById(R.id.folder_default));
        click(activity.findViewById(R.id.folder_action_save));
        Folder plans = Utils.db.getFolder(ideas.getId());
        assertEquals("Plans", plans.getName());
        assertEquals("#8BC34A", plans.getColor());
        assertEquals(plans.getId(), Utils.getDefaultFolderId());

        // Reorder: drag Plans by its handle above Memo and Work.
        int rowHeight = row(list, 0).getHeight();
        // Moving by minus two and a half rows takes Plans from row 2 to above row 0; a row height
        // of 100 gives dy = -250.
        drag(list, 2, -2 * rowHeight - rowHeight / 2);
        assertEquals("[Plans, Memo, Work]", names().toString());

        // Delete Work (now row 2): its memo moves to the default folder, Plans.
        click(row(list, 2));
        click(activity.findViewById(R.id.folder_action_delete));
        // The left button (R.id.negative) confirms the delete.
        left();
        assertEquals("[Plans, Memo]", names().toString());
        // The memo of the deleted Work folder now belongs to Plans, the current default.
        assertEquals(plans.getId(), Utils.db.getMemoFolder(report.getId()).getId());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        // Leaving with back finishes the screen with RESULT_OK, whatever was changed.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void refusesAnEmptyNameAFolderLikeAnotherAndDeletingTheDefault() {
        // Work's colour #55A8B7 is the same as the editor's starting colour, so typing "Work"
        // alone matches it fully.
        Fixtures.folder("Work", "#55A8B7", 1);
        FolderAddActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.folder_list);

        // A name of only spaces is refused: the count stays at 2.
        save(activity, "   ");
        assertEquals(2, Utils.db.getAllFolderCount());
        // Same name, colour and default state as Work: refused.
        save(activity, "Work");
        assertEquals(2, Utils.db.getAllFolderCount());
        // Same name in another colour is a different folder.
        click(activity.findViewById(R.id.folder_icon));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ColorPickerView) picker.findViewById(R.id.colorPickerView)).setColor(0xFFF54D40, true);
        click(picker.findViewById(R.id.folder_positive));
        save(activity, "Work");
        // The red "Work" is accepted as a third folder.
        assertEquals(3, Utils.db.getAllFolderCount());

        // The default folder (row 0) is never deleted.
        click(row(list, 0));
        click(activity.findViewById(R.id.folder_action_delete));
        // Deleting the default folder shows a notice instead of removing it.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertNotNull(notice);
        click(notice.findViewById(R.id.positive));
        assertEquals(3, Utils.db.getAllFolderCount());
        // The default folder is still found under its original id.
        assertEquals(home, Utils.db.getFolder(home).getId());
    }
}
