/*
 * Checks under Robolectric how HtmlUtils turns a stored memo string into what a list card shows.
 * getSpanFromHtml flattens the memo's text blocks and checklist into one Spanned. The tests check
 * its plain text, the bold span, and that only the checked item is struck out. setListImageView
 * sets a card, a photo view and a count from the same memo. Its test first makes the photo files
 * on disk, then reuses one set of views across three memos.
 */
package com.peldalor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.peldalor.AppState;
import com.peldalor.lib.textspan.CenteredImageSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HtmlUtilsTest {

    /**
     * Two HTML text blocks, the photos a.jpg and b.jpg, one recording, and a checklist in which
     * the tickets item is expected to be struck out and the bags item is not.
     */
    private static final String MEMO = "〔txt〕<html><body><p>Hello <b>world</b></p></body></html>〔∵〕〔img〕a.jpg〔∵〕"
            + "〔che〕<html><body><p>Trip</p></body></html>―〔＄〕〔v〕 tickets〔％〕〔 〕 bags〔∵〕〔rec〕rec_20240102153000.wav〔∵〕〔img〕b.jpg";

    private Application app;

    @Before
    public void setUp() {
        app = AppState.reset();
    }

    @Test
    public void cardTextShowsTheTextAndAChecklistSummaryWithCheckedItemsStruckOut() {
        Spanned s = HtmlUtils.getSpanFromHtml(app, MEMO);
        String text = s.toString();
        // The pattern allows one or more newlines before the checklist and one or more spaces
        // after each marker, so the exact spacing is not fixed by the test.
        assertTrue(text, text.matches("Hello world\\nTrip\\n+〔v〕 +tickets\\n〔 〕 +bags"));
        int world = text.indexOf("world");
        assertEquals(1, s.getSpans(world, world + 5, StyleSpan.class).length);
        int tickets = text.indexOf("tickets");
        int bags = text.indexOf("bags");
        assertEquals(1, s.getSpans(tickets, tickets + 7, StrikethroughSpan.class).length);
        assertEquals(0, s.getSpans(bags, bags + 4, StrikethroughSpan.class).length);
        // Each item's marker is drawn as a dot.
        assertEquals(2, s.getSpans(0, s.length(), CenteredImageSpan.class).length);
    }

    @Test
    public void cardTextPutsEachTextBlockOnItsOwnLine() {
        assertEquals("One\nTwo", HtmlUtils.getSpanFromHtml(app, "〔txt〕One〔∵〕〔txt〕Two").toString());
    }

    @Test
    public void cardThumbnailCountsPhotosFirstThenAudioAndHidesWithNeither() throws Exception {
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            new FileOutputStream(PathUtils.DIRECTORY_PHOTO + name).close();
        }
        CardView card = new CardView(app);
        ImageView photo = new ImageView(app);
        TextView count = new TextView(app);

        HtmlUtils.setListImageView(MEMO, Glide.with(app), card, photo, count);
        assertEquals(View.VISIBLE, card.getVisibility());
        // Photos are counted before audio: two photos plus a recording show 2, not 3.
        assertEquals("2", count.getText().toString());

        // With no photo, the one recording is counted instead, so the card stays visible and shows
        // 1.
        HtmlUtils.setListImageView("〔txt〕x〔∵〕〔rec〕rec_20240102153000.wav", Glide.with(app), card, photo, count);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("1", count.getText().toString());

        HtmlUtils.setListImageView("〔txt〕x", Glide.with(app), card, photo, count);
        assertEquals(View.GONE, card.getVisibility());
    }
}
