/*
 * Robolectric tests of MemoAddActivity in view mode (1) and new-memo mode (0). They cover search
 * counts, paging, the info panel, sharing, copying a memo into a draft, the link dialog, trash
 * versus permanent delete, and draft autosave with restore. Memos are seeded through
 * MemoScreen.seed, which adds them to the database and to Utils.mMemoArray in call order, so the
 * position extra passed to start picks them by that order. Photo and audio files that memo blocks
 * name after their markers are created in the real PathUtils folders. AppState.reset runs before
 * each test.
 */
package com.peldalor.memo;

import static com.peldalor.memo.MemoScreen.click;
import static com.peldalor.memo.MemoScreen.editor;
import static com.peldalor.memo.MemoScreen.frames;
import static com.peldalor.memo.MemoScreen.idle;
import static com.peldalor.memo.MemoScreen.menu;
import static com.peldalor.memo.MemoScreen.rows;
import static com.peldalor.memo.MemoScreen.seed;
import static com.peldalor.memo.MemoScreen.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.peldalor.AppState;
import com.peldalor.alarm.AlarmReceiver;
import com.peldalor.lib.are.spans.AreUrlSpan;
import com.peldalor.popmemo.PopMemoActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MemoViewActionsTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    /**
     * Writes an 8 by 8 JPEG at quality 90 into the photo folder under the name a memo block refers
     * to.
     */
    private static void photo(String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(PathUtils.DIRECTORY_PHOTO + name)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void viewShowsTheMemoAtPosition_searchHighlights_swipeAndInfoShowTheNext() {
        // The first seed lands at position 0 and the second at position 1, which start(1, 0) and
        // the pager rely on.
        seed("alpha beta alpha", "2024-01-02 10:00", "");
        seed("second page", "2024-03-04 09:30", "");
        MemoAddActivity a = start(1, 0);
        assertEquals("alpha beta alpha", editor(a, 0).getFirstEdit().getText().toString());

        // In view mode toolbar_action_06 opens the search bar, while in mode 0 the same id opens
        // the link dialog.
        click(a, R.id.toolbar_action_06);
        ((EditText) a.findViewById(R.id.search_input)).setText("alpha");
        TextView count = a.findViewById(R.id.search_count);
        // "alpha" occurs twice in "alpha beta alpha", so the counter reads 2.
        assertEquals("2", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        click(a, R.id.search_close);

        ((ViewPager) a.findViewById(R.id.memo_pager)).setCurrentItem(1);
        // Switching the pager to page 1 and idling lets that page build its editor, tagged
        // "1_editor".
        idle(500);
        assertEquals("second page", editor(a, 1).getFirstEdit().getText().toString());
        // toolbar_action_03 opens the info panel, and the frames let its animation finish. It
        // shows 09:30 from the second memo, so the panel follows the current page, not the
        // starting position.
        click(a, R.id.toolbar_action_03);
        frames(a, 1000);
        String created = ((TextView) a.findViewById(R.id.info_data_created)).getText().toString();
        assertTrue(created, created.contains("09:30"));
        // "Memo" is the name seed gives folder 1.
        assertEquals("Memo", ((TextView) a.findViewById(R.id.info_data_folder)).getText().toString());
    }

    @Test
    public void shareSendsTextAndPhoto_copyMakesADraftWithCopiedFiles() throws Exception {
        photo("p1.jpg");
        seed("copy me", "2024-01-02 10:00", "", "\u3014img\u3015p1.jpg");
        MemoAddActivity a = start(1, 0);

        click(a, R.id.toolbar_action_05);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("copy me", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("p1.jpg"));

        // toolbar_action_04 copies the memo into a new draft: the screen switches to mode 10,
        // which is also written to the savedState preferences.
        click(a, R.id.toolbar_action_04);
        SharedPreferences draft = a.getSharedPreferences("savedState", Context.MODE_PRIVATE);
        assertEquals(10, draft.getInt("mode", 0));
        assertEquals("copy me", editor(a, 0).getFirstEdit().getText().toString());
        click(a, R.id.toolbar_action_01);

        // Saving the draft adds a second row. The lookup below does not rely on list order and
        // takes whichever memo's HTML no longer names p1.jpg.
        assertEquals(2, rows());
        String copied = Utils.db.getAllMemoList(0, 0).get(0).getHtml();
        if (copied.contains("p1.jpg")) copied = Utils.db.getAllMemoList(0, 0).get(1).getHtml();
        java.util.regex.Matcher img = java.util.regex.Pattern.compile("\u3014img\u3015([^\u3014]+)").matcher(copied);
        assertTrue(copied, img.find());
        String name = img.group(1);
        // The copy points at a newly named file that exists, the original file is kept, and saving
        // clears the draft's mode key.
        assertFalse(name.equals("p1.jpg"));
        assertTrue(name, new File(PathUtils.DIRECTORY_PHOTO + name).exists());
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO + "p1.jpg").exists());
        assertFalse(draft.contains("mode"));
    }

    @Test
    public void linkDialogInsertsALink() {
        // Mode 0 opens an empty new memo; here toolbar_action_06 opens the link dialog.
        MemoAddActivity a = start(0, 0);
        click(a, R.id.toolbar_action_06);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_input_name)).setText("Site");
        ((EditText) d.findViewById(R.id.dialog_input_address)).setText("example.com");
        d.findViewById(R.id.positive).performClick();
        idle(10);

        Spanned text = editor(a, 0).getFirstEdit().getText();
        assertTrue(text.toString().startsWith("Site"));
        AreUrlSpan[] links = text.getSpans(0, text.length(), AreUrlSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://example.com", links[0].getURL());
        click(a, R.id.toolbar_action_01);
        assertTrue(Utils.db.getAllMemoList(0, 0).get(0).getHtml().contains("http://example.com"));
    }

    @Test
    public void deleteTrashesAndCancelsTheAlarm_orDeletesRowAndFilesWhenNoteDeleteIsOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow alarm manager is read later to check that deleting the memo removes its
        // alarm.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Memo trashed = seed("old", "2024-01-02 10:00", "2099-01-01 10:00");
        Calendar at = Calendar.getInstance();
        // Calendar months start at 0, so this is 1 January 2099 at 10:00, the memo's reminder
        // time.
        at.set(2099, 0, 1, 10, 0);
        new AlarmReceiver().setAlarm(app, at, trashed.getId());
        photo("p2.jpg");
        // The audio file is named by the second memo's rec block, so a permanent delete has to
        // remove it together with p2.jpg.
        new File(PathUtils.DIRECTORY_AUDIO + "rec_20240103101010.wav").createNewFile();
        Memo deleted = seed("gone", "2024-01-03 10:00", "", "\u3014img\u3015p2.jpg", "\u3014rec\u3015rec_20240103101010.wav");

        MemoAddActivity a = start(1, 0);
        // menu_item_02 is delete; the test presses the dialog's negative button, and that is the
        // one that goes ahead.
        menu(a, R.id.menu_item_02);
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        // By default a delete only sets the trashed flag to 1, cancels the scheduled alarm and
        // finishes with isUpdateView true for the caller.
        assertEquals(1, Utils.db.getMemo(trashed.getId()).getTrashed());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isUpdateView", false));

        // With note_delete on, deleting the memo at position 1 removes its row and both files it
        // names.
        Utils.savePrefs("note_delete", true);
        MemoAddActivity b = start(1, 1);
        menu(b, R.id.menu_item_02);
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        assertNull(Utils.db.getMemo(deleted.getId()));
        assertFalse(new File(PathUtils.DIRECTORY_PHOTO + "p2.jpg").exists());
        assertFalse(new File(PathUtils.DIRECTORY_AUDIO + "rec_20240103101010.wav").exists());
    }

    @Test
    public void draftIsAutosavedAndComesBackWhenTheAppReopens() {
        // The controller is kept so the screen can later be destroyed without saving.
        ActivityController<MemoAddActivity> c = Robolectric.buildActivity(MemoAddActivity.class, MemoScreen.intent(0, 0)).setup();
        MemoAddActivity a = c.get();
        idle(500);
        editor(a, 0).getFirstEdit().setText("unsaved thought");
        // What the 15 s timer of the edit mode runs.
        a.new MemoTimerTask().run();
        idle(10);
        SharedPreferences draft = a.getSharedPreferences("savedState", Context.MODE_PRIVATE);
        // The autosave writes mode 10, the editor HTML, the default folder id and each listed key
        // to savedState.
        assertEquals(10, draft.getInt("mode", 0));
        assertTrue(draft.getString("html", "").contains("unsaved thought"));
        assertEquals(Utils.getDefaultFolderId(), draft.getInt("folderId", -1));
        for (String key : new String[]{"edited", "reminder", "tag", "bgColor", "favorite", "lock", "pin"}) {
            assertTrue(key, draft.contains(key));
        }
        // After destroy the database is still empty, so the draft lives only in those preferences.
        c.pause().stop().destroy();
        assertEquals(0, rows());

        // Half a second after the main screen starts, it opens MemoAddActivity again because a
        // draft is stored.
        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class).setup().get();
        idle(500);
        Intent reopen = shadowOf(main).getNextStartedActivity();
        assertEquals(MemoAddActivity.class.getName(), reopen.getComponent().getClassName());
        MemoAddActivity b = start(reopen);
        // The restored editor holds the unsaved text; saving then writes one row and removes the
        // draft's mode key.
        assertEquals("unsaved thought", editor(b, 0).getFirstEdit().getText().toString());
        click(b, R.id.toolbar_action_01);
        assertEquals(1, rows());
        assertFalse(draft.contains("mode"));
    }
}
