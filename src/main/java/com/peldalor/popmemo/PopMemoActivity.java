/*
 * Hosts the home screen, which shows memos as a month calendar or as a sortable list, with a left
 * navigation drawer for folders, tags, groups and the cover avatar and a right menu drawer for
 * sort and display options. onCreate builds everything in a fixed order and reads display
 * preferences from Utils.prefs into fields; the list adapter, the menu drawer and
 * UpdateListOptions later compare those fields with new values and rewrite them. Most actions open
 * another screen through Utils.callActivityForResult with a request code. onActivityResult then
 * reloads the memos, folders, tags or calendar it needs from Utils.db and schedules a backup
 * through the inherited saveTime_launchBackupMemo. Utils.currentView is static state shared with
 * other classes: 0 means the calendar page is showing, 1 the list page and -1 not yet chosen. A
 * long press in the list starts a selection mode whose toolbar actions update every selected memo
 * in the database at once.
 */
package com.peldalor.popmemo;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.peldalor.calendar.CalendarDayData;
import com.peldalor.calendar.CalendarDayView;
import com.peldalor.calendar.CalendarFragment;
import com.peldalor.calendar.CardPagerDialog;
import com.peldalor.calendar.HolidayUtils;
import com.peldalor.calendar.YearCalendarActivity;
import com.peldalor.dialog.AdDialog;
import com.peldalor.dialog.ColorPickerDialog;
import com.peldalor.dialog.CustomDialog;
import com.peldalor.dialog.InfoDialog;
import com.peldalor.dialog.MonthPicker;
import com.peldalor.dialog.PopDialog;
import com.peldalor.dialog.sfolderdialog.SFolderDialog;
import com.peldalor.folder.FolderAddActivity;
import com.peldalor.folder.FolderListAdapter;
import com.peldalor.group.GroupFavoriteActivity;
import com.peldalor.group.GroupFolderActivity;
import com.peldalor.group.GroupReminderActivity;
import com.peldalor.group.GroupTagActivity;
import com.peldalor.group.GroupTodoActivity;
import com.peldalor.group2.SearchActivity;
import com.peldalor.group2.TrashActivity;
import com.peldalor.inapp.PurchaseHistory;
import com.peldalor.lib.errorview.ErrorView;
import com.peldalor.lib.indicatorseekbar.IndicatorSeekBar;
import com.peldalor.lib.indicatorseekbar.OnSeekChangeListener;
import com.peldalor.lib.indicatorseekbar.SeekParams;
import com.peldalor.lib.louvre.Louvre;
import com.peldalor.lib.springylib.SpringAnimationType;
import com.peldalor.lib.springylib.SpringyAnimator;
import com.peldalor.lib.tagview.TagContainerLayout;
import com.peldalor.lib.tagview.TagView;
import com.peldalor.list.ListMemoAdapter;
import com.peldalor.list.PinnedHeaderListView;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.nav.SettingsActivity;
import com.peldalor.secret.GroupSecretActivity;
import com.peldalor.sqlite.helper.MemoDBHelper;
import com.peldalor.sqlite.table.Cover;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.sqlite.table.Tag;
import com.peldalor.sync.GoogleDriveUtils;
import com.peldalor.sync.NetworkUtils;
import com.peldalor.sync.SyncActivity;
import com.peldalor.tag.TagAddActivity;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.PermissionUtils;
import com.peldalor.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The sync views, mService, mAccountName, mCustomDialog, mSnackbar, isCoverView, isSave and the
 * Drive and backup methods used below are not declared here, so they come from SyncActivity.
 */
public class PopMemoActivity extends SyncActivity {
    /**
     * Id of the drawer item the user tapped. Taps only record it and close the drawer, and
     * onDrawerClosed acts on it; -1 means there is nothing to do.
     */
    private int navItemId = -1;

    private DrawerLayout activityMain;
    private RelativeLayout navDrawer;
    private FrameLayout menuDrawer;

    private CircleImageView nav_avatar;
    private LinearLayout folderList_layout, tagList_layout;
    private ImageView folder_updown, tag_updown;
    private RecyclerView folderList;
    private TagContainerLayout tagContainer;
    private TextView tag_viewmemo;
    private FolderListAdapter folderAdapter;
    /**
     * Rows behind the folder RecyclerView; UpdateFolderList replaces it from the database and
     * hands the new list to the adapter.
     */
    private ArrayList<Folder> folderArray = new ArrayList<>();

    private TagView tagView;
    /**
     * tags and colors are parallel lists for the tags picked in the drawer: the same index holds a
     * tag's text and its color. Both are passed to GroupTagActivity and cleared whenever the tag
     * views are rebuilt or reset.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private ArrayList<String> colors = new ArrayList<>();

    /**
     * Static handle to the running instance, set in initUtils; showEndAdDialog builds its dialog
     * from it.
     */
    public static Activity PopActivity;

    private RelativeLayout s_toolbar;
    private TextView s_title, main_title, calendar_year, calendar_month;
    private ImageView s_all, action_search, floating;
    private LinearLayout calendar_ym;

    private CalendarFragment calendarFragment;
    private CardPagerDialog cardPagerDialog;
    private SFolderDialog sDialog;

    /**
     * Day cell marked as selected in the calendar. It starts as a detached view for today and is
     * replaced by the tapped cell in CalendarItemClick; sYear, sMonth and sDay are copied from it
     * by setSday.
     */
    public static CalendarDayView sDayView;
    private int sYear, sMonth, sDay;

    /**
     * isCalendar becomes true the first time the calendar page is shown, and after that
     * UpdateCalendar can refresh the existing fragment. isUpdateView and isCalendarUpdateView are
     * refresh flags that are set here and cleared when a refresh actually runs.
     */
    private boolean isCalendar, isUpdateView, isCalendarUpdateView;

    private CheckBox  check_01, check_02, check_03, check_04, check_05;
    private TextView tvLines, tvTickError;
    private View menuFront;

    /**
     * Thumb position of the lines seek bar as last moved by the user, or -1 when the user has not
     * touched it since the menu drawer opened; saveListLines writes a preference only when it is
     * not -1.
     */
    private int seekBarThumbPos = -1;
    private IndicatorSeekBar linesSeekBar;

    //// Note List
    private View calendarView, listView, previousView;

    /**
     * Memos shown in the list, loaded with the current mSortBy and mOrder; it is also handed to
     * the memo editor when a list row is tapped.
     */
    private ArrayList<Memo> memoArray = new ArrayList<>();
    private ListMemoAdapter memoAdapter;
    private PinnedHeaderListView memoList;
    private ErrorView memoEmpty;
    private ImageView scrollTop;

    /**
     * Sort mode and order as stored in the listSortBy and listOrder preferences. Sort mode 2 also
     * changes the list's top padding and the default order.
     */
    private int mSortBy, mOrder;
    private boolean listSimply, listPinned, listBackground, listRichText, listTags;
    private int listLines;

