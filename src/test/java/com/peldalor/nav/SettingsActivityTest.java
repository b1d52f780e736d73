/*
 * Tests SettingsActivity as the main screen's drawer opens it, with request code 110, on a fixed
 * 360 by 640 dp xxhdpi screen. Each test sets rows through clicks, radio dialogs or seek-bar
 * dialogs and checks the saved preferences. It then closes the screen, hands its result intent to
 * the main screen with receiveResult, and checks how the main screen changed. Utils.language and
 * Utils.currentView are static and are put back in tearDown.
 */
package com.peldalor.nav;

import static com.peldalor.popmemo.MainScreen.click;
import static com.peldalor.popmemo.MainScreen.frames;
import static com.peldalor.popmemo.MainScreen.launch;
import static com.peldalor.popmemo.MainScreen.nav;
import static com.peldalor.popmemo.MainScreen.next;
import static com.peldalor.popmemo.MainScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager2.widget.ViewPager2;

import com.peldalor.dialog.RadioDialog;
import com.peldalor.lib.indicatorseekbar.IndicatorSeekBar;
import com.peldalor.popmemo.MainScreen;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SettingsActivityTest {

    /**
     * The main screen and its request are kept from open() so close() can deliver the result to
     * the right activity with the right intent.
     */
    private PopMemoActivity main;
    private ShadowActivity.IntentForResult request;
    private ActivityController<SettingsActivity> controller;
    /**
     * Captured as each test instance is built, before a test switches it to Korean.
     */
    private final String language = Utils.language;

    @Before
    public void setUp() {
        MainScreen.reset();
    }

    @After
    public void tearDown() {
        Utils.language = language;
        Utils.currentView = -1;
    }

    /** Opens the settings from the main screen's drawer. */
    private SettingsActivity open() {
        // launch() starts the main screen, nav() picks the drawer item, and next() returns the
        // started intent with its request code.
        main = launch();
        nav(main, R.id.nav_settings);
        request = next(main);
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(110, request.requestCode);
        controller = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup();
        return controller.get();
    }

    /** Closes the settings and hands their result to the main screen. */
    private Intent close() {
        SettingsActivity settings = controller.get();
        click(settings, R.id.toolbar_close);
        assertTrue(settings.isFinishing());
        Intent result = shadowOf(settings).getResultIntent();
        // The result is passed on only when the settings screen set one. The frames then let the
        // main screen redraw after reacting.
        if (result != null) shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), result);
        frames(main.getWindow().getDecorView(), 500);
        return result;
    }

    private static void drag(IndicatorSeekBar bar, float fraction) {
        // Touches at the given fraction of the bar's width and half its height; for example, 1f
        // presses the right end, which moves the bar to its maximum.
        float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens a row's dialog, moves its seek bar to the end and confirms. */
    private void slideToMax(SettingsActivity settings, int row, int seekBar) {
        // Each seek-bar row opens a dialog, and the value is saved only when its positive button
        // is pressed.
        click(settings, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        drag(dialog.findViewById(seekBar), 1f);
        click(dialog.findViewById(R.id.positive));
    }

    private void radio(SettingsActivity settings, int row, int button) {
        click(settings, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RadioDialog);
        // Taps the radio button, then confirms, since the radio dialog saves only through its
        // positive button.
        tap(dialog.findViewById(button));
        click(dialog.findViewById(R.id.positive));
    }

    private static String summary(SettingsActivity settings, int row) {
        // Reads the summary text inside a settings row, which shows the chosen option.
        return ((TextView) settings.findViewById(row).findViewById(R.id.summary)).getText().toString();
    }

    @Test
    public void lookSettingsChangeThemeDefaultPageAndScrollButton() {
        SettingsActivity settings = open();
        click(settings, R.id.theme_bgColor);
        click(settings, R.id.theme_photo);
        click(settings, R.id.list_top);
        // The second radio option of default_view stores 1, and the row's summary ends with
        // "List".
        radio(settings, R.id.default_view, R.id.radio_02);
        assertTrue(Utils.prefs.getBoolean("THEME_BGCOLOR", false));
        assertTrue(Utils.prefs.getBoolean("THEME_PHOTOS", false));
        assertTrue(Utils.prefs.getBoolean("list_top", false));
        assertEquals(1, Utils.prefs.getInt("default_view", 0));
        assertTrue(summary(settings, R.id.default_view).endsWith("List"));
        Intent result = close();
        // Changed photo-theme and scroll-button settings come back to the main screen as
        // isUpdateDarkPhoto and isListTop.
        assertTrue(result.getBooleanExtra("isUpdateDarkPhoto", false));
        assertTrue(result.getBooleanExtra("isListTop", false));

        // The next start (a new process) opens on the list page.
        Utils.currentView = -1;
        // With currentView cleared, launching again behaves like a fresh process and opens on the
        // list page.
        PopMemoActivity again = launch();
        assertEquals(View.VISIBLE, again.findViewById(R.id.listView).getVisibility());

        // Dark theme, then following the system: each clears the other.
        settings = open();
        click(settings, R.id.theme_dark);
        assertTrue(Utils.prefs.getBoolean("THEME_DARK", false));
        // Dark theme sets the screen's local night mode to YES. Choosing follow-system then clears
        // THEME_DARK and switches the mode to FOLLOW_SYSTEM.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, controller.get().getDelegate().getLocalNightMode());
        click(controller.get(), R.id.theme_system);
        assertTrue(Utils.prefs.getBoolean("THEME_SYSTEM", false));
        assertFalse(Utils.prefs.getBoolean("THEME_DARK", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, controller.get().getDelegate().getLocalNightMode());
    }

    @Test
    public void textSettingsAreSavedAndTheMainScreenFollowsTheDateFormat() {
        SettingsActivity settings = open();
        // At their right ends the bars store a note font of 20 and a line spacing of 2.0.
        slideToMax(settings, R.id.note_font_size, R.id.fontSize_seekbar);
        slideToMax(settings, R.id.line_spacing, R.id.lineSpacing_seekBar);
        click(settings, R.id.note_rich);
        // The first date-format option stores 0.
        radio(settings, R.id.date_format, R.id.radio_01);
        click(settings, R.id.url_bold);
        click(settings, R.id.url_underline);
        click(settings, R.id.url_color);
        Dialog colour = ShadowDialog.getLatestDialog();
        ((EditText) colour.findViewById(R.id.txtColor_hex)).setText("00FF00");
        click(colour.findViewById(R.id.positive));

        assertEquals(20, Utils.prefs.getInt("note_font", 0));
        assertEquals(2.0f, Utils.prefs.getFloat("lineSpacing", 0), 0.001f);
        assertTrue(Utils.prefs.getBoolean("note_rich", false));
        assertEquals(0, Utils.prefs.getInt("date_format", 4));
        assertEquals("#00FF00\u20150\u20150", Utils.prefs.getString("urlStyle", "").toUpperCase());
        Intent result = close();
        assertTrue(result.getBooleanExtra("isUpdateFontSize", false));
        assertTrue(result.getBooleanExtra("isUpdateDateFormat", false));
        // Receiving the result updates Utils.dateFormat to 0 and redraws the month title with
        // DateUtils.format5 for the current month, where Calendar months start at 0, so +1.
        assertEquals(0, Utils.dateFormat);
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        assertEquals(DateUtils.format5(String.valueOf(month)),
                ((TextView) main.findViewById(R.id.calendar_month)).getText().toString());

        // A new font scale rebuilds the main screen.
        settings = open();
        slideToMax(settings, R.id.font_scale, R.id.fontScale_seekBar);
        // The font scale bar's maximum is 1.5.
        assertEquals(1.5f, Utils.prefs.getFloat("fontScale", 0), 0.001f);
        PopMemoActivity before = main;
        click(settings, R.id.toolbar_close);
        // Closing here does not go through close(). The main screen's static PopActivity now
        // refers to a new instance, showing the main screen was rebuilt.
        assertTrue(PopMemoActivity.PopActivity != before);
    }

    @Test
    public void calendarSettingsRedrawTheMonth() {
        SettingsActivity settings = open();
        // The third start-of-week option stores Calendar.MONDAY, and the calendar font bar's
        // maximum is 13.
        radio(settings, R.id.calendar_start_week, R.id.radio_03);
        slideToMax(settings, R.id.calendar_font_size, R.id.fontSize_seekbar);
        click(settings, R.id.calendar_vertical);
        click(settings, R.id.calendar_lunar);
        assertEquals(Calendar.MONDAY, Utils.prefs.getInt("start_week", 1));
        assertEquals(13, Utils.prefs.getInt("cal_fontSize", 11));
        assertTrue(Utils.prefs.getBoolean("cal_vertical", false));
        assertTrue(Utils.prefs.getBoolean("cal_lunar", false));
        // The Korean anniversaries row is only for Korean.
        assertEquals(View.GONE, settings.findViewById(R.id.calendar_korea).getVisibility());
        // Start week and calendar font changes come back as isUpdateStartWeek and
        // isUpdateCalFontSize.
        Intent result = close();
        assertTrue(result.getBooleanExtra("isUpdateStartWeek", false));
        assertTrue(result.getBooleanExtra("isUpdateCalFontSize", false));

        LinearLayout week = main.findViewById(R.id.calendar_week);
        // With Monday first, the week header's first cell is entry 1 of week_sun_sat, and the
        // calendar fragment's pager is now vertical.
        assertEquals(main.getResources().getStringArray(R.array.week_sun_sat)[1], ((TextView) week.getChildAt(0)).getText().toString());
        ViewPager2 pager = (ViewPager2) main.getSupportFragmentManager().findFragmentByTag("calendar").getView();
        assertEquals(ViewPager2.ORIENTATION_VERTICAL, pager.getOrientation());
    }

    @Test
    public void startOfWeekCanBeSetBackToTheFirstValue() {
        SettingsActivity settings = open();
        radio(settings, R.id.calendar_start_week, R.id.radio_03);
        // Choosing the first option again after the third one must store Calendar.SUNDAY and show
        // calendar_08 in the summary.
        radio(settings, R.id.calendar_start_week, R.id.radio_01);
        assertEquals(Calendar.SUNDAY, Utils.prefs.getInt("start_week", 0));
        assertTrue(summary(settings, R.id.calendar_start_week).endsWith(settings.getString(R.string.calendar_08)));
    }

    @Test
    public void koreanAnniversariesAreShownWhenSwitchedOn() {
        // The Korean row is shown only when Utils.language is "ko"; tearDown restores the
        // language.
        Utils.language = "ko";
        SettingsActivity settings = open();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.calendar_korea).getVisibility());
        click(settings, R.id.calendar_korea);
        assertTrue(Utils.prefs.getBoolean("cal_korea", false));
        // Clearing the holiday list before close shows that the returned isUpdateKorea makes the
        // main screen refill it.
        Utils.koholidaysDate2.clear();
        assertTrue(close().getBooleanExtra("isUpdateKorea", false));
        assertFalse(Utils.koholidaysDate2.isEmpty());
    }

    @Test
    public void memoBehaviourSettingsAreSavedAndPremiumOnesStayLocked() {
        SettingsActivity settings = open();
        click(settings, R.id.note_ask);
        click(settings, R.id.note_btn);
        click(settings, R.id.note_delete);
        click(settings, R.id.gallery_camera);
        click(settings, R.id.gallery_image);
        slideToMax(settings, R.id.image_quality, R.id.image_quality_seekBar);
        click(settings, R.id.checkbox_title);
        click(settings, R.id.checkbox_bottom);
        for (String key : new String[]{"note_ask", "note_btn", "note_delete", "gallery_camera", "gallery_image"})
            assertTrue(key, Utils.prefs.getBoolean(key, false));
        // The image quality bar's maximum is 100.
        assertEquals(100, Utils.prefs.getInt("imageQuality", 0));
        // A free user can't change the checklist options.
        assertFalse(Utils.prefs.contains("checkbox_title"));
        assertFalse(Utils.prefs.contains("checkbox_bottom"));
        close();

        // With REMOVE_ADS set, the first click turns checkbox_title to false and checkbox_bottom
        // to true.
        Utils.savePrefs(Utils.REMOVE_ADS, true);
        settings = open();
        click(settings, R.id.checkbox_title);
        click(settings, R.id.checkbox_bottom);
        assertFalse(Utils.prefs.getBoolean("checkbox_title", true));
        assertTrue(Utils.prefs.getBoolean("checkbox_bottom", false));
    }

    @Test
    public void cleanStorageDeletesOnlyFilesNoMemoUses() throws Exception {
        String[] names = {"used.jpg", "lost.jpg", "used.m4a", "lost.m4a"};
        String[] dirs = {PathUtils.DIRECTORY_PHOTO, PathUtils.DIRECTORY_PHOTO, PathUtils.DIRECTORY_AUDIO, PathUtils.DIRECTORY_AUDIO};
        // Creates one used and one unused file in each of the photo and audio folders.
        for (int i = 0; i < 4; i++) assertTrue(new File(dirs[i] + names[i]).createNewFile());
        SettingsActivity settings = open();
        com.peldalor.AppState.memo("x", "2020-01-01 10:00", 1);
        com.peldalor.sqlite.table.Memo memo = Utils.db.getAllMemoList(0, 1).get(0);
        memo.setHtml("\u3014txt\u3015x\u3014\u2235\u3015\u3014img\u3015used.jpg\u3014\u2235\u3015\u3014rec\u3015used.m4a");
        Utils.db.updateMemo(memo);

        click(settings, R.id.clean_storage);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
        // The clean-storage confirm keeps a file exactly when its name starts with "used", that
        // is, when a memo names it.
        for (int i = 0; i < 4; i++) assertEquals(names[i], names[i].startsWith("used"), new File(dirs[i] + names[i]).exists());
    }

    @Test
    public void entriesOfOtherScreensOpenThem() {
        // Premium status and the two permissions are in place before opening, so each entry below
        // starts its screen or dialog in this test.
        Utils.savePrefs(Utils.REMOVE_ADS, true);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity settings = open();
        Object[][] screens = {
                {R.id.login_pw, com.peldalor.popmemo.LoginActivity.class},
                {R.id.restore_gdrive, com.peldalor.sync.RestoreSyncGDrive.class},
                {R.id.clean_gdrive, com.peldalor.sync.RestoreCleanGDrive.class},
                {R.id.restore_storage, com.peldalor.sync.RestoreStorage.class},
                {R.id.info_about, InfoAboutActivity.class},
        };
        for (Object[] screen : screens) {
            // Each row must start its listed activity; getNextStartedActivity takes the intent off
            // the queue, so the next row is checked alone.
            click(settings, (Integer) screen[0]);
            Intent started = shadowOf(settings).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
        }
        Object[][] dialogs = {
                {R.id.data_export, com.peldalor.export.SettingsExportDialog.class},
                {R.id.data_import, com.peldalor.export.SettingsImportDialog.class},
                {R.id.calendar_holiday_list, SettingsHolidayDialog.class},
        };
        for (Object[] dialog : dialogs) {
            click(settings, (Integer) dialog[0]);
            Dialog shown = ShadowDialog.getLatestDialog();
            assertTrue(((Class<?>) dialog[1]).isInstance(shown) && shown.isShowing());
            // Each dialog is dismissed so the next getLatestDialog returns the next row's dialog.
            shown.dismiss();
        }
        click(settings, R.id.sync_usedata);
        click(settings, R.id.calendar_holiday);
        // The data-use and holiday rows are plain switches saved as SYNCUSEDATA and cal_holiday.
        assertTrue(Utils.prefs.getBoolean("SYNCUSEDATA", false));
        assertTrue(Utils.prefs.getBoolean("cal_holiday", false));
        click(settings, R.id.sync_account);
        // The account row starts some activity; its class is not checked.
        assertTrue(shadowOf(settings).getNextStartedActivity() != null);
    }
}
