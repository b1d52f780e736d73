/*
 * Checks that the favourites screen lists only memos flagged favourite, newest edit first, and
 * that removing the flag through the selection bar updates both the database and the list. Three
 * memos are made; two get the flag through Fixtures.update, the third stays unflagged. A long
 * press selects a row, the selection_05 button asks for confirmation, and the dialog's left button
 * confirms. Leaving with back returns RESULT_OK.
 */
package com.peldalor.group;

import static com.peldalor.group.Fixtures.click;
import static com.peldalor.group.Fixtures.left;
import static com.peldalor.group.Fixtures.longClick;
import static com.peldalor.group.Fixtures.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupFavoriteActivityTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void listsFavouriteMemosNewestFirstAndUnfavouritesTheSelectedOne() {
        int folder = AppState.defaultFolder();
        Memo older = AppState.memo("older favourite", "2024-01-05 10:00", folder);
        older.setFavorite(1);
        // The flag takes effect only once written back through updateMemo.
        Fixtures.update(older);
        Memo newer = AppState.memo("newer favourite", "2024-03-05 10:00", folder);
        newer.setFavorite(1);
        Fixtures.update(newer);
        AppState.memo("not a favourite", "2024-04-05 10:00", folder);

        // PopMemoActivity's nav_favorite: a plain intent, request 103.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupFavoriteActivity.class);
        GroupFavoriteActivity activity = Robolectric.buildActivity(GroupFavoriteActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.groupList);
        GroupListAdapter adapter = (GroupListAdapter) list.getAdapter();
        // The unflagged memo is left out, although it is the newest.
        assertEquals(2, adapter.getItemCount());
        // Edited in March, so newer comes before older's January edit.
        assertEquals(newer.getId(), adapter.getItem(0).getId());
        assertEquals(older.getId(), adapter.getItem(1).getId());

        // Long press selects the older one; the heart button asks, its left button confirms.
        longClick(row(list, 1));
        click(activity.findViewById(R.id.selection_05));
        left();

        // Only the selected memo loses its flag; the list shrinks from 2 to 1 without reopening
        // the screen.
        assertEquals(0, Utils.db.getMemo(older.getId()).getFavorite());
        assertEquals(1, Utils.db.getAllMemoFavorite(false).size());
        assertEquals(1, adapter.getItemCount());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
