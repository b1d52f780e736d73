package com.peldalor.group;

import static com.peldalor.group.Fixtures.click;
import static com.peldalor.group.Fixtures.row;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.flyco.tablayout.CommonTabLayout;
import com.peldalor.AppState;
import com.peldalor.lib.zzhorizontalprogressbar.ZzHorizontalProgressBar;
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
public class GroupTodoActivityTest {

    @Before
    public void setUp() {
        AppState.reset();
        // nav_checkbox is offered to premium users only.
        Utils.prefs.edit().putBoolean(Utils.REMOVE_ADS, true).commit();
    }

    /**
     * Builds a memo with empty text through AppState.memo and gives it html that starts with the
     * checklist marker followed by the given items. It stores the memo with Fixtures.update so the
     * activity loads it from the database like any saved memo.
     */
    private static Memo checklist(String edited, int folder, String items) {
        Memo memo = AppState.memo("", edited, folder);
        memo.setHtml("\u3014che\u3015" + items);
        return Fixtures.update(memo);
    }

    @Test
    public void listsChecklistMemosOfTheSavedTabWithTheirProgress() {
        int folder = AppState.defaultFolder();
        // One checked and one open item, so this row should read 50%. Its later edit time puts it
        // in row 0.
        checklist("2001-01-02 10:00", folder, "\u3014v\u3015 milk\u3014\uff05\u3015\u3014 \u3015 eggs");
        checklist("2001-01-01 10:00", folder, "\u3014v\u3015 call\u3014\uff05\u3015\u3014v\u3015 mail");
        // A plain memo in the same folder and newer than both checklists. The item count of 2
        // below proves it is left out.
        AppState.memo("no checklist", "2001-01-03 10:00", folder);
        // Tab 3 shows every checklist; tab 0 only the last seven days.
        Utils.savePrefs("todo_tabNo", 3);

        GroupTodoActivity activity = Robolectric.buildActivity(GroupTodoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupTodoActivity.class)).setup().get();
        // Lets the list load posted by the activity run before the adapter is read.
        Fixtures.idle(500);
        RecyclerView list = activity.findViewById(R.id.groupList);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("50%", ((TextView) row(list, 0).findViewById(R.id.todo_percent)).getText().toString());
        assertEquals(50, ((ZzHorizontalProgressBar) row(list, 0).findViewById(R.id.todo_progressBar)).getProgress());
        assertEquals("100%", ((TextView) row(list, 1).findViewById(R.id.todo_percent)).getText().toString());
        // Three of the four items are done.
        assertEquals("75%", ((TextView) activity.findViewById(R.id.group_percent)).getText().toString());
        assertEquals(75, ((ZzHorizontalProgressBar) activity.findViewById(R.id.group_progressbar)).getProgress());

        // Tab 0 (the last week) has none of these old memos, and the tab is remembered.
        CommonTabLayout tabs = activity.findViewById(R.id.todo_tab);
        // The tab layout's first child holds the tab views, and its first child is tab 0. Clicking
        // it goes through the same listener as a user tap.
        click(((ViewGroup) tabs.getChildAt(0)).getChildAt(0));
        assertEquals(0, Utils.prefs.getInt("todo_tabNo", -1));
        assertEquals(0, list.getAdapter().getItemCount());
        // With no rows the overall figure drops to 0% instead of keeping the previous 75%.
        assertEquals("0%", ((TextView) activity.findViewById(R.id.group_percent)).getText().toString());
    }
}