    /////////////////////////  Android Lifecycle  /////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that the theme is in place before any view is inflated.
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The order matters: findViews fills the fields that initToolbar, initNavigation and the
        // others use; initMenuDrawer assigns the check boxes and the seek bar that later menu code
        // reads; savedFields runs after both pages are built because it chooses which page to
        // show.
        initAds();
        initUtils();
        showUpdate();
        findViews();
        initToolbar();
        initNavigation();
        initMenuDrawer();
        initCalendarView();
        initListView();
        savedFields();
        syncGDrive();
        backPressedCallback();
    }

    private void initUtils() {
        PopActivity = this;

        // When no order has been saved, sort mode 2 defaults to order 0 and every other sort mode
        // to order 1. For example, listSortBy 2 with no listOrder gives mOrder 0.
        mSortBy = Utils.prefs.getInt("listSortBy", 0);
        mOrder = Utils.prefs.getInt("listOrder", mSortBy == 2 ? 0 : 1);
        listSimply = Utils.prefs.getBoolean("listSimply", false);
        listPinned = Utils.prefs.getBoolean("listPinned", true);
        listBackground = Utils.prefs.getBoolean("listBackground", false);
        listRichText = Utils.prefs.getBoolean("listRichText", true);
        listTags = Utils.prefs.getBoolean("listTags", true);
        listLines = Utils.prefs.getInt("listMaxLines", 4);

        // Runs once for a Korean-language device. It turns on holidays and the lunar setting and
        // selects the "Holiday_30" country list. The CountryKo flag stops it from running again,
        // and commit writes the values before initHolidays reads them.
        if(Utils.language.equals("ko") && !Utils.prefs.getBoolean("CountryKo", false)) {
            Utils.edit.putBoolean("cal_holiday", true);
            Utils.edit.putBoolean("cal_lunar", true);
            Utils.edit.putString("CountryList", "Holiday_30");
            Utils.edit.putBoolean("CountryKo", true);
            Utils.edit.commit();
        }

        // Clears the shared download list at startup so that no entries from an earlier session
        // are left in it.
        Utils.downloadList.clear();
    }

    private void findViews() {
        activityMain=findViewById(R.id.activity_main);
        navDrawer=findViewById(R.id.navDrawer);
        menuDrawer=findViewById(R.id.menuDrawer);

        nav_avatar=findViewById(R.id.nav_avatar);

        folderList_layout=findViewById(R.id.nav_folderList_layout);
        folder_updown=findViewById(R.id.nav_folder_updown);
        folderList=findViewById(R.id.nav_folderList);

        tagList_layout=findViewById(R.id.nav_tagList_layout);
        tag_updown=findViewById(R.id.nav_tag_updown);
        tagContainer=findViewById(R.id.nav_tagContaniner);
        tag_viewmemo=findViewById(R.id.nav_view_memo);

        main_title=findViewById(R.id.main_title);
        action_search=findViewById(R.id.action_search);

        calendar_ym=findViewById(R.id.calendar_ym);
        calendar_year=findViewById(R.id.calendar_year);
        calendar_month=findViewById(R.id.calendar_month);
        floating=findViewById(R.id.floating_btn);

        calendarView=findViewById(R.id.calendarView);
        listView=findViewById(R.id.listView);

        // mSymmetricProgress and the nav_sync and sync_* views are inherited fields; they are
        // looked up here so that the sync code in the parent class has views to update.
        mSymmetricProgress=findViewById(R.id.symmetric_progress);

        nav_add_memo=findViewById(R.id.nav_add_memo);
        nav_sync=findViewById(R.id.nav_sync);
        sync_fail=findViewById(R.id.nav_sync_fail);
        sync_account=findViewById(R.id.nav_account);
        sync_date=findViewById(R.id.nav_sync_date);
        sync_info=findViewById(R.id.nav_sync_info);
    }

    private void syncGDrive() {
        // An automatic Drive sync starts only when the accounts permission is granted and the
        // isIntro flag is already set; otherwise nothing is synced at launch.
        if(PermissionUtils.hasPermission(this, Manifest.permission.GET_ACCOUNTS) &&
                Utils.prefs.getBoolean("isIntro", false)) {
            startSyncDiaryGDrive();
        }
    }

    /////////////////////////  Toolbar  /////////////////////////

    private void initToolbar() {
        Utils.customStatusBarColor(this, R. color.transparent);
        // LAYOUT_FULLSCREEN lets content draw under the transparent status bar, so the drawers are
        // padded by the status bar height at the end of this method.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        s_toolbar=findViewById(R.id.selection_toolbar);
        s_title=findViewById(R.id.selection_title);

        s_all=findViewById(R.id.selection_01);
        ImageView s_close=findViewById(R.id.selection_close);
        ImageView s_folder=findViewById(R.id.selection_02);
        ImageView s_bgcolor=findViewById(R.id.selection_03);
        ImageView s_pin=findViewById(R.id.selection_04);
        ImageView s_secret=findViewById(R.id.selection_05);
        ImageView s_delete=findViewById(R.id.selection_06);

        s_all.setImageResource(R.drawable.ic_selection_all_s);
        s_folder.setImageResource(R.drawable.ic_selection_folder);
        s_bgcolor.setImageResource(R.drawable.ic_selection_bgcolor);
        s_pin.setImageResource(R.drawable.ic_selection_pin);
        s_secret.setImageResource(R.drawable.ic_selection_secret);
        s_delete.setImageResource(R.drawable.ic_selection_delete_2);
        s_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        // Premium users get a tappable selection title that leaves selection mode in place of the
        // close button, with the toolbar padding adjusted to match. For other users the
        // secret-note action is hidden.
        if(Utils.isPremium()) {
            s_toolbar.setPadding(Utils.dp2px(12f), 0, Utils.dp2px(10f), 0);
            s_title.setOnClickListener(v -> unSelection());
            s_close.setVisibility(View.GONE);
        } else {
            s_secret.setVisibility(View.GONE);
        }

        // Pushes both drawers' content below the status bar, because the window now draws behind
        // it.
        int statusBarI = Utils.getStatusBarHeight(this);
        navDrawer.setPadding( 0, statusBarI, 0, 0);
        menuDrawer.setPadding( 0, statusBarI, 0, 0);
    }

    private void setToolbarVisibility() {
        // On the list page the toolbar shows the title and a search icon. On the calendar page it
        // shows the year and month and a year icon, and actionItemClick opens the yearly calendar
        // for that icon.
        switch (Utils.currentView) {
            case 1:
                main_title.setVisibility(View.VISIBLE);
                calendar_ym.setVisibility(View.GONE);
                action_search.setImageResource(R.drawable.ic_action_search);
                break;
            case 0:
                main_title.setVisibility(View.GONE);
                calendar_ym.setVisibility(View.VISIBLE);
                action_search.setImageResource(R.drawable.ic_action_year);
                break;
        }
    }

    /////////////////////////  Navigation  /////////////////////////

    private void initNavigation() {
        activityMain.addDrawerListener(drawerListener);
        // The end (menu) drawer cannot be swiped open; only OpenMenuDrawer opens it, after filling
        // in its controls for the current page.
        activityMain.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, menuDrawer);

        initCover();
        initFolderList();
        initTagList();

        navVisibleItem();
    }

    private void navVisibleItem() {
        findViewById(R.id.nav_lock).setVisibility(Utils.isPremium() ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_checkbox).setVisibility(Utils.isPremium() ? View.VISIBLE : View.GONE);
    }


    //// Navigation - Folder List
    private void initFolderList() {
        // The default folder is created before the folders are read, so the drawer list is never
        // empty on a first launch.
        createDefaultFolder();
        folderArray=Utils.db.getAllFolderPos();
        // The folder list sits inside the drawer's scrolling layout, so it does not scroll on its
        // own and its size does not change with its contents.
        folderList.setHasFixedSize(true);
        folderList.setNestedScrollingEnabled(false);

        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        folderList.setLayoutManager(layoutManager);

        folderAdapter =new FolderListAdapter(this, folderArray);
        folderList.setAdapter(folderAdapter);
    }

    private void createDefaultFolder() {
        // With no folders in the database, one folder is created with id 1 at position 0.
        // defaultFolderId is written only if it is absent, and it takes the first folder by
        // position.
        if(Utils.db.getAllFolderCount() == 0) {
            Folder folder=new Folder();
            folder.setId(1);
            folder.setName(getString(R.string.category_13));
            folder.setColor(Utils.getHex(0xFF55A8B7));
            folder.setPosition(0);
            Utils.db.CreateFolder(folder);
        }

        if(!Utils.prefs.contains("defaultFolderId"))
            Utils.savePrefs("defaultFolderId", Utils.db.getFirstFolderPos().getId());
    }


    //// Navigation - Tag List
    private void initTagList() {
        setTagList();

        // Tapping a tag toggles it. A selected tag is drawn white with the primary color and added
        // to tags and colors; tapping it again restores its translucent background color and
        // removes it from both lists.
        tagContainer.setOnTagClickListener((position, text, isDeleteTag) -> {
            tagView=tagContainer.getTagView(position);

            if(tags.contains(tagView.getText())) {
                tagView.setTagColorInvalidate(
                        Color.parseColor("#"+Utils._BG_ALPHA_60+tagView.getTagColor()),
                        Color.parseColor("#"+Utils._LIGHT),
                        Color.parseColor("#"+Utils._LIGHT));
                // The color is removed at the same index as the text, which keeps the two parallel
                // lists aligned.
                int index = tags.indexOf(tagView.getText());
                tags.remove(index);
                colors.remove(index);
            } else {
                tagView.setTagColorInvalidate(
                        Color.parseColor("#"+Utils._WHITE),
                        Color.parseColor("#"+Utils._WHITE),
                        Color.parseColor("#"+Utils._PRIMARY));
                tags.add(tagView.getText());
                colors.add(tagView.getTagColor());
            }
        });
    }

    private void setTagList() {
        ArrayList<Tag> tagArray=Utils.db.getAllTagPos();

        // Builds one color triple per tag (a background with Utils._BG_ALPHA_60 in front of the
        // tag's hex color, then two Utils._LIGHT values) in the same order as the tag names. With
        // no tags at all, the tag area and its view-memos link are hidden.
        if(!tagArray.isEmpty()) {
            List<String> tagStrings=new ArrayList<>();
            for (Tag tag : tagArray) {
                tagStrings.add(tag.getName());
            }

            int[] tagColors;
            List<int[]> tagColorLists=new ArrayList<>();
            for (Tag tag : tagArray) {
                String bgColor=tag.getColor();
                tagColors = new int[]{
                        Color.parseColor("#"+Utils._BG_ALPHA_60+bgColor),
                        Color.parseColor("#"+Utils._LIGHT),
                        Color.parseColor("#"+Utils._LIGHT)
                };
                tagColorLists.add(tagColors);
            }

            tagContainer.setTags(tagStrings, tagColorLists);
            tagContainer.setVisibility(View.VISIBLE);
            tag_viewmemo.setVisibility(View.VISIBLE);
        } else {
            tagContainer.setVisibility(View.GONE);
            tag_viewmemo.setVisibility(View.GONE);
        }

        // The tag views have just been rebuilt in their unselected colors, so the selection lists
        // are emptied to match them.
        tags.clear();
        colors.clear();
    }

    private void defaultTagList() {
        // Nothing to reset when no tag is selected. Otherwise every tag view is repainted in its
        // unselected colors and the selection is dropped; the tag section calls this when it is
        // collapsed.
        if(tags.isEmpty()) return;

        List<View> childViews = tagContainer.getChildViews();
        TagView view;
        for(View v : childViews) {
            view = (TagView) v ;
            view.setTagColorInvalidate(
                    Color.parseColor("#"+Utils._BG_ALPHA_60+view.getTagColor()),
                    Color.parseColor("#"+Utils._LIGHT),
                    Color.parseColor("#"+Utils._LIGHT));
        }

        tags.clear();
        colors.clear();
    }

    /////////////////////////  CalendarView / ListView  /////////////////////////

    public void initCalendarView() {
        initSdayView();
        setSday();
        initHolidays();
        initKoreaHolidays();
        SetStartWeek();

        calendar_year=findViewById(R.id.calendar_year);
        calendar_month=findViewById(R.id.calendar_month);
        calendar_year.setText(String.valueOf(sYear));
        // Calendar.MONTH counts from 0, so one is added before formatting; for example, March is 2
        // and is shown from "3".
        calendar_month.setText(DateUtils.format5(String.valueOf(sMonth+1)));

        // Outside Korean and Japanese, date formats 3 and 4 (4 is the default) get a smaller 22dip
        // month label.
        if (!Utils.language.equals("ko") && !Utils.language.equals("ja")) {
            int df = Utils.prefs.getInt("date_format", 4);
            if (df == 3 || df == 4) calendar_month.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        }

        // The month pages are hosted by CalendarFragment under the tag "calendar". Its
        // month-change listener keeps the toolbar's year and month labels in step with the page on
        // screen.
        calendarFragment = new CalendarFragment();
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.replace(R.id.calendar_monthly, calendarFragment, "calendar");
        tx.commit();

        calendarFragment.setOnMonthChangeListener((year, month) -> {
            calendar_year.setText(String.valueOf(year));
            calendar_month.setText(DateUtils.format5(String.valueOf(month+1)));
        });
    }

    private void initSdayView() {
        // The first selected day is today, held by a CalendarDayView that is not attached to the
        // layout, until the user taps a real cell.
        Calendar cal = Calendar.getInstance();
        CalendarDayData data = new CalendarDayData();
        data.setDay(cal);

        sDayView = new CalendarDayView(this);
        sDayView.setDay(data);
    }

    private void setSday() {
        // Copies year, month (0-based) and day of month from the selected cell; these are what the
        // card pager and the getters below return.
        sYear = sDayView.get(Calendar.YEAR);
        sMonth = sDayView.get(Calendar.MONTH);
        sDay = sDayView.get(Calendar.DATE);
    }

    public void initHolidays() {
        // All four lists are cleared first, so turning holidays off leaves them empty and
        // reloading them never adds duplicates.
        Utils.koholidaysName.clear();
        Utils.koholidaysDate.clear();
        Utils.holidaysName.clear();
        Utils.holidaysDate.clear();

        // With no stored value, holidays are on only when Utils.isKoJaLanguage() is true.
        if(Utils.prefs.getBoolean("cal_holiday", Utils.isKoJaLanguage())) {
            // CountryList holds "_"-separated codes after a leading word; for example "Holiday_30"
            // splits into ["Holiday", "30"], and the loop starts at index 1 so the leading word is
            // skipped.
            String[] countryFile = Utils.prefs.getString("CountryList", "Holiday").split("_");

            for(int i = 1; i < countryFile.length; i++) {
                // The code "30" is read from HolidayUtils.getKoreaHolidays() into the ko lists;
                // any other code names a preference whose stored string is read into the general
                // lists.
                if(countryFile[i].equals("30")) {
                    String[] holiday = HolidayUtils.getKoreaHolidays().split(":");

                    // Each holiday string is ":"-separated and its first piece is skipped. Every
                    // later piece is "name_date", which gives a name at index 0 and a date at
                    // index 1, so "x:n1_d1:n2_d2" adds two entries.
                    for(int j = 1; j < holiday.length; j++) {
                        String[] day = holiday[j].split("_");

                        Utils.koholidaysName.add(day[0]);
                        Utils.koholidaysDate.add(day[1]);
                    }

                } else {
                    // A country code with no stored string gives "", which splits to a single
                    // piece, so the loop adds nothing.
                    String hList = Utils.prefs.getString(countryFile[i], "");
                    String[] holiday = hList.split(":");

                    for(int j = 1; j < holiday.length; j++) {
                        String[] day = holiday[j].split("_");

                        Utils.holidaysName.add(day[0]);
                        Utils.holidaysDate.add(day[1]);
                    }

                }
            }
        }
    }

    private void initKoreaHolidays() {
        // The two extra holiday lists are only loaded for Korean and only while cal_korea is on;
        // if cal_korea is off they are left as they were.
        if(!Utils.language.equals("ko")) return;

        if(Utils.prefs.getBoolean("cal_korea", false)) {
            Utils.koholidaysName2.clear();
            Utils.koholidaysDate2.clear();

            String[] holiday2 = HolidayUtils.getKoreaHolidays2().split(":");
            for(int i = 1; i < holiday2.length; i++) {
                String[] day2 = holiday2[i].split("_");

                Utils.koholidaysName2.add(day2[0]);
                Utils.koholidaysDate2.add(day2[1]);
            }

            Utils.koholidaysName2_1.clear();
            Utils.koholidaysDate2_1.clear();

            String[] holiday2_1 = HolidayUtils.getKoreaHolidays2_1().split(":");
            for(int i = 1; i < holiday2_1.length; i++) {
                String[] day2_1 = holiday2_1[i].split("_");

                Utils.koholidaysName2_1.add(day2_1[0]);
                Utils.koholidaysDate2_1.add(day2_1[1]);
            }
        }
    }

    private ArrayList<String> getDateHolidays(String date) {
        ArrayList<String> list = new ArrayList<>();

        if(!Utils.prefs.getBoolean("cal_holiday", false))
            return list;

        if(!Utils.koholidaysDate.isEmpty()) {
            for (int i = 0; i < Utils.koholidaysDate.size(); i++) {
                if (date.equals(Utils.koholidaysDate.get(i))) {
                    list.add(Utils.koholidaysName.get(i));
                    break;
                }
            }
        }

        if(!Utils.holidaysDate.isEmpty()) {
            for (int i = 0; i < Utils.holidaysDate.size(); i++) {
                if (date.equals(Utils.holidaysDate.get(i))) {
                    list.add(Utils.holidaysName.get(i));
                    break;
                }
            }
        }

        return list;
    }

    public void SetStartWeek() {
        LinearLayout calendar_week=findViewById(R.id.calendar_week);

        String[] weekDays = getResources().getStringArray(R.array.week_sun_sat);
        // Preferences store a Calendar day constant, so subtracting one gives an index into the
        // Sunday-first weekDays array; the default, SUNDAY, gives 0.
        int startWeek = Utils.prefs.getInt("start_week", Calendar.SUNDAY)-1;

        for(int i=0; i<7; i++) {
            TextView tv_week=(TextView) calendar_week.getChildAt(i);
            // Rotates the header. With Monday as the first day, startWeek is 1, so the first cell
            // shows index 1 (Monday) and the seventh shows (6 + 1) % 7 = 0, Sunday.
            int position = (i + startWeek) % 7;
            tv_week.setText(weekDays[position]);

            // Colors follow the day each cell shows, not its place in the header: Sunday is red
            // and Saturday blue wherever they land.
            if(position == Calendar.SUNDAY-1) {
                tv_week.setTextColor(ContextCompat.getColor(this, R.color.red_c));
            }  else if(position == Calendar.SATURDAY-1) {
                tv_week.setTextColor(ContextCompat.getColor(this, R.color.blue_c));
            } else {
                tv_week.setTextColor(ContextCompat.getColor(this, R.color.black_01));
            }
        }
    }

    /**
     * These getters return the day selected with setSday; sMonth is 0-based.
     */
    public int getsYear() {
        return sYear;
    }

    public int getsMonth() {
        return sMonth;
    }

    public int getsDay() {
        return sDay;
    }

    //// Calendar
    private void refreshCalendar() {
        // A new fragment replaces the old one, so it rebuilds with current holidays, start week
        // and settings. If the transaction is committed after state has been saved, the
        // IllegalStateException is only printed and the calendar stays as it was.
        try {
            calendarFragment = new CalendarFragment();
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.replace(R.id.calendar_monthly, calendarFragment, "calendar");
            tx.commit();

            calendarFragment.setOnMonthChangeListener((year, month) -> {
                calendar_year.setText(String.valueOf(year));
                calendar_month.setText(DateUtils.format5(String.valueOf(month+1)));
            });
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    private void UpdateCalendar() {
        // Before the calendar page has ever been shown, the fragment is recreated instead of being
        // asked to redraw its month.
        if(isCalendar) {
            calendarFragment.UpdateMonthView();
        } else {
            refreshCalendar();
        }
    }

    private void UpdateCalendarTextSize() {
        calendarFragment.UpdateTextSize();
    }

    private boolean isShowCardPager() {
        // False when no pager dialog has been created yet, so callers can safely skip updating it.
        return cardPagerDialog != null && cardPagerDialog.isShowing();
    }


    //// Note List
    private void initListView() {
        memoList=findViewById(R.id.memoList);
        memoEmpty=findViewById(R.id.memoEmpty);
        scrollTop=findViewById(R.id.scroll_top);

        // The list is filled at startup with the saved sort settings; the adapter also gets the
        // display flags and the maximum line count read in initUtils.
        memoArray = Utils.db.getAllMemoList(mSortBy, mOrder);

        // Top padding is added only for sort mode 2, and bottom padding always. UpdateMemoList and
        // UpdateListOptions repeat the same padding whenever they rebuild.
        memoList.setPadding(0, mSortBy == 2 ? getResources().getDimensionPixelSize(R.dimen.dimen_6) : 0, 0,
                getResources().getDimensionPixelSize(R.dimen.dimen_72));
        memoAdapter=new ListMemoAdapter(this, Glide.with(this), memoArray, mSortBy, listLines, listSimply, listPinned, listBackground, listRichText, listTags);
        memoList.setLayoutManager(new LinearLayoutManager(this));
        memoList.setNestedScrollingEnabled(false);
        memoList.setPinnedHeaderInterface(memoAdapter);
        memoList.setAdapter(memoAdapter);

        // The list's entry animation plays, then emptyMemoList swaps between the list and the
        // empty view, and the scroll-to-top button is set up from the list_top preference.
        Utils.playLayoutAnimation(this, memoList, 1);
        emptyMemoList();
        updateScrollListener();

        // The scroll is posted so that it runs after any pending layout pass.
        scrollTop.setOnClickListener(v ->
                memoList.post(() -> betterSmoothScrollToPosition(0)));
    }

    private void emptyMemoList() {
        // When there are no memos the empty view is shown and the list is hidden; when there are
        // memos it is the other way round.
        boolean isEmpty = memoArray.isEmpty();
        memoEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        memoList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private void updateScrollListener() {
        // The list_top preference turns on the scroll-to-top button. The button is updated only
        // when scrolling stops, not on every onScrolled call.
        if(Utils.prefs.getBoolean("list_top", false)) {
            memoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int firstVisibleItem = ((LinearLayoutManager)
                                recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                        // The button appears once the first visible row is past index 10 and fades
                        // out at 10 or below. The visibility checks keep it from replaying a fade
                        // when it is already in that state.
                        if(firstVisibleItem > 10) {
                            if(scrollTop.getVisibility() != View.VISIBLE) {
                                scrollTop.setVisibility(View.VISIBLE);
                                scrollTop.startAnimation(
                                        AnimationUtils.loadAnimation(PopMemoActivity.this, R.anim.n_fade_in));
                            }
                        } else {
                            if(scrollTop.getVisibility() != View.GONE) {
                                scrollTop.setVisibility(View.GONE);
                                scrollTop.startAnimation(
                                        AnimationUtils.loadAnimation(PopMemoActivity.this, R.anim.n_fade_out));
                            }
                        }
                    }
                }
            });

            // Sets the button right away when the list is already scrolled past row 10 as this
            // listener is added.
            if(((LinearLayoutManager)memoList.getLayoutManager()).findFirstVisibleItemPosition() > 10)
                scrollTop.setVisibility(View.VISIBLE);
        } else {
            // With the option off, every scroll listener is removed from the list and the button
            // is hidden.
            memoList.clearOnScrollListeners();
            scrollTop.setVisibility(View.GONE);
        }
    }

    private void betterSmoothScrollToPosition(int itemIndex) {
        // Keeps the smooth scroll short by jumping first. For example, at row 50 scrolling to 0
        // gives a jump of 50, over 10, so the list jumps to row 10 and then smooth-scrolls to 0.
        // At row 5 the difference is within 10, so jump equals current and there is only a smooth
        // scroll.
        int current = ((LinearLayoutManager) memoList.getLayoutManager()).findFirstVisibleItemPosition();
        int jump = current - itemIndex;
        if (jump > 10)
            jump = itemIndex + 10;
        else if (jump < -10)
            jump = itemIndex - 10;
        else
            jump = current;
        if (jump != current)
            memoList.scrollToPosition(jump);
        memoList.smoothScrollToPosition(itemIndex);
    }

    /////////////////////////  Update Views  /////////////////////////

    public void RestoreUpdateViews() {
        // A restore has replaced the database file, so the helper is opened again before anything
        // is read. The view updates are posted to the UI thread because this can be called from
        // another thread.
        Utils.db = MemoDBHelper.reInstance(this);
        runOnUiThread(() -> {
            UpdateCalendarCard();
            UpdateMemoList();
            UpdateFolderList();
            UpdateTagList();
            initCover();
            // The default folder is reset to the first folder in the restored data, because the
            // old id may no longer exist.
            Utils.savePrefs("defaultFolderId", Utils.db.getFirstFolderPos().getId());
        });
    }

    public void SyncUpdateViews() {
        // Refreshes the calendar cards and the list on the UI thread. The backup is scheduled
        // right away from the calling thread, without waiting for the posted work.
        runOnUiThread(() -> {
            UpdateCalendarCard();
            UpdateMemoList();
        });

        saveTime_launchBackupMemo();
    }

    public void updateView() {
        // Runs the refresh that isUpdateView records for whichever page is visible, then clears
        // the flag so that it runs only once.
        if(isUpdateView) {
            if(Utils.currentView == 0) {
                UpdateCalendar();
            } else {
                UpdateMemoList();
            }

            isUpdateView = false;
        }
    }

    public void UpdateMemoList() {
        // Does nothing before initListView has created the adapter. Otherwise it reloads memos
        // with the current sort and swaps them into the existing adapter.
        if(memoAdapter != null) {
            memoArray = Utils.db.getAllMemoList(mSortBy, mOrder);

            memoList.setPadding(0, mSortBy == 2 ? getResources().getDimensionPixelSize(R.dimen.dimen_6) : 0, 0,
                    getResources().getDimensionPixelSize(R.dimen.dimen_72));
            memoAdapter.swapData(memoArray, mSortBy, listLines, listSimply, listPinned, listBackground, listRichText, listTags);
            emptyMemoList();
        }
    }

    public void UpdateCalendarCard() {
        UpdateCalendar();

        // An open card pager also reloads its cards, so it matches the calendar behind it.
        if(isShowCardPager())
            cardPagerDialog.updateCardPagerItem();
    }

    public void updateCardList(boolean updateView, boolean updateList, boolean isEdit) {
        // isEdit empties the card pager's list, so cardPagerDialog must already exist when isEdit
        // is true.
        if(isEdit) cardPagerDialog.emptyCardList();
        // Both flags can only be turned on here, never off: once a caller asks for a refresh, a
        // later false does not cancel it. The dismiss handler and updateView clear them.
        if(!isCalendarUpdateView) isCalendarUpdateView = updateView;
        if(!isUpdateView) isUpdateView = updateList;
    }

    public void UpdateFolderList() {
        folderArray=Utils.db.getAllFolderPos();
        folderAdapter.swapData(folderArray);
    }

    public void UpdateTagList() {
        setTagList();
    }

    public void UpdateListOptions() {
        // Any seek bar change is saved to preferences first, so the listMaxLines read below
        // includes it.
        saveListLines();

        int newSortBy = Utils.prefs.getInt("listSortBy", 0);
        int newOrder = Utils.prefs.getInt("listOrder", newSortBy == 2 ? 0 : 1);

        // On the list page every option is compared; on the calendar page only sort and order
        // matter, and a change there refreshes the calendar.
        if(Utils.currentView == 1) {
            int newListLines = Utils.prefs.getInt("listMaxLines", 4);
            boolean newListSimply = check_01.isChecked();
            boolean newListPinned = check_02.isChecked();
            boolean newListBackground = check_03.isChecked();
            boolean newListRichText = check_04.isChecked();
            boolean newListTags = check_05.isChecked();

            boolean isSortBy = mSortBy == newSortBy;
            boolean isOrder = mOrder == newOrder;
            boolean isMaxLines = listLines ==newListLines;
            boolean isListSimply = listSimply == newListSimply;
            boolean isListPinned = listPinned == newListPinned;
            boolean isListBackground = listBackground == newListBackground;
            boolean isListRichText = listRichText == newListRichText;
            boolean isListTags = listTags == newListTags;

            // If nothing differs, the adapter and the list are left alone.
            if(isSortBy && isOrder && isMaxLines && isListSimply && isListPinned && isListBackground && isListRichText && isListTags)
                return;

            mSortBy = newSortBy;
            mOrder = newOrder;
            listLines = newListLines;
            listSimply = newListSimply;
            listPinned = newListPinned;
            listBackground = newListBackground;
            listRichText = newListRichText;
            listTags = newListTags;

            // Only sort, order or pinned changes need a fresh query. isUpdateView is also set, so
            // the other page is refreshed when the user switches to it.
            if(!isSortBy || !isOrder || !isListPinned) {
                isUpdateView = true;
                memoArray=Utils.db.getAllMemoList(mSortBy, mOrder);
            }

            memoList.setPadding(0, mSortBy == 2 ? getResources().getDimensionPixelSize(R.dimen.dimen_6) : 0, 0,
                    getResources().getDimensionPixelSize(R.dimen.dimen_72));
            // Toggling the simple style builds a new adapter. Otherwise, in simple style, a change
            // to only the line count or the tags option (which the menu greys out while simple
            // style is on) returns after the fields are stored, with no redraw.
            if(!isListSimply) {
                memoAdapter=new ListMemoAdapter(this, Glide.with(this), memoArray, mSortBy, listLines, listSimply, listPinned, listBackground, listRichText, listTags);
                memoList.setPinnedHeaderInterface(memoAdapter);
                memoList.setAdapter(memoAdapter);
            } else {
                if(listSimply && isSortBy && isOrder && isListPinned && isListBackground && isListRichText)
                    return;
                memoAdapter.swapData(memoArray, mSortBy, listLines, listSimply, listPinned, listBackground, listRichText, listTags);
            }

            Utils.playLayoutAnimation(this, memoList, 1);
            emptyMemoList();
        } else {
            boolean isSortBy = mSortBy == newSortBy;
            boolean isOrder = mOrder == newOrder;

            if(!isSortBy || !isOrder) {
                mSortBy = newSortBy;
                mOrder = newOrder;

                isUpdateView = true;
                UpdateCalendar();
            }
        }
    }

    /////////////////////////  Navigation Drawer Listener  /////////////////////////

    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {}

        @Override
        public void onDrawerOpened(View drawerView) {
            // Clearing navItemId here means a drawer closed by a swipe or the back key does
            // nothing in onDrawerClosed.
            navItemId = -1;
            showHideKeyboard(false);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // Acting only after the close animation ends keeps page switches and new screens from
            // starting while the drawer is still sliding.
            if(drawerView.getId() == R.id.navDrawer) {
                switch (navItemId) {
                    case R.id.nav_calendar:
                        if(Utils.currentView != 0) {
                            // Selection mode exists only on the list, so it is ended before the
                            // calendar is shown.
                            closeDrawerCheck();
                            // The animation runs before initCalendar, so previousView still points
                            // at the page being hidden; ViewVisibility then moves previousView to
                            // the new page.
                            pageAnimation(calendarView);
                            initCalendar();
                            updateView();
                        }
                        break;
                    case R.id.nav_list:
                        if(Utils.currentView != 1) {
                            pageAnimation(listView);
                            initList();
                            updateView();
                        }
                        break;
                    case R.id.nav_add_memo:
                        NewMemoIntent(0);
                        break;
                }
            } else if(drawerView.getId() == R.id.menuDrawer) {
                // Every close of the menu drawer applies any option the user changed, even if no
                // menu item was tapped.
                UpdateListOptions();

                switch (navItemId) {
                    case R.id.menu_nav_01:
                        if(Utils.currentView == 1) {
                            // On the list, the first menu item starts selection mode with nothing
                            // selected: View.NO_ID is -1, which setSelectedItemToggle treats as
                            // "show 0".
                            MemoListItemLongClick(View.NO_ID);
                        } else {
                            // On the calendar, the same item goes back to today: it changes page
                            // only if today's month is not already showing, then selects today's
                            // cell and copies its date.
                            CalendarFragment.YearMonth ym = calendarFragment.getCurrentYearMonth();
                            Calendar cal = Calendar.getInstance();
                            int currentYear = cal.get(Calendar.YEAR);
                            int currentMonth = cal.get(Calendar.MONTH);
                            if(currentYear != ym.year || currentMonth != ym.month)
                                calendarFragment.setCurrentPagerItem(currentYear, currentMonth);

                            calendarFragment.setSelectedTodayView();
                            setSday();
                        }
                        break;
                    case R.id.menu_nav_02:
                        launchSyncDiaryGDrive();
                        break;
                    case R.id.menu_nav_03:
                        settingsIntent();
                        break;
                }
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {}
    };

    public void OpenDrawer(View view) {
        activityMain.openDrawer(navDrawer);
    }

    public boolean isOpenDrawer() {
        return activityMain.isDrawerOpen(GravityCompat.START);
    }

    private void closeDrawerCheck() {
        // Leaves selection mode if it is active; it is called before switching to the calendar
        // page.
        if(memoAdapter.isSelection())
            unSelection();
    }

    /////////////////////////  Menu Drawer  /////////////////////////

    private void OpenMenuDrawer() {
        TextView title_01=findViewById(R.id.menu_nav_01);
        TextView menuOption = findViewById(R.id.viewOptionTitle);

        // The list page shows all five options, loaded from the list fields. The calendar page
        // hides the first three and reuses check_04 and check_05 for the calRichText and
        // calItemMenu preferences, with their own labels and line count.
        if(Utils.currentView == 1) {
            check_01.setVisibility(View.VISIBLE);
            check_02.setVisibility(View.VISIBLE);
            check_03.setVisibility(View.VISIBLE);

            check_01.setChecked(listSimply);
            check_02.setChecked(listPinned);
            check_03.setChecked(listBackground);
            check_04.setChecked(listRichText);
            check_05.setChecked(listTags);

            title_01.setText(getString(R.string.memo_092));
            menuOption.setText(getString(R.string.memo_093));
            check_05.setText(getString(R.string.memo_040));

            initLinesSeekBar(listLines);
            listSimplyStateCheckBox(check_01.isChecked());
        } else {
            check_01.setVisibility(View.GONE);
            check_02.setVisibility(View.GONE);
            check_03.setVisibility(View.GONE);
            // Calendar defaults with no stored value: rich text on, item menu off, three lines.
            check_04.setChecked(Utils.prefs.getBoolean("calRichText", true));
            check_05.setChecked(Utils.prefs.getBoolean("calItemMenu", false));

            title_01.setText(getString(R.string.memo_102));
            menuOption.setText(getString(R.string.memo_112));
            check_05.setText(getString(R.string.memo_113));

            initLinesSeekBar(Utils.prefs.getInt("calMaxLines", 3));
            listSimplyStateCheckBox(false);
        }

        // Reset after the seek bar is filled in programmatically, so only a move by the user marks
        // the line count to be saved.
        seekBarThumbPos = -1;

        activityMain.openDrawer(menuDrawer);
    }

    private boolean isOpenMenuDrawer() {
        return activityMain.isDrawerOpen(GravityCompat.END);
    }

    private void initMenuDrawer() {
        // Checks the radio buttons that match the loaded sort and order. Values outside 0–2 and
        // 0–1 leave every button unchecked.
        switch (mSortBy) {
            case 0:
                RadioButton item01 = findViewById(R.id.radio_01);
                item01.setChecked(true);
                break;
            case 1:
                RadioButton item02 = findViewById(R.id.radio_02);
                item02.setChecked(true);
                break;
            case 2:
                RadioButton item03 = findViewById(R.id.radio_03);
                item03.setChecked(true);
                break;
        }

        switch (mOrder) {
            case 0:
                RadioButton item04 = findViewById(R.id.radio_04);
                item04.setChecked(true);
                break;
            case 1:
                RadioButton item05 = findViewById(R.id.radio_05);
                item05.setChecked(true);
                break;
        }

        RadioGroup group01 = findViewById(R.id.radioGroup_01);
        // The radio groups only write preferences. UpdateListOptions reads them when the drawer
        // closes and decides whether to reload.
        group01.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.radio_01:
                    Utils.savePrefs("listSortBy", 0);
                    break;
                case R.id.radio_02:
                    Utils.savePrefs("listSortBy", 1);
                    break;
                case R.id.radio_03:
                    Utils.savePrefs("listSortBy", 2);
                    break;
            }
        });

        RadioGroup group02 = findViewById(R.id.radioGroup_02);
        group02.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.radio_04:
                    Utils.savePrefs("listOrder", 0);
                    break;
                case R.id.radio_05:
                    Utils.savePrefs("listOrder", 1);
                    break;
            }
        });

        check_01 = findViewById(R.id.check_01);
        check_02 = findViewById(R.id.check_02);
        check_03 = findViewById(R.id.check_03);
        check_04 = findViewById(R.id.check_04);
        check_05 = findViewById(R.id.check_05);

        linesSeekBar = findViewById(R.id.lines_seekBar);
        tvTickError = findViewById(R.id.tick_text_error);
        tvLines = findViewById(R.id.tv_lines);
        menuFront = findViewById(R.id.menu_front);

        // The seek bar listener is set only after the seek bar field has been looked up on the
        // line above.
        setLinesSeekBarListener();
    }

    private void setLinesSeekBarListener() {
        linesSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Only moves made by the user are recorded; setProgress calls from
                // initLinesSeekBar are not.
                if(seekParams.fromUser) {
                    seekBarThumbPos = seekParams.thumbPosition;
                    // Thumb position 5 is the last tick; the extra text is shown only while the
                    // thumb is there.
                    tvTickError.setVisibility(seekBarThumbPos == 5 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {}
        });
    }

    private void initLinesSeekBar(int line) {
        linesSeekBar.setProgress(line);
        // A stored Integer.MAX_VALUE is what saveListLines writes for the last tick, so the extra
        // text is shown for that value only.
        tvTickError.setVisibility(line == Integer.MAX_VALUE ? View.VISIBLE : View.GONE);
    }

    public void listSimplyStateCheckBox(boolean checked) {
        // When the simple style is on, the tags option, the seek bar thumb and the lines label are
        // greyed. menuFront is shown over that part of the menu and hidden again when the style is
        // off.
        if(checked) {
            int noTintColor = ContextCompat.getColor(this, R.color.grey_03);

            check_05.setTextColor(noTintColor);
            check_05.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.oval_dot_grey, 0);
            linesSeekBar.thumbColor(noTintColor);
            tvLines.setTextColor(noTintColor);

            menuFront.setVisibility(View.VISIBLE);
        } else {
            int tintColor = ContextCompat.getColor(this, R.color.date_grey);

            check_05.setTextColor(tintColor);
            check_05.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.oval_dot_indigo_s, 0);
            linesSeekBar.thumbColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tvLines.setTextColor(tintColor);

            menuFront.setVisibility(View.GONE);
        }
    }

    public void saveListLines() {
        // The key depends on the page that is showing, listMaxLines or calMaxLines.
        if(seekBarThumbPos != -1) {
            String listMaxLines = Utils.currentView == 1 ? "listMaxLines" : "calMaxLines";
            // Thumb positions 0–4 give 3–7 lines (position 2 saves 5), and position 5 saves
            // Integer.MAX_VALUE.
            int savedInt = seekBarThumbPos == 5 ? Integer.MAX_VALUE : seekBarThumbPos + 3;
            Utils.savePrefs(listMaxLines, savedInt);
        }
    }

    /////////////////////////  Navigation ItemClick  /////////////////////////

    public void mainNavItemClick(View view) {
        // Utils.clickInterval() returning false drops the tap, which filters quick repeated taps.
        if(!Utils.clickInterval()) return;

        // The id is kept and acted on in onDrawerClosed, once the closing animation has finished.
        navItemId = view.getId();
        activityMain.closeDrawer(navDrawer);
    }

    public void mainNavItemClick2(View view) {
        if(!Utils.clickInterval()) return;

        switch (view.getId()) {
            case R.id.nav_sync:
                // While the cover editor is showing, the sync and settings buttons act as a back
                // button that returns to the menu items (the sync icon is swapped for a back
                // icon).
                if(isCoverView) {
                    toggleCoverView();
                } else {
                    launchSyncDiaryGDrive();
                }
                break;
            case R.id.nav_settings:
                if(isCoverView) {
                    toggleCoverView();
                } else {
                    settingsIntent();
                }
                break;
            case R.id.nav_add_folder:
                Intent addFolderIntent = new Intent(this, FolderAddActivity.class);
                addFolderIntent.putExtra("mode", 0);
                // Each request code selects a branch in onActivityResult: 101 folder, 102 tag, 103
                // group screens, 109 trash, 110 settings, 205 search.
                Utils.callActivityForResult(this, addFolderIntent, 101 , R.anim.n_fade_in);
                break;
            case R.id.nav_add_tag:
                Intent addTagIntent = new Intent(this, TagAddActivity.class);
                addTagIntent.putExtra("mode", 0);
                Utils.callActivityForResult(this, addTagIntent, 102 , R.anim.n_fade_in);
                break;
            case R.id.nav_favorite:
                Intent favIntent = new Intent(this, GroupFavoriteActivity.class);
                Utils.callActivityForResult(this, favIntent, 103, R.anim.n_fade_in);
                break;
            case R.id.nav_reminder:
                Intent reminderIntent = new Intent(this, GroupReminderActivity.class);
                Utils.callActivityForResult(this, reminderIntent, 103, R.anim.n_fade_in);
                break;
            case R.id.nav_trash:
                Intent trashIntent = new Intent(this, TrashActivity.class);
                Utils.callActivityForResult(this, trashIntent, 109, R.anim.n_fade_in);
                break;
            case R.id.nav_checkbox:
                if (Utils.isPremium()) {
                    Intent todoIntent = new Intent(this, GroupTodoActivity.class);
                    Utils.callActivityForResult(this, todoIntent, 103, R.anim.n_fade_in);
                }
                break;
            case R.id.nav_search:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                Utils.callActivityForResult(this, searchIntent, 205, R.anim.n_fade_in);
                break;
            case R.id.nav_lock:
                // Locked notes need premium and a password. If no password is set, checkPassword
                // opens the set-up screen and nothing else happens this time.
                if (Utils.isPremium() && checkPassword()) {
                    Utils.lockState2 = true;
                    String password = Utils.prefs.getString("RESULT_PASSWORD", "");
                    // Read again after checkPassword, so the secret screen opens only when a
                    // password of exactly Utils.PASSWORD_LENGTH is stored.
                    if (password != null && password.length() == Utils.PASSWORD_LENGTH) {
                        Intent lockIntent = new Intent(this, GroupSecretActivity.class);
                        Utils.callActivityForResult(this, lockIntent, 107, R.anim.n_fade_in);
                    }
                }
                break;
            case R.id.nav_folder:
                // The folder and tag headers open and close their sections with the arrow's
                // selected state; collapsing the tags also clears the tag selection.
                folder_updown.setSelected(!folder_updown.isSelected());
                folderList_layout.setVisibility(folder_updown.isSelected() ? View.VISIBLE : View.GONE);
                break;
            case R.id.nav_tag:
                tag_updown.setSelected(!tag_updown.isSelected());
                tagList_layout.setVisibility(tag_updown.isSelected() ? View.VISIBLE : View.GONE);
                if(!tag_updown.isSelected()) defaultTagList();
                break;
            case R.id.nav_view_memo:
                Intent viewMemoIntent = new Intent(this, GroupTagActivity.class);
                // The tags picked in the drawer and their colors are passed in matching order.
                viewMemoIntent.putStringArrayListExtra("tags", tags);
                viewMemoIntent.putStringArrayListExtra("colors", colors);
                Utils.callActivityForResult(this, viewMemoIntent, 103, R.anim.n_fade_in);
                break;
            case R.id.nav_cover_photo:
                // If the image permission is missing, the check asks for it with code 9105, and
                // onRequestPermissionsResult opens the gallery once it is granted. The account
                // picker works the same way with code 9108.
                if(PermissionUtils.checkImagePermission(this, 9105)) {
                    openGallery(1);
                }
                break;
            case R.id.nav_cover_account:
                if(PermissionUtils.checkAccountPermission(this, 9108))
                    launchGooglePicker(this);
                break;
            case R.id.nav_cover_sync:
                launchSyncDiaryGDrive();
                break;
            case R.id.nav_avatar_s:
                toggleCoverView();
                break;
        }
    }

    public void menuNavItemClick(View view) {
        if(!Utils.clickInterval()) return;

        navItemId = view.getId();
        activityMain.closeDrawer(menuDrawer);
    }

    public void menuNavItemClick2(View view) {
        // Each check box saves its preference as soon as it is toggled; the list itself changes
        // only when the drawer closes.
        switch (view.getId()) {
            case R.id.check_01:
                Utils.savePrefs("listSimply", check_01.isChecked());
                listSimplyStateCheckBox(check_01.isChecked());
                break;
            case R.id.check_02:
                Utils.savePrefs("listPinned", check_02.isChecked());
                break;
            case R.id.check_03:
                Utils.savePrefs("listBackground", check_03.isChecked());
                break;
            case R.id.check_04:
                // On the calendar page check_04 and check_05 store calRichText and calItemMenu in
                // place of the list keys.
                String listRichText = Utils.currentView == 1 ? "listRichText" : "calRichText";
                Utils.savePrefs(listRichText, check_04.isChecked());
                break;
            case R.id.check_05:
                String listTags = Utils.currentView == 1 ? "listTags" : "calItemMenu";
                Utils.savePrefs(listTags, check_05.isChecked());
                break;
        }
    }

    public void actionItemClick(View view) {
        if(!Utils.clickInterval()) return;

        switch (view.getId()) {
            case R.id.action_nav:
                OpenDrawer(view);
                break;
            case R.id.action_menu:
                // The menu drawer opens only on the calendar or list page.
                if(Utils.currentView == 0 ||
                        Utils.currentView == 1)
                    OpenMenuDrawer();
                break;
            case R.id.action_search:
                switch (Utils.currentView) {
                    case 0:
                        Intent calendarIntent = new Intent(this, YearCalendarActivity.class);
                        // The year is read back from the toolbar label, which always holds a plain
                        // number from String.valueOf.
                        calendarIntent.putExtra("selectedYear", Integer.parseInt(calendar_year.getText().toString()));
                        calendarIntent.putExtra("mSortBy", mSortBy);
                        Utils.callActivityForResult(this, calendarIntent, 206, R.anim.n_fade_in);
                        break;
                    case 1:
                        Intent searchIntent = new Intent(this, SearchActivity.class);
                        Utils.callActivityForResult(this, searchIntent, 205, R.anim.n_fade_in);
                        break;
                }
                break;
            case R.id.calendar_ym:
                CalendarFragment.YearMonth YM = calendarFragment.getCurrentYearMonth();
                MonthPicker monthPicker = new MonthPicker(this, YM.year, YM.month);
                // The page changes only if the picker was confirmed and a different month was
                // chosen; cancelling or picking the same month leaves the calendar as it is.
                monthPicker.setOnDismissListener(dialogInterface -> {
                    if(monthPicker.isOK) {
                        if(YM.year != monthPicker.selectedYear || YM.month != monthPicker.selectedMonth) {
                            calendarFragment.setCurrentPagerItem(monthPicker.selectedYear, monthPicker.selectedMonth);
                        }
                    }
                });
                monthPicker.show();
                break;
            case R.id.floating_btn:
                NewMemoIntent(0);
                break;
        }
    }

    /////////////////////////  ListItemClick  /////////////////////////

    public void FolderListItemClick(Folder folder) {
        Intent intent = new Intent(this, GroupFolderActivity.class);
        intent.putExtra("folder_id", folder.getId());
        Utils.callActivityForResult(this, intent , 103, R.anim.n_fade_in);
    }

    public void MemoListItemClick(int position, boolean haveAds) {
        if(!memoAdapter.isSelection()) {
            // When the list holds an ad row, positions after 0 are moved down by one to index
            // memoArray; for example, row 3 opens memo 2. Position 0 is passed as it is.
            ListItemIntent(memoArray, haveAds && position>0 ? position-1 : position);
        } else {
            setSelectedItemToggle(position);
        }
    }

    public void MemoListItemLongClick(int position) {
        // A long press on an empty list does nothing. The first long press turns on selection
        // mode, and every long press toggles the pressed row.
        if(memoAdapter.getItemCount()==0) return;

        if(!memoAdapter.isSelection()) {
            setSelection();
            setSelectedItemToggle(position);
        } else {
            setSelectedItemToggle(position);
        }
    }

    public void CalendarItemClick(View view) {
        // The previous cell is unmarked before the tapped cell takes its place, so only one cell
        // shows as selected.
        if (sDayView != null)
            sDayView.SetSelected(false);
        sDayView = (CalendarDayView) view;
        sDayView.SetSelected(true);

        setSday();

        // Only one card pager is shown at a time. When it is dismissed it refreshes the calendar
        // and schedules a backup, but only if updateCardList set isCalendarUpdateView while it was
        // open.
        if (!isShowCardPager()) {
            cardPagerDialog = new CardPagerDialog(this, sYear, sMonth, sDay);
            cardPagerDialog.setOnDismissListener(dialog -> {
                if (isCalendarUpdateView) {
                    isCalendarUpdateView = false;
                    UpdateCalendar();

                    saveTime_launchBackupMemo();
                }
            });
            cardPagerDialog.show();
        }
    }

    public void CardItemClick(ArrayList<Memo> memoArrayList, int position) {
        CardItemClick(memoArrayList, position, 1);
    }

    public void CardItemClick(ArrayList<Memo> memoArrayList, int position, int mode) {
        ListItemIntent(memoArrayList, position, mode);

        // The pager's window animation is set to hold while the memo editor opens above it.
        if(isShowCardPager())
            cardPagerDialog.getWindow().setWindowAnimations(R.style.DialogAnimationHold);
    }

    public void CardAddMemo(String memo_date) {
        Intent intent = new Intent(this, MemoAddActivity.class);
        intent.putExtra("memo_mode", 0);
        intent.putExtra("memo_date", memo_date);
        Utils.callActivityForResult(this, intent, 100, R.anim.n_fade_in);
    }

    public void ListItemIntent(ArrayList<Memo> memoArrayList, int position) {
        ListItemIntent(memoArrayList, position, 1);
    }

    public void ListItemIntent(ArrayList<Memo> memoArrayList, int position, int mode) {
        // The whole list goes through the static Utils.mMemoArray rather than the intent; the
        // editor gets only the mode and the index into that list.
        Utils.mMemoArray = memoArrayList;

        Intent intent=new Intent(this, MemoAddActivity.class);
        intent.putExtra("memo_mode", mode);
        intent.putExtra("position", position);
        Utils.callActivityForResult(this, intent, 100, R.anim.n_fade_in);
    }


    private void NewMemoIntent(int mode) {
        Intent intent = new Intent(this, MemoAddActivity.class);
        intent.putExtra("memo_mode", mode);
        Utils.callActivityForResult(this, intent, 100, R.anim.n_fade_in);
    }

    public void settingsIntent() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        Utils.callActivityForResult(this, settingsIntent, 110, R.anim.n_fade_in);
    }

    /////////////////////////  Selection ViewClick  /////////////////////////

    private void setSelectedItemToggle(int position) {
        // -1 means no row was pressed: the count shows 0 and selection mode stays on.
        if(position == -1) {
            s_title.setText(String.valueOf(0));
            return;
        }

        memoAdapter.toggleSelection(position);

        int count = memoAdapter.getSelectedCount();
        int checkAll = memoAdapter.getMemoCount();

        if(count > 0) {
            s_title.setText(String.valueOf(count));
        } else {
            // Deselecting the last selected row ends selection mode.
            unSelection();
        }

        // The select-all icon shows as selected exactly when every memo is selected.
        s_all.setSelected(checkAll == count);
    }

    private void setSelection() {
        // Entering selection fades the background color and swaps the floating button for the
        // selection toolbar; unSelectionToolbar plays both in reverse.
        Utils.transitionAnimation(this,
                ContextCompat.getColor(this, R.color.primary_background),
                ContextCompat.getColor(this, R.color.color_selection));
        Utils.crossFadeAnimation(s_toolbar, floating);

        memoAdapter.selectedItemChanged();
    }

    private void unSelection() {
        unSelectionToolbar();
        memoAdapter.unSelectedItemChanged();
    }

    private void SyncBgColorItemChanged() {
        memoAdapter.selectedBgColorChanged();
        saveTime_launchBackupMemo();
    }

    private void SyncFolderItemChanged() {
        memoAdapter.selectedFolderChanged();
        saveTime_launchBackupMemo();
    }

    private void SyncPinnedItemChanged() {
        // Pinning can move rows, so the list is queried again and given to the adapter.
        memoArray = Utils.db.getAllMemoList(mSortBy, mOrder);
        memoAdapter.selectedPinnedChanged(memoArray);
        saveTime_launchBackupMemo();
    }

    private void SyncDeleteItemChanged() {
        // The deleted rows leave memoArray through a new query, while the adapter removes its
        // selected rows itself. The empty view is updated in case nothing is left.
        memoArray = Utils.db.getAllMemoList(mSortBy, mOrder);
        memoAdapter.selectedItemRemoved();
        emptyMemoList();
        saveTime_launchBackupMemo();
    }

    private void unSelectionToolbar() {
        Utils.crossFadeAnimation(floating, s_toolbar);
        Utils.transitionAnimation(this,
                ContextCompat.getColor(this, R.color.color_selection),
                ContextCompat.getColor(this, R.color.primary_background));
    }

    public void selectedItemClick(View view) {
        if(!Utils.clickInterval()) return;

        switch (view.getId()) {
            case R.id.selection_01:
                // Acts as a toggle: if every memo is already selected, the selection is cleared
                // and the count shows 0; otherwise everything is selected.
                int count = memoAdapter.getSelectedCount();
                if(memoAdapter.getMemoCount() == count) {
                    view.setSelected(false);
                    memoAdapter.initSelection();
                    s_title.setText(String.valueOf(0));
                } else {
                    view.setSelected(true);
                    memoAdapter.allSelection(true);
                    s_title.setText(String.valueOf(memoAdapter.getSelectedCount()));
                }
                break;
            case R.id.selection_02:
                if(memoAdapter.getSelectedCount() > 0) {
                    // Each folder, color, pin, secret and delete dialog ends selection mode when
                    // it is dismissed, whatever the user picked.
                    sDialog = new SFolderDialog(this, dismissSClickListener, SelectedFolderClickListener);
                    sDialog.setOnDismissListener(dialog -> unSelection());
                    sDialog.show();
                } else {
                    Utils.showToast(this, getString(R.string.memo_110));
                }
                break;
            case R.id.selection_03:
                int count2 = memoAdapter.getSelectedCount();
                if(count2 > 0) {
                    ColorPickerDialog colorDialog = new ColorPickerDialog(this, "");
                    colorDialog.setOnDismissListener(dialogInterface -> {
                        // The color is applied only when the picker was confirmed with a non-empty
                        // color. The toast reports count2, the count taken when the dialog was
                        // opened.
                        String bgColor = colorDialog.sBgColor();

                        if (colorDialog.isOK() && !TextUtils.isEmpty(bgColor)) {
                            ArrayList<Memo> memoArrayList = new ArrayList<>();
                            SparseBooleanArray selected = memoAdapter.getSelectedIds();
                            // The selected memos are collected before any of them is written; a
                            // selected key with no memo is skipped.
                            for (int d = selected.size() - 1; d >= 0; d--) {
                                if (selected.valueAt(d)) {
                                    Memo memo = memoAdapter.getItem(selected.keyAt(d));
                                    if (memo != null) memoArrayList.add(memo);
                                }
                            }

                            for (Memo memo : memoArrayList) {
                                memo.setBgColor(bgColor);
                                Utils.db.updateMemo(memo);
                            }

                            SyncBgColorItemChanged();
                            Utils.showToast(PopMemoActivity.this,
                                    String.format(Locale.US, getString(R.string.memo_109), count2));
                        }

                        unSelection();
                    });
                    colorDialog.show();
                } else {
                    Utils.showToast(this, getString(R.string.memo_110));
                }
                break;
            case R.id.selection_04:
                if(memoAdapter.getSelectedCount() > 0) {
                    // The dialog text depends on whether any selected memo is unpinned: if one is,
                    // it offers to pin, otherwise to unpin.
                    ArrayList<Memo> isPinnedList = new ArrayList<>();
                    SparseBooleanArray selected2 = memoAdapter.getSelectedIds();
                    for (int d = 0; d < selected2.size(); d++) {
                        if (selected2.valueAt(d)) {
                            Memo memo = memoAdapter.getItem(selected2.keyAt(d));
                            if (memo.getPinned() == 0) isPinnedList.add(memo);
                        }
                    }

                    boolean isPinned = !isPinnedList.isEmpty();
                    mCustomDialog=new CustomDialog(this,
                            getString(isPinned ? R.string.memo_128 : R.string.memo_130),
                            getString(isPinned ? R.string.memo_129 : R.string.memo_131),
                            getString(R.string.dialog_01), getString(R.string.dialog_03),
                            dismissClickListener, SelectedPinnedClickListener);
                    mCustomDialog.setOnDismissListener(dialog -> unSelection());
                    mCustomDialog.show();
                }
                break;
            case R.id.selection_05:
                if(checkPassword()) {
                    // The secret action needs a password. Without one, checkPassword opens the
                    // set-up screen, and the action must be started again afterwards.
                    int count3 = memoAdapter.getSelectedCount();
                    if(count3 > 0) {
                        mCustomDialog = new CustomDialog(this,
                                getString(R.string.memo_119),
                                String.format(Locale.US, getString(R.string.memo_120), count3),
                                getString(R.string.dialog_01),
                                getString(R.string.memo_121),
                                dismissClickListener,
                                SelectedSecretClickListener);
                        mCustomDialog.setOnDismissListener(dialog -> unSelection());
                        mCustomDialog.show();
                    }
                }
                break;
            case R.id.selection_06:
                int count3 = memoAdapter.getSelectedCount();
                if(count3 > 0) {
                    // With note_delete on, the dialog is for deleting permanently; otherwise it
                    // offers to move the memos to trash. Both dialogs run
                    // SelectedDeleteClickListener.
                    if(Utils.prefs.getBoolean("note_delete", false)) {
                        mCustomDialog = new CustomDialog(this,
                                getString(R.string.memo_021),
                                getString(R.string.memo_029),
                                getString(R.string.dialog_05),
                                getString(R.string.dialog_01),
                                SelectedDeleteClickListener,
                                dismissClickListener);
                    } else {
                        mCustomDialog = new CustomDialog(this,
                                getString(R.string.memo_018),
                                String.format(Locale.US, getString(R.string.memo_079), count3),
                                getString(R.string.memo_025),
                                getString(R.string.dialog_01),
                                SelectedDeleteClickListener,
                                dismissClickListener);
                    }

                    mCustomDialog.setOnDismissListener(dialog -> unSelection());
                    mCustomDialog.show();
                } else {
                    Utils.showToast(this, getString(R.string.memo_110));
                }
                break;
            case R.id.selection_close:
                unSelection();
                break;
        }
    }

    /////////////////////////  Click Listener  /////////////////////////

    private View.OnClickListener dismissSClickListener = v -> sDialog.dismiss();

    private View.OnClickListener SelectedFolderClickListener =
            v -> {
                // View.NO_ID means no folder is picked in the dialog; a toast is shown and the
                // dialog stays open.
                if (sDialog.getSFolderPosition() == View.NO_ID) {
                    Utils.showToast(PopMemoActivity.this, getString(R.string.memo_077));
                    return;
                }

                ArrayList<Memo> memoArrayList = new ArrayList<>();
                // The count is read before the memos are moved, so the toast reports how many were
                // moved.
                int tempCount = memoAdapter.getSelectedCount();
                SparseBooleanArray selected = memoAdapter.getSelectedIds();
                for (int t = selected.size() - 1; t >= 0; t--) {
                    if (selected.valueAt(t)) {
                        Memo memo = memoAdapter.getItem(selected.keyAt(t));
                        if (memo != null) memoArrayList.add(memo);
                    }
                }

                // Only each memo's folder id changes in the database; the adapter is then told to
                // redraw its selected rows.
                for (Memo memo : memoArrayList) {
                    Utils.db.updateMemoFolder(memo.getId(), sDialog.getSFolderId());
                }

                SyncFolderItemChanged();

                sDialog.dismiss();
                Utils.showToast(PopMemoActivity.this,
                        String.format(Locale.US, getString(R.string.memo_078), tempCount));
            };

    private View.OnClickListener dismissClickListener = v -> mCustomDialog.dismiss();

    private View.OnClickListener SelectedDeleteClickListener =
            v -> {
                // The preference is read again when the user confirms, and it decides between
                // deleting memo files and rows and marking the memos with trashed 1.
                boolean isPermanentlyDeleted = Utils.prefs.getBoolean("note_delete", false);

                ArrayList<Memo> memoArrayList = new ArrayList<>();
                int countAll = memoAdapter.getSelectedCount();
                SparseBooleanArray selected = memoAdapter.getSelectedIds();
                for (int d = selected.size() - 1; d >= 0; d--) {
                    if (selected.valueAt(d)) {
                        Memo memo = memoAdapter.getItem(selected.keyAt(d));
                        if (memo != null) memoArrayList.add(memo);
                    }
                }

                for (Memo memo : memoArrayList) {
                    // Reminders are cancelled for every memo, whichever way it is deleted.
                    Utils.cancelReminder(getApplicationContext(), memo);

                    if (isPermanentlyDeleted) {
                        Utils.deleteMemoFiles(memo);
                        Utils.db.deleteMemo(memo);
                    } else {
                        memo.setTrashed(1);
                        Utils.db.updateMemo(memo);
                    }
                }

                SyncDeleteItemChanged();

                mCustomDialog.dismiss();

                if (isPermanentlyDeleted)
                    Utils.showToast(PopMemoActivity.this,
                            String.format(Locale.US, getString(R.string.todo_046), countAll));
                else
                    Utils.showToast(PopMemoActivity.this,
                            String.format(Locale.US, getString(R.string.memo_080), countAll));
            };

    private View.OnClickListener SelectedPinnedClickListener = v -> setSelectedPinnedNote();

    private View.OnClickListener SelectedSecretClickListener = v -> setSelectedSecretNote();

    private void setSelectedPinnedNote() {
        // Pin the unpinned selected notes, or unpin all if every selected note is already pinned
        ArrayList<Memo> pinNotes = new ArrayList<>();
        ArrayList<Memo> unPinNotes = new ArrayList<>();
        SparseBooleanArray selected = memoAdapter.getSelectedIds();
        // Selected memos are sorted by pinned state. For example, with three selected and one
        // unpinned, only that one is pinned and the other two stay as they are; memos are unpinned
        // only when all of them were pinned.
        for (int i = 0; i < selected.size(); i++) {
            if (selected.valueAt(i)) {
                Memo memo = memoAdapter.getItem(selected.keyAt(i));
                if (memo.getPinned() == 0) pinNotes.add(memo);
                else unPinNotes.add(memo);
            }
        }

        if (pinNotes.isEmpty()) {
            for (Memo memo : unPinNotes) {
                memo.setPinned(0);
                Utils.db.updateMemo(memo);
            }
        } else {
            for (Memo memo : pinNotes) {
                memo.setPinned(1);
                Utils.db.updateMemo(memo);
            }
        }

        SyncPinnedItemChanged();

        mCustomDialog.dismiss();
    }

    private void setSelectedSecretNote() {
        ArrayList<Memo> selectedNotes = new ArrayList<>();

        SparseBooleanArray selected = memoAdapter.getSelectedIds();
        // Marking trashed 2 takes the memos out of the normal list, so the delete refresh is
        // reused afterwards.
        for (int i = selected.size()-1; i >= 0; i--) {
            if (selected.valueAt(i)) {
                Memo memo = memoAdapter.getItem(selected.keyAt(i));
                selectedNotes.add(memo);
            }
        }

        for (Memo memo : selectedNotes) {
            memo.setTrashed(2);
            Utils.db.updateMemo(memo);
        }

        SyncDeleteItemChanged();

        mCustomDialog.dismiss();
        Utils.showToast(this, getString(R.string.memo_122));
    }

    public boolean checkPassword() {
        String password = Utils.prefs.getString("RESULT_PASSWORD", "");

        // A missing password, or one whose length is not Utils.PASSWORD_LENGTH, opens
        // LoginActivity to set one (request 4003) and returns false; the caller's action is not
        // carried out.
        if(password == null || password.length() != Utils.PASSWORD_LENGTH) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("btn_mode", LoginActivity.MODE_INIT_PASSWORD);
            Utils.callActivityForResult(this, intent, 4003, R.anim.zoom_on_popup);
            return false;
        }

        return true;
    }

    /////////////////////////  Cover  /////////////////////////

    private void initCover() {
        // Cover row 1 holds the avatar file name. A missing row is created with an empty avatar,
        // which saveAvatar needs later.
        Cover cover=Utils.db.getCover(1L);
        if(cover != null) {
            String coverAvatar = cover.getAvatar();
            if (!TextUtils.isEmpty(coverAvatar)) {
                final String imagePath = PathUtils.DIRECTORY_PHOTO + coverAvatar;
                if (PathUtils.fileExists(imagePath)) {
                    setAvatarPhoto(imagePath);
                } else {
                    // If the avatar file is not on the device, it is downloaded from Drive first,
                    // and the image is set once the download finishes.
                    new GoogleDriveUtils.GDriveDownload(this, coverAvatar) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            setAvatarPhoto(imagePath);
                        }
                    }.execute();
                }
            }
        } else {
            Cover cover2=new Cover();
            cover2.setId(1);
            cover2.setAvatar("");
            Utils.db.CreateCover(cover2);
        }

        // The account views are filled whether or not there is an avatar.
        initAccount();
    }

    private void setAvatarPhoto(final String path) {
        // The image is loaded only while the activity is alive, because the Drive download can
        // finish after it has closed.
        if(!isFinishing() && !isDestroyed()) {
            // Both caches are skipped, so the file on disk is read every time. A file that fails
            // to load shows a transparent oval.
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(path)
                    .apply(new RequestOptions().error(R.drawable.oval_transparent).centerCrop())
                    .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(nav_avatar);

            Utils.lightingColorFilter(nav_avatar);
        }
    }

    private void openGallery(int maxSelection) {
        // The picker returns its selection to onActivityResult with request code 3000.
        Louvre.init(this)
                .setRequestCode(3000)
                .setMaxSelection(maxSelection)
                .open();
    }

    /**
     * Path of the image picked from the gallery. It is set in onActivityResult, cleared when the
     * cover editor opens and saved when the editor closes.
     */
    private String newAvatarPath;

    public void saveAvatar() {
        // Nothing is saved when no new image was picked while the editor was open.
        if(TextUtils.isEmpty(newAvatarPath)) return;

        Cover cover=Utils.db.getCover(1L);
        if(cover != null) {
            File dir=new File(PathUtils.DIRECTORY_PHOTO);
            if(!dir.exists())
                dir.mkdirs();

            String oldFileName=cover.getAvatar();

            // The old avatar file is deleted before the new one is copied in under a time-based
            // name, so only one avatar file is kept.
            if(!TextUtils.isEmpty(oldFileName))
                PathUtils.DeleteFile(PathUtils.DIRECTORY_PHOTO + oldFileName);

            File source=new File(newAvatarPath);
            String newFileName=Utils.getTime()+".jpg";
            File destination=new File(dir, newFileName);

            // If the copy fails, the error is only printed, and the cover row still gets the new
            // name.
            try {
                destination.createNewFile();
                PathUtils.CopyFile(source, destination);
            } catch (IOException e) {
                e.printStackTrace();
            }

            cover.setAvatar(newFileName);
            Utils.db.updateCover(cover);

            saveTime_launchBackupMemo();
        }
    }

    private void toggleCoverView() {
        // Opening the cover editor hides the menu items and the add-memo button and turns the sync
        // icon into a back icon. Closing it saves any newly picked avatar.
        isCoverView = !isCoverView;

        LinearLayout nav_item_view=findViewById(R.id.nav_item_view);
        LinearLayout nav_cover_view=findViewById(R.id.nav_cover_view);
        nav_cover_view.setVisibility(isCoverView ? View.VISIBLE : View.GONE);
        nav_item_view.setVisibility(isCoverView ? View.GONE : View.VISIBLE);
        nav_add_memo.setVisibility(isCoverView ? View.GONE : View.VISIBLE);
        nav_sync.setImageResource(isCoverView ? R.drawable.ic_nav_back : R.drawable.ic_nav_sync);

        if(isCoverView) {
            // Cleared on entry so that an image picked in an earlier session is not saved again.
            newAvatarPath="";

            // While a sync is running the sync icon is animating; the animation is stopped because
            // the icon now shows back.
            if(NetworkUtils.syncStatus.equals("sync"))
                nav_sync.clearAnimation();
        } else {
            saveAvatar();
        }
    }

    /////////////////////////  Page/View Animation  /////////////////////////

    private void ViewVisibility(View view) {
        // Shows only the requested page and records it as previousView for the next page
        // animation.
        View[] pages = {calendarView, listView};
        for(int i = 0; i < pages.length; i++) {
            View page = pages[i];
            if(view == page) {
                page.setVisibility(View.VISIBLE);
                previousView = view;
            } else {
                page.setVisibility(View.GONE);
            }
        }
    }

    private void pageAnimation(View view) {
        Animation showPage=AnimationUtils.loadAnimation(this, R.anim.n_fade_in);
        Animation hidePage=AnimationUtils.loadAnimation(this, R.anim.n_fade_out);

        // The new page fades in while the page being left, still in previousView, fades out.
        view.startAnimation(showPage);
        previousView.startAnimation(hidePage);
    }

    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context=recyclerView.getContext();
        final LayoutAnimationController controller=AnimationUtils.loadLayoutAnimation(context, R.anim.anim_layout_fall_down);

        recyclerView.setLayoutAnimation(controller);
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    private SpringyAnimator buttonSpringyAnimator() {
        return new SpringyAnimator(SpringAnimationType.SCALEXY, 100f, 6f, 0.5f, 1f);
    }

    /////////////////////////  SoftInput  /////////////////////////

    public void showHideKeyboard(boolean visible) {
        View view = findViewById(android.R.id.content).getRootView();
        InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The value 2 passed to hideSoftInputFromWindow is InputMethodManager.HIDE_NOT_ALWAYS.
        if (imgr != null) {
            if (visible)
                imgr.showSoftInput(view, 0);
            else
                imgr.hideSoftInputFromWindow(view.getWindowToken(), 2);
        }
    }

    /////////////////////////  Views Initialize  /////////////////////////

    private void initCalendar() {
        // Sets the shared page state before updating the toolbar, which reads Utils.currentView.
        Utils.currentView = 0;
        ViewVisibility(calendarView);
        setToolbarVisibility();
        // From here on, UpdateCalendar refreshes the existing fragment in place.
        isCalendar = true;
    }

    private void initList() {
        Utils.currentView = 1;
        ViewVisibility(listView);
        setToolbarVisibility();
    }

    /////////////////////////  PopMemo Update  /////////////////////////

    public void showUpdate() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);

            // Compares the installed version code with the last one stored.
            int currentVer=pi.versionCode;
            int previousVer=Utils.prefs.getInt("version", 0);

            // A fresh install has previousVer 0, so it stores the version without a dialog; an
            // upgrade, for example from 40 to 41, shows InfoDialog once and then stores 41.
            if(previousVer < currentVer) {
                if(previousVer > 0)
                    new InfoDialog(PopMemoActivity.this).show();

                Utils.savePrefs("version", currentVer);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Utils.showToast(this, getString(R.string.file_22));
        }
    }

    private void showPopDialog() {
        Locale locale;
        if(Build.VERSION.SDK_INT >= 24)
            locale=getResources().getConfiguration().getLocales().get(0);
        else
            locale=getResources().getConfiguration().locale;
        String appLangString = locale.getCountry();
        if(appLangString.equals("KR"))
            new PopDialog(PopMemoActivity.this).show();
    }

    ////////////////////////  ResultCallback onActivity  ///////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // Choosing the account already in use ends the method at once. A new account drops
                // the current service in both places and clears SYNC_NAME, so the next sync starts
                // from scratch with the new account.
                if(resultCode == RESULT_OK && data != null) {
                    String account=data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if(account != null) {
                        if(mAccountName != null) {
                            if(mAccountName.equals(account))
                                return;

                            mService=null;
                        }

                        mAccountName=account;
                        Utils.savePrefs("ACCOUNT_NAME", mAccountName);
                        Utils.savePrefs("SYNC_NAME", "");
                        GoogleDriveUtils.mService=null;
                        sync_account.setText(mAccountName);
                    }
                }
                break;
            case REQUEST_AUTHORIZATION_SYNC:
                if(resultCode == RESULT_OK) {
                    Utils.savePrefs("AUTH_STATUS", true);
                    // The three authorization cases retry the sync step after authorization. On
                    // failure mService is dropped, so the next attempt starts over.
                    syncDiaryGDrive(1);
                } else {
                    mService=null;
                }
                break;
            case REQUEST_AUTHORIZATION_BACKUP:
                if(resultCode == RESULT_OK) {
                    launchBackupDiaryToGDrive();
                } else {
                    mService=null;
                }
                break;
            case REQUEST_AUTHORIZATION_RESTORE:
                if(resultCode == RESULT_OK) {
                    syncDiaryGDrive(4);
                } else {
                    mService=null;
                }
                break;

            case 3000:
                if(resultCode == RESULT_OK && data != null) {
                    // Only the first picked image is used; it is shown right away and written to
                    // disk only when the cover editor closes.
                    ArrayList<Uri> selection = data.getParcelableArrayListExtra("extra.SELECTION");
                    if(!selection.isEmpty()) {
                        newAvatarPath = PathUtils.getPath(this, selection.get(0));

                        if(!TextUtils.isEmpty(newAvatarPath))
                            setAvatarPhoto(newAvatarPath);
                    }
                }
                break;

            case 4003:
                // Stores the password returned by the set-up screen; callers read it with
                // checkPassword.
                if(resultCode == RESULT_OK && data != null)
                    Utils.savePrefs("RESULT_PASSWORD", data.getStringExtra("resultPassword"));
                break;

            case 100:
            case 107:
                if(resultCode == RESULT_OK && data != null) {
                    // Each flag defaults to true, so a result without extras refreshes memos,
                    // folders and tags.
                    boolean isUpdateMemo = data.getBooleanExtra("isUpdateView", true);
                    boolean isUpdateFolder = data.getBooleanExtra("isUpdateFolder", true);
                    boolean isUpdateTag = data.getBooleanExtra("isUpdateTag", true);
                    // The photo and audio flags go into inherited fields for the backup that runs
                    // afterwards.
                    isSyncPhoto = data.getBooleanExtra("isSyncPhoto", false);
                    isSyncAudio = data.getBooleanExtra("isSyncAudio", false);

                    if(isUpdateMemo) {
                        // The calendar and list are refreshed only while one of the two home pages
                        // is current.
                        if(Utils.currentView == 0 || Utils.currentView == 1) {
                            UpdateCalendarCard();
                            UpdateMemoList();
                        }
                    }

                    if(isUpdateFolder)
                        UpdateFolderList();

                    if(isUpdateTag)
                        UpdateTagList();

                    // A backup is scheduled only if something was reported as changed.
                    if(isUpdateMemo || isUpdateFolder || isUpdateTag)
                        saveTime_launchBackupMemo();
                }
                break;

            case 101:
                if(resultCode == RESULT_OK && data != null) {
                    // A changed folder can affect memo rows, so the calendar and list are
                    // refreshed too.
                    UpdateFolderList();
                    SyncUpdateViews();
                }
                break;

            case 102:
                if(resultCode == RESULT_OK && data != null) {
                    UpdateTagList();
                    saveTime_launchBackupMemo();
                }
                break;

            case 103:
            case Utils.RESULT_SEARCH:
                // Group screens and search can change memos, so both pages are refreshed and a
                // backup is scheduled.
                if(resultCode == RESULT_OK && data != null) {
                    if(Utils.currentView == 0 || Utils.currentView == 1)
                        SyncUpdateViews();
                }
                break;

            case 109:
                if (resultCode == RESULT_OK && data != null) {
                    // If the trash screen says no view update is needed, only a backup is
                    // scheduled.
                    if (data.getBooleanExtra("isUpdateView", true))
                        SyncUpdateViews();
                    else
                        saveTime_launchBackupMemo();
                }
                break;

            case 110:
                if(resultCode == RESULT_OK && data != null) {
                    // Each settings flag defaults to false, so only the changes that are reported
                    // are applied.
                    boolean isPurchases = data.getBooleanExtra("isPurchases", false);
                    boolean isImportData = data.getBooleanExtra("isImportData", false);
                    boolean isUpdateStartWeek = data.getBooleanExtra("isUpdateStartWeek", false);
                    boolean isUpdateVertical = data.getBooleanExtra("isUpdateVertical", false);
                    boolean isUpdateHoliday = data.getBooleanExtra("isUpdateHoliday", false);
                    boolean isUpdateCountry = data.getBooleanExtra("isUpdateCountry", false);
                    boolean isListTop = data.getBooleanExtra("isListTop", false);
                    boolean isUpdateDarkPhoto = data.getBooleanExtra("isUpdateDarkPhoto", false);

                    boolean isUpdateKorea = data.getBooleanExtra("isUpdateKorea", false);
                    boolean isUpdateLunar = data.getBooleanExtra("isUpdateLunar", false);

                    boolean isDateFormatChanged = data.getBooleanExtra("isUpdateDateFormat", false);
                    boolean isUpdateCalFontSize = data.getBooleanExtra("isUpdateCalFontSize", false);
                    boolean isUpdateFontSize = data.getBooleanExtra("isUpdateFontSize", false);

                    // A purchase can change which premium items the drawer shows.
                    if(isPurchases) navVisibleItem();

                    if(isUpdateStartWeek)
                        SetStartWeek();

                    // A holiday or country change reloads the holiday lists before the calendar is
                    // rebuilt below, so the new fragment draws from the new lists.
                    if(isUpdateHoliday || isUpdateCountry)
                        initHolidays();

                    if(isUpdateKorea)
                        initKoreaHolidays();

                    if(isDateFormatChanged) {
                        Utils.dateFormat = Utils.prefs.getInt("date_format", 4);
                        calendar_month.setText(DateUtils.format5(String.valueOf(sMonth + 1)));
                    }

                    if(isUpdateCalFontSize)
                        UpdateCalendarTextSize();

                    // Any setting that changes how the calendar is drawn rebuilds the fragment,
                    // not just its month view.
                    if(isUpdateStartWeek
                            || isUpdateVertical
                            || isUpdateHoliday
                            || isUpdateCountry
                            || isUpdateKorea
                            || isUpdateLunar)
                        refreshCalendar();

                    // An import reloads all four views and calls saveTime rather than
                    // saveTime_launchBackupMemo. Holiday, country or date-format changes only
                    // reload the list. Otherwise the list is redrawn for a font change or updated
                    // for dark photos.
                    if(isImportData) {
                        UpdateCalendarCard();
                        UpdateMemoList();
                        UpdateFolderList();
                        UpdateTagList();

                        saveTime();
                    } else if (isUpdateHoliday || isUpdateCountry || isDateFormatChanged) {
                        UpdateMemoList();
                    } else {
                        if (isUpdateFontSize) memoAdapter.notifyDataSetChanged();
                        else if (isUpdateDarkPhoto) {
                            Utils.setDarkPhoto(PopMemoActivity.this);

                            memoAdapter.darkPhotoChanged();
                        }
                    }


                    // Adds or removes the scroll-to-top listener when that setting changes.
                    if(isListTop) updateScrollListener();
                }
                break;

            case 206:
                if (resultCode == RESULT_OK && data != null) {
                    Calendar calendar = Calendar.getInstance();
                    // If a month is missing from the result, today's year and month are used.
                    int selectedYear = data.getIntExtra("selectedYear", calendar.get(Calendar.YEAR));
                    int selectedMonth = data.getIntExtra("selectedMonth", calendar.get(Calendar.MONTH));
                    CalendarFragment.YearMonth YM = calendarFragment.getCurrentYearMonth();
                    // Returning the month already on screen changes nothing.
                    if (selectedYear == YM.year && selectedMonth == YM.month) return;
                    calendarFragment.setCurrentPagerItem(selectedYear, selectedMonth);
                }
                break;

            default:
                break;
        }
    }

    public void goSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
    }

    private void savedFields() {
        // -1 means no page has been chosen in this process; it is set at start-up and again in
        // finishActivity, and it is replaced by the default_view preference.
        if(Utils.currentView == -1)
            Utils.currentView = Utils.prefs.getInt("default_view", 0);

        if(Utils.currentView == 1)
            initList();
        else
            initCalendar();

        // When the savedState preferences hold a "mode", the memo editor opens again in that mode
        // at launch.
        SharedPreferences prefs = getSharedPreferences("savedState", Context.MODE_PRIVATE);
        if(prefs.contains("mode"))
            NewMemoIntent(prefs.getInt("mode", 10));
    }

    public void saveDatabase() {
        // The database is exported, and deleteOldestFile is called, only when isSave is set; the
        // flag is then cleared so that a second call does nothing.
        if(isSave) {
            exportDatabase();

            deleteOldestFile();
            isSave=false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The SHARED_MEMO flag is set outside this class. The views are refreshed once when it is
        // found, and the flag is cleared.
        if(Utils.prefs.getBoolean("SHARED_MEMO", false)) {
            SyncUpdateViews();
            Utils.savePrefs("SHARED_MEMO", false);
        }
    }

    private void backPressedCallback() {
        // The callback is always enabled, so every back press goes to backAction.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        // Back closes the topmost thing first: the snackbar, then the navigation drawer, then the
        // menu drawer, then selection mode. Only when none of these is open does it go on to leave
        // the app.
        if(mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
        } else if(isOpenDrawer()) {
            activityMain.closeDrawer(GravityCompat.START);
        } else if(isOpenMenuDrawer()) {
            activityMain.closeDrawer(GravityCompat.END);
        } else if(memoAdapter.isSelection()) {
            unSelection();
        } else {
            onBackAction();
        }
    }

    /////////////////////////  Ad Banner, AdMob  /////////////////////////

    private void initAds() {
        // Native ads from an earlier run are discarded before anything is loaded.
        Utils.nativeAds.clear();

        // When the preference key checked here is absent, the purchase history is queried through
        // the billing client.
        if(!Utils.prefs.contains("remove_ads_2020_07"))
            new PurchaseHistory(this).initBillingClient();

        // Mobile Ads starts and native ads load only for users who are not premium.
        if(!Utils.isPremium()) {
            MobileAds.initialize(this, initializationStatus -> {
            });

            loadNativeAds();
        }
    }

    private AdLoader adLoader;

    private void loadNativeAds() {
        // Asks for one native ad. Each loaded ad is added to Utils.nativeAds.
        adLoader = new AdLoader.Builder(this, getString(R.string.admob_unit_id_native))
                .forNativeAd(nativeAd -> {
                    Utils.nativeAds.add(nativeAd);

                    // Ads go into the list only once the loader has finished, on success or
                    // failure, and only if the adapter exists.
                    if (memoAdapter != null && !adLoader.isLoading())
                        memoAdapter.insertAds();
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        if (memoAdapter != null && !adLoader.isLoading())
                            memoAdapter.insertAds();
                    }
                })
                .build();

        adLoader.loadAds(new AdRequest.Builder().build(), 1);
    }

    /////////////////////////  Double Tap Exit  /////////////////////////

    private long pressTime = 0;


    private void onBackAction() {
        // Premium users get the double-press exit; everyone else gets AdDialog.
        if(Utils.isPremium())
            nfinish();
        else
            showEndAdDialog();
    }

    public void nfinish() {
        // A second press within 2000 ms exits. For example, presses 1500 ms apart exit; presses
        // 2500 ms apart only show the toast again and restart the timer.
        if(System.currentTimeMillis() - pressTime < 2000L) {
            finishActivity();
            return;
        }

        Utils.showToast(this, getString(R.string.diary_30));

        pressTime = System.currentTimeMillis();
    }

    public void finishActivity() {
        // Exports the database if isSave is set and empties the download and temp folders before
        // every activity in the task is finished.
        saveDatabase();
        removeCacheDir();

        finishAffinity();
        // Clearing the page state makes the next launch read default_view again.
        Utils.currentView = -1;
    }

    private void showEndAdDialog() {
        // Uses the static PopActivity reference as the dialog's context.
        new AdDialog(PopActivity).show();
    }

    public void removeCacheDir() {
        try {
            // Any failure while emptying the folders is swallowed, so an exit can't be stopped by
            // it.
            PathUtils.cleanDirectory(new File(PathUtils.DIRECTORY_DOWNLOAD));
            PathUtils.cleanDirectory(new File(PathUtils.DIRECTORY_TEMP));
        }
        catch (Exception ignore) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // A granted result repeats the action that asked for the permission: opening the
            // gallery for 9105, the account picker for 9108. A denial or an empty result does
            // nothing.
            case 9105:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    openGallery(1);
                break;
            case 9108:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    launchGooglePicker(this);
                break;
        }
    }
}
