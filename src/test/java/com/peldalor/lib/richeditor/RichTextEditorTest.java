/*
 * Drives the memo editor screen end to end under Robolectric. Each test builds MemoAddActivity for
 * a new memo and edits it through toolbar buttons, dialogs and RichTextEditor calls. It then saves
 * with the check button, rebuilds the activity read-only on the stored memo and checks what came
 * back. The static helpers share the main looper clock, so every click advances it and lets posted
 * work run. save() and start(1) depend on Utils.mMemoArray holding the saved memo at index 0.
 */
package com.peldalor.lib.richeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.peldalor.AppState;
import com.peldalor.lib.are.AREditText;
import com.peldalor.lib.are.spans.AreFontSizeSpan;
import com.peldalor.lib.are.spans.AreUrlSpan;
import com.peldalor.lib.are.spans.ListBulletSpan;
import com.peldalor.lib.are.spans.ListNumberSpan;
import com.peldalor.lib.audiorecorder.AudioPlayback;
import com.peldalor.lib.checklistview.models.CheckListView;
import com.peldalor.lib.checklistview.models.CheckListViewItem;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RichTextEditorTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then, delayed ones
     * included, so posted and postDelayed work settles without real waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Idles 400 ms before the click so delayed work from the previous step has run, and 10 ms
     * after so tasks the click posts have run before the caller checks results.
     */
    static void click(View v) {
        idle(400);
        v.performClick();
        idle(10);
    }

    /** New memo (mode 0), or the memo at position 0 of Utils.mMemoArray shown read-only (mode 1). */
    static MemoAddActivity start(int mode) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MemoAddActivity.class);
        i.putExtra("memo_mode", mode);
        // setup() takes the activity through create, start, resume and visible, so views are
        // measured and laid out; the 500 ms idle then lets posted loading finish.
        MemoAddActivity a = Robolectric.buildActivity(MemoAddActivity.class, i).setup().get();
        idle(500);
        return a;
    }

    static RichTextEditor editor(Activity a) {
        // The pager page of the first memo carries the tag "0_editor"; findViewWithTag returns
        // null if that page has not been built.
        return a.findViewById(R.id.memo_pager).findViewWithTag("0_editor");
    }

    /** Saves through the check button and returns the one stored memo, put back for a reload. */
    static Memo save(Activity a) {
        click(a.findViewById(R.id.toolbar_action_01));
        // Assumes the database holds just the memo being saved; get(0) throws if the save stored
        // nothing.
        Memo m = Utils.db.getAllMemoList(0, 0).get(0);
        // Replacing the shared list's contents makes a following start(1) open this memo, since
        // read-only mode reads position 0.
        Utils.mMemoArray.clear();
        Utils.mMemoArray.add(m);
        return m;
    }

    static View button(View toolbar, int label) {
        ArrayList<View> found = new ArrayList<>();
        // With FIND_VIEWS_WITH_CONTENT_DESCRIPTION the match is on content description,
        // case-insensitive and by substring, so a label contained in another button's description
        // can match that button too; only the first match is used and get(0) throws when none
        // matches.
        toolbar.findViewsWithText(found, toolbar.getContext().getString(label), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    static void select(AREditText edit, String word) {
        // Uses only the first occurrence, so the test text keeps every selected word unique; the
        // word must be present.
        int start = edit.getText().toString().indexOf(word);
        edit.setSelection(start, start + word.length());
    }

    /** The span of kind covering the whole of word, or null. */
    static <T> T span(Spanned s, String word, Class<T> kind) {
        int start = s.toString().indexOf(word);
        // getSpans returns every span that overlaps the range, so the check below keeps one that
        // starts at or before the word and ends at or after it; a span covering only part of the
        // word is skipped.
        for (T span : s.getSpans(start, start + word.length(), kind)) {
            if (s.getSpanStart(span) <= start && s.getSpanEnd(span) >= start + word.length()) return span;
        }
        return null;
    }

    static void touch(View v, int action, float x) {
        // The event lands at the view's vertical centre at the given x; recycle returns it to the
        // pool once dispatched.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void stylesOnASelectionSurviveSaveToMemoHtmlAndReload() {
        MemoAddActivity a = start(0);
        RichTextEditor editor = editor(a);
        View bar = a.findViewById(R.id.memo_editor_bar);
        AREditText edit = editor.getFirstEdit();
        edit.requestFocus();
        // Each styled word occurs once so select() finds it, and the later lines give separate
        // paragraphs for alignment and the two list kinds.
        edit.setText("Bold Ital Undr Strk Big Red Link\nCentered\nitem one\nitem two\nfirst\nsecond");

        int[] styles = {R.string.r_bold, R.string.r_italic, R.string.r_underline, R.string.r_strikethrough};
        String[] words = {"Bold", "Ital", "Undr", "Strk"};
        for (int i = 0; i < words.length; i++) {
            select(edit, words[i]);
            click(button(bar, styles[i]));
        }
        select(edit, "Big");
        click(button(bar, R.string.r_font_size));
        View seek = a.findViewById(R.id.fontSize_seekbar);
        idle(100);
        // A zero width would mean the seekbar was never laid out, and the touches below would land
        // at x = -1.
        assertTrue(seek.getWidth() > 0);
        // Press and release at the far right end of the seekbar; the html check below expects 22px
        // from it.
        touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() - 1);
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() - 1);
        select(edit, "Red");
        click(button(bar, R.string.r_font_color));
        // The palette row: default colour, divider, then the palette, red first.
        ViewGroup palette = (ViewGroup) ((ViewGroup) a.findViewById(R.id.memo_textcolor_bar)).getChildAt(0);
        click(palette.getChildAt(2));
        select(edit, "Link");
        editor.insertLink("", "example.com");
        select(edit, "Centered");
        click(button(bar, R.string.r_align_center));
        // The selection spans both lines so each line becomes its own list item.
        select(edit, "item one\nitem two");
        click(button(bar, R.string.r_list_bullet));
        select(edit, "first\nsecond");
        click(button(bar, R.string.r_list_number));

        String html = save(a).getHtml();
        assertTrue(html, html.startsWith("〔txt〕"));
        for (String tag : new String[]{"<b>", "<i>", "<u>", "<s>", "font-size:22px", "color:#E53935",
                "<a href=\"http://example.com\">", "text-align:center", "<ul>", "<ol>"}) {
            assertTrue(tag + " in " + html, html.contains(tag));
        }

        // start(1) reloads from the memo save() put at index 0, so these spans come from parsing
        // the stored html, not from the session that made them.
        Spanned s = editor(start(1)).getFirstEdit().getText();
        assertEquals(Typeface.BOLD, span(s, "Bold", StyleSpan.class).getStyle());
        assertEquals(Typeface.ITALIC, span(s, "Ital", StyleSpan.class).getStyle());
        // Underline has to come back as its own span, not folded into a StyleSpan.
        assertNull(span(s, "Undr", StyleSpan.class));
        assertNotNull(span(s, "Undr", UnderlineSpan.class));
        assertNotNull(span(s, "Strk", StrikethroughSpan.class));
        assertEquals(22, span(s, "Big", AreFontSizeSpan.class).getSize());
        // ForegroundColorSpan keeps full ARGB, so the opaque alpha byte FF is part of the expected
        // value.
        assertEquals(0xFFE53935, span(s, "Red", ForegroundColorSpan.class).getForegroundColor());
        assertEquals("http://example.com", span(s, "Link", AreUrlSpan.class).getURL());
        assertEquals(Layout.Alignment.ALIGN_CENTER, span(s, "Centered", AlignmentSpan.class).getAlignment());
        assertNotNull(span(s, "item one", ListBulletSpan.class));
        assertNotNull(span(s, "item two", ListBulletSpan.class));
        assertNotNull(span(s, "first", ListNumberSpan.class));
        assertNotNull(span(s, "second", ListNumberSpan.class));
    }

    @Test
    public void enterAtTheStartOfABulletItemKeepsTheLineAndEnterOnAnEmptyLastItemEndsTheList() {
        MemoAddActivity a = start(0);
        AREditText edit = editor(a).getFirstEdit();
        edit.requestFocus();
        edit.setText("one\ntwo");
        select(edit, "one\ntwo");
        click(button(a.findViewById(R.id.memo_editor_bar), R.string.r_list_bullet));

        // Enter typed right before "two" at a bullet line start: the assertions expect a blank
        // line inserted above and "two" still bulleted.
        edit.getText().insert(edit.getText().toString().indexOf("two"), "\n");
        assertEquals("one\n\ntwo", edit.getText().toString());
        assertNotNull(span(edit.getText(), "two", ListBulletSpan.class));

        // The first Enter opens a new empty bullet item; the second, on that empty last item, is
        // expected to remove it and leave one trailing newline, ending the list.
        edit.getText().insert(edit.length(), "\n");
        edit.getText().insert(edit.length(), "\n");
        assertEquals("one\n\ntwo\n", edit.getText().toString());
        // Still two spans, so the list did not grow past the empty item.
        assertEquals(2, edit.getText().getSpans(0, edit.length(), ListBulletSpan.class).length);
    }

    static CheckListView checklist(RichTextEditor editor) {
        // The editor's first child holds the blocks; the scan starts at index 1, so the child at 0
        // is never returned, and null means no checklist block exists.
        ViewGroup all = (ViewGroup) editor.getChildAt(0);
        for (int i = 1; i < all.getChildCount(); i++) {
            if (all.getChildAt(i) instanceof CheckListView) return (CheckListView) all.getChildAt(i);
        }
        return null;
    }

    @Test
    public void checklistItemsAddedCheckedAndUncheckedAreSavedInCheFormAndReloadedWithTheCount() {
        // commit() writes synchronously, so the value is stored before the activity is built.
        Utils.prefs.edit().putBoolean(Utils.REMOVE_ADS, true).commit();
        MemoAddActivity a = start(0);
        // The checklist button asks for a title first (CbDialog): bold, serif.
        click(a.findViewById(R.id.toolbar_action_05));
        Dialog d = ShadowDialog.getLatestDialog();
        EditText title = d.findViewById(R.id.checkbox_title);
        title.setText("Groceries");
        // Selecting the whole title makes the bold toggle cover all of it.
        title.setSelection(0, title.length());
        click(d.findViewById(R.id.checkbox_bold));
        click(d.findViewById(R.id.checkbox_serif));
        click(d.findViewById(R.id.positive));

        CheckListView list = checklist(editor(a));
        String[] texts = {"milk", "eggs", "bread"};
        for (int i = 0; i < texts.length; i++) {
            EditText item = list.getItems().get(i).getEditText();
            item.setText(texts[i]);
            // IME_ACTION_NEXT on an item adds the next one, giving three items by the loop's end;
            // the last gets no action, so no empty fourth item appears.
            if (i < texts.length - 1) item.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        }
        // Item 0 is checked once and item 2 checked then unchecked, so one of three stays checked
        // and the counter reads 1/3.
        click(list.getItems().get(0).getCheckBox());
        click(list.getItems().get(2).getCheckBox());
        click(list.getItems().get(2).getCheckBox());
        assertEquals("1/3", ((TextView) list.findViewById(R.id.r_checklist_count)).getText().toString());

        Memo m = save(a);
        String html = m.getHtml();
        // The expected form holds the title as bold HTML, the serif style and the three items in
        // order, each with its checked state.
        assertTrue(html, html.startsWith("〔che〕<html><body><p><b>Groceries</b></p></body></html>―serif〔＄〕〔v〕 milk〔％〕〔 〕 eggs〔％〕〔 〕 bread〔∵〕"));
        // The plain note puts the title on the first line, then one line per item with a checked
        // or unchecked box.
        assertEquals("Groceries\n[v]  milk\n[  ]  eggs\n[  ]  bread", m.getNote());

        list = checklist(editor(start(1)));
        List<CheckListViewItem> items = list.getItems();
        assertEquals(3, items.size());
        assertEquals("milk", items.get(0).getText());
        assertTrue(items.get(0).isChecked());
        assertEquals("bread", items.get(2).getText());
        assertFalse(items.get(2).isChecked());
        assertEquals("serif", list.getChecklistStyle());
        assertEquals("1/3", ((TextView) list.findViewById(R.id.r_checklist_count)).getText().toString());
    }

    /** The image and audio blocks of the editor, as their save markers, top to bottom. */
    static List<String> media(RichTextEditor editor) {
        List<String> found = new ArrayList<>();
        // Scans blocks from index 1 like checklist(); a block holding both an image view and an
        // audio view adds the image first.
        ViewGroup all = (ViewGroup) editor.getChildAt(0);
        for (int i = 1; i < all.getChildCount(); i++) {
            DataImageView image = all.getChildAt(i).findViewById(R.id.editor_imageView);
            AudioPlayback audio = all.getChildAt(i).findViewById(R.id.audioPlayback);
            if (image != null) found.add("〔img〕" + image.getImageName());
            if (audio != null) found.add("〔rec〕" + audio.getAudioName());
        }
        return found;
    }

    @Test
    public void imageAndAudioBlocksAreSavedByFileNameAndReloadedInOrder() throws Exception {
        for (String name : new String[]{"p1.jpg", "p2.jpg"}) {
            // Two real 40x30 JPEGs sit in the photo folder so insertImage can decode them; the
            // audio file only has to exist, so it is left empty.
            try (FileOutputStream out = new FileOutputStream(PathUtils.DIRECTORY_PHOTO + name)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        new FileOutputStream(PathUtils.DIRECTORY_AUDIO + "rec_20240102153000.wav").close();

        MemoAddActivity a = start(0);
        RichTextEditor editor = editor(a);
        AREditText edit = editor.getFirstEdit();
        edit.requestFocus();
        edit.setText("Intro");
        // The caret after "Intro" places the blocks after the text; the expected order is image,
        // recording, image, as inserted.
        edit.setSelection(5);
        editor.insertImage(new ArrayList<>(Collections.singletonList("p1.jpg")));
        editor.insertAudio("rec_20240102153000.wav");
        editor.insertImage(new ArrayList<>(Collections.singletonList("p2.jpg")));
        // Lets posted image loading finish before the save reads the blocks.
        idle(500);

        List<String> expected = Arrays.asList("〔img〕p1.jpg", "〔rec〕rec_20240102153000.wav", "〔img〕p2.jpg");
        String html = save(a).getHtml();
        List<String> saved = new ArrayList<>();
        // Stored blocks are joined by a separator; only pieces starting with an image or recording
        // marker are kept, in saved order.
        for (String item : html.split("〔∵〕")) {
            if (item.startsWith("〔img〕") || item.startsWith("〔rec〕")) saved.add(item);
        }
        assertTrue(html, html.startsWith("〔txt〕") && html.contains("Intro"));
        assertEquals(expected, saved);

        RichTextEditor reloaded = editor(start(1));
        assertEquals(expected, media(reloaded));
        // The intro text must come back alone in the first edit, with no media names mixed in.
        assertEquals("Intro", reloaded.getFirstEdit().getText().toString());
    }
}
