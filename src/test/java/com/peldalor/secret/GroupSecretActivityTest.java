/*
 * Runs the secret memo area end to end under Robolectric: each test seeds the database through
 * Utils.db, builds the real activities, clicks their views and checks what the secret list shows
 * and what was stored. Memos with trashed set to 2 are the ones the secret list shows, while 0
 * marks a normal memo; the memo helper writes that value directly. Clicks go through tap and
 * dialog buttons through press, which run the main looper so posted work is done before each
 * assertion. setUp gives every test the PIN 1234, the folders Home and Work and the tag shop.
 */
package com.peldalor.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TableLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.lib.tagview.TagContainerLayout;
import com.peldalor.popmemo.LoginActivity;
import com.peldalor.popmemo.LoginActivityTest;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.sqlite.table.Tag;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GroupSecretActivityTest {

    /**
     * Ids of the two folders made in setUp; tests pass them to memo and compare a moved memo's
     * folder against work.
     */
    private long home, work;

    @Before
    public void setUp() {
        AppState.reset();
        // RESULT_PASSWORD is the code the PIN screen accepts; the first test types a wrong code
        // and then this one.
        Utils.prefs.edit().putBoolean(Utils.REMOVE_ADS, true)
                .putString("RESULT_PASSWORD", "1234").putInt("loginMode", 0).commit();
        // Home is created before Work; in the folder filter and move tests, position 1 in the
        // folder dialog ends on Work.
        home = Utils.db.CreateFolder(new Folder(0, "Home", "#55A8B7", 1));
        work = Utils.db.CreateFolder(new Folder(0, "Work", "#F54D40", 2));
        Tag tag = new Tag();
        tag.setName("shop");
        tag.setColor("F54D40");
        // The only tag, so it is tag view 0 in the tag filter dialog.
        Utils.db.CreateTag(tag);
    }

    /**
     * Saves a memo with a fixed date in the given folder, then writes the tag wrapped in U+2015
     * marks (shop becomes ―shop―), with an empty string meaning no tag, sets the trash state and
     * returns the database id.
     */
    private static long memo(String note, String tag, int trashed, long folder) {
        Memo m = AppState.memo(note, "2026-01-02 10:00", folder);
        m.setTag(tag.isEmpty() ? "" : "\u2015" + tag + "\u2015");
        m.setTrashed(trashed);
        Utils.db.updateMemo(m);
        return m.getId();
    }

    /** A tap after the app's double-tap guard (300 ms) has passed. */
    private static void tap(View v) {
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        v.performClick();
        // Runs what the click posted so the next assertion sees its effect.
        ShadowLooper.idleMainLooper();
    }

    /** A dialog button; the dialog tells its listener it was dismissed through the main looper. */
    private static void press(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View item(RecyclerView list, int position) {
        // A RecyclerView has view holders only after its layout pass has run; without this idle
        // the lookup can return null and the itemView access throws.
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static GroupSecretActivity openList() {
        // Cleared before building; the PIN test sets it true and then expects a PIN request, while
        // callers of this helper read the list without answering any.
        Utils.lockState2 = false;
        GroupSecretActivity secret = Robolectric.buildActivity(GroupSecretActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return secret;
    }

    private static int shown(Activity a) {
        // The adapter's item count, i.e. the memos that pass the current search, tag and folder
        // filters.
        return ((RecyclerView) a.findViewById(R.id.groupList)).getAdapter().getItemCount();
    }

    @Test
    public void theSecretAreaAsksThePinAndOnlyTheRightCodeOpensIt() {
        // One secret memo, so once the right PIN is in, the list holds exactly one entry.
        memo("diary", "", 2, home);
        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class).setup().get();
        tap(main.findViewById(R.id.nav_lock));
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GroupSecretActivity.class.getName(), open.intent.getComponent().getClassName());

        GroupSecretActivity secret = Robolectric.buildActivity(GroupSecretActivity.class, open.intent).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(secret).getNextStartedActivityForResult();
        // 4004 is the request code the secret area gives its PIN screen; the result is routed back
        // under it below.
        assertEquals(4004, ask.requestCode);
        assertEquals(LoginActivity.MODE_LOGIN, ask.intent.getIntExtra(LoginActivity.MODE, -1));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, ask.intent).setup().get();
        // A wrong code leaves the PIN screen open; only the stored 1234 finishes it.
        LoginActivityTest.type(login, "4321");
        assertFalse(login.isFinishing());
        LoginActivityTest.type(login, "1234");
        assertTrue(login.isFinishing());

        // Separately built activities are not linked, so the PIN screen's result code and intent
        // are handed to the secret area by hand.
        shadowOf(secret).receiveResult(ask.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertFalse(secret.isFinishing());
        assertEquals(1, shown(secret));
    }

    @Test
    public void leavingThePinScreenClosesTheSecretArea() {
        Utils.lockState2 = true;
        GroupSecretActivity secret = Robolectric.buildActivity(GroupSecretActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(secret).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, ask.intent).setup().get();
        // The leave action on the PIN screen; its result makes the secret area finish.
        login.findViewById(R.id.login_action_01).performClick();

        shadowOf(secret).receiveResult(ask.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(secret.isFinishing());
    }

    @Test
    public void makingAMemoSecretMovesItFromTheMainListToTheSecretList() {
        long id = memo("bank code", "", 0, home);
        Utils.prefs.edit().putInt("default_view", 1).commit();
        Utils.currentView = -1;
        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class).setup().get();
        // A long click on the first memo selects it and brings up the selection buttons tapped
        // next.
        item(main.findViewById(R.id.memoList), 0).performLongClick();
        tap(main.findViewById(R.id.selection_05));
        press(ShadowDialog.getLatestDialog(), R.id.positive);

        // Trash value 2 marks a secret memo; getAllMemoList(0, 0) returns the main list's memos,
        // now none.
        assertEquals(2, Utils.db.getMemo(id).getTrashed());
        assertTrue(Utils.db.getAllMemoList(0, 0).isEmpty());
        assertEquals(1, shown(openList()));
    }

    @Test
    public void searchTagAndFolderFiltersNarrowTheSecretList() {
        // milk and taxes are secret, bread is tagged shop but normal, so the list starts with 2.
        memo("milk", "shop", 2, home);
        memo("taxes", "", 2, work);
        memo("bread", "shop", 0, home);
        GroupSecretActivity secret = openList();
        assertEquals(2, shown(secret));

        tap(secret.findViewById(R.id.group_search));
        EditText input = secret.findViewById(R.id.search_input);
        input.setText("milk");
        assertEquals(1, shown(secret));
        // bread matches the text but is not secret, so the search finds nothing.
        input.setText("bread");
        assertEquals(0, shown(secret));
        tap(secret.findViewById(R.id.search_close));
        assertEquals(2, shown(secret));

        tap(secret.findViewById(R.id.group_tag));
        Dialog tags = ShadowDialog.getLatestDialog();
        ((TagContainerLayout) tags.findViewById(R.id.tagContainerLayout)).getTagView(0).performClick();
        tags.findViewById(R.id.tag_andOr_frame).performClick();
        press(tags, R.id.positive);
        assertTrue(Utils.prefs.getBoolean("secretTagOperator", false));
        // Only milk is both secret and tagged shop.
        assertEquals(1, shown(secret));
        assertEquals("milk", ((GroupSecretAdapter) ((RecyclerView) secret.findViewById(R.id.groupList)).getAdapter()).getItem(0).getNote());

        tap(secret.findViewById(R.id.group_folder));
        Dialog folders = ShadowDialog.getLatestDialog();
        GridView grid = folders.findViewById(R.id.dialog_grid);
        // performItemClick needs a view, so the adapter builds one for position 1, the Work
        // folder.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        press(folders, R.id.positive);
        // Choosing a folder drops the tag filter; with it kept, taxes, which has no tag, could not
        // be shown.
        assertFalse(secret.findViewById(R.id.group_tag).isSelected());
        assertEquals(1, shown(secret));
        assertEquals("taxes", ((GroupSecretAdapter) ((RecyclerView) secret.findViewById(R.id.groupList)).getAdapter()).getItem(0).getNote());
    }

    @Test
    public void selectedSecretMemosGetAColourAPinAndAnotherFolder() {
        long a = memo("one", "", 2, home);
        long b = memo("two", "", 2, home);
        GroupSecretActivity secret = openList();
        RecyclerView list = secret.findViewById(R.id.groupList);

        item(list, 0).performLongClick();
        // Both memos get the colour below, so this button widens the selection from the
        // long-clicked memo to both.
        tap(secret.findViewById(R.id.selection_01));
        tap(secret.findViewById(R.id.selection_03));
        Dialog colours = ShadowDialog.getLatestDialog();
        // First row, second swatch of the colour table; its tag holds the colour string that ends
        // up on the memos.
        ImageView swatch = (ImageView) ((ViewGroup) ((TableLayout) colours.findViewById(R.id.colorPicker_table)).getChildAt(0)).getChildAt(1);
        String colour = swatch.getTag().toString();
        // The picked swatch must differ from COLOR_00C; the checks below compare against the
        // swatch's own tag.
        assertNotEquals(Utils.COLOR_00C, colour);
        swatch.performClick();
        press(colours, R.id.positive);
        assertEquals(colour, Utils.db.getMemo(a).getBgColor());
        assertEquals(colour, Utils.db.getMemo(b).getBgColor());

        // Read before pinning; the folder check at the end uses this id after two more long clicks
        // at position 0.
        long first = ((GroupSecretAdapter) list.getAdapter()).getItem(0).getId();
        item(list, 0).performLongClick();
        tap(secret.findViewById(R.id.selection_04));
        press(ShadowDialog.getLatestDialog(), R.id.positive);
        assertEquals(1, Utils.db.getMemo(first).getPinned());

        item(list, 0).performLongClick();
        tap(secret.findViewById(R.id.selection_02));
        Dialog move = ShadowDialog.getLatestDialog();
        // Position 1 of the folder list is Work, the folder the memo must end in.
        item(move.findViewById(R.id.dialog_list), 1).performClick();
        press(move, R.id.positive);
        assertEquals(work, Utils.db.getMemoFolder(first).getId());
    }

    @Test
    public void aSecretMemoCanBeMadeNormalAgainOrDeleted() {
        Utils.prefs.edit().putBoolean("note_delete", true).commit();
        memo("one", "", 2, home);
        memo("two", "", 2, home);
        GroupSecretActivity secret = openList();
        RecyclerView list = secret.findViewById(R.id.groupList);

        long normal = ((GroupSecretAdapter) list.getAdapter()).getItem(0).getId();
        item(list, 0).performLongClick();
        tap(secret.findViewById(R.id.selection_05));
        // In the secret list the same selection_05 dialog's negative button turns the memo back
        // into a normal one, trash value 0, and it leaves the list.
        press(ShadowDialog.getLatestDialog(), R.id.negative);
        assertEquals(0, Utils.db.getMemo(normal).getTrashed());
        assertEquals(1, shown(secret));

        long gone = ((GroupSecretAdapter) list.getAdapter()).getItem(0).getId();
        item(list, 0).performLongClick();
        tap(secret.findViewById(R.id.selection_06));
        // selection_06 with negative deletes the memo outright, so getMemo returns null.
        press(ShadowDialog.getLatestDialog(), R.id.negative);
        assertNull(Utils.db.getMemo(gone));
        assertEquals(0, shown(secret));

        // Leaving with back after these changes puts isUpdateView into the result intent.
        secret.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(secret).getResultIntent().getBooleanExtra("isUpdateView", false));
    }
}
