/*
 * Shows and edits the app's preferences screen: each row loads its value from Utils.prefs into a
 * SettingsLayout, and toggles or dialogs write changes straight back through Utils.savePrefs.
 * onCreate binds the views, loads stored values and snapshots them as old* fields, and only then
 * attaches switch listeners, so loading writes no preferences. Choosing holiday countries starts a
 * background Google Calendar download whose results are saved in preferences per country code;
 * account picking and authorization come back through onActivityResult and retry it. On close,
 * nfinish compares the snapshots with current values and either recreates PopMemoActivity or
 * returns flags telling the caller what changed.
 */
package com.peldalor.nav;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.widget.NestedScrollView;

import com.peldalor.dialog.CustomDialog;
import com.peldalor.dialog.FontScaleDialog;
import com.peldalor.dialog.FontSizeDialog;
import com.peldalor.dialog.ImageQualityDialog;
import com.peldalor.dialog.LineSpacingDialog;
import com.peldalor.dialog.RadioDialog;
import com.peldalor.dialog.TextColorDialog;
import com.peldalor.export.ImportSummaryDialog;
import com.peldalor.export.SettingsExportDialog;
import com.peldalor.export.SettingsImportDialog;
import com.peldalor.helper.AsyncTaskExecutorService;
import com.peldalor.inapp.BillingActivity;
import com.peldalor.lib.SwitchButton;
import com.peldalor.lib.textspan.CenteredImageSpan;
import com.peldalor.popmemo.LoginActivity;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sync.GoogleDriveUtils;
import com.peldalor.sync.NetworkUtils;
import com.peldalor.sync.RestoreCleanGDrive;
import com.peldalor.sync.RestoreDbDialog;
import com.peldalor.sync.RestoreStorage;
import com.peldalor.sync.RestoreSyncGDrive;
import com.peldalor.sync.SyncActivity;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.PermissionUtils;
import com.peldalor.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Builds on SyncActivity, which supplies mAccountName, mService, mSnackbar, launchGooglePicker,
 * ShowSnackBarPlayService and the REQUEST_RESTORE_SYNC_GDRIVE and REQUEST_ACCOUNT_PICKER codes
 * used below; none of these are declared in this class.
 */
public class SettingsActivity extends SyncActivity {

    /**
     * Request codes for account picking, authorization, the Play services dialog and
     * RestoreStorage; onActivityResult also matches the literal codes 4003, 8002 and 10000 and the
     * superclass codes, so a new code must not collide with any of them.
     */
    private static final int REQUEST_ACCOUNT_PICKER_CAL = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    private static final int REQUEST_SAF_SCOPED_STORAGE = 1006;
    /**
     * Only read access to calendars is requested; googleCalendar builds its credential from this
     * array.
     */
    private static final String[] SCOPES = {CalendarScopes.CALENDAR_READONLY};

    private NestedScrollView scrollView;
    private FrameLayout buy_point;
    private SettingsLayout theme_system, theme_dark, theme_bgColor, theme_photo;
    private SettingsLayout sync_account, sync_useData;
    private SettingsLayout default_view, checkbox_title, checkbox_bottom;
    private SettingsLayout start_week, cal_holiday, cal_vertical, cal_lunar, cal_korea, cal_fontSize, list_top;
    private SettingsLayout sync_date, date_format;
    private SettingsLayout font_scale, note_fontSize, line_spacing, note_rich, note_btn, note_ask, note_delete;
    private CheckBox check_url_underline, check_url_bold;
    private ImageView img_url_color;
    private SettingsLayout gallery_camera, gallery_image, image_quality;

    /**
     * Orphan file names collected by cleanStoragePhoto; cleanPhotoClickListener deletes exactly
     * these, so they must be filled before its dialog is shown.
     */
    private ArrayList<String> arrayFiles, audioFiles;
    /**
     * Rebuilt on every googleCalendar call and reused when the account chooser returns, so the
     * REQUEST_ACCOUNT_PICKER_CAL result depends on googleCalendar having run first.
     */
    private GoogleAccountCredential mCredential;
    private CustomDialog mCustomDialog;
    private RadioDialog mRadioDialog;
    private SettingsHolidayDialog holidayDialog;

