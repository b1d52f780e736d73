/*
 * Checks MemoAddActivity under Robolectric through the behaviour a user sees. It covers saving new
 * and edited memos and discarding edits, folder, tag, colour, favourite and pin choices, and
 * reminders with their alarms. It also covers the reminder calendar and locking through
 * LoginActivity. MemoScreen's helpers start the activity in a mode, reach the editor and count
 * stored rows, and seed() puts a memo in place before the tests that open it in mode 20. Results
 * are read back from Utils.db.
 */
package com.peldalor.memo;

import static com.peldalor.memo.MemoScreen.click;
import static com.peldalor.memo.MemoScreen.editor;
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

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.peldalor.AppState;
import com.peldalor.alarm.AlarmReceiver;
import com.peldalor.alarm.BootReceiver;
import com.peldalor.lib.tagview.TagContainerLayout;
import com.peldalor.popmemo.LoginActivity;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MemoAddActivityTest {

    /**
     * Shape of a stored timestamp: four-digit year, month, day, hour and minute, as in yyyy-MM-dd
     * HH:mm.
     */
    private static final String DATE = "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}";

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @Test
    public void newMemoTypedAndSavedBecomesARowInItsFolder_emptyOneIsNotSaved() {
        MemoAddActivity empty = start(0, 0);
        click(empty, R.id.toolbar_action_01);
        // An empty memo saves nothing and just closes the screen.
        assertTrue(empty.isFinishing());
        assertEquals(0, rows());

        MemoAddActivity a = start(0, 0);
        EditText text = editor(a, 0).getFirstEdit();
        text.setText("Shopping\nmilk and bread");
        // Bold over 0..8 covers exactly "Shopping", 8 characters.
        text.getText().setSpan(new StyleSpan(Typeface.BOLD), 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        click(a, R.id.toolbar_action_01);

        assertEquals(1, rows());
        Memo m = Utils.db.getAllMemoList(0, 0).get(0);
        assertEquals("Shopping\nmilk and bread", m.getNote());
        // (?s) lets .* cross the newline; an optional span tag may sit between <b> and the word.
        assertTrue(m.getHtml(), m.getHtml().matches("(?s).*<b>(<span[^>]*>)?Shopping<.*milk and bread.*"));
        assertTrue(m.getCreated(), m.getCreated().matches(DATE));
        assertTrue(m.getEdited(), m.getEdited().matches(DATE));
        assertEquals(Utils.getDefaultFolderId(), Utils.db.getMemoFolder(m.getId()).getId());
        // Saved, the screen shows the memo; leaving it tells the caller to refresh.
        assertFalse(a.isFinishing());
        click(a, R.id.toolbar_action_01);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isUpdateView", false));
    }

    @Test
    public void editModeChangesTheTextOfTheSameRow() {
        Memo memo = seed("old text", "2024-01-02 10:00", "");
        // Mode 20 opens the seeded memo for editing, so its text shows in the first edit.
        MemoAddActivity a = start(20, 0);
        assertEquals("old text", editor(a, 0).getFirstEdit().getText().toString());

        editor(a, 0).getFirstEdit().setText("new text");
        click(a, R.id.toolbar_action_01);

        // Still one row: the save updated the memo in place.
        assertEquals(1, rows());
        Memo m = Utils.db.getMemo(memo.getId());
        assertEquals("new text", m.getNote());
        assertTrue(m.getHtml().contains("new text"));
        assertFalse(m.getHtml().contains("old"));
        // The created time is kept; only the content changes.
        assertEquals("2024-01-02 10:00", m.getCreated());
    }

    @Test
    public void backFromAChangedEditAsks_discardKeepsTheRow_anEmptiedMemoIsOfferedForDeletion() {
        Memo memo = seed("kept", "2024-01-02 10:00", "");
        MemoAddActivity a = start(20, 0);
        editor(a, 0).getFirstEdit().setText("changed");
        a.getOnBackPressedDispatcher().onBackPressed();
        // The negative button discards the change: the stored html, once its leading text marker
        // is stripped, still reads "kept", the edit shows it again and the screen stays open.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        assertEquals("kept", Utils.db.getMemo(memo.getId()).getHtml().replace("\u3014txt\u3015", ""));
        assertEquals("kept", editor(a, 0).getFirstEdit().getText().toString());
        assertFalse(a.isFinishing());

        menu(a, R.id.menu_item_01);
        editor(a, 0).getFirstEdit().setText("");
        // With the text emptied, back offers deletion; here the negative button removes the memo
        // from the database and closes the screen.
        a.getOnBackPressedDispatcher().onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        assertNull(Utils.db.getMemo(memo.getId()));
        assertTrue(a.isFinishing());
    }

    @Test
    public void folderTagsColourFavouriteAndPinAreStoredOnSave() {
        MemoAddActivity a = start(0, 0);
        editor(a, 0).getFirstEdit().setText("details");

        // A new folder made in the folder dialog, then chosen.
        click(a, R.id.memo_folder);
        Dialog d = ShadowDialog.getLatestDialog();
        // dialog_action opens the new-folder form; after saving, the grid has two entries and item
        // 1 is chosen.
        d.findViewById(R.id.dialog_action).performClick();
        ((EditText) d.findViewById(R.id.dialog_folder_name)).setText("Work");
        d.findViewById(R.id.dialog_folder_save).performClick();
        GridView grid = d.findViewById(R.id.dialog_grid);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        d.findViewById(R.id.positive).performClick();

        // A new tag made in the tag dialog, then picked.
        click(a, R.id.memo_action_03);
        d = ShadowDialog.getLatestDialog();
        // Same flow for tags: create "home", then tap its chip at index 0 to pick it.
        d.findViewById(R.id.dialog_action).performClick();
        ((EditText) d.findViewById(R.id.dialog_tag_name)).setText("home");
        d.findViewById(R.id.dialog_tag_save).performClick();
        ((TagContainerLayout) d.findViewById(R.id.tagContainerLayout)).getTagView(0).performClick();
        d.findViewById(R.id.positive).performClick();

        click(a, R.id.toolbar_action_07);
        d = ShadowDialog.getLatestDialog();
        // The swatch is found by its tag, and the memo stores that tag as its background colour.
        d.findViewById(R.id.colorPicker_table).findViewWithTag("color_03c").performClick();
        d.findViewById(R.id.positive).performClick();

        click(a, R.id.memo_action_02);
        // These two steps set favourite and pin, both checked as 1 after the save.
        menu(a, R.id.menu_item_02);
        click(a, R.id.toolbar_action_01);

        Memo m = Utils.db.getAllMemoList(0, 0).get(0);
        assertEquals("Work", Utils.db.getMemoFolder(m.getId()).getName());
        // The tag is stored between separator characters.
        assertEquals("\u2015home\u2015", m.getTag());
        assertEquals("color_03c", m.getBgColor());
        assertEquals(1, m.getFavorite());
        assertEquals(1, m.getPinned());
        // The second press leaves the screen; the result asks the caller to reload folders and
        // tags.
        click(a, R.id.toolbar_action_01);
        Intent result = shadowOf(a).getResultIntent();
        assertTrue(result.getBooleanExtra("isUpdateFolder", false));
        assertTrue(result.getBooleanExtra("isUpdateTag", false));
    }

    @Test
    public void reminderSetArmsTheAlarmAndClearingItCancelsIt() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        MemoAddActivity a = start(0, 0);
        editor(a, 0).getFirstEdit().setText("dentist");

        click(a, R.id.memo_action_04);
        // Opening the reminder first asks for the notification permission, with request code 9208.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(9208, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // Robolectric does not answer the request itself, so the test grants the permission and
        // then delivers the result by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        idle(400);
        a.onRequestPermissionsResult(9208, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(100);

        // Next month, a day in the middle of the grid, at 00:01 AM.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.pager_calendar_next).performClick();
        GridView grid = d.findViewById(R.id.pager_calendar_gridview);
        // Position 20 is well inside the grid, so it holds a day of the shown month; its date
        // string is read back from the adapter's static items list.
        grid.performItemClick(grid.getAdapter().getView(20, null, grid), 20, 20);
        String day = DialogCalendarAdapter.items.get(20);
        // One press of time_plus gives 00:01, as the stored reminder shows.
        d.findViewById(R.id.time_plus).performClick();
        d.findViewById(R.id.positive).performClick();
        click(a, R.id.toolbar_action_01);

        Memo m = Utils.db.getAllMemoList(0, 0).get(0);
        assertEquals(day + " 00:01", m.getReminder());
        // Saving arms exactly one alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Another memo's reminder outlives the cleared one, after a reboot too.
        Memo other = AppState.memo("vet", "2024-01-02 10:00", 1);
        other.setReminder(m.getReminder());
        Utils.db.updateMemo(other);
        // The other memo's alarm is armed directly; its PendingIntent request code is that memo's
        // id, which the check below uses to tell the alarms apart.
        new AlarmReceiver().setAlarm(app, Utils.calendarFromFormat(other.getReminder()), other.getId());

        // Putting m in the shared list lets mode 20 open it.
        Utils.mMemoArray.add(m);
        MemoAddActivity b = start(20, 0);
        click(b, R.id.memo_action_04);
        // dialog_action in the reminder dialog clears the reminder.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_action).performClick();
        click(b, R.id.toolbar_action_01);

        assertEquals("", Utils.db.getMemo(m.getId()).getReminder());
        // Only m's alarm is cancelled: one remains, it belongs to other, and BootReceiver is still
        // enabled.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(other.getId(), shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
    }

    @Test
    public void reminderCalendarListsEveryDayOfAMonthWithAShortFirstWeek() {
        // The default Locale and Utils.language are process-wide, so both are saved here and
        // restored in finally for later tests.
        Locale locale = Locale.getDefault();
        String language = Utils.language;
        Locale.setDefault(Locale.forLanguageTag("ko-DE"));
        Utils.language = "ko";
        try {
            Utils.savePrefs("start_week", Calendar.MONDAY);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // The seeded memo's reminder falls in a past month, and the calendar opens on that
            // month.
            seed("exam", "2024-01-02 10:00", "2021-01-15 10:00");
            click(start(20, 0), R.id.memo_action_04);
            GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.pager_calendar_gridview);
            // The grid ends on that month's last day, with no padding cells after it.
            assertEquals("2021-01-31", grid.getAdapter().getItem(grid.getAdapter().getCount() - 1));
        } finally {
            Locale.setDefault(locale);
            Utils.language = language;
        }
    }

    @Test
    public void lockAsksForAPasswordThroughLoginAndMarksTheMemo_notForFreeUsers() {
        MemoAddActivity a = start(0, 0);
        editor(a, 0).getFirstEdit().setText("secret");
        // Free: the first menu item is the info drawer, and no password is asked.
        menu(a, R.id.menu_item_01);
        assertNull(shadowOf(a).getNextStartedActivity());

        // After premium(), the same item starts LoginActivity for a result with request code 4003.
        MemoScreen.premium();
        menu(a, R.id.menu_item_01);
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(4003, login.requestCode);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // A new password typed twice on the login keypad.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        // Two rounds of 1-2-3-4, the new password and its confirmation; the idle between rounds
        // lets the keypad move on to the second entry.
        for (int round = 0; round < 2; round++) {
            for (int id : new int[]{R.id.button1, R.id.button2, R.id.button3, R.id.button4}) {
                l.findViewById(id).performClick();
            }
            idle(300);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
        // The login result is delivered to the memo screen by hand.
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, shadowOf(l).getResultIntent());
        assertEquals("1234", Utils.prefs.getString("RESULT_PASSWORD", ""));
        View lockBadge = a.findViewById(R.id.memo_pager).findViewWithTag("0_lock_badge");
        assertEquals(View.VISIBLE, lockBadge.getVisibility());

        click(a, R.id.toolbar_action_01);
        // A locked memo is saved with trashed set to 2 and is found in the secret list.
        assertEquals(2, Utils.db.getMemo(Utils.db.getAllMemoSecret(false).get(0).getId()).getTrashed());
    }
}
