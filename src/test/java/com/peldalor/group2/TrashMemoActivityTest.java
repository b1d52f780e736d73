/*
 * Checks that a memo opened from the trash list into the read-only TrashMemoActivity can be
 * restored or deleted there, and that the trash list shrinks once the result returns. openAndDo
 * performs one full round trip. It taps a row, builds the page from the intent the trash screen
 * started, presses a toolbar button, answers the dialog and feeds the page's result back to the
 * trash activity. Each trash change therefore shows up only after that result is delivered.
 */
package com.peldalor.group2;

import static com.peldalor.group.Fixtures.click;
import static com.peldalor.group.Fixtures.left;
import static com.peldalor.group.Fixtures.right;
import static com.peldalor.group.Fixtures.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.group.Fixtures;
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

@RunWith(RobolectricTestRunner.class)
public class TrashMemoActivityTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    /** Taps a trash row, runs TrashMemoActivity with the intent it starts, and hands its result back. */
    private static void openAndDo(TrashActivity trash, int position, int button, boolean confirmLeft) {
        // Rows are ordered newest edit first, so the position picks which memo the started page
        // opens on.
        click(row(trash.findViewById(R.id.trashList), position));
        ShadowActivity.IntentForResult started = shadowOf(trash).getNextStartedActivityForResult();
        assertEquals(TrashMemoActivity.class.getName(), started.intent.getComponent().getClassName());
        TrashMemoActivity page = Robolectric.buildActivity(TrashMemoActivity.class, started.intent).setup().get();
        // Lets the page load its memo before the toolbar button is pressed.
        Fixtures.idle(500);
        click(page.findViewById(button));
        // Left answers the delete dialog and right answers the restore dialog in the calls below.
        if (confirmLeft) left(); else right();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Delivers the page's own result intent to the trash screen, which is what makes the trash
        // list drop the row.
        shadowOf(trash).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
    }

    @Test
    public void aTrashedMemoOpensReadOnlyAndIsRestoredOrDeletedFromThere() {
        int folder = AppState.defaultFolder();
        Memo newer = TrashActivityTest.trashed(folder, "newer", "2024-01-03 10:00");
        Memo older = TrashActivityTest.trashed(folder, "older", "2024-01-02 10:00");
        TrashActivity trash = Robolectric.buildActivity(TrashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TrashActivity.class)).setup().get();
        RecyclerView list = trash.findViewById(R.id.trashList);

        // Second row: the pager opens on the older memo; restore (the dialog's right button).
        openAndDo(trash, 1, R.id.toolbar_action_03, false);
        // Row 1 was the older memo. Only it is restored, and the newer one stays trashed.
        assertEquals(0, Utils.db.getMemo(older.getId()).getTrashed());
        assertEquals(1, Utils.db.getMemo(newer.getId()).getTrashed());
        assertEquals(1, list.getAdapter().getItemCount());

        // The remaining memo: delete for good (the dialog's left button).
        openAndDo(trash, 0, R.id.toolbar_action_04, true);
        assertNull(Utils.db.getMemo(newer.getId()));
        // After the delete the trash list is empty, and the memo's row is gone from the database
        // as well.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