    /**
     * Remembers which account-permission action asked for permission 9108 (1 account row, 2 Drive
     * restore, 3 Drive cleanup), so onRequestPermissionsResult can repeat that click after a
     * grant.
     */
    private int requestCode = 1;
    /**
     * Values captured in defaultData before any edit; nfinish compares them with current
     * preferences or switch states. The starting values equal the defaults used when a key is
     * missing, so an absent key never counts as a change.
     */
    private String oldAccountName = null;
    private int oldDateFormat = 4;
    private int oldWeek = 1;
    private int oldCalFontSize = 11;
    private int oldFontSize = Utils.DEFAULT_FONT_SIZE;
    private float oldFontScale = 1.0f;
    private float oldLineSpacing = Utils.DEFAULT_LINE_SPACING;
    /**
     * Stored URL style: a color, an underline flag and a bold flag joined by the non-ASCII '―'
     * character; the flags are 1 or 0.
     */
    private String oldUrlStyle = "#FF7473―1―1";
    private String oldCountry = "Holiday";
    /**
     * isOnlyUnChecked lets one theme switch turn the other off without that listener acting again;
     * isRefresh marks that this screen was rebuilt after a theme change, which nfinish turns into
     * a PopMemoActivity recreate.
     */
    private boolean oldListTop, oldHoliday, oldVertical, oldKorea, oldDarkPhoto, oldLunar, isPurchases, isImportSuccessful, isOnlyUnChecked, isRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Runs right after the layout is set so a scroll position left by a theme switch is
        // restored on the rebuilt screen.
        changeTheme();
        // Order matters: views must be found before defaultData fills them, and defaultData sets
        // every switch before setupSwitchButton attaches listeners, so those initial setChecked
        // calls save nothing and change no night mode.
        findViews();
        initToolbar();
        initBuyPoint();
        initVersion();
        defaultData();
        setupSwitchButton();
        setDisableItems();
        backPressedCallback();
    }

    private void changeTheme() {
        scrollView = findViewById(R.id.settings_scrollView);
        // A nonzero value exists only when a theme listener saved it just before changing the
        // night mode; it is consumed once by resetting it to 0.
        int scrollY = Utils.prefs.getInt("settings_scrollY", 0);
        if (scrollY != 0) {
            // Posted to the view's queue so the scroll runs after the content has been laid out
            // and has height to scroll within.
            scrollView.post(() -> scrollView.scrollTo(0, scrollY));
            Utils.savePrefs("settings_scrollY", 0);
            // Records that the theme changed during this visit, so closing the screen recreates
            // PopMemoActivity.
            isRefresh = true;
        }
    }

    private void findViews() {
        buy_point = findViewById(R.id.buy_point_layout);
        sync_account = findViewById(R.id.sync_account);
        sync_useData = findViewById(R.id.sync_usedata);
        sync_date = findViewById(R.id.sync_date);
        date_format = findViewById(R.id.date_format);
        start_week = findViewById(R.id.calendar_start_week);
        cal_holiday = findViewById(R.id.calendar_holiday);
        cal_vertical = findViewById(R.id.calendar_vertical);
        cal_lunar = findViewById(R.id.calendar_lunar);
        cal_korea = findViewById(R.id.calendar_korea);
        cal_fontSize = findViewById(R.id.calendar_font_size);
        list_top = findViewById(R.id.list_top);
        font_scale = findViewById(R.id.font_scale);
        note_fontSize = findViewById(R.id.note_font_size);
        line_spacing = findViewById(R.id.line_spacing);
        note_rich = findViewById(R.id.note_rich);
        note_btn = findViewById(R.id.note_btn);
        note_ask = findViewById(R.id.note_ask);
        note_delete = findViewById(R.id.note_delete);
        img_url_color = findViewById(R.id.img_url_color);
        check_url_underline = findViewById(R.id.check_url_underline);
        check_url_bold = findViewById(R.id.check_url_bold);
        gallery_image = findViewById(R.id.gallery_image);
        gallery_camera = findViewById(R.id.gallery_camera);
        image_quality = findViewById(R.id.image_quality);
        theme_system = findViewById(R.id.theme_system);
        theme_dark = findViewById(R.id.theme_dark);
        theme_bgColor = findViewById(R.id.theme_bgColor);
        theme_photo = findViewById(R.id.theme_photo);
        default_view = findViewById(R.id.default_view);
        checkbox_title = findViewById(R.id.checkbox_title);
        checkbox_bottom = findViewById(R.id.checkbox_bottom);
    }

    private void initToolbar() {
        Utils.customStatusBarColor(this, R.color.toolbar_accent);
        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.title_11));
        ImageView toolbar_close = findViewById(R.id.toolbar_close);
        toolbar_close.setImageResource(R.drawable.ic_action_close_w);
        // The close button goes through nfinish just like the back key, so the change report or
        // recreate happens either way.
        toolbar_close.setOnClickListener(clickView -> nfinish());
        ImageView toolbar_menu = findViewById(R.id.toolbar_menu);
        toolbar_menu.setImageResource(R.drawable.ic_action_shop);
        toolbar_menu.setVisibility(View.VISIBLE);
        toolbar_menu.setOnClickListener(clickView -> new InfoAppsDialog(this).show());
    }

    private void initBuyPoint() {
        // Premium users see no purchase row and no divider; for others the row opens
        // BillingActivity.
        if (Utils.isPremium()) {
            buy_point.setVisibility(View.GONE);
            findViewById(R.id.settings_divider).setVisibility(View.GONE);
        } else {
            // A RESULT_OK under code 10000 sets isPurchases, which nfinish returns to the caller.
            buy_point.setOnClickListener(clickView ->
                    Utils.callActivityForResult(this, new Intent(this, BillingActivity.class), 10000, R.anim.n_fade_in));
        }
    }

    private void initVersion() {
        TextView tvVersion = findViewById(R.id.pop_version);
        // getVersionName yields an empty string when the package lookup fails, so the label then
        // ends without a number.
        tvVersion.setText(getString(R.string.setting_13) + getVersionName());
    }

    private void defaultData() {
        //GoogleKey
        if (PermissionUtils.hasPermission(this, Manifest.permission.GET_ACCOUNTS)) {
            mAccountName = Utils.prefs.getString("ACCOUNT_NAME", null);
            // An empty stored name also leaves oldAccountName null and the summary unchanged.
            if (!TextUtils.isEmpty(mAccountName)) {
                sync_account.setSummary(mAccountName);
                oldAccountName = mAccountName;
            }
        } else {
            sync_account.setSummary(getString(R.string.setting_34));
        }

        //SyncUseData
        initSwitchData("SYNCUSEDATA", false, sync_useData);

        //SyncDate
        settingsSyncDate();

        // Each snapshot is taken right after its switch is filled and read from the switch rather
        // than the preference, matching how nfinish reads it later.
        initSwitchData("cal_vertical", false, cal_vertical);
        oldVertical = cal_vertical.isChecked();
        //Holiday
        initSwitchData("cal_holiday", false, cal_holiday);
        oldHoliday = cal_holiday.isChecked();
        //음력
        initSwitchData("cal_lunar", false, cal_lunar);
        oldLunar = cal_lunar.isChecked();

        initSwitchData("list_top", false, list_top);
        oldListTop = list_top.isChecked();
        //메모화면
        initSwitchData("note_rich", false, note_rich);
        initSwitchData("note_btn", false, note_btn);
        initSwitchData("note_ask", false, note_ask);
        initSwitchData("note_delete", false, note_delete);
        //galley
        initSwitchData("gallery_image", false, gallery_image);
        initSwitchData("gallery_camera", false, gallery_camera);

        //THEME
        initSwitchData("THEME_DARK", false, theme_dark);
        initSwitchData("THEME_BGCOLOR", false, theme_bgColor);
        initSwitchData("THEME_PHOTOS", false, theme_photo);
        oldDarkPhoto = theme_photo.isChecked();

        //confirm
        if (Utils.isPremium()) {
            initSwitchData("checkbox_title", true, checkbox_title);
            initSwitchData("checkbox_bottom", false, checkbox_bottom);
        }

        //Calendar
        //StartWeek
        if (Utils.prefs.contains("start_week")) {
            oldWeek = Utils.prefs.getInt("start_week", 1);
            start_week.setSummary(getWeekSummary(oldWeek));
        }
        //DateFormat
        if (Utils.isKoJaLanguage()) {
            date_format.setVisibility(View.GONE);
        } else {
            oldDateFormat = Utils.prefs.getInt("date_format", 4);

            if (Utils.prefs.contains("date_format"))
                date_format.setSummary(getDateFormatSummary(oldDateFormat));
        }
        //Korea
        if (Utils.language.equals("ko")) {
            initSwitchData("cal_korea", false, cal_korea);
            oldKorea = cal_korea.isChecked();
        } else {
            cal_korea.setVisibility(View.GONE);
        }
        //fontSize
        if (Utils.prefs.contains("cal_fontSize")) {
            oldCalFontSize = Utils.prefs.getInt("cal_fontSize", 11);
            cal_fontSize.setSummary(getCalFontSizeSummary(oldCalFontSize));
        }
        //fontScale
        if (Utils.prefs.contains("fontScale")) {
            oldFontScale = Utils.prefs.getFloat("fontScale", 1.0f);
            font_scale.setSummary(getNoteFontScaleSummary(oldFontScale));
        }
        //fontSize
        if (Utils.prefs.contains("note_font")) {
            oldFontSize = Utils.prefs.getInt("note_font", Utils.DEFAULT_FONT_SIZE);
            note_fontSize.setSummary(getNoteFontSizeSummary(oldFontSize));
        }
        //lineSpacing
        if (Utils.prefs.contains("lineSpacing")) {
            oldLineSpacing = Utils.prefs.getFloat("lineSpacing", Utils.DEFAULT_LINE_SPACING);
            line_spacing.setSummary(getNoteLineSpacingSummary(oldLineSpacing));
        }
        //URL
        if (Utils.prefs.contains("urlStyle"))
            oldUrlStyle = Utils.prefs.getString("urlStyle", "#FF7473―1―1");
        // Called whether or not the key exists, falling back to the default style, so the color
        // and both checkboxes are always set from one string.
        setUrlSummary(oldUrlStyle);
        //imageQuality
        if (Utils.prefs.contains("imageQuality")) {
            // 60 is the same fallback settingsItemClick passes to the quality dialog.
            int imageQuality = Utils.prefs.getInt("imageQuality", 60);
            image_quality.setSummary(getImageQualitySummary(imageQuality));
        }

        //스타일 테마
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            initSwitchData("THEME_SYSTEM", false, theme_system);
        } else {
            theme_system.setVisibility(View.GONE);
        }

        //기본화면
        if (Utils.prefs.contains("default_view")) {
            int defaultView = Utils.prefs.getInt("default_view", 0);
            default_view.setSummary(getPageSummary(defaultView));
        }

        //Holiday
        oldCountry = Utils.prefs.getString("CountryList", "Holiday");

        // A long press skips the backup-folder check in settingsItemClick and opens RestoreStorage
        // directly; returning true consumes the press so no normal click follows.
        findViewById(R.id.restore_storage).setOnLongClickListener(longButton -> {
            Utils.callActivityForResult(this, new Intent(this, RestoreStorage.class), REQUEST_SAF_SCOPED_STORAGE, R.anim.n_fade_in);
            return true;
        });
    }

    /**
     * A missing key falls back to defValue; every caller passes false except checkbox_title for
     * premium users.
     */
    private void initSwitchData(String key, boolean defValue, SettingsLayout settingsLayout) {
        settingsLayout.setChecked(Utils.prefs.getBoolean(key, defValue));
    }

    private void setupSwitchButton() {
        // A two-state row gets a listener, and so saves its preference, only if it is in this
        // array; conditional rows such as cal_korea, theme_system and the premium checkboxes are
        // wired too and act only when their switch changes.
        final ViewGroup[] arrays = new ViewGroup[]{
                sync_useData,
                cal_vertical, cal_holiday, cal_lunar, cal_korea,
                list_top,
                note_rich, note_btn, note_ask, note_delete,
                gallery_image, gallery_camera,
                theme_system, theme_dark, theme_bgColor, theme_photo,
                checkbox_title, checkbox_bottom
        };
        for (final ViewGroup viewGroup : arrays) {
            setSwitchListener(viewGroup);
        }
    }

    /**
     * Walks the row's view tree depth first and wires every SwitchButton found at any depth.
     */
    private void setSwitchListener(final ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof SwitchButton) {
                SwitchButton switchButton = (SwitchButton) child;
                // Touch on the switch is disabled with setDisableTouch(true); rows change through
                // settingsItemClick calling setChecked, and all preference saving for them happens
                // in this listener.
                switchButton.setDisableTouch(true);
                switchButton.setOnCheckedChangeListener((switchButton1, boolValue) -> {
                            // The case id is taken from the parent of the group that directly
                            // holds the switch, not from the row passed to setupSwitchButton; a
                            // layout nesting the switch at another depth matches no case and saves
                            // nothing.
                            int id = ((ViewGroup) viewGroup.getParent()).getId();
                            switch (id) {
                                case R.id.sync_usedata:
                                    Utils.savePrefs("SYNCUSEDATA", boolValue);
                                    break;
                                case R.id.calendar_holiday:
                                    Utils.savePrefs("cal_holiday", boolValue);
                                    if (boolValue) {
                                        Utils.showToast(SettingsActivity.this, getString(R.string.setting_60));
                                    }
                                    break;
                                case R.id.calendar_vertical:
                                    Utils.savePrefs("cal_vertical", boolValue);
                                    break;
                                case R.id.calendar_lunar:
                                    Utils.savePrefs("cal_lunar", boolValue);
                                    break;
                                case R.id.calendar_korea:
                                    Utils.savePrefs("cal_korea", boolValue);
                                    break;
                                case R.id.list_top:
                                    Utils.savePrefs("list_top", boolValue);
                                    break;
                                case R.id.note_rich:
                                    Utils.savePrefs("note_rich", boolValue);
                                    break;
                                case R.id.note_btn:
                                    Utils.savePrefs("note_btn", boolValue);
                                    break;
                                case R.id.note_ask:
                                    Utils.savePrefs("note_ask", boolValue);
                                    break;
                                case R.id.note_delete:
                                    Utils.savePrefs("note_delete", boolValue);
                                    break;
                                case R.id.gallery_image:
                                    Utils.savePrefs("gallery_image", boolValue);
                                    break;
                                case R.id.gallery_camera:
                                    Utils.savePrefs("gallery_camera", boolValue);
                                    break;
                                case R.id.theme_system:
                                    // When theme_dark turns this switch off it sets
                                    // isOnlyUnChecked first, so this call clears the flag and
                                    // returns without saving or changing the night mode a second
                                    // time.
                                    if (isOnlyUnChecked) {
                                        isOnlyUnChecked = false;
                                        return;
                                    }
                                    Utils.savePrefs("THEME_SYSTEM", boolValue);
                                    // The scroll position is saved before the night-mode change
                                    // because setLocalNightMode can recreate the activity;
                                    // changeTheme restores it.
                                    Utils.savePrefs("settings_scrollY", scrollView.getScrollY());
                                    // System and dark are kept exclusive. Example: dark is on and
                                    // the user turns system on; system saves true, sets the flag,
                                    // unchecks dark and saves THEME_DARK false; dark's listener
                                    // clears the flag and returns; the mode becomes follow-system.
                                    if (boolValue) {
                                        if (theme_dark.isChecked()) {
                                            isOnlyUnChecked = true;
                                            theme_dark.setChecked(false);
                                            Utils.savePrefs("THEME_DARK", false);
                                        }
                                        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                                    } else {
                                        // Turning system off selects the light mode.
                                        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                                    }
                                    break;
                                case R.id.theme_dark:
                                    if (isOnlyUnChecked) {
                                        isOnlyUnChecked = false;
                                        return;
                                    }
                                    Utils.savePrefs("THEME_DARK", boolValue);
                                    // Only a visible, checked system switch is turned off,
                                    // mirroring the exclusivity in the theme_system case.
                                    if (boolValue && theme_system.getVisibility() == View.VISIBLE && theme_system.isChecked()) {
                                        isOnlyUnChecked = true;
                                        theme_system.setChecked(false);
                                        Utils.savePrefs("THEME_SYSTEM", false);
                                    }
                                    Utils.savePrefs("settings_scrollY", scrollView.getScrollY());
                                    getDelegate().setLocalNightMode(boolValue ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                                    break;
                                case R.id.theme_bgColor:
                                    Utils.savePrefs("THEME_BGCOLOR", boolValue);
                                    break;
                                case R.id.theme_photo:
                                    Utils.savePrefs("THEME_PHOTOS", boolValue);
                                    break;
                                case R.id.checkbox_title:
                                    Utils.savePrefs("checkbox_title", boolValue);
                                    break;
                                case R.id.checkbox_bottom:
                                    Utils.savePrefs("checkbox_bottom", boolValue);
                                    break;
                            }
                        }
                );
            } else if (child instanceof ViewGroup) {
                setSwitchListener((ViewGroup) child);
            }
        }
    }

    /**
     * Listed rows lose click handling along with their direct ViewGroup children; deeper views are
     * untouched. Only sync_date is listed, so its summary is display-only.
     */
    private void setDisableItems() {
        ArrayList<ViewGroup> disableItems = new ArrayList<>();
        disableItems.add(sync_date);
        for (ViewGroup viewGroup : disableItems) {
            viewGroup.setClickable(false);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof ViewGroup)
                    child.setClickable(false);
            }
        }
        // For premium users the compound drawables are cleared from the password and
        // checkbox-bottom titles, leaving plain text.
        if (Utils.isPremium()) {
            ((TextView) findViewById(R.id.login_pw_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            ((TextView) findViewById(R.id.checkbox_bottom_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Chooses one of three summaries from SYNC_TIME, SYNC_STATUS and AUTH_STATUS: success with a
     * time shows the formatted time plus sync_11; failure with a time and AUTH_STATUS true shows
     * it plus sync_12 in red; other failures show sync_13. Success with an empty time leaves the
     * summary unchanged.
     */
    private void settingsSyncDate() {
        String calendar = Utils.prefs.getString("SYNC_TIME", "");
        boolean syncStatus = Utils.prefs.getBoolean("SYNC_STATUS", false);
        boolean authStatus = Utils.prefs.getBoolean("AUTH_STATUS", false);
        if (syncStatus) {// 동기화 성공
            if (!calendar.isEmpty()) {
                String date = DateUtils.format3(calendar) + getString(R.string.sync_11);
                sync_date.setSummary(date, R.color.bluegrey_01);
            }
        } else {
            if (!calendar.isEmpty()) {
                if (authStatus) {// 동기화 인증 실패
                    String date = DateUtils.format3(calendar) + getString(R.string.sync_12);
                    sync_date.setSummary(date, R.color.c_red);
                } else {// 동기화 최초
                    String date = getString(R.string.sync_13);
                    sync_date.setSummary(date, R.color.bluegrey_01);
                }
            } else {// 동기화 최초
                String date = getString(R.string.sync_13);
                sync_date.setSummary(date, R.color.bluegrey_01);
            }
        }
    }

    /**
     * Dispatches row clicks by view id. Two-state rows only flip their switch here and leave
     * saving to the switch listener; dialog rows pass the stored value with the same fallbacks
     * defaultData uses, so a dialog opened before any save starts from the default.
     */
    public void settingsItemClick(View view) {

        switch (view.getId()) {
            case R.id.gallery_image:
                gallery_image.setChecked(!gallery_image.isChecked());
                break;
            case R.id.gallery_camera:
                gallery_camera.setChecked(!gallery_camera.isChecked());
                break;
            case R.id.image_quality:
                showImageQualityDialog(Utils.prefs.getInt("imageQuality", 60));
                break;
            case R.id.note_rich:
                note_rich.setChecked(!note_rich.isChecked());
                break;
            case R.id.note_btn:
                note_btn.setChecked(!note_btn.isChecked());
                break;
            case R.id.note_ask:
                note_ask.setChecked(!note_ask.isChecked());
                break;
            case R.id.note_delete:
                note_delete.setChecked(!note_delete.isChecked());
                break;

            case R.id.list_top:
                list_top.setChecked(!list_top.isChecked());
                break;

//색상 변경
            case R.id.url_color:
                Utils.playAnimateButton(img_url_color);
                // On an OK dismiss only the color part of urlStyle is replaced; the underline and
                // bold parts are kept as Utils.getUrlStyleSplit returns them.
                final TextColorDialog colorDialog = new TextColorDialog(this, 2);
                colorDialog.setOnDismissListener(dialogInterface -> {
                    if (colorDialog.isOK()) {
                        String recentColor = colorDialog.getRecentColor();
                        img_url_color.setColorFilter(Color.parseColor(recentColor), PorterDuff.Mode.SRC_IN);
                        String[] urlArray = Utils.getUrlStyleSplit();
                        Utils.savePrefs("urlStyle", recentColor + "―" + urlArray[1] + "―" + urlArray[2]);
                    }
                });
                colorDialog.show();
                break;
//URL 밑줄
            case R.id.url_underline:
                // The checkbox flips first, then its new state is written as 1 or 0 into its own
                // part of urlStyle. Example: if getUrlStyleSplit returns the parts of #FF7473―1―1,
                // unticking underline stores #FF7473―0―1.
                check_url_underline.setChecked(!check_url_underline.isChecked());
                String[] style1 = Utils.getUrlStyleSplit();
                Utils.savePrefs("urlStyle", style1[0] + "―" + (check_url_underline.isChecked() ? 1 : 0) + "―" + style1[2]);
                break;
//URL 강조
            case R.id.url_bold:
                check_url_bold.setChecked(!check_url_bold.isChecked());
                String[] style2 = Utils.getUrlStyleSplit();
                Utils.savePrefs("urlStyle", style2[0] + "―" + style2[1] + "―" + (check_url_bold.isChecked() ? 1 : 0));
                break;

//테마
            case R.id.theme_system:
                theme_system.setChecked(!theme_system.isChecked());
                break;
            case R.id.theme_dark:
                theme_dark.setChecked(!theme_dark.isChecked());
                break;
            case R.id.theme_bgColor:
                theme_bgColor.setChecked(!theme_bgColor.isChecked());
                break;
            case R.id.theme_photo:
                theme_photo.setChecked(!theme_photo.isChecked());
                break;

//설정
            case R.id.restore_gdrive: {
                // requestCode is set before the permission check so a grant delivered to
                // onRequestPermissionsResult repeats this same click; when checkAccountPermission
                // returns true the restore starts at once.
                requestCode = 2;
                if (PermissionUtils.checkAccountPermission(this, 9108)) {
                    Intent intent = new Intent(this, RestoreSyncGDrive.class);
                    intent.putExtra("mode", 1);
                    Utils.callActivityForResult(this, intent, REQUEST_RESTORE_SYNC_GDRIVE, R.anim.n_fade_in);
                }
                break;
            }
            case R.id.clean_gdrive: {
                requestCode = 3;
                if (PermissionUtils.checkAccountPermission(this, 9108))
                    startActivity(new Intent(this, RestoreCleanGDrive.class));
                break;
            }
            case R.id.restore_storage: {
                // The backup dialog is offered only when the backup folder exists and lists at
                // least one entry; the break inside the if skips the fallback, and a missing,
                // unreadable (listFiles null) or empty folder opens RestoreStorage instead.
                File file = new File(PathUtils.DIRECTORY_BACKUP);
                if (file.exists()) {
                    File[] files = file.listFiles();
                    if (files != null && files.length > 0) {
                        new RestoreDbDialog(this).show();
                        break;
                    }
                }
                Utils.callActivityForResult(this, new Intent(SettingsActivity.this, RestoreStorage.class), REQUEST_SAF_SCOPED_STORAGE, R.anim.n_fade_in);
                break;
            }
            case R.id.data_export: {
                // After permission 9106 is granted, onRequestPermissionsResult clicks data_export
                // again to open the export dialog.
                if (PermissionUtils.checkWritePermission(this, 9106))
                    new SettingsExportDialog(this).show();
                break;
            }
            case R.id.data_import: {
                new SettingsImportDialog(this).show();
                break;
            }
            case R.id.clean_storage: {
                cleanStoragePhoto();
                break;
            }

//동기화
            case R.id.sync_usedata:
                sync_useData.setChecked(!sync_useData.isChecked());
                break;
            case R.id.sync_account:
                // requestCode 1 marks the account row for a repeat click once permission 9108 is
                // granted.
                requestCode = 1;
                if (PermissionUtils.checkAccountPermission(this, 9108))
                    launchGooglePicker(this);
                break;

//Login PW
            case R.id.login_pw:
                // Only premium users reach the password screen; other taps do nothing.
                if (Utils.isPremium()) {
                    String password = Utils.prefs.getString("RESULT_PASSWORD", "");
                    // MODE_INIT_PASSWORD means no password is stored yet. MODE_CHANGE_PASSWORD
                    // passes the stored password so the login screen can check it.
                    int btn_mode = TextUtils.isEmpty(password)
                            ? LoginActivity.MODE_INIT_PASSWORD : LoginActivity.MODE_CHANGE_PASSWORD;
                    Intent passwordIntent = new Intent(this, LoginActivity.class);
                    // The password screen's reply under code 4003 stores its resultPassword extra
                    // as RESULT_PASSWORD.
                    passwordIntent.putExtra("password", btn_mode == LoginActivity.MODE_CHANGE_PASSWORD ? password : "");
                    passwordIntent.putExtra("btn_mode", btn_mode);
                    Utils.callActivityForResult(this, passwordIntent, 4003, R.anim.slide_up_pager);
                }
                break;

//StartWeek
            case R.id.calendar_start_week:
                // The second argument selects the list: 1 date format, 2 start week, 3 default
                // view, matching the cases in showRadioDialog's dismiss listener.
                showRadioDialog(Utils.prefs.getInt("start_week", 1), 2);
                break;
            case R.id.date_format:
                showRadioDialog(Utils.prefs.getInt("date_format", 4), 1);
                break;
            case R.id.default_view:
                showRadioDialog(Utils.prefs.getInt("default_view", 0), 3);
                break;
            case R.id.calendar_vertical:
                cal_vertical.setChecked(!cal_vertical.isChecked());
                break;
            case R.id.calendar_holiday:
                cal_holiday.setChecked(!cal_holiday.isChecked());
                break;
            case R.id.calendar_korea:
                cal_korea.setChecked(!cal_korea.isChecked());
                break;
            case R.id.calendar_lunar:
                cal_lunar.setChecked(!cal_lunar.isChecked());
                break;
            case R.id.calendar_font_size:
                // Calendar and note font sizes share FontSizeDialog, told apart by its last
                // argument; the current fontScale is passed along with the size.
                showCalFontSizeDialog(Utils.prefs.getInt("cal_fontSize", 11), Utils.prefs.getFloat("fontScale", 1.0f));
                break;
            case R.id.calendar_holiday_list:
                showHolidayDialog();
                break;
            case R.id.font_scale:
                showFontScaleDialog(Utils.prefs.getFloat("fontScale", 1.0f));
                break;
            case R.id.note_font_size:
                showFontSizeDialog(Utils.prefs.getInt("note_font", Utils.DEFAULT_FONT_SIZE), Utils.prefs.getFloat("fontScale", 1.0f));
                break;
            case R.id.line_spacing:
                // The dialog gets the note font size and scale as well as the spacing, but only
                // the spacing is saved.
                showLineSpacingDialog(Utils.prefs.getInt("note_font", Utils.DEFAULT_FONT_SIZE), Utils.prefs.getFloat("fontScale", 1.0f), Utils.prefs.getFloat("lineSpacing", Utils.DEFAULT_LINE_SPACING));
                break;

            case R.id.checkbox_title:
                // Non-premium taps leave both checkbox rows unchanged.
                if (Utils.isPremium())
                    checkbox_title.setChecked(!checkbox_title.isChecked());
                break;
            case R.id.checkbox_bottom:
                if (Utils.isPremium())
                    checkbox_bottom.setChecked(!checkbox_bottom.isChecked());
                break;

            case R.id.info_about://정보
                startActivity(new Intent(this, InfoAboutActivity.class));
                overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
                break;
            case R.id.info_feedback://피드백 전송
                Utils.sendEmail(this);
                break;
            case R.id.info_rating://별점주기
                Utils.goAppsPage(this);
                break;
        }
    }

    /**
     * Finds orphan media: names in the photo and audio folders that no database row references.
     * For each folder it lists names, drops .nomedia, keeps the remaining total, then removes
     * every name from Utils.db. Example: 10 photo files of which 7 are referenced leave 3 names,
     * and setting_115 is formatted with 10 and 3.
     */
    private void cleanStoragePhoto() {
        ArrayList<String> dbPhotos = Utils.db.getAllPhotoList();

        final String photoPath = PathUtils.DIRECTORY_PHOTO;
        File photoFiles = new File(photoPath);
        // Names are compared with equals as plain file names, so a database entry only matches
        // when it holds the bare name.
        arrayFiles = new ArrayList<>(Arrays.asList(photoFiles.list()));
        for (Iterator<String> iterator = arrayFiles.iterator(); iterator.hasNext(); ) {
            String s = iterator.next();
            if (s.equals(".nomedia")) {
                iterator.remove();
            }
        }
        int sdPhotoLength = arrayFiles.size();
        // Skipping removeAll when either list is empty gives the same result, since nothing could
        // be removed.
        if (!arrayFiles.isEmpty() && !dbPhotos.isEmpty())
            arrayFiles.removeAll(dbPhotos);

        ArrayList<String> dbAudios = Utils.db.getAllAudioList();

        final String audioPath = PathUtils.DIRECTORY_AUDIO;
        File audioFiles2 = new File(audioPath);
        audioFiles = new ArrayList<>(Arrays.asList(audioFiles2.list()));
        for (Iterator<String> iterator = audioFiles.iterator(); iterator.hasNext(); ) {
            String s = iterator.next();
            if (s.equals(".nomedia")) {
                iterator.remove();
            }
        }
        int sdAudioLength = audioFiles.size();
        if (!audioFiles.isEmpty() && !dbAudios.isEmpty())
            audioFiles.removeAll(dbAudios);

        // With no orphans only setting_108 is shown; otherwise each folder contributes either a
        // line with its total and orphan counts or its fixed setting_117 or setting_118 text.
        if (arrayFiles.isEmpty() && audioFiles.isEmpty()) {
            Utils.showToast(this, getString(R.string.setting_108));
        } else {
            String orphanPhotoFolder = arrayFiles.size() > 0 ? String.format(getString(R.string.setting_115), sdPhotoLength, arrayFiles.size()) : getString(R.string.setting_117);
            String orphanAudioFolder = audioFiles.size() > 0 ? String.format(getString(R.string.setting_116), sdAudioLength, audioFiles.size()) : getString(R.string.setting_118);
            mCustomDialog = new CustomDialog(this, getString(R.string.setting_101), String.format(getString(R.string.setting_105), orphanPhotoFolder, orphanAudioFolder), getString(R.string.dialog_01), getString(R.string.dialog_12), dismissClickListener, cleanPhotoClickListener);
            mCustomDialog.show();
        }
    }

    /**
     * Both listeners are created with the activity and read mCustomDialog only when clicked, so
     * they act on whichever dialog cleanStoragePhoto built last.
     */
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            mCustomDialog.dismiss();
        }
    };

    private View.OnClickListener cleanPhotoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Deletes exactly the names computed when the dialog was built; files added afterwards
            // are not reconsidered. Each path is the folder constant with the name appended
            // directly.
            String path;
            for (int i = arrayFiles.size() - 1; i >= 0; i--) {
                String photo = arrayFiles.get(i);
                path = PathUtils.DIRECTORY_PHOTO + photo;
                PathUtils.DeleteFile(path);
            }
            for (int i = audioFiles.size() - 1; i >= 0; i--) {
                String audio = audioFiles.get(i);
                path = PathUtils.DIRECTORY_AUDIO + audio;
                PathUtils.DeleteFile(path);
            }
            Utils.showToast(SettingsActivity.this, getString(R.string.setting_106));
            mCustomDialog.dismiss();
        }
    };

    /**
     * Opens this app's notification settings page; below Android 8 (API 26) nothing happens.
     */
    public void goToNotificationSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            this.startActivity(i);
        }
    }

    /**
     * Opens a single-choice dialog seeded with page; mode picks the preference it controls. Modes
     * 1 and 2 save only when the choice differs from the value passed in, while mode 3 always
     * saves and refreshes its summary.
     */
    private void showRadioDialog(int page, final int mode) {
        mRadioDialog = new RadioDialog(this, page, mode);
        mRadioDialog.setOnDismissListener(dialogInterface -> {
            // A dialog closed without isDone leaves the preference and summary unchanged.
            if (mRadioDialog.isDone()) {
                int page1 = mRadioDialog.getPage();
                switch (mode) {
                    //DateFormat
                    case 1:
                        if (page != page1) {
                            Utils.savePrefs("date_format", page1);
                            date_format.setSummary(getDateFormatSummary(page1));
                        }
                        break;
                    //StartWeek
                    case 2:
                        if (page != page1) {
                            Utils.savePrefs("start_week", page1);
                            start_week.setSummary(getWeekSummary(page1));
                        }
                        break;
                    //디폴트
                    case 3:
                        Utils.savePrefs("default_view", page1);
                        default_view.setSummary(getPageSummary(page1));
                        break;
                }
            }
        });
        mRadioDialog.show();
    }

    /**
     * Saved only on an OK dismiss with a size different from the one passed in, so confirming the
     * same size writes nothing and nfinish reports no change.
     */
    private void showCalFontSizeDialog(int fontSize, float fontScale) {
        final FontSizeDialog dialog = new FontSizeDialog(this, fontSize, fontScale, 1);
        dialog.setOnDismissListener(dialogInterface -> {
            if (dialog.isOk()) {
                int newScale = dialog.getFontSize();
                if (fontSize != newScale) {
                    Utils.savePrefs("cal_fontSize", newScale);
                    cal_fontSize.setSummary(getCalFontSizeSummary(newScale));
                }
            }
        });
        dialog.show();
    }

    /**
     * The comparison is an exact float check; any other value is saved and later makes nfinish
     * recreate PopMemoActivity.
     */
    private void showFontScaleDialog(float fontScale) {
        final FontScaleDialog fontScaleDialog = new FontScaleDialog(this, fontScale);
        fontScaleDialog.setOnDismissListener(dialogInterface -> {
            if (fontScaleDialog.isOk()) {
                float newScale = fontScaleDialog.getFontScale();
                if (fontScale != newScale) {
                    Utils.savePrefs("fontScale", newScale);
                    font_scale.setSummary(getNoteFontScaleSummary(newScale));
                }
            }
        });
        fontScaleDialog.show();
    }

    private void showFontSizeDialog(int fontSize, float fontScale) {
        final FontSizeDialog dialog = new FontSizeDialog(this, fontSize, fontScale, 0);
        dialog.setOnDismissListener(dialogInterface -> {
            if (dialog.isOk()) {
                int newScale = dialog.getFontSize();
                if (fontSize != newScale) {
                    Utils.savePrefs("note_font", newScale);
                    note_fontSize.setSummary(getNoteFontSizeSummary(newScale));
                }
            }
        });
        dialog.show();
    }

    private void showLineSpacingDialog(int fontSize, float fontScale, float lineSpacing) {
        final LineSpacingDialog dialog = new LineSpacingDialog(this, fontSize, fontScale, lineSpacing);
        dialog.setOnDismissListener(dialogInterface -> {
            if (dialog.isOk()) {
                float newSpacing = dialog.getLineSpacing();
                if (lineSpacing != newSpacing) {
                    Utils.savePrefs("lineSpacing", newSpacing);
                    line_spacing.setSummary(getNoteLineSpacingSummary(newSpacing));
                }
            }
        });
        dialog.show();
    }

    /**
     * Requires Wi-Fi or mobile data before opening, because a changed selection triggers
     * googleCalendar right away. On any dismiss the dialog's checked string is compared with the
     * stored CountryList; only a difference saves it and starts the download.
     */
    private void showHolidayDialog() {
        int status = NetworkUtils.getConnectivityStatus(this);
        if (status == NetworkUtils.TYPE_WIFI || status == NetworkUtils.TYPE_MOBILE) {
            holidayDialog = new SettingsHolidayDialog(this);
            holidayDialog.setOnDismissListener(dialogInterface -> {
                String prefsCountry = Utils.prefs.getString("CountryList", "Holiday");
                String selectCountry = holidayDialog.getCheckedCountry();
                if (!prefsCountry.equals(selectCountry)) {
                    Utils.savePrefs("CountryList", selectCountry);
                    googleCalendar();
                }
            });
            holidayDialog.show();
        } else {
            Utils.showToast(this, getString(R.string.sync_15));
        }
    }

    /**
     * A quality of zero or below is ignored, as is an unchanged value.
     */
    private void showImageQualityDialog(int quality) {
        final ImageQualityDialog dialog = new ImageQualityDialog(this, quality);
        dialog.setOnDismissListener(dialogInterface -> {
            if (dialog.isOk()) {
                int newQuality = dialog.getQuality();
                if (newQuality > 0 && quality != newQuality) {
                    Utils.savePrefs("imageQuality", newQuality);
                    image_quality.setSummary(getImageQualitySummary(newQuality));
                }
            }
        });
        dialog.show();
    }

    /**
     * Starts the holiday download: reloads the account name from prefs, builds a read-only
     * Calendar credential with exponential back-off, and proceeds only if Play services report
     * success; otherwise a toast appears, plus Google's dialog when the error is user-resolvable.
     */
    public void googleCalendar() {
        mAccountName = Utils.prefs.getString("ACCOUNT_NAME", null);
        mCredential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(mAccountName);
        if (isGooglePlayServicesAvailable()) {
            refreshResults();
        } else {
            Utils.showToast(this, getString(R.string.setting_61));
        }
    }

    /**
     * Three outcomes: no selected account opens the chooser, whose result calls back here; offline
     * shows sync_15; otherwise a MakeRequestTask runs with the current credential.
     */
    private void refreshResults() {
        if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else {
            if (isDeviceOnline()) {
                new MakeRequestTask(mCredential).execute();
            } else {
                Utils.showToast(this, getString(R.string.sync_15));
            }
        }
    }

    /**
     * From Android 6 (API 23) the system account chooser is used, limited to accounts of type
     * com.google; older versions use the credential's own chooser intent. A missing chooser
     * activity shows a snackbar instead.
     */
    private void chooseAccount() {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                        null, null, null, null);
            } else {
                intent = mCredential.newChooseAccountIntent();
            }
            startActivityForResult(intent, REQUEST_ACCOUNT_PICKER_CAL);
        } catch (ActivityNotFoundException e) {
            ShowSnackBarPlayService(getString(R.string.sync_50), getString(R.string.dialog_04));
        }
    }

    /**
     * A null active network counts as offline, and so does a network that exists but is not
     * connected.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other status returns false, and the
     * error dialog appears only when the user can resolve the problem.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (connectionStatusCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(connectionStatusCode))
                showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows Google's dialog for the given status code, tagged with REQUEST_GOOGLE_PLAY_SERVICES.
     */
    private void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        apiAvailability.getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES).show();
    }

    /**
     * Downloads holiday events for each selected country and saves them in preferences. The
     * constructor builds the Calendar client where the task is created; doInBackground holds the
     * network work, and failures flow through nLastError to onCancelled.
     */
    private class MakeRequestTask extends AsyncTaskExecutorService<Void, Void, List<String>> {
        private com.google.api.services.calendar.Calendar nService = null;
        private Exception nLastError = null;

        public MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The service root URL comes from GoogleDriveUtils.serverRootUrl rather than the
            // client's built-in default.
            nService = new com.google.api.services.calendar.Calendar.Builder(transport, jsonFactory, credential)
                    .setApplicationName(getString(R.string.app_name))
                    .setRootUrl(GoogleDriveUtils.serverRootUrl)
                    .build();
        }

        @Override
        protected List<String> doInBackground(Void v) {
            // Any exception, including IO and authorization errors, is stored in nLastError and
            // null is returned, which onPostExecute passes on to onCancelled.
            try {
                return getDataFromApi();
            } catch (Exception e) {
                nLastError = e;
                shutDown();
                return null;
            }
        }

        //본격적으로 Event 받아오는 부분
        private List<String> getDataFromApi() throws IOException {
            // CountryList holds a prefix and country codes joined by '_'; getCountryUrl skips
            // index 0, so countryList entry i belongs to countryArray[i + 1]. Example:
            // Holiday_9_35 yields two calendar IDs; the first result string starts with 9, gains
            // one part per event and is saved under the key 9. The default "Holiday" alone fetches
            // nothing and returns an empty list.
            List<String> eventStrings = new ArrayList<>();
            // Events are requested for a fixed window from 2017-01-01 up to 2030-01-01 UTC;
            // setSingleEvents(true) expands recurring events, which the Calendar API requires for
            // ordering by startTime.
            DateTime tMin = DateTime.parseRfc3339("2017-01-01T00:00:00Z");
            DateTime tMax = DateTime.parseRfc3339("2030-01-01T00:00:00Z");
            String prefsCode = Utils.prefs.getString("CountryList", "Holiday");
            String[] countryArray = prefsCode.split("_");
            ArrayList<String> countryList = getCountryUrl(countryArray);
            for (int i = 0; i < countryList.size(); i++) {
                String results = countryArray[i + 1];
                // Code 30 is skipped: no request, no result string and no saved preference for it.
                if (results.equals("30")) continue;
                Events events = nService.events().list(countryList.get(i))
                        .setTimeMin(tMin)
                        .setTimeMax(tMax)
                        .setOrderBy("startTime")
                        .setSingleEvents(true)
                        .execute();
                List<Event> items = events.getItems();
                for (Event event : items) {
                    DateTime start = event.getStart().getDateTime();
                    // All-day events carry a date instead of a date-time, so start falls back to
                    // that date.
                    if (start == null) {
                        start = event.getStart().getDate();
                    }
                    // Each event adds ':summary_start' to the string; a null summary is written as
                    // the text null by %s.
                    results += ":" + String.format("%s_%s", event.getSummary(), start);
                }
                eventStrings.add(results);

                // Each country's string is saved under its own code as the preference key,
                // replacing any earlier value for that key.
                Utils.savePrefs(countryArray[i + 1], results);
            }
            return eventStrings;

        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * A null or empty result goes to onCancelled, which acts only if an exception was
         * recorded; a non-empty result needs nothing more, as the data is already in preferences.
         */
        @Override
        protected void onPostExecute(List<String> output) {
            if (output == null || output.isEmpty()) {
                onCancelled();
            }
        }

        /**
         * Handles two recoverable failures: a Play services problem shows Google's dialog, and a
         * missing authorization starts the consent screen whose RESULT_OK reruns refreshResults.
         * Other exceptions lead to no further action.
         */
        protected void onCancelled() {
            if (nLastError != null) {
                if (nLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(((GooglePlayServicesAvailabilityIOException) nLastError).getConnectionStatusCode());
                } else if (nLastError instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) nLastError).getIntent(), REQUEST_AUTHORIZATION);
                }
            }
        }
    }

    /**
     * Maps each numeric code after index 0, in order, to a Google public holiday calendar ID;
     * codes outside 0 to 36 add nothing, and a non-numeric part throws NumberFormatException.
     */
    public ArrayList<String> getCountryUrl(String[] countryStr) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 1; i < countryStr.length; i++) {
            switch (Integer.parseInt(countryStr[i])) {
                case 0:
                    list.add("en.australian#holiday@group.v.calendar.google.com");//호주
                    break;
                case 1:
                    list.add("de.austrian#holiday@group.v.calendar.google.com");//오스트리아
                    break;
                case 2:
                    list.add("pt.brazilian#holiday@group.v.calendar.google.com");//브라질
                    break;
                case 3:
                    list.add("en.canadian#holiday@group.v.calendar.google.com");//캐나다
                    break;
                case 4:
                    list.add("zh.china#holiday@group.v.calendar.google.com");//중국
                    break;
                case 5:
                    list.add("en.christian#holiday@group.v.calendar.google.com");//크리스챤
                    break;
                case 6:
                    list.add("da.danish#holiday@group.v.calendar.google.com");//덴마크
                    break;
                case 7:
                    list.add("nl.dutch#holiday@group.v.calendar.google.com");//네덜란드
                    break;
                case 8:
                    list.add("fi.finnish#holiday@group.v.calendar.google.com");//핀란드
                    break;
                case 9:
                    list.add("fr.french#holiday@group.v.calendar.google.com");//프랑스
                    break;
                case 10:
                    list.add("de.german#holiday@group.v.calendar.google.com");//독일
                    break;
                case 11:
                    list.add("el.greek#holiday@group.v.calendar.google.com");//그리스
                    break;
                case 12:
                    list.add("en.hong_kong#holiday@group.v.calendar.google.com");//홍콩
                    break;
                case 13:
                    list.add("en.indian#holiday@group.v.calendar.google.com");//인도
                    break;
                case 14:
                    list.add("in.indonesian#holiday@group.v.calendar.google.com");//인도네시아
                    break;
                case 15:
                    list.add("ga.irish#holiday@group.v.calendar.google.com");//아일랜드
                    break;
                case 16:
                    list.add("en.islamic#holiday@group.v.calendar.google.com");//이슬람
                    break;
                case 17:
                    list.add("it.italian#holiday@group.v.calendar.google.com");//이탈리아
                    break;
                case 18:
                    list.add("ja.japanese.official#holiday@group.v.calendar.google.com");//일본(공식)
                    break;
                case 19:
                    list.add("en.jewish#holiday@group.v.calendar.google.com");//유대교
                    break;
                case 20:
                    list.add("ms.malaysia#holiday@group.v.calendar.google.com");//말레이시아
                    break;
                case 21:
                    list.add("es.mexican#holiday@group.v.calendar.google.com");//멕시코
                    break;
                case 22:
                    list.add("en.new_zealand#holiday@group.v.calendar.google.com");//뉴질랜드
                    break;
                case 23:
                    list.add("no.norwegian#holiday@group.v.calendar.google.com");//노르웨이
                    break;
                case 24:
                    list.add("en.philippines#holiday@group.v.calendar.google.com");//필리핀
                    break;
                case 25:
                    list.add("pl.polish#holiday@group.v.calendar.google.com");//폴란드
                    break;
                case 26:
                    list.add("pt.portuguese#holiday@group.v.calendar.google.com");//포르투갈
                    break;
                case 27:
                    list.add("ru.russian#holiday@group.v.calendar.google.com");//러시아
                    break;
                case 28:
                    list.add("en.singapore#holiday@group.v.calendar.google.com");//싱가포르
                    break;
                case 29:
                    list.add("en.sa#holiday@group.v.calendar.google.com");//사우스 아프리카
                    break;
                case 30:
                    list.add("ko.south_korea#holiday@group.v.calendar.google.com");//대한민국
                    break;
                case 31:
                    list.add("es.spain#holiday@group.v.calendar.google.com");//스페인
                    break;
                case 32:
                    list.add("en.swedish#holiday@group.v.calendar.google.com");//스웨덴
                    break;
                case 33:
                    list.add("zh_tw.taiwan#holiday@group.v.calendar.google.com");//대만
                    break;
                case 34:
                    list.add("en.uk#holiday@group.v.calendar.google.com");//영국
                    break;
                case 35:
                    list.add("en.usa#holiday@group.v.calendar.google.com");//미국
                    break;
                case 36:
                    list.add("vi.vietnamese#holiday@group.v.calendar.google.com");//베트남
                    break;
            }
        }
        return list;
    }

    /**
     * Appends two spaces and a bullet, then covers the bullet with a vertically centered info icon
     * span, so the icon follows the title text.
     */
    private SpannableStringBuilder getInfoTitle(String title) {
        SpannableStringBuilder titleSpan = new SpannableStringBuilder(title + "  ●");
        titleSpan.setSpan(new CenteredImageSpan(this, R.drawable.iv_info_b), titleSpan.length() - 1, titleSpan.length(), 0);
        return titleSpan;
    }

    /**
     * Splits a stored style into color, underline and bold parts; the color must be accepted by
     * Color.parseColor and the flags must parse as integers, where only 1 means checked.
     */
    private void setUrlSummary(String urlStyle) {
        String[] style = urlStyle.split("―");
        img_url_color.setColorFilter(Color.parseColor(style[0]), PorterDuff.Mode.SRC_IN);
        check_url_underline.setChecked(Integer.parseInt(style[1]) == 1);
        check_url_bold.setChecked(Integer.parseInt(style[2]) == 1);
    }

    /**
     * Formats today's date with the pattern for the chosen page; pages 0 to 4 pick a pattern, and
     * any other page leaves only the label followed by ' / '.
     */
    private String getDateFormatSummary(int page) {
        String dateFormat = "";
        Calendar calendar = Calendar.getInstance();
        switch (page) {
            case 0:
                dateFormat = DateUtils.format(calendar, "%yy%.%mm%.%dd%", Locale.US);
                break;
            case 1:
                dateFormat = DateUtils.format(calendar, "%mm%.%dd%.%yy%", Locale.US);
                break;
            case 2:
                dateFormat = DateUtils.format(calendar, "%dd%.%mm%.%yy%", Locale.US);
                break;
            case 3:
                dateFormat = DateUtils.format(calendar, "%MM% %d%, %yy%", Locale.US);
                break;
            case 4:
                dateFormat = DateUtils.format(calendar, "%d% %MM% %yy%", Locale.US);
                break;
        }
        return getString(R.string.setting_177) + " / " + dateFormat;
    }

    /**
     * Only 1, 2 and 7 have a label; any other value gives the prefix with nothing after the
     * separator.
     */
    private String getWeekSummary(int weekStart) {
        String stringStartWeek = "";
        switch (weekStart) {
            case 1:
                stringStartWeek = getString(R.string.calendar_08);
                break;
            case 2:
                stringStartWeek = getString(R.string.calendar_09);
                break;
            case 7:
                stringStartWeek = getString(R.string.calendar_14);
                break;
        }

        return getString(R.string.setting_99) + " / " + stringStartWeek;
    }

    private String getCalFontSizeSummary(int newScale) {
        return getString(R.string.memo_settings_045) + " / " + newScale;
    }

    /**
     * Shows the scale as a rounded percentage: 1.15f becomes 115.
     */
    private String getNoteFontScaleSummary(float newScale) {
        return getString(R.string.memo_settings_029) + " / " + Math.round(newScale * 100);
    }

    private String getNoteFontSizeSummary(int newScale) {
        return getString(R.string.memo_settings_022) + " / " + newScale;
    }

    /**
     * The float is printed as Java renders it, so 1.2f shows as 1.2.
     */
    private String getNoteLineSpacingSummary(float newSpacing) {
        return getString(R.string.memo_settings_032) + " / " + newSpacing;
    }

    private String getImageQualitySummary(int newQuality) {
        return getString(R.string.ss_054) + " / " + newQuality;
    }

    /**
     * Values other than 0 and 1 return an empty string.
     */
    private String getNoteDateSummary(int newDate) {
        String date = "";
        switch (newDate) {
            case 0:
                date = getString(R.string.memo_settings_007);
                break;
            case 1:
                date = getString(R.string.memo_settings_008);
                break;
        }
        return date;
    }

    /**
     * Pages other than 0 and 1 give the prefix with nothing after the separator.
     */
    private String getPageSummary(int page) {
        String pageStr = "";
        switch (page) {
            case 0:
                pageStr = getString(R.string.menu_07);
                break;
            case 1:
                pageStr = getString(R.string.menu_05);
                break;
        }
        return getString(R.string.setting_24) + " / " + pageStr;
    }

    /**
     * Returns the installed versionName, or an empty string if the package cannot be found.
     */
    public String getVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Routes results by request code. Inside this method the parameter requestCode hides the field
     * of the same name.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 4003:

                // Any result other than RESULT_OK keeps the previously stored password.
                if (resultCode == RESULT_OK)
                    Utils.savePrefs("RESULT_PASSWORD", data.getStringExtra("resultPassword"));
                break;
            case REQUEST_RESTORE_SYNC_GDRIVE:
                if (resultCode == RESULT_OK && data != null) {
                    // Only a restore reported as successful refreshes the sync date summary.
                    boolean restoreOK = data.getBooleanExtra("restoreOK", false);
                    if (restoreOK) settingsSyncDate();
                }
                break;
            case 10000:
                if (resultCode == RESULT_OK) {
                    isPurchases = true;
                }
                break;
            case REQUEST_SAF_SCOPED_STORAGE:
                if (resultCode == RESULT_OK) {
                    new CustomDialog(this, getString(R.string.scoped_016), getString(R.string.dialog_03)).show();
                }
                break;
            case 8002:
                if (resultCode == RESULT_OK) {
                    // A picked file opens ImportSummaryDialog; its success is remembered in
                    // isImportSuccessful and sent back by nfinish as isImportData.
                    if (data != null) {
                        final Uri selectedFileUri = data.getData();
                        if (selectedFileUri != null) {
                            ImportSummaryDialog importDialog = new ImportSummaryDialog(this, selectedFileUri);
                            importDialog.setOnDismissListener(dialogInterface -> {
                                if (importDialog.isImportSuccessful()) isImportSuccessful = true;
                            });
                            importDialog.show();
                        }
                    }
                }
                break;
            case REQUEST_ACCOUNT_PICKER_CAL:
                if (resultCode == RESULT_OK) {
                    // The chosen name is applied to the credential and the download retried; if
                    // setAccount returned early because the name is unchanged, mAccountName still
                    // holds that name.
                    setAccount(data);
                    mCredential.setSelectedAccountName(mAccountName);
                    refreshResults();
                }
                break;
            case REQUEST_AUTHORIZATION:
                // After consent the download is retried with the same credential.
                if (resultCode == RESULT_OK) refreshResults();
                break;
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK) setAccount(data);
                break;
        }
    }

    /**
     * Ignores a null name and a name equal to the current one. A new name is saved, SYNC_NAME is
     * cleared, both cached service references built for the old account are dropped, and the row
     * summary is updated.
     */
    private void setAccount(Intent data) {
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (accountName != null) {
            if (mAccountName != null) {
                if (mAccountName.equals(accountName)) return;
            }
            mAccountName = accountName;
            Utils.savePrefs("ACCOUNT_NAME", accountName);
            Utils.savePrefs("SYNC_NAME", "");
            GoogleDriveUtils.mService = null;
            mService = null;
            sync_account.setSummary(accountName);
        }
    }

    /**
     * Decides what closing does. A changed account, a changed font scale or a theme change during
     * this visit recreates PopMemoActivity and sets no result; otherwise the intent is returned as
     * RESULT_OK with isPurchases, isImportData and a flag for each setting that differs from its
     * snapshot. finish runs in every case.
     */
    private void nfinish() {
        //계정 이동시 리프레쉬
        if (oldAccountName != null && !oldAccountName.equals(mAccountName)) {
            mService = null;
            refresh();
        } else if (oldFontScale != Utils.prefs.getFloat("fontScale", 1.0f)) {
            refresh();
        } else if (isRefresh) {
            refresh();
        } else {
            // getIntent is reused as the result, so any extras it arrived with go back alongside
            // the flags.
            Intent intentMain = getIntent();
            intentMain.putExtra("isPurchases", isPurchases);
            intentMain.putExtra("isImportData", isImportSuccessful);
            if (oldWeek != Utils.prefs.getInt("start_week", 1)) intentMain.putExtra("isUpdateStartWeek", true);
            if (oldVertical != cal_vertical.isChecked()) intentMain.putExtra("isUpdateVertical", true);
            if (oldHoliday != cal_holiday.isChecked()) intentMain.putExtra("isUpdateHoliday", true);
            // A country change is reported only while holidays are switched on.
            if (cal_holiday.isChecked() && !oldCountry.equals(Utils.prefs.getString("CountryList", "Holiday")))
                intentMain.putExtra("isUpdateCountry", true);

            if (oldListTop != list_top.isChecked()) intentMain.putExtra("isListTop", true);
            if (oldDarkPhoto != theme_photo.isChecked()) intentMain.putExtra("isUpdateDarkPhoto", true);

            if (Utils.language.equals("ko")) {
                if (oldKorea != cal_korea.isChecked()) intentMain.putExtra("isUpdateKorea", true);
            }
            if (oldLunar != cal_lunar.isChecked()) intentMain.putExtra("isUpdateLunar", true);
            if (!Utils.isKoJaLanguage())
                if (oldDateFormat != Utils.prefs.getInt("date_format", 4)) intentMain.putExtra("isUpdateDateFormat", true);
            if (oldCalFontSize != Utils.prefs.getInt("cal_fontSize", 11)) intentMain.putExtra("isUpdateCalFontSize", true);
            if (oldFontSize != Utils.prefs.getInt("note_font", Utils.DEFAULT_FONT_SIZE)) intentMain.putExtra("isUpdateFontSize", true);

            setResult(RESULT_OK, intentMain);
        }
        finish();
    }

    /**
     * PopMemoActivity.PopActivity is a static reference; it is recreated only when set and not
     * already finishing, otherwise nothing happens.
     */
    private void refresh() {
        if (PopMemoActivity.PopActivity != null && !PopMemoActivity.PopActivity.isFinishing()) {
            PopMemoActivity.PopActivity.recreate();
        }
    }

    private void backPressedCallback() {
        // The callback is enabled from the start, so every back press goes to backAction instead
        // of the default finish.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        // A visible snackbar is dismissed first; the next back press then closes the screen
        // through nfinish.
        if (mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
        } else {
            nfinish();
        }
    }

    /**
     * Both codes replay the original click after a grant, so the row's handler runs its permission
     * check again and this time proceeds.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
        switch (requestCode) {
            case 9106:
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED)
                    findViewById(R.id.data_export).performClick();
                break;
            case 9108:
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // this.requestCode is written out because the parameter of the same name
                    // shadows the field.
                    if (this.requestCode == 1) {
                        findViewById(R.id.sync_account).performClick();
                    } else if (this.requestCode == 2) {
                        findViewById(R.id.restore_gdrive).performClick();
                    } else if (this.requestCode == 3) {// Clean 구글 드라이브
                        findViewById(R.id.clean_gdrive).performClick();
                    }
                } else {
                    // On denial a snackbar offers to open this app's system details page, where
                    // the permission can be granted; any exception from starting that screen is
                    // ignored.
                    Snackbar snackbar = Snackbar
                            .make(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.deco_063), Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.dialog_10), view -> {
                                try {
                                    Intent intent1 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent1.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent1);
                                } catch (Exception ignored) {

                                }
                            });
                    Utils.SnackBarStyle(this, snackbar);
                    snackbar.show();
                }
                break;
        }
    }
}
