/*
 * Follows one search round trip: the main screen's search button opens SearchActivity, a typed
 * query filters memos and highlights the match, a hit opens the editor, and the saved change
 * reaches the main list. Each activity is a separate Robolectric instance. The test reads the
 * intent each one starts from its shadow, builds the next activity from that intent and delivers
 * results with receiveResult. The order of these calls therefore has to follow the real flow of
 * started activities and returned results.
 */
package com.peldalor.group2;

import static com.peldalor.group.Fixtures.click;
import static com.peldalor.group.Fixtures.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.group.Fixtures;
import com.peldalor.list.ListMemoAdapter;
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

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    /**
     * Scans the main list adapter's items for a Memo with the given id and returns its note. Items
     * that are not Memo objects are skipped, and the method returns null when no item matches.
     */
    private static String mainListNote(PopMemoActivity main, int memoId) {
        ListMemoAdapter adapter = (ListMemoAdapter) ((RecyclerView) main.findViewById(R.id.memoList)).getAdapter();
        for (Object item : adapter.getItems()) {
            if (item instanceof Memo && ((Memo) item).getId() == memoId) return ((Memo) item).getNote();
        }
        return null;
    }

    @Test
    public void findsMemosByTextMarksTheHitsAndAnEditShowsInTheMainList() {
        int folder = AppState.defaultFolder();
        Memo milk = AppState.memo("buy milk and bread", "2024-01-02 10:00", folder);
        AppState.memo("call the bank", "2024-01-03 10:00", folder);
        // Also contains "milk" but is trashed, so the single search hit below proves the search
        // skips trashed memos.
        Memo gone = AppState.memo("spilt milk", "2024-01-04 10:00", folder);
        gone.setTrashed(1);
        Fixtures.update(gone);

        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PopMemoActivity.class)).setup().get();
        click(main.findViewById(R.id.nav_search));
        ShadowActivity.IntentForResult toSearch = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), toSearch.intent.getComponent().getClassName());
        // The main screen must start search for a result under request code 205. The result is
        // handed back under that same intent further down.
        assertEquals(205, toSearch.requestCode);

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, toSearch.intent).setup().get();
        RecyclerView list = search.findViewById(R.id.searchList);
        ((EditText) search.findViewById(R.id.search_input)).setText("MILK");
        assertEquals(1, list.getAdapter().getItemCount());
        CharSequence shown = ((TextView) row(list, 0).findViewById(R.id.trash_note)).getText();
        ForegroundColorSpan[] hits = ((Spanned) shown).getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(1, hits.length);
        // The highlight span starts where "milk" begins in the note: "buy " is four characters, so
        // the span starts at offset 4.
        assertEquals("buy milk and bread".indexOf("milk"), ((Spanned) shown).getSpanStart(hits[0]));

        // Open the hit; the editor saves a change and reports it.
        click(row(list, 0));
        ShadowActivity.IntentForResult toEditor = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(MemoAddActivity.class.getName(), toEditor.intent.getComponent().getClassName());
        // The editor intent carries a position into Utils.mMemoArray rather than a memo id. The
        // entry at that position must be the memo that was hit.
        assertEquals(milk.getId(), Utils.mMemoArray.get(toEditor.intent.getIntExtra("position", -1)).getId());
        // The edit is written to the database here. RESULT_OK is then returned to search the way
        // the editor reports a save.
        milk.setHtml("\u3014txt\u3015buy oat milk");
        milk.setNote("buy oat milk");
        Fixtures.update(milk);
        shadowOf(search).receiveResult(toEditor.intent, Activity.RESULT_OK, new Intent());

        click(search.findViewById(R.id.search_close));
        // Closing search finishes it and passes RESULT_OK on to the main screen, because an edit
        // was reported while it was open.
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The main list still shows the old note, so it only refreshes when search's result
        // arrives.
        assertEquals("buy milk and bread", mainListNote(main, milk.getId()));
        shadowOf(main).receiveResult(toSearch.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // Runs the reload that delivering the result queued, so the next read sees the new note.
        Fixtures.idle(0);

        assertEquals("buy oat milk", mainListNote(main, milk.getId()));
    }
}
