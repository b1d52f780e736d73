package com.peldalor.lib.tagview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;

import com.peldalor.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagContainerLayoutTest {

    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void aClickReportsTheTagsCurrentPositionAndText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TagContainerLayout tags = new TagContainerLayout(activity);
        tags.setTags(Arrays.asList("work", "home", "trip"), Arrays.asList(
                new int[]{Color.WHITE, Color.RED, Color.RED}, new int[]{Color.WHITE, Color.BLUE, Color.BLUE}));
        tags.setOnTagClickListener((position, text, color) -> clicks.add(position + " " + text));

        tags.getTagView("home").performClick();
        tags.getTagView("trip").performClick();
        assertFalse(tags.isChangePosition());

        // After a removal the tags behind it report their new place.
        tags.removeTag(0);
        tags.getTagView("home").performClick();
        assertEquals(Arrays.asList("1 home", "2 trip", "0 home"), clicks);
        assertTrue(tags.isChangePosition());
        assertEquals(Arrays.asList("home", "trip"), tags.getTags());
    }
}
