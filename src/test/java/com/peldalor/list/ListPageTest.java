/*
 * Checks the main memo list under Robolectric on a fixed screen size, so the same rows are laid
 * out in every run. setUp seeds folder 1 with four memos, pins alpha and gives charlie an image
 * and a recording. Their dates put bravo and charlie in one month and alpha and delta in others.
 * The first test reads sections, tiles and the menu drawer options. The second drives the
 * selection bar through move, colour, pin, secret and delete, checking the database after each;
 * MainScreen's helpers launch, click, go back and read the next started activity.
 */
package com.peldalor.list;

import static com.peldalor.popmemo.MainScreen.back;
import static com.peldalor.popmemo.MainScreen.click;
import static com.peldalor.popmemo.MainScreen.launch;
import static com.peldalor.AppState.memo;
import static com.peldalor.popmemo.MainScreen.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.lib.indicatorseekbar.IndicatorSeekBar;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.MainScreen;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ListPageTest {

    private Memo a, b, c, d;

    @Before
    public void setUp() {
        MainScreen.reset();
        Utils.db.CreateFolder(new Folder(1, "Memo", "#55A8B7", 0));
        a = memo("alpha", "2020-01-05 10:00", 1);
        b = memo("bravo", "2020-03-10 10:00", 1);
        c = memo("charlie", "2020-03-01 10:00", 1);
        d = memo("delta", "2019-12-20 10:00", 1);
        a.setPinned(1);
        Utils.db.updateMemo(a);
        // Appends separator-joined image and recording entries to charlie's stored html; the list
        // shows them as the two tiles checked below.
        c.setHtml(c.getHtml() + "\u3014\u2235\u3015\u3014img\u3015c.jpg\u3014\u2235\u3015\u3014rec\u3015c.m4a");
        Utils.db.updateMemo(c);
        // Stored before launch, so the activity reads it when it starts.
        Utils.savePrefs("default_view", 1);
    }

    /** The list page stays static; later tests start as a new process would. */
    @After
    public void tearDown() {
        Utils.currentView = -1;
    }

    private static View row(PopMemoActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.memoList);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // position must be on screen or itemView throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String note(PopMemoActivity main, int position) {
        return ((TextView) row(main, position).findViewById(R.id.list_note)).getText().toString();
    }

    @Test
    public void memosShowInPinnedAndMonthSectionsOpenOnTapAndFollowTheMenuOptions() {
        PopMemoActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.listView).getVisibility());

        String[] notes = {"alpha", "bravo", "charlie", "delta"};
        // Pinned alpha comes first, then the rest newest first: bravo, charlie, delta.
        for (int i = 0; i < 4; i++) assertEquals(notes[i], note(main, i));
        // Headers open the pinned section, March 2020 and December 2019; the first is drawn pinned.
        assertEquals(View.INVISIBLE, row(main, 0).findViewById(R.id.list_header).getVisibility());
        TextView header1 = row(main, 1).findViewById(R.id.list_header_date);
        assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.list_header).getVisibility());
        assertEquals(DateUtils.format("2020", "03"), header1.getText().toString());
        // bravo and charlie share a month, so row 1's header counts 2 and row 2 has none (GONE),
        // while delta opens its own section on row 3.
        assertEquals("2", ((TextView) row(main, 1).findViewById(R.id.list_header_count)).getText().toString());
        assertEquals(View.GONE, row(main, 2).findViewById(R.id.list_header).getVisibility());
        assertEquals(View.VISIBLE, row(main, 3).findViewById(R.id.list_header).getVisibility());
        ListMemoAdapter adapter = (ListMemoAdapter) ((RecyclerView) main.findViewById(R.id.memoList)).getAdapter();
        // The adapter builds the header for position 0 on request; its label is the pinned-section
        // string.
        View pinned = adapter.getPinnedHeaderView(0);
        assertEquals(main.getString(R.string.memo_127), ((TextView) pinned.findViewById(R.id.list_header_date)).getText().toString());

        // A memo's photo and recording show as tiles; a tap on one opens the memo.
        RecyclerView tiles = row(main, 2).findViewById(R.id.list_photo_recycler);
        assertEquals(View.VISIBLE, tiles.getVisibility());
        // Two tiles: the photo, then the recording, which shows its playing time.
        assertEquals(2, tiles.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tiles.getChildAt(1).findViewById(R.id.n_audio_time).getVisibility());
        click(tiles.getChildAt(0));
        ShadowActivity.IntentForResult open = next(main);
        assertEquals(MemoAddActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(1, open.intent.getIntExtra("memo_mode", 0));
        // The position extra indexes Utils.mMemoArray, which the next line checks holds charlie at
        // 2.
        assertEquals(2, open.intent.getIntExtra("position", -1));
        assertEquals(c.getId(), Utils.mMemoArray.get(2).getId());

        // Oldest first, unpinned, 3 lines: applied when the menu drawer closes.
        click(main, R.id.action_menu);
        main.findViewById(R.id.radio_04).performClick();
        click(main, R.id.check_02);
        IndicatorSeekBar lines = main.findViewById(R.id.lines_seekBar);
        // Press and release at x 0 move the lines seekbar to its lowest value, 3.
        lines.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, lines.getHeight() / 2f, 0));
        lines.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, lines.getHeight() / 2f, 0));
        // Still the default 4: nothing is stored until the drawer closes.
        assertEquals(4, Utils.prefs.getInt("listMaxLines", 4));
        back(main);
        // After closing, listOrder is 0 and listMaxLines is 3, and the order ignores pinning:
        // delta, alpha, charlie, bravo.
        assertEquals(0, Utils.prefs.getInt("listOrder", 1));
        assertEquals(3, Utils.prefs.getInt("listMaxLines", 4));
        String[] oldest = {"delta", "alpha", "charlie", "bravo"};
        for (int i = 0; i < 4; i++) assertEquals(oldest[i], note(main, i));
        assertEquals(3, ((TextView) row(main, 0).findViewById(R.id.list_note)).getMaxLines());

        // Simple rows.
        click(main, R.id.action_menu);
        click(main, R.id.check_01);
        back(main);
        // row 0 is read after the drawer closes, so the card view shows the new row layout is
        // applied.
        assertNotNull(row(main, 0).findViewById(R.id.list_cardView));
    }

    @Test
    public void selectedMemosAreMovedColouredPinnedHiddenAndDeleted() {
        // Both are stored before launch; the secret step below relies on them.
        Utils.savePrefs(Utils.REMOVE_ADS, true);
        Utils.savePrefs("RESULT_PASSWORD", "1234");
        // A second folder, which appears at position 1 in the move dialog.
        Utils.db.CreateFolder(new Folder(2, "Work", "#FF7473", 1));
        PopMemoActivity main = launch();
        TextView title = main.findViewById(R.id.selection_title);

        // A long press selects; select all takes every row.
        row(main, 1).performLongClick();
        assertEquals("1", title.getText().toString());
        // With a selection active, a tap toggles a row instead of opening it: the count goes from
        // 1 to 2, and select all makes it 4.
        click(row(main, 2));
        assertEquals("2", title.getText().toString());
        click(main, R.id.selection_01);
        assertEquals("4", title.getText().toString());

        // Move to a folder.
        click(main, R.id.selection_02);
        Dialog folders = ShadowDialog.getLatestDialog();
        // Child 1 of the folder list is Work; the move covers all four selected memos, checked
        // here on delta.
        click(((RecyclerView) folders.findViewById(R.id.dialog_list)).getChildAt(1));
        click(folders.findViewById(R.id.positive));
        assertEquals("Work", Utils.db.getMemoFolder(d.getId()).getName());
        // Moving also stores a non-empty SAVE_TIME.
        assertTrue(!Utils.prefs.getString("SAVE_TIME", "").isEmpty());

        // Background colour of one memo.
        row(main, 3).performLongClick();
        click(main, R.id.selection_03);
        Dialog colours = ShadowDialog.getLatestDialog();
        TableRow swatches = (TableRow) ((TableLayout) colours.findViewById(R.id.colorPicker_table)).getChildAt(0);
        click(swatches.getChildAt(1));
        click(colours.findViewById(R.id.positive));
        // Each swatch carries its colour name as its tag, and that tag is what the memo stores.
        String colour = swatches.getChildAt(1).getTag().toString();
        assertEquals(colour, Utils.db.getMemo(d.getId()).getBgColor());

        // Pin.
        row(main, 3).performLongClick();
        click(main, R.id.selection_04);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
        assertEquals(1, Utils.db.getMemo(d.getId()).getPinned());

        // Secret (premium, with a password): the memo leaves the list.
        row(main, 0).performLongClick();
        click(main, R.id.selection_05);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
        assertEquals(2, Utils.db.getMemo(a.getId()).getTrashed());
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.memoList)).getAdapter().getItemCount());

        // Delete goes to the trash, or for good when note_delete is on.
        row(main, 0).performLongClick();
        // Row 0 is now delta. Here the negative button carries out the delete: with note_delete
        // off, delta stays in the database with trashed set to 1.
        click(main, R.id.selection_06);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.negative));
        assertEquals(1, Utils.db.getMemo(d.getId()).getTrashed());
        Utils.savePrefs("note_delete", true);
        row(main, 0).performLongClick();
        click(main, R.id.selection_06);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.negative));
        // With note_delete on, bravo, now row 0, is removed from the database outright, leaving
        // charlie as the only row.
        assertNull(Utils.db.getMemo(b.getId()));
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.memoList)).getAdapter().getItemCount());
    }
}
