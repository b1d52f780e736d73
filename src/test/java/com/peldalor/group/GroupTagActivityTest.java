/*
 * Tests the tag screen, which lists memos carrying the tags passed in the intent. With tagOperator
 * unset a memo must have all of them, and with it on any one is enough. Each memo's tag field
 * wraps each tag name in U+2015 marks. A memo tagged "planet" is used to show that the tag "plan"
 * does not match it. Tapping the AND/OR switch saves the preference and refilters; tapping a tag
 * in the tag row removes it from the filter.
 */
package com.peldalor.group;

import static com.peldalor.group.Fixtures.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.lib.tagview.TagContainerLayout;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GroupTagActivityTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    private static Memo tagged(String text, String edited, int folder, String tags) {
        Memo memo = AppState.memo(text, edited, folder);
        memo.setTag(tags);
        return Fixtures.update(memo);
    }

    @Test
    public void listsMemosWithAllOrAnyOfTheTagsAsThePreferenceSays() {
        int folder = AppState.defaultFolder();
        Fixtures.tag("plan", "F54D40", 0);
        Fixtures.tag("home", "2196F3", 1);
        Memo both = tagged("both", "2024-01-03 10:00", folder, "\u2015plan\u2015home\u2015");
        Memo plan = tagged("plan only", "2024-01-02 10:00", folder, "\u2015plan\u2015");
        tagged("home only", "2024-01-01 10:00", folder, "\u2015home\u2015");
        // Never listed: "planet" must not count as "plan", in either mode.
        tagged("planet only", "2024-01-01 09:00", folder, "\u2015planet\u2015");
        AppState.memo("untagged", "2024-01-04 10:00", folder);

        // PopMemoActivity's nav_view_memo: the drawer's selected tags and their colours.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupTagActivity.class);
        intent.putStringArrayListExtra("tags", new ArrayList<>(Arrays.asList("plan", "home")));
        // Colours run parallel to the tag names, one for each, in the same order.
        intent.putStringArrayListExtra("colors", new ArrayList<>(Arrays.asList("F54D40", "2196F3")));
        GroupTagActivity activity = Robolectric.buildActivity(GroupTagActivity.class, intent).setup().get();
        GroupListAdapter adapter = (GroupListAdapter) ((RecyclerView) activity.findViewById(R.id.groupList)).getAdapter();

        // tagOperator unset: all tags.
        assertEquals(1, adapter.getItemCount());
        assertEquals(both.getId(), adapter.getItem(0).getId());

        // AND/OR switch: any tag, and the choice is kept.
        click(activity.findViewById(R.id.tag_andOr_frame));
        assertTrue(Utils.prefs.getBoolean("tagOperator", false));
        // Any tag: both, plan only and home only; the untagged and planet memos stay out.
        assertEquals(3, adapter.getItemCount());

        // Tapping "home" in the tag row drops it from the filter.
        TagContainerLayout tags = activity.findViewById(R.id.tag_container);
        click(tags.getTagView("home"));
        // With only plan left, both and plan only remain, newest edit first.
        assertEquals(2, adapter.getItemCount());
        assertEquals(both.getId(), adapter.getItem(0).getId());
        assertEquals(plan.getId(), adapter.getItem(1).getId());
    }
}
