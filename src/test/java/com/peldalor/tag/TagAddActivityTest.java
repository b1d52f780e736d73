/*
 * Exercises the TagAddActivity tag editor and checks, after each action, both the tag table and
 * one memo's tag string. setUp stores two tags, plan and home, and a memo tagged with both;
 * stored() renders the table in position order as name:colour, and memoTags() rereads the memo
 * from the database. The first test goes through add, rename with a new colour, delete and sort by
 * name, then leaves with RESULT_OK. The second shows that "   ", "plan" and "pl an" are all
 * refused, both as new tags and as a new name for home.
 */
package com.peldalor.tag;

import static com.peldalor.group.Fixtures.click;
import static com.peldalor.group.Fixtures.left;
import static com.peldalor.group.Fixtures.right;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.peldalor.AppState;
import com.peldalor.group.Fixtures;
import com.peldalor.lib.tagview.TagContainerLayout;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.sqlite.table.Tag;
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
public class TagAddActivityTest {

    private Memo memo;

    @Before
    public void setUp() {
        AppState.reset();
        Fixtures.tag("plan", "F54D40", 0);
        Fixtures.tag("home", "2196F3", 1);
        memo = AppState.memo("weekend", "2024-01-01 10:00", AppState.defaultFolder());
        memo.setTag("\u2015plan\u2015home\u2015");
        // The tag string is set on the object and written back through Fixtures.update, and the
        // returned memo replaces the field so later reads use its id.
        memo = Fixtures.update(memo);
    }

    /** PopMemoActivity's nav_add_tag: "mode" 0, request 102. */
    private static TagAddActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagAddActivity.class);
        intent.putExtra("mode", 0);
        return Robolectric.buildActivity(TagAddActivity.class, intent).setup().get();
    }

    /**
     * Clicking an existing chip selects that tag, so the next save renames it instead of adding a
     * tag.
     */
    private static void chip(Activity activity, String name) {
        click(((TagContainerLayout) activity.findViewById(R.id.tagContainerLayout)).getTagView(name));
    }

    /**
     * Types the name into tag_name and taps save: this adds a tag, or renames the tag whose chip
     * was clicked last.
     */
    private static void save(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.tag_name)).setText(name);
        click(activity.findViewById(R.id.tag_action_save));
    }

    /**
     * Lists tags in getAllTagPos order as name:colour, e.g. [plan:F54D40, home:2196F3].
     */
    private static String stored() {
        ArrayList<String> tags = new ArrayList<>();
        for (Tag tag : Utils.db.getAllTagPos()) tags.add(tag.getName() + ":" + tag.getColor());
        return tags.toString();
    }

    private String memoTags() {
        return Utils.db.getMemo(memo.getId()).getTag();
    }

    @Test
    public void addsRenamesRecoloursDeletesAndSortsTagsKeepingMemosInStep() {
        TagAddActivity activity = open();

        save(activity, "work");
        // The new tag is appended after the existing two and takes F54D40.
        assertEquals("[plan:F54D40, home:2196F3, work:F54D40]", stored());

        // Rename "home" to "zoo" and pick another colour in TagColorDialog.
        chip(activity, "home");
        ((EditText) activity.findViewById(R.id.tag_name)).setText("zoo");
        // Swatch 0 of tagColorView opens TagColorDialog; its swatch 8, confirmed with
        // tag_positive, gives the 8BC34A checked below.
        click(((TagContainerLayout) activity.findViewById(R.id.tagColorView)).getTagView(0));
        Dialog colours = ShadowDialog.getLatestDialog();
        click(((TagContainerLayout) colours.findViewById(R.id.tagContainerLayout)).getTagView(8));
        click(colours.findViewById(R.id.tag_positive));
        click(activity.findViewById(R.id.tag_action_save));
        assertEquals("[plan:F54D40, zoo:8BC34A, work:F54D40]", stored());
        // The rename also updates the memo: plan stays and home becomes zoo, in the same place.
        assertEquals("\u2015plan\u2015zoo\u2015", memoTags());

        // Delete "plan": gone from the list and from the memo.
        chip(activity, "plan");
        click(activity.findViewById(R.id.tag_action_delete));
        left();
        assertNull(Utils.db.getTagByName("plan"));
        // Deleting removes the tag row and strips it from the memo's string, leaving only zoo.
        assertEquals("\u2015zoo\u2015", memoTags());

        // Sort by name.
        click(activity.findViewById(R.id.tag_action_order));
        right();
        // Sorting by name reorders the stored positions as well as the chips shown, so work now
        // comes before zoo.
        assertEquals("[work:F54D40, zoo:8BC34A]", stored());
        assertEquals("[work, zoo]",
                ((TagContainerLayout) activity.findViewById(R.id.tagContainerLayout)).getTags().toString());

        click(activity.findViewById(R.id.tag_action_floating));
        // The floating button finishes the editor with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void refusesEmptyAndDuplicateNamesOnAddAndRename() {
        TagAddActivity activity = open();

        save(activity, "   ");
        save(activity, "plan");
        save(activity, "pl an");
        // None of the three names was added; the table still holds only the two seeded tags.
        assertEquals("[plan:F54D40, home:2196F3]", stored());

        // The home chip is selected again before each rename attempt; both are refused, and the
        // memo's tag string is unchanged.
        chip(activity, "home");
        save(activity, "plan");
        chip(activity, "home");
        save(activity, "pl an");
        assertEquals("[plan:F54D40, home:2196F3]", stored());
        assertEquals("\u2015plan\u2015home\u2015", memoTags());
    }
}
