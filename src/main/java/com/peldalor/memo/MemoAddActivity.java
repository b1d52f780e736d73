/*
 * Shows stored memos in a swipeable pager, lets one memo at a time be edited in a rich text
 * editor, and writes it back to the database with its folder, tags, reminder, date, colour, pin
 * and lock flags. A mode value chosen in initUI, from a saved draft or from the launching intent,
 * decides whether the pages show existing memos, a blank new memo or a restored draft. The
 * editMode flag switches the toolbar, the dropdown menu and the info drawer between viewing and
 * editing. The pager builds several pages at once, so the view fields are pointed back at the
 * selected page by tag lookup before they are used. While editing, a 15-second timer and onPause
 * copy the unsaved memo into shared preferences, and the next launch restores it from there;
 * finishing clears that draft and reports what changed through the result intent.
 */
package com.peldalor.memo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.peldalor.alarm.AlarmReceiver;
import com.peldalor.dialog.CbDialog;
import com.peldalor.dialog.ColorPickerDialog;
import com.peldalor.dialog.CustomDialog;
import com.peldalor.dialog.LinkDialog;
import com.peldalor.dialog.RadioDialog;
import com.peldalor.dialog.RecorderDialog;
import com.peldalor.helper.AsyncTaskExecutorService;
import com.peldalor.helper.SoftKeyboardDetector;
import com.peldalor.lib.are.colorpicker.ColorPickerView;
import com.peldalor.lib.are.styles.toolbar.ARE_Toolbar;
import com.peldalor.lib.bitmap.BitmapResizerFactory;
import com.peldalor.lib.bitmap.BitmapUtils;
import com.peldalor.lib.indicatorseekbar.IndicatorSeekBar;
import com.peldalor.lib.loadingview.CircularLoadingView;
import com.peldalor.lib.louvre.Louvre;
import com.peldalor.lib.richeditor.RichTextEditor;
import com.peldalor.photo.PhotoFullScreenActivity;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.LoginActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.PermissionUtils;
import com.peldalor.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"unchecked", "deprecation"})
public class MemoAddActivity extends BaseActivity {
    ColorPickerView txtColorBar;
    View fontSizeBar, highlightBar;
    IndicatorSeekBar fontSizeSeekBar;
    TableRow highlightTable;
    ARE_Toolbar editorBar;
    // editor and the per-page header views declared further down are reassigned whenever a page is
    // inflated or looked up by tag, so they refer to one page at a time rather than to the
    // activity layout.
    RichTextEditor editor;
    CircularLoadingView loading;
    SwipeViewPager rPager;
    rMemoAdapter rAdapter;
    View front;
    // Both refer to the private "savedState" preferences file, which holds at most one draft; the
    // draft writers clear it first, so keys from an earlier draft never mix in.
    SharedPreferences.Editor edit;
    SharedPreferences saved;
    // tags is the list being edited; mTags holds the tags the memo had when editing began and
    // serves only as the baseline for isEqualsData.
    ArrayList<String> mTags = new ArrayList<>(), tags = new ArrayList<>();
    // dataStr keeps the editor output built most recently; sReminder and sDate use the form
    // yyyy-MM-dd HH:mm or are empty, cDate carries only a day from the intent, and sBgColor is the
    // name of a colour resource looked up with getIdentifier.
    String dataStr = "", sReminder = "", cDate = "", sDate = "", sBgColor = "";
    // isUpdateView, isUpdateFolder and isUpdateTag decide in mFinish whether a result is returned;
    // isFinishing stops savedMemoTempData from writing a fresh draft once mFinish has cleared it.
    boolean isShowEditorBar, menuOpen, isUpdateView, isUpdateFolder, isUpdateTag, is0pos, editMode, isSyncPhoto, isSyncAudio, isShareIntent, findMode, isFinishing;

    // DATA
    Memo mMemo;
    // In view mode the pager pages over this list; initUI assigns it the shared Utils.mMemoArray,
    // so both names then refer to the same list object.
    ArrayList<Memo> mMemoArray = new ArrayList<>();

    // upTopNo records which dropdown item was tapped and is acted on when the menu's closing
    // animation ends, 0 meaning close only. mFolderID is the folder the memo had when editing
    // began and sFolderID the one now chosen; folderId is the folder passed by the intent, -1 when
    // none.
    int upTopNo, mode, mFolderID, sFolderID, folderId = -1;
    // memoId is the database id of the memo on the selected page; infoId is the id the info drawer
    // last filled itself for, and -1 forces a refill.
    long memoId=0, infoId=-1;

    ImageView action_01, action_02, action_03, action_04, action_05, action_06, action_07;
    ImageView menu_item_01, menu_item_02, menu_item_03, menu_item_04, menu_item_05, menu_item_06;

    // DIALOG
    RadioDialog mRadioDialog;
    ActionMode mActionMode;
    // File name the camera app is asked to write; it is carried through the instance state so a
    // capture result still finds the file after the activity is recreated.
    String captureName = "";
    TextView s_count;
    EditText s_input;
    String searchInput = "";
    RecorderDialog mRecorderDialog;

    // Non-null only while an autosave schedule is active; cancelTimerTask cancels it and sets it
    // back to null.
    Timer mTimer;
    Handler mHandler = new Handler();

    // Timer callbacks run on the timer's own thread, so the task only posts mUpdateTimerTask to
    // the main-thread Handler, and savedMemoTempData then reads views on the UI thread.
    public class MemoTimerTask extends TimerTask { public void run() { mHandler.post(mUpdateTimerTask); } }
    // The same Runnable instance is posted every time, which lets cancelTimerTask remove a pending
    // post with removeCallbacks.
    public Runnable mUpdateTimerTask = this::savedMemoTempData;

    View menuView;
    DrawerLayout infoNavDrawer;
    LinearLayout infoNav;
    TextView data_edited, data_created, data_folder, data_reminder, data_tag, data_image;
    RelativeLayout container;
    TextView date_badge, tag_badge, reminder_badge, folder_name;
    ImageView date, tag, reminder, favorite;
    ImageView lock_badge, pin_badge, folder_icon;
    View header_block, header_line;

    @SuppressLint("ClickableViewAccessibility")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memo_add_activity);

        setFileCount();
        initSavedPreferences();
        findViews();
        bindAreToolbar();
        initToolbar();
        initActionSearch();
        initUI();
        initListener();
        backPressedCallback();
    }

    // Finds the views owned by the activity layout; the editor and header views of each page are
    // found later in FindViewRMemo.
    private void findViews() {
        rPager           = findViewById(R.id.memo_pager);
        editorBar        = findViewById(R.id.memo_editor_bar);
        txtColorBar      = findViewById(R.id.memo_textcolor_bar);
        fontSizeBar      = findViewById(R.id.memo_fontSize_bar);
        fontSizeSeekBar  = findViewById(R.id.fontSize_seekbar);
        highlightBar     = findViewById(R.id.memo_highlight_bar);
        highlightTable   = findViewById(R.id.highlight_table);

        toolBar          = findViewById(R.id.main_toolbar);
        searchBar        = findViewById(R.id.search_toolbar);
        menu_item_01     = findViewById(R.id.menu_item_01);
        menu_item_02     = findViewById(R.id.menu_item_02);
        menu_item_03     = findViewById(R.id.menu_item_03);
        menu_item_04     = findViewById(R.id.menu_item_04);
        menu_item_05     = findViewById(R.id.menu_item_05);
        menu_item_06     = findViewById(R.id.menu_item_06);

        infoNavDrawer    = findViewById(R.id.memo_nav_info_drawer);
        infoNav          = findViewById(R.id.info_nav);

        data_edited      = findViewById(R.id.info_data_modified);
        data_created     = findViewById(R.id.info_data_created);
        data_folder      = findViewById(R.id.info_data_folder);
        data_reminder    = findViewById(R.id.info_data_reminder);
        data_tag         = findViewById(R.id.info_data_tag);
        data_image       = findViewById(R.id.info_data_image);

        container        = findViewById(R.id.memo_container);
        header_block     = findViewById(R.id.memo_header_block);
        front            = findViewById(R.id.memo_front);
        menuView         = findViewById(R.id.memo_memuView);
        loading          = findViewById(R.id.memo_loading);
    }

    private void bindAreToolbar() {
        // Hands the colour, font-size and highlight pickers to the formatting toolbar, which
        // toggleRichEditor later asks to hide them.
        editorBar.bindAreToolbar(txtColorBar, fontSizeBar, fontSizeSeekBar, highlightBar, highlightTable);
    }

    // Each of the seven buttons has one role while editing and another while viewing, chosen by
    // editMode at click time. Editing: save, toggle the formatting bar, add photos, add a
    // checklist for premium users or audio otherwise, insert a link, pick a background colour.
    // Viewing: go back, open info, copy, share, search, start editing. action_02 opens the
    // dropdown menu in both modes.
    private void initToolbar() {
        action_01 = findViewById(R.id.toolbar_action_01);
        action_02 = findViewById(R.id.toolbar_action_02);
        action_03 = findViewById(R.id.toolbar_action_03);
        action_04 = findViewById(R.id.toolbar_action_04);
        action_05 = findViewById(R.id.toolbar_action_05);
        action_06 = findViewById(R.id.toolbar_action_06);
        action_07 = findViewById(R.id.toolbar_action_07);
        action_01.setOnClickListener(v -> { if(editMode) onCheckedMemoAction(); else mFinish(); });
        action_02.setOnClickListener(v -> downTopAnimation());
        action_03.setOnClickListener(v -> { if(editMode) toggleRichEditor(); else menuInfo(); });
        action_04.setOnClickListener(v -> { if(editMode) AddPhoto(); else menuCopy(); });
        action_05.setOnClickListener(v -> { if(editMode) { if(Utils.isPremium()) addCheckList(); else addAudio(); } else menuShare(); });
        action_06.setOnClickListener(v -> { if(editMode) openLinkDialog(); else openActionSearch(); });
        action_07.setOnClickListener(v -> {
            if(editMode) {
                ColorPickerDialog cDialog = new ColorPickerDialog(this, sBgColor);
                // The colour is applied only when the dialog closed with OK; any other dismissal
                // leaves sBgColor unchanged.
                cDialog.setOnDismissListener(dialog -> {
                    if(cDialog.isOK()) SetMemoBgColor(cDialog.sBgColor());
                });
                cDialog.show();
            } else {
                EditMemo();
            }
        });
    }

    private void initActionSearch(){
        s_input = findViewById(R.id.search_input);
        s_count = findViewById(R.id.search_count);
        ImageView s_close = findViewById(R.id.search_close);
        ImageView s_clear = findViewById(R.id.search_clear);

        s_input.addTextChangedListener(new AutoTextChangedListener(this));
        s_close.setOnClickListener(v -> closeActionSearch());
        // Clearing acts only when there is text; emptying the box also fires the text watcher,
        // which clears the matches again and hides the count.
        s_clear.setOnClickListener(v -> {
            if(!TextUtils.isEmpty(s_input.getText().toString().trim())) {
                editor.clearMatches();
                s_input.setText("");
                s_count.setVisibility(View.INVISIBLE);
            }
        });
    }

    // Reruns the search in the current editor on each text change: trimmed non-empty input
    // highlights all matches and shows their count, hidden when the count is zero, while empty
    // input removes the highlights. An exception from the editor is printed and the previous count
    // stays.
    public class AutoTextChangedListener implements TextWatcher {
        public AutoTextChangedListener(Context context){}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count){
            try {
            String input = s.toString().trim();
            if(!TextUtils.isEmpty(input)) {
                final int result = editor.findAllMatches(input);
                s_count.setText(String.valueOf(result));
                s_count.setVisibility(result==0? View.INVISIBLE : View.VISIBLE);
            } else {
                editor.clearMatches();
                s_count.setVisibility(View.INVISIBLE);
            }
            }catch (Exception e){e.printStackTrace();}
        }
        public void afterTextChanged(Editable s) {}
    }

    private void initUI(){
        // A saved draft takes priority over the intent: whenever the preferences hold a mode key,
        // that draft is restored in edit mode, whatever the intent asked for.
        if(saved.contains("mode")) {
            mode = saved.getInt("mode", 10);
            rMemoPager(0);
            editMemoAction();
        } else {
            Intent i = getIntent();
            mode = i.getIntExtra("memo_mode", 0);
            folderId = i.getIntExtra("memo_folder", -1);
            if (mode == 1) {
                // position selects the starting page in the list; input, when given, is
                // highlighted in each page as ViewMemo builds it.
                int position = i.getIntExtra("position", 0);
                searchInput = i.getStringExtra("input");
                // A reminder notification names its memo, as the shared list may hold another by now.
                if (i.hasExtra("memo_id")) {
                    Utils.mMemoArray.clear();
                    Utils.mMemoArray.add(Utils.db.getMemo(i.getIntExtra("memo_id", 0)));
                }
                mMemoArray = Utils.mMemoArray;
                rMemoPager(position);
                viewMemoAction();

            } else if(mode == 20){
                // Mode 20 is turned into 1 so the pager pages over the list; EditMemo is delayed
                // 400 ms so the pager can build the page first, since EditMemo does nothing while
                // mMemo is still null.
                mode = 1;
                int position = i.getIntExtra("position", 0);
                mMemoArray = Utils.mMemoArray;
                rMemoPager(position);
                viewMemoAction();
                final Handler handler = new Handler();
                handler.postDelayed(this::EditMemo, 400);

            } else {
                // Any other mode opens one blank page; memo_date, when given, is a day that
                // getMemoDate later joins with the current time.
                cDate = i.getStringExtra("memo_date");
                rMemoPager(0);
                editMemoAction();
            }
        }
    }

    private void initListener(){
        infoNavDrawer.addDrawerListener(drawerListener);
        // The drawer is locked closed so it cannot be swiped open; it opens only through
        // OpenDrawer, and the listener hides the keyboard and fills the info panel when it does.
        infoNavDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, infoNav);
        // The front cover closes an open menu on touch-down and returns false so the touch is not
        // consumed; clickInterval throttles repeated touches.
        front.setOnTouchListener((v, event) -> { if(!Utils.clickInterval()) return false;
            if(event.getAction() == MotionEvent.ACTION_DOWN) if(menuOpen) upTopAnimation(); return false;
        });
    }

    // Builds a fresh adapter each call. Starting at page 0 produces no page-selected event, so
    // is0pos tells instantiateItem to run pageSelectedAction for the first page it builds; an
    // offscreen limit of 2 keeps up to two pages built on each side.
    public void rMemoPager(int position){
        is0pos = position == 0;
        rAdapter = new rMemoAdapter(this);
        rPager.setAdapter(rAdapter);
        rPager.addOnPageChangeListener(rAdapter);
        rPager.setCurrentItem(position, false);
        rPager.setOffscreenPageLimit(2);
    }

    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener(){
        @Override public void onDrawerSlide(@NonNull View view, float v) {}
        @Override public void onDrawerStateChanged(int i) {}
        @Override public void onDrawerOpened(@NonNull View view) {
            showHideKeyboard(false);
            initInfoNav();
        }
        @Override public void onDrawerClosed(@NonNull View view) {}
    };

    // Fills the header of a blank page: the default colour Utils.COLOR_00C, and the default folder
    // as both the stored and the selected folder so no folder change is counted. The calendar icon
    // shows the past or future variant only when the intent passed a day.
    private void NewMemo(){
        initBgColor(Utils.COLOR_00C);

        // FOLDER
        Folder folder = defaultFolder();
        folder_name.setText(folder.getName());
        folder_icon.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
        sFolderID = mFolderID = folder.getId();

        // DATE
        if (!TextUtils.isEmpty(cDate)) {
            int resId = isAfterReminder(getMemoDate())? R.drawable.ic_memo_calendar_p : R.drawable.ic_memo_calendar_r;
            date.setImageResource(resId);
        } else {
            date.setImageResource(R.drawable.ic_memo_calendar_n);
        }
        date_badge.setText(monthDayFormat(getMemoDate()));

        editor.setActivity(this);
        setUpAreToolbar();
        // The cast requires this instance to be a MemoShareActivity whenever isShareIntent is
        // true, or a ClassCastException is thrown.
        if(isShareIntent) ((MemoShareActivity) this).receivedShareIntent();
    }

    // Fills one page for reading. initBgColor runs first because the later icon choices depend on
    // sBgColor; then the stored HTML is loaded read-only and any search text from the intent is
    // highlighted. A failing search is printed and the page still shows.
    private void ViewMemo(Memo memo){
        initBgColor(memo.getBgColor());
        initFolder(memo.getId());
        initLock(memo.getTrashed());
        initPin(memo.getPinned());
        initReminder(memo.getReminder());
        initTag(addTagString(memo.getTag()));
        initDate(memo.getEdited());
        initFavorite(memo.getFavorite());
        editor.setActivity(this);
        editor.restoreDecoData(memo.getHtml(), false);
        editor.viewMode();
        if(!TextUtils.isEmpty(searchInput)) { try { editor.findAllMatches(searchInput); } catch (Exception e) { e.printStackTrace(); } }
    }

    // Switches the selected page into editing: points the view fields at that page, copies the
    // memo's stored values into the edit fields and baselines, attaches the formatting toolbar and
    // swaps the toolbar icons. Without a loaded memo it does nothing.
    private void EditMemo(){
        if(mMemo!=null) {
            FindTagViewRMemo();
            setMemoData();
            setUpAreToolbar();
            editor.editMode();
            editMemoAction();
            toolbarFlipAnimation();
        }
    }

    // Both folder ids start equal and tags starts as a copy of mTags, so isEqualsData reports no
    // change until the user edits; copying keeps edits to tags from changing the baseline list.
    private void setMemoData(){
        sFolderID = mFolderID = Utils.db.getMemoFolder(mMemo.getId()).getId();
        sReminder = mMemo.getReminder();
        mTags = addTagString(mMemo.getTag());
        tags.clear();
        tags.addAll(mTags);
        sDate = mMemo.getEdited();
        sBgColor = mMemo.getBgColor();
    }

    private void setUpAreToolbar(){
        // Binds the formatting toolbar to whichever editor the field now refers to, so this must
        // run after the field is pointed at the right page.
        editor.setAREToolbar(editorBar);
        editorBar.getFontColorStyle().applyBlackColor();
    }

    private void toolbarFlipAnimation(){
        Animation toolbarFlipAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_middle);
        toolBar.startAnimation(toolbarFlipAnimation);
    }

    // ((((((((((((((((((((((((((((((((((((((((((((((((((((((((((((((((((((((((
    // INITIALIZE - NEW AND VIEW

    private void initFolder(int id){
        // Looks up the folder that the memo with this id belongs to, shows its name and tints the
        // icon with its colour string, which must be in a form Color.parseColor accepts.
        Folder folder = Utils.db.getMemoFolder(id);
        folder_name.setText(folder.getName());
        folder_icon.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
    }

    // Picks a folder for a new memo: the intent's folder when one was given; otherwise, after
    // creating folder 1 and saving it as the default when no folders exist, the saved default
    // folder, or the first folder when the saved id no longer exists.
    private Folder defaultFolder(){
        if(folderId != -1) {
            return Utils.db.getFolder(folderId);

        } else {
            if (Utils.db.getAllFolderCount() == 0) {
                Folder folder = new Folder(1, getString(R.string.category_13), Utils.getHex(-11163465), 0);
                Utils.db.CreateFolder(folder);
                Utils.savePrefs("defaultFolderId", 1);
            }
            int MyPrefsInt = Utils.getDefaultFolderId();
            Folder folder = Utils.db.getFolder(MyPrefsInt);
            if (folder != null) {
                return folder;
            } else {
                return Utils.db.getFirstFolderPos();
            }
        }
    }

    private void initLock(int lock){
        // A locked memo stores 2 in its trashed value; the badge is updated only for premium
        // users, so for others it keeps the visibility it already had.
        if(Utils.isPremium()) lock_badge.setVisibility(lock==2? View.VISIBLE : View.GONE);
    }

    private void initPin(int pin){
        pin_badge.setVisibility(pin==1? View.VISIBLE : View.GONE);
    }

    // The icon shows whether the reminder time is still ahead; the badge shows diffReminder's day
    // count and hides when the date part cannot be parsed. Without a reminder the empty icon
    // follows the current skin, so sBgColor must be set first.
    private void initReminder(String reminder){
        if(!TextUtils.isEmpty(reminder)) {
            int resId = isAfterReminder(reminder)? R.drawable.ic_memo_reminder_p : R.drawable.ic_memo_reminder_r;
            this.reminder.setImageResource(resId);

            String days = diffReminder(reminder);
            if(!TextUtils.isEmpty(days)) {
                reminder_badge.setVisibility(View.VISIBLE);
                reminder_badge.setText(days);
            } else {
                reminder_badge.setVisibility(View.GONE);
            }
        } else {
            this.reminder.setImageResource(sBgColor.equals(Utils.COLOR_00C)? R.drawable.ic_memo_reminder_n : R.drawable.ic_memo_reminder_b);
            reminder_badge.setVisibility(View.GONE);
        }
    }

    // Parses the form yyyy-MM-dd HH:mm and compares it with now; a string that does not parse
    // counts as lying in the future, so the method returns true.
    private boolean isAfterReminder(String date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        try {
            Date currentDate = new Date();
            return format.parse(date).after(currentDate);
        } catch (Exception ignored) {}
        return true;
    }

    // Counts whole days from the reminder's day to today, both reduced to midnight by keeping only
    // the date part. A reminder three days ahead gives -3 and shows "-3"; three days past gives
    // "+3"; today gives "0"; 100 or more days either way is capped at "99+" or "99-".
    private String diffReminder(String date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String[] cArray = date.split("\\s+");
        try {
            Date date1 = format.parse(format.format(new Date()));
            assert date1 != null;
            Date date2 = format.parse(cArray[0]);
            assert date2 != null;
            long diff = date1.getTime() - date2.getTime();
            // 86,400,000 ms per day, rounded, as a daylight saving change makes a day 23 or 25 hours.
            int day = (int) Math.round(diff / (24 * 60 * 60 * 1000.0));
            return day>=100? "99+" : day<=-100? "99-" : day>=1? "+"+day : day+"";
        } catch (ParseException ignored) {
            return "";
        }
    }

    // Same day count as diffReminder, returned as a localized phrase: time_08 with the count above
    // one, time_10 for one, time_11 for zero, time_12 for minus one, and time_09 with the positive
    // count below minus one. Unparseable input gives an empty string.
    private String getBetweenDay(String date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String[] cArray = date.split("\\s+");
        Date date1 = null, date2 = null;
        try {
            date1 = format.parse(format.format(new Date()));
            date2 = format.parse(cArray[0]);
        } catch (ParseException e) {e.printStackTrace(); return "";}
        assert date1 != null;
        assert date2 != null;
        long diff = date1.getTime() - date2.getTime();
        int day = (int) Math.round(diff / (24 * 60 * 60 * 1000.0));
        return day > 1 ? String.format(Locale.US, getString(R.string.time_08), day) :
               day == 1? getString(R.string.time_10) : day == 0? getString(R.string.time_11) :
               day == -1? getString(R.string.time_12) : day < -1? String.format(Locale.US, getString(R.string.time_09), -day) : "";
    }

    // A non-empty list shows the filled tag icon with the count, so three tags show "3"; an empty
    // list hides the badge and picks the icon by skin.
    private void initTag(ArrayList<String> list){
        if(!list.isEmpty()) {
            tag.setImageResource(R.drawable.ic_memo_tag_p);
            tag_badge.setVisibility(View.VISIBLE);
            tag_badge.setText(String.valueOf(list.size()));
        } else {
            tag.setImageResource(sBgColor.equals(Utils.COLOR_00C)? R.drawable.ic_memo_tag_n : R.drawable.ic_memo_tag_b);
            tag_badge.setVisibility(View.GONE);
        }
    }

    // Tags are stored as "―tag1―tag2―"
    private ArrayList<String> addTagString(String tag){
        // Splitting on the separator leaves an empty first element before the leading separator,
        // which subList drops, and String.split already drops the trailing empty one. So
        // "<sep>work<sep>home<sep>" gives [work, home], and a null or empty string gives an empty
        // list.
        ArrayList<String> sTags = new ArrayList<>();
        if(!TextUtils.isEmpty(tag)) {
            String[] nTags = tag.split("\u2015");
            sTags.addAll(Arrays.asList(nTags).subList(1, nTags.length));
        }
        return sTags;
    }

    // Inverse of addTagString: [work, home] becomes separator, work, separator, home, separator,
    // and an empty list becomes "" so untagged memos store an empty string.
    private String getSaveTagString(){
        if(tags.isEmpty()) {
            return "";
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            for (String item : tags) {
                stringBuilder.append("\u2015");
                stringBuilder.append(item);
            }
            stringBuilder.append("\u2015");
            return stringBuilder.toString();
        }
    }

    // A set date shows the past or future calendar icon; the badge text comes from monthDayFormat
    // even when the date is empty.
    private void initDate(String date){
        if(!TextUtils.isEmpty(date)) {
            int resId = isAfterReminder(date)? R.drawable.ic_memo_calendar_p : R.drawable.ic_memo_calendar_r;
            this.date.setImageResource(resId);
        } else {
            this.date.setImageResource(sBgColor.equals(Utils.COLOR_00C)? R.drawable.ic_memo_calendar_n : R.drawable.ic_memo_calendar_b);
        }
        date_badge.setText(monthDayFormat(date));
    }

    // Picks the edited date in priority order: the date chosen in the dialog (sDate), else the
    // intent's day followed by the current HH:mm, else the current time. So a day passed in with
    // no date chosen, at 14:05, yields that day followed by " 14:05".
    private String getMemoDate(){
        String currentDate;
        if (!TextUtils.isEmpty(sDate)) {
            currentDate = sDate;
        } else if (!TextUtils.isEmpty(cDate)) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
            Date date = new Date();
            currentDate = cDate +" "+format.format(date);
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            currentDate = format.format(new Date());
        }
        return currentDate;
    }

    private String createDate(){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return format.format(new Date());
    }

    // Selected state carries the favourite flag, 1 meaning selected; the drawable follows the
    // skin, so sBgColor must be set before the call.
    private void initFavorite(int fav){
        favorite.setImageResource(sBgColor.equals(Utils.COLOR_00C)? R.drawable.ic_memo_favorite_s : R.drawable.ic_memo_favorite_b_s);
        favorite.setSelected(fav == 1);
    }

    // An empty colour falls back to Utils.COLOR_00C. With colour themes enabled, resources are
    // looked up by names built from the colour: the colour itself for the editor, the name plus
    // "x" for the header line, and "rounded_" and "circle_" drawables for the badges; a name with
    // no resource yields id 0. Afterwards the icons for an unset reminder, no tags and no date are
    // redrawn for the chosen skin.
    private void initBgColor(String s){
        sBgColor = TextUtils.isEmpty(s)? Utils.COLOR_00C : s;

        // THEME COLOR
        if(Utils.isBgColor(this)) {
            int resId = getResources().getIdentifier(sBgColor, "color", getPackageName());
            editor.setBackgroundResource(resId);

            int hId = getResources().getIdentifier(sBgColor+"x", "color", getPackageName());
            header_line.setBackgroundResource(hId);

            int resId2 = getResources().getIdentifier("rounded_"+sBgColor+"x", "drawable", getPackageName());
            date_badge.setBackgroundResource(resId2);
            reminder_badge.setBackgroundResource(resId2);

            resId = getResources().getIdentifier("circle_"+sBgColor+"x", "drawable", getPackageName());
            lock_badge.setBackgroundResource(resId);
            pin_badge.setBackgroundResource(resId);
            tag_badge.setBackgroundResource(resId);
        }

        boolean isWhiteSkin = sBgColor.equals(Utils.COLOR_00C);

        // INFO : リマインダー - タグ - 日付
        if(TextUtils.isEmpty(sReminder)) {
            reminder.setImageResource(isWhiteSkin? R.drawable.ic_memo_reminder_n : R.drawable.ic_memo_reminder_b);
        }
        if(tags.isEmpty()) {
            tag.setImageResource(isWhiteSkin? R.drawable.ic_memo_tag_n : R.drawable.ic_memo_tag_b);
        }
        if(TextUtils.isEmpty(sDate)) {
            date.setImageResource(isWhiteSkin? R.drawable.ic_memo_calendar_n : R.drawable.ic_memo_calendar_b);
        }

        // INFO : FAVORITE
        favorite.setImageResource(sBgColor.equals(Utils.COLOR_00C)? R.drawable.ic_memo_favorite_s : R.drawable.ic_memo_favorite_b_s);
        favorite.invalidate();
    }

    // ))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))
    // ADD PHOTO & AUDIO & DOODLE

    private void AddPhoto(){
        showHideKeyboard(false);
        if(PermissionUtils.checkImagePermission(this, 9105)) {
            int count = editor.itemPhotoCount();
            if(count < Utils.PHOTOCOUNT) openGallery(Utils.PHOTOCOUNT-count);
            else { Utils.showToast(this, getString(R.string.diary_21)); }
        }
    }

    // The selection comes back to onActivityResult under request code 3000 in the
    // "extra.SELECTION" extra.
    private void openGallery(int maxCount){
        Louvre.init(this)
                .setRequestCode(3000)
                .setMaxSelection(maxCount)
                .open();
    }

    // Only the name after the last separator is used, looked up in the photo directory; a path
    // ending in a separator gives an empty name and nothing happens, and a missing file shows a
    // toast.
    private void viewPhoto(String fileName) {
        int pos = fileName.lastIndexOf(File.separator);
        String fullName = fileName.substring(pos+1);

        if(!TextUtils.isEmpty(fullName)) {
            ArrayList<String> mPhotoArray = new ArrayList<>();
            String mPath = PathUtils.DIRECTORY_PHOTO + fullName;
            if (new File(mPath).exists()) {
                mPhotoArray.add(mPath);
                Intent i = new Intent(MemoAddActivity.this, PhotoFullScreenActivity.class);
                i.putExtra("position", 0);
                i.putStringArrayListExtra("photoArray", mPhotoArray);
                startActivity(i);
                overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
                Utils.fullscreenMode = 1;
            } else {
                Utils.showToast(this, getString(R.string.file_03));
            }
        }
    }

    // Opens the recorder only below the audio limit set by setFileCount; a grant under 9107 calls
    // this again.
    private void addAudio(){
        if(PermissionUtils.checkRecordPermission(this, 9107)) {
            int count = editor.itemAudioArray().size();
            if (count < Utils.AUDIOCOUNT) {
                mRecorderDialog = new RecorderDialog(this);
                mRecorderDialog.show();
            } else {
                Utils.showToast(this, String.format(Locale.US, getString(R.string.memo_091), Utils.AUDIOCOUNT));
            }
            showHideKeyboard(false);
        }
    }

    // Inserts a recording by file name into the editor the field currently refers to.
    public void InsertAudio(String fileName){
        editor.insertAudio(fileName);
    }

    private void openLinkDialog(){
        LinkDialog lDialog = new LinkDialog(this);
        lDialog.setOnDismissListener(dialog -> {
            if(lDialog.isOK()){
                String ln = lDialog.getName();
                String lu = lDialog.getUrl();
                    editor.insertLink(ln, lu);
                }
            });
        lDialog.show();
    }

    // With checkbox_title on, which is the default, a titled checklist is created through CbDialog
    // unless the editor's dialog-focus check returns true; with it off, a bare checklist is
    // inserted directly unless the insert-focus check returns true.
    public void addCheckList(){
        if(Utils.prefs.getBoolean("checkbox_title", true)){
            if(!editor.ifDialogChecklistViewHasFocus()) {
                CbDialog dialog = new CbDialog(this);
                dialog.show();
            }
        } else {
            if(!editor.ifInsertChecklistViewHasFocus()) editor.insertChecklist();
        }
    }

    public void removeChecklist(){
        editor.removeChecklist();
    }

    // CHECKLIST - INSERT AND UPDATE
    public void setDialogCheckbox(String title, String checked, int mode){
        // Mode 1 updates the current checklist with the new title and checked data; any other mode
        // inserts a new one.
        if(mode==1){
            editor.updateChecklist(title, checked);
        } else {
            editor.insertChecklist(title, checked);
        }
    }

    // Acts only while editing. The limit -1 keeps a trailing empty field, so text ending in the
    // separator still yields a second element, the empty string, for the dialog.
    public void todoHeaderClick(String mTodoText){
        if(!editMode) return;
        String[] mTodoArray = mTodoText.split("\u2015", -1);
        new CbDialog(this, mTodoArray[0], mTodoArray[1]).show();
    }

    // )))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))
    // RICH TEXT EDITOR - USE AR-TOOLBAR

    private void toggleRichEditor(){
        editorBar.hideColorPalette();
        editorBar.hideFontSizePicker();
        editorBar.hideBackgroundPicker();
        isShowEditorBar = !isShowEditorBar;
        showHideEditorBar(isShowEditorBar);
        action_03.setSelected(isShowEditorBar);
    }

    private void showHideEditorBar(boolean bool){
        if(bool){ editorBar.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_up_pager);
            editorBar.startAnimation(anim);
        } else { editorBar.setVisibility(View.GONE);
            Animation manim = AnimationUtils.loadAnimation(this, R.anim.slide_down_pager);
            editorBar.startAnimation(manim);
        }
    }

    // ================================================================================
    // SOFT KEYBOARD DETECTOR

    private void setupSoftKeyboardDetector() {
        SoftKeyboardDetector softKeyboardDetector = new SoftKeyboardDetector(this);
        addContentView(softKeyboardDetector, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        softKeyboardDetector.setOnShownKeyboard(() -> {
            if(Utils.prefs.getBoolean("note_title", true)) {
                // キーボードを表示させた場合
            }
        });
        softKeyboardDetector.setOnHiddenKeyboard(() -> {
            if(Utils.prefs.getBoolean("note_title", true)) {
                // キーボードを閉じた場合
            }
        });
    }

    // SHOW - HIDE KEYBOARD
    public void showHideKeyboard(boolean bool){
        View mView = findViewById(android.R.id.content).getRootView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            if(bool) imm.showSoftInput(mView, 0);
            else imm.hideSoftInputFromWindow(mView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // REMOVE HTML TAG
    public String removeTag(String str){
        return str.replaceAll("<[^>]*>", "");
    }

    // Posting defers the scroll until after pending layout, so the target's current offset is
    // copied once the view is laid out.
    public void ScrollToY(ScrollView view, ScrollView target){
        try {
            view.post(() -> view.scrollTo(0, target.getScrollY()));
        } catch (NullPointerException ignored) {}
    }

    public void ScrollToTop(ScrollView view){
        view.post(() -> view.scrollTo(0, 0));
    }

    // ================================================================================
    // DROPDOWN MENU

    private void downTopAnimation(){
        // Cleared so that closing the menu without choosing an item runs no action.
        upTopNo = 0;
        // フロントブロック
        front.setVisibility(View.VISIBLE);
        // メニューセット
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 0, 0, 0, 0, getResources().getDimension(R.dimen.dimen_48));
        animation.setDuration(400);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
               Animation alpha = new AlphaAnimation(0, 1);
                alpha.setDuration(300);
                // アイテム初期化
                menuVisibleItem();
                menuView.setVisibility(View.VISIBLE);
                menuView.setAnimation(alpha);
                menuOpen = true;
                showHideKeyboard(false);
                FindEditor();
                if(editor!=null) {
                    editor.pauseAllAudios();
                }
            }
        });
        rPager.startAnimation(animation);
    }

    // The 400 ms delay lets the icon change made in menuItemClick be seen before the menu closes.
    private void alphaUpTopAnimation(){
        final Handler handler = new Handler();
        handler.postDelayed(this::upTopAnimation, 400);
    }

    // Hides the menu at once, slides the pager from dimen_48 back to zero, and only after the
    // slide runs the action stored in upTopNo, so dialogs and new screens open with the pager back
    // in place. Each slot's action depends on editMode and premium status, matching the icons
    // menuVisibleItem set.
    private void upTopAnimation(){
        Animation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(200);
        menuView.setVisibility(View.GONE);
        menuView.setAnimation(alpha);

        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0, 0, getResources().getDimension(R.dimen.dimen_48), 0, 0);
        anim.setDuration(400);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                anim.setFillAfter(false);
                menuOpen = false;
                front.setVisibility(View.GONE);
                // For example, a premium user who is editing and taps the first item gets
                // menuLock, while a non-premium user gets the info drawer.
                switch(upTopNo) {
                    case 1: if(editMode){ if(Utils.isPremium()) menuLock(); else menuInfo(); }
                            else { if(Utils.prefs.getBoolean("note_btn", false)) menuDelete(); else EditMemo(); } break;
                    case 2: if(editMode) menuPin(); else menuDelete(); break;
                    case 3: if(Utils.isPremium()) menuDrawing(); else menuCamera(); break;
                    case 4: if(Utils.isPremium()) menuCamera(); else menuShare(); break;
                    case 5: if(Utils.isPremium()) addAudio(); else openActionSearch(); break;
                    case 6: menuDelete(); break;
                }
            }
        });
        rPager.startAnimation(anim);
    }

    // Sets each slot's icon to match the action upTopAnimation will run for it. While editing, the
    // fourth slot hides for non-premium users when the memo has no text and no photos, the fifth
    // when there is no text, and the sixth (delete) for modes 0 and 10. While viewing, only edit
    // and delete show, or only delete when note_btn is on.
    private void menuVisibleItem(){
        if(editMode) {
            if(Utils.isPremium()){
                menu_item_01.setImageResource(lock_badge.getVisibility() == View.VISIBLE ? R.drawable.ic_action_lock_p : R.drawable.ic_action_lock_a);
                menu_item_02.setImageResource(pin_badge.getVisibility() == View.VISIBLE ? R.drawable.ic_action_pin_p : R.drawable.ic_action_pin_a);
                menu_item_03.setImageResource(R.drawable.ic_action_drawing_a);
                menu_item_04.setImageResource(R.drawable.ic_action_camera_a);
                menu_item_05.setImageResource(R.drawable.ic_action_mic_a);
            } else {
                menu_item_01.setImageResource(R.drawable.ic_action_info);
                menu_item_02.setImageResource(pin_badge.getVisibility() == View.VISIBLE ? R.drawable.ic_action_pin_p : R.drawable.ic_action_pin_a);
                menu_item_03.setImageResource(R.drawable.ic_action_camera_a);
                menu_item_04.setImageResource(R.drawable.ic_action_share_a);
                menu_item_05.setImageResource(R.drawable.ic_action_search_b);
            }
            menu_item_02.setVisibility(View.VISIBLE);
            menu_item_03.setVisibility(View.VISIBLE);
            boolean isEmptyNote = TextUtils.isEmpty(editor.itemNoteString(0));
            boolean isEmptyPhoto = editor.itemPhotoArray().isEmpty();
            boolean isEmptyItem = isEmptyNote && isEmptyPhoto;

            menu_item_04.setVisibility(Utils.isPremium() || !isEmptyItem? View.VISIBLE : View.GONE);
            menu_item_05.setVisibility(Utils.isPremium() || !isEmptyNote? View.VISIBLE : View.GONE);
            menu_item_06.setVisibility(mode!=0 && mode!=10? View.VISIBLE : View.GONE);

        } else {
            if(Utils.prefs.getBoolean("note_btn", false)) {
                menu_item_01.setImageResource(R.drawable.ic_action_delete);
                menu_item_02.setVisibility(View.GONE);
            } else {
                menu_item_01.setImageResource(R.drawable.ic_action_edit);
                menu_item_02.setImageResource(R.drawable.ic_action_delete);
                menu_item_02.setVisibility(View.VISIBLE);
            }
            menu_item_03.setVisibility(View.GONE);
            menu_item_04.setVisibility(View.GONE);
            menu_item_05.setVisibility(View.GONE);
            menu_item_06.setVisibility(View.GONE);
        }
    }

    // Records the chosen slot for upTopAnimation and, while editing, flips the lock icon (premium
    // only) and pin icon to the state they will have after the action. Throttled by clickInterval.
    public void menuItemClick(View view) {
        if(!Utils.clickInterval()) return;
        switch (view.getId()) {
            case R.id.menu_item_01: upTopNo = 1; if(Utils.isPremium()){ if(editMode) menu_item_01.setImageResource(lock_badge.getVisibility() == View.VISIBLE ? R.drawable.ic_action_lock_a : R.drawable.ic_action_lock_p); } break;
            case R.id.menu_item_02: upTopNo = 2; if(editMode) menu_item_02.setImageResource(pin_badge.getVisibility() == View.VISIBLE ? R.drawable.ic_action_pin_a : R.drawable.ic_action_pin_p); break;
            case R.id.menu_item_03: upTopNo = 3; break;
            case R.id.menu_item_04: upTopNo = 4; break;
            case R.id.menu_item_05: upTopNo = 5; break;
            case R.id.menu_item_06: upTopNo = 6; break;
        }
        alphaUpTopAnimation();
    }

    private void menuInfo(){
        OpenDrawer();
    }

    // Toggles the badge only when a password of the required length is stored; otherwise
    // checkPassword starts password setup, and the toggle is done in onActivityResult under 4003
    // once a password comes back.
    private void menuLock(){
        if(checkPassword()) {
            if (lock_badge.getVisibility() != View.VISIBLE) {
                lock_badge.setVisibility(View.VISIBLE);
            } else {
                lock_badge.setVisibility(View.GONE);
            }
        }
    }

    // Only the badge changes here; the pin value is written from its visibility when the memo is
    // saved or drafted.
    private void menuPin(){
        if(pin_badge.getVisibility() != View.VISIBLE) {
            pin_badge.setVisibility(View.VISIBLE);
        } else {
            pin_badge.setVisibility(View.GONE);
        }
    }

    // Opens the drawing screen only below the photo limit; its result, code 3003, is sent on to
    // the crop screen before anything is inserted.
    public void menuDrawing(){
        int count = editor.itemPhotoArray().size();
        if(count < Utils.PHOTOCOUNT) {
            Intent i = new Intent(this, DrawingActivity.class);
            Utils.callActivityForResult(this, i, 3003, R.anim.slide_up_pager);
        } else {
            Utils.showToast(this, String.format(getString(R.string.memo_091), Utils.PHOTOCOUNT));
        }
        showHideKeyboard(false);
    }

    // Writes the current memo into the draft preferences as a mode-10 draft, with the editor's
    // copy data and every attribute except the id, then reruns initUI, which finds the draft and
    // opens it as a new memo in edit mode. The page's audio players are destroyed first because
    // the pager gets a new adapter.
    public void menuCopy(){
        FindEditor();
        if(mMemo!=null && editor!=null) {
            edit.clear();
            edit.putInt("mode", 10);
            edit.putString("html", editor.buildCopyData());
            edit.putString("reminder", mMemo.getReminder());
            edit.putString("tag", mMemo.getTag());
            edit.putString("bgColor", mMemo.getBgColor());
            edit.putInt("favorite", mMemo.getFavorite());
            edit.putInt("folderId", Utils.db.getMemoFolder(mMemo.getId()).getId());
            edit.putInt("lock", mMemo.getTrashed());
            edit.putInt("pin", mMemo.getPinned());
            edit.apply();
            editor.itemAudioDestroy();
            Utils.playLayoutAnimation(this, container, 0);
            initUI();
            Utils.showToast(this, getString(R.string.memo_138));
        }
    }


    // ================================================================================
    // SHARE ACTION

    private void menuShare(){
        FindEditor();
        String memoNote = editor.itemNoteString(1);

        ArrayList<Uri> uriArray = new ArrayList<>();
            ArrayList<String> photos = editor.itemPhotoArray();
            if (!photos.isEmpty()) {
                for (int i = 0; i < photos.size(); i++) {
                    String item = photos.get(i);
                    Uri bmpUri = Utils.getFileUri(this, new File(item));
                    uriArray.add(bmpUri);
                }
            }

            Intent sIntent = new Intent();
            if (!TextUtils.isEmpty(memoNote)) sIntent.putExtra(Intent.EXTRA_TEXT, memoNote);
            if (uriArray.isEmpty()) {
                sIntent.setAction(Intent.ACTION_SEND);
                sIntent.setType("text/plain");
            } else if (uriArray.size() == 1) {
                sIntent.setAction(Intent.ACTION_SEND);
                sIntent.putExtra(Intent.EXTRA_STREAM, uriArray.get(0));
                sIntent.setType("image/*");
            } else {
                sIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                sIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);
                sIntent.setType("image/*");
            }
        sIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(sIntent, getString(R.string.memo_042)));
    }


    // =================================================================================
    // DELETE ACTION

    CustomDialog mCustomDialog;
    // Permanent delete: the reminder is cancelled and the memo's files removed before its row, and
    // isUpdateView makes mFinish return a result so the caller can refresh.
    private View.OnClickListener deleteClickListener =
            v -> {
                mCustomDialog.dismiss();
                Utils.cancelReminder(getApplicationContext(), mMemo);
                Utils.deleteMemoFiles(mMemo);
                Utils.db.deleteMemo(mMemo);
                Utils.showToast(this, getString(R.string.file_05));
                isUpdateView = true;
                mFinish();
            };

    // Moves the memo to the trash by setting the trashed value to 1, which also replaces a lock
    // value of 2.
    private View.OnClickListener trashClickListener =
            v -> {
                mCustomDialog.dismiss();
                Utils.cancelReminder(getApplicationContext(), mMemo);
                mMemo.setTrashed(1);
                Utils.db.updateMemo(mMemo);
                Utils.showToast(this, getString(R.string.memo_020));
                isUpdateView = true;
                mFinish();
            };

    public View.OnClickListener dismissClickListener = v -> mCustomDialog.dismiss();

    // Discards a new memo: files inserted during this session are deleted and nothing is saved.
    public View.OnClickListener cancelSaveClickListener = v -> {
        mCustomDialog.dismiss();
        editor.deleteInsertFiles();
        mFinish();
    };

    // Discards edits to a stored memo: files added in this session are deleted; in a regular mode
    // the page is rebuilt from the stored memo and returns to viewing, while a draft mode finishes
    // instead.
    public View.OnClickListener doNotSaveClickListener = v -> {
        mCustomDialog.dismiss();
        editor.deleteAddFiles();

        // 通常モードの場合
        if(isRegularMode()) {
            editor.removeChildViews();
            ViewMemo(mMemo);
            viewMemoAction();
            toolbarFlipAnimation();
        } else {
            mFinish();
        }
    };

    // With note_delete on, asks to confirm a permanent delete. Otherwise a locked memo (trashed
    // value 2) gets a choice dialog where page 1 deletes permanently and any other page moves it
    // to the trash; an unlocked memo asks to confirm a move to the trash.
    private void menuDelete() {
        if(Utils.prefs.getBoolean("note_delete", false)) {
            mCustomDialog = new CustomDialog(this,
                    getString(R.string.memo_021),
                    getString(R.string.memo_022),
                    getString(R.string.dialog_05),
                    getString(R.string.dialog_01),
                    deleteClickListener, dismissClickListener);
            mCustomDialog.show();

        } else {
            int status = mMemo.getTrashed();
            if (status == 2) {
                mRadioDialog = new RadioDialog(this, 0, 10);
                mRadioDialog.setOnDismissListener(dialog -> {
                    if (mRadioDialog.isDone()) setSecretDelete(mRadioDialog.getPage() == 1);
                });
                mRadioDialog.show();
            } else {
                mCustomDialog = new CustomDialog(this,
                        getString(R.string.memo_018),
                        getString(R.string.memo_019),
                        getString(R.string.memo_025),
                        getString(R.string.dialog_01),
                        trashClickListener, dismissClickListener);
                mCustomDialog.show();
            }
        }
    }


    // ================================================================================
    // CAMERA ACTION

    Uri fileUri;
    // Checks in turn for a camera feature, write permission (a grant under 9106 calls this again)
    // and the photo limit before starting the capture.
    public void menuCamera() {
        showHideKeyboard(false);
        if(isDeviceSupportCamera()){
            if(PermissionUtils.checkWritePermission(this, 9106)) {
                int count = editor.itemPhotoArray().size();
                if (count < Utils.PHOTOCOUNT) { takePicture();
                } else {
                    Utils.showToast(this, getString(R.string.diary_21));
                }
            }
        } else {
            Utils.showToast(this, getString(R.string.diary_31));
        }
    }

    // The camera app writes the full image to the file from getOutputPhotoFile; when no app
    // handles the intent or no file is made, nothing starts. The result arrives under 3001.
    private void takePicture(){
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(i.resolveActivity(getPackageManager()) != null) {
            File file = getOutputPhotoFile();
            if (file != null) {
                fileUri = Utils.getFileUri(this, file);
                i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(i, 3001);
            }
        }
    }

    // Sets captureName as a side effect; onActivityResult uses it to find the file, so it must not
    // change before the result comes back.
    private File getOutputPhotoFile() {
        captureName = Utils.getTime()+"_1.jpg";
        File file = PathUtils.createDirectory(PathUtils.STORAGE_CAMERA);
        return new File(file, captureName);
    }

    private boolean isDeviceSupportCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }


    // ================================================================================
    // STRONG SECURITY ACTION

    public boolean checkPassword(){
        String password = Utils.prefs.getString("RESULT_PASSWORD", "");
        if(password!=null && password.length() == Utils.PASSWORD_LENGTH) {
            return true;
        } else {
            Intent i = new Intent(this, LoginActivity.class);
            i.putExtra("btn_mode", LoginActivity.MODE_INIT_PASSWORD);
            Utils.callActivityForResult(this, i, 4003, R.anim.zoom_on_popup);
        }
        return false;
    }


    // ================================================================================
    // INFORMATION ACTION => INFORMATION

    public void OpenDrawer(){
        infoNavDrawer.openDrawer(infoNav);
    }

    public boolean isOpenDrawer(){
        return infoNavDrawer.isDrawerOpen(infoNav);
    }

    // When viewing a stored memo, the fields are reloaded from the selected page only if the
    // drawer last showed a different memo, tracked through infoId; while editing, the live edit
    // fields are shown as they are. The created date appears only in modes 1 and 11, which have a
    // stored memo.
    private void initInfoNav(){
        if(!editMode && mode!=0 && mode!=10) {
            if(infoId==memoId) return;
            infoId = memoId;
            FindTagViewRMemo();
            setMemoData();
        }
        data_edited.setText(String.format(getString(R.string.memo_066), infoDateFormat(getMemoDate()), getBetweenDay(getMemoDate())));
        if(mode==1 || mode==11) {
            data_created.setText(String.format(getString(R.string.memo_066), infoDateFormat(mMemo.getCreated()), getBetweenDay(mMemo.getCreated())));
        } else {
            data_created.setText("");
        }
        updateInfoFolder();
        updateInfoReminder();
        updateInfoTag();
        String image = editor.itemImageName();
        if(!TextUtils.isEmpty(image)) {
            data_image.setText(image);
        } else {
            data_image.setText("");
        }
    }

    // Shows the selected folder rather than the stored one, so an unsaved folder change already
    // appears.
    private void updateInfoFolder(){
        Folder folder = Utils.db.getFolder(sFolderID);
        data_folder.setText(folder.getName());
    }

    private void updateInfoReminder(){
        if(!TextUtils.isEmpty(sReminder)) {
            data_reminder.setText(String.format(getString(R.string.memo_066), infoDateFormat(sReminder),getBetweenDay(sReminder)));
        } else {
            data_reminder.setText("");
        }
    }

    // Joins the tags with a comma and two spaces, so [work, home] shows "work,  home".
    private void updateInfoTag(){
        if (!tags.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();

            for (int i = 0; i < tags.size(); i++) {
                stringBuilder.append(tags.get(i));
                if(i < tags.size()-1) { stringBuilder.append(",  "); }
            }
            data_tag.setText(stringBuilder);
        } else {
            data_tag.setText("");
        }
    }

    private void updateInfoDate(){
        data_edited.setText(String.format(getString(R.string.memo_066), infoDateFormat(sDate),getBetweenDay(sDate)));
    }

    // Header buttons of a page. The favourite star only flips its selected state, which is read
    // when the memo is saved or drafted; the reminder dialog opens only with notification
    // permission, and a grant under 9208 clicks the button again.
    public void memoItemClick(View v){
        if(!Utils.clickInterval()) return;
        switch (v.getId()) {
            case R.id.memo_folder:
                DialogFolder dFolder = new DialogFolder(this, sFolderID);
                dFolder.show(); break;

            case R.id.memo_action_01:
                DialogReminder mDialogDate = new DialogReminder(this, getMemoDate(), 1, TextUtils.isEmpty(sDate));
                mDialogDate.show(); break;

            case R.id.memo_action_02:
                favorite.setSelected(!favorite.isSelected()); break;

            case R.id.memo_action_03:
                DialogTag mDialogTag = new DialogTag(this, tags);
                mDialogTag.show(); break;

            case R.id.memo_action_04:
                if(PermissionUtils.checkNotificationPermission(this, 9208)){
                    DialogReminder mDialogReminder = new DialogReminder(this, sReminder,0);
                    mDialogReminder.show();
                } break;
        }
    }

    // Drawer rows; infoNavViewMode disables the four editing rows outside edit mode, leaving only
    // the back row to act there.
    public void infoNavItemClick(View v){
        if(!Utils.clickInterval()) return;
        switch (v.getId()) {
            case R.id.info_nav_folder:
                DialogFolder dFolder = new DialogFolder(this, sFolderID);
                dFolder.show(); break;

            case R.id.info_nav_reminder:
                DialogReminder dReminder = new DialogReminder(this, sReminder, 2);
                dReminder.show();
                break;

            case R.id.info_nav_tag:
                DialogTag dTag = new DialogTag(this, tags);
                dTag.show(); break;

            case R.id.info_nav_date:
                DialogReminder dDate = new DialogReminder(this, getMemoDate(), 3);
                dDate.show(); break;

            case R.id.info_nav_back:
                infoNavDrawer.closeDrawer(infoNav); break;
        }
    }

    // Opens the full-screen viewer on all photos of the current page, starting at the first whose
    // file name matches; with no match it starts at the first photo, and with no photos nothing
    // opens.
    public void photoItemClick(String fullName){
        FindEditor();
        int mPosition = 0;
        ArrayList<String> mPhotoArray = editor.itemPhotoArray();

        if (!mPhotoArray.isEmpty()) {
            for (int i = 0; i < mPhotoArray.size(); i++) {
                String toName = mPhotoArray.get(i);
                String fName = toName.substring(toName.lastIndexOf("/") + 1);
                if (fName.equals(fullName)) {
                    mPosition = i;
                    break;
                }
            }
            Intent i = new Intent(MemoAddActivity.this, PhotoFullScreenActivity.class);
            i.putExtra("position", mPosition);
            i.putStringArrayListExtra("photoArray", mPhotoArray);
            startActivity(i);
            overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
            Utils.fullscreenMode = 1;
        }
    }

    // Flags that make mFinish return a result telling the caller that folders or tags changed.
    public void isUpdateFolder(){ isUpdateFolder = true; }

    public void isUpdateTag(){ isUpdateTag = true; }

    // Changes the selected folder and the header; the drawer line is refreshed only while the
    // drawer is open, because initInfoNav fills it whenever it opens.
    public void SetDialogFolderData(int id){
        Folder folder = Utils.db.getFolder(id);
        folder_name.setText(folder.getName());
        folder_icon.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
        sFolderID = id;
        if(isOpenDrawer()) updateInfoFolder();
    }

    public void SetDialogReminderData(String text){
        sReminder = text;
        initReminder(sReminder);
        if(isOpenDrawer()) updateInfoReminder();
    }

    public void DeleteDialogReminderData(){
        sReminder = "";
        initReminder(sReminder);
        if(isOpenDrawer()) updateInfoReminder();
    }

    // The list is kept as given, not copied, so later changes to it also change tags.
    public void SetDialogTagData(ArrayList<String> list){
        tags = list;
        initTag(tags);
        if(isOpenDrawer()) updateInfoTag();
    }

    public void SetDialogDateData(String string){
        sDate = string;
        initDate(sDate);
        if(isOpenDrawer()) updateInfoDate();
    }

    // With colour themes on, repaints the page and the activity container; with them off only
    // sBgColor is stored, so the choice is still saved with the memo.
    public void SetMemoBgColor(String color){
        if(Utils.isBgColor(this)) {
            initBgColor(color);
            int resId = getResources().getIdentifier(color, "color", getPackageName());
            container.setBackgroundResource(resId);
        } else {
            sBgColor = color;
        }
    }

    // Carries out the locked-memo delete choice: true deletes the memo and its files, false moves
    // it to the trash; either way the reminder is cancelled and a result is returned.
    public void setSecretDelete(boolean isPermanently){
        mRadioDialog.dismiss();
        Utils.cancelReminder(getApplicationContext(), mMemo);
        if(isPermanently) {
            Utils.deleteMemoFiles(mMemo);
            Utils.db.deleteMemo(mMemo);
            Utils.showToast(this, getString(R.string.file_05));
        } else {
            mMemo.setTrashed(1);
            Utils.db.updateMemo(mMemo);
            Utils.showToast(this, getString(R.string.memo_020));
        }
        isUpdateView = true;
        mFinish();
    }

    // ================================================================================
    // ONACTIVITY RESULT

    private void insertCaptureImage(){
        // Copies the camera file into the photo directory as a downscaled JPEG with its EXIF data
        // and inserts it by name; if nothing was written, nothing is inserted.
        String inFile = PathUtils.STORAGE_CAMERA+captureName;
        String outFile = PathUtils.DIRECTORY_PHOTO+captureName;
        saveBitmapImage(inFile, outFile);
        ArrayList<String> mPhotoArray = new ArrayList<>();
        if(!TextUtils.isEmpty(captureName) && new File(outFile).exists()){
            mPhotoArray.add(captureName);
            editor.insertImage(mPhotoArray);
        }
    }

    // resize bitmap image
    private void saveBitmapImage(String inFile, String outFile) {
        // Decodes the image scaled down to fit within 1600 by 1600 in RGB_565 to bound memory,
        // saves it and then copies the EXIF tags, which the re-encoded file would otherwise lack.
        // Running out of memory shows a toast; other errors are printed, and callers check for the
        // output file afterwards.
        try {
            Bitmap bitmap = BitmapResizerFactory.scaleDownBitmap(inFile, 1600, 1600, Bitmap.Config.RGB_565, false, false);

            if(bitmap!=null) {
                BitmapUtils.saveBitmap(bitmap, outFile);
                copyExif(inFile, outFile);
            }

        } catch (OutOfMemoryError e) {
            Utils.showToast(this, getString(R.string.file_06));
        } catch (Exception e) { e.printStackTrace(); }
    }

    // copy gif image
    private void saveGifImage(String inFile, String outFile) {
        // GIFs are copied byte for byte rather than decoded, so their animation is kept.
        File sFile = new File(inFile);
        File dFile = new File(outFile);
        try {
            dFile.createNewFile();
            PathUtils.CopyFile(sFile, dFile);
        } catch (IOException e) { e.printStackTrace(); }
    }

    // IMPORTANT EXIF DATA
    public void copyExif(String inFile, String outFile) throws IOException {
        // Copies the 19 listed tags, Orientation among them so the photo keeps its rotation; tags
        // missing from the source are skipped rather than written as null.
        ExifInterface oldExif = new ExifInterface(inFile);
        String[] exifArray = new String[]{"DateTime", "DateTimeDigitized", "ExposureTime", "Flash", "FocalLength",
                "GPSAltitude", "GPSAltitudeRef", "GPSDateStamp", "GPSLatitude", "GPSLatitudeRef",
                "GPSLongitude", "GPSLongitudeRef", "GPSProcessingMethod", "GPSTimeStamp", "Make",
                "Model", "Orientation", "SubSecTime", "WhiteBalance"};

        ExifInterface newExif = new ExifInterface(outFile);

        for(String exif : exifArray){
            String value = oldExif.getAttribute(exif);
            if(value!=null) newExif.setAttribute(exif, value);
        }
        newExif.saveAttributes();
    }


    @Override
    protected void onActivityResult(int mRequest, int mResult, Intent result) {
        // Routes results by request code: 3001 camera, 3000 gallery, 3003 drawing, 3004 crop, 4003
        // password setup. Utils.lockState2 is reset after every result, whatever its code.
        super.onActivityResult(mRequest, mResult, result);

        //　CAMERA ACTION
        if (mRequest == 3001) {
            // Cancelling shows nothing; any other result that is not OK shows an error toast.
            if (mResult == RESULT_OK) {
                insertCaptureImage();
                // The camera original is kept only when gallery_camera is on; the memo uses its
                // own copy in the photo directory.
                boolean saved = Utils.prefs.getBoolean("gallery_camera", false);
                if (!saved) PathUtils.DeleteFile(PathUtils.STORAGE_CAMERA+captureName);
            } else if (mResult != RESULT_CANCELED) { Utils.showToast(this, getString(R.string.diary_32));
            }

            //　GALLERY ACTION
        } else if (mRequest == 3000) {
            if (mResult == RESULT_OK && result != null) {
                File folder = new File(PathUtils.DIRECTORY_PHOTO);
                if(!folder.exists()) folder.mkdirs();
                // SetPhotoView reads mSelection off the main thread, so it must be set before the
                // task starts.
                mSelection = result.getParcelableArrayListExtra("extra.SELECTION");
                new SetPhotoView(loading).execute();
            }

        } else if (mRequest == 3003){
            if(mResult == RESULT_OK && result != null){
                String filename = result.getStringExtra("key_image_name");
                boolean isWhiteBoard = result.getBooleanExtra("is_white_board", false);
                // A drawing goes to the crop screen in mode 2 before it is inserted.
                startCropView(filename, isWhiteBoard);
            }

        } else if (mRequest == 3004) {
            if(mResult == RESULT_OK && result != null){
                String filename = result.getStringExtra("saveName");
                if(TextUtils.isEmpty(filename)) return;
                int cropMode = result.getIntExtra("mode", 1);
                // Crop mode 1 replaces the image at the returned index, ignoring an index of -1;
                // mode 2 inserts the cropped file as a new image.
                if(cropMode==1){
                    int position = result.getIntExtra("index", -1);
                    if(position==-1) return;
                    editor.replaceImage(position, filename);
                } else if(cropMode==2) {
                    ArrayList<String> fileArray = new ArrayList<>();
                    fileArray.add(filename);
                    editor.insertImage(fileArray);
                }
            }

        } else if (mRequest == 4003) {
            if (mResult == RESULT_OK && result != null) {
                Utils.savePrefs("RESULT_PASSWORD", result.getStringExtra("resultPassword"));
                // The password was missing when menuLock ran, so the lock toggle it skipped
                // happens here.
                lock_badge.setVisibility(lock_badge.getVisibility()==View.VISIBLE? View.GONE : View.VISIBLE);
            }
        }
        Utils.lockState2 = false;
    }

    // ORIGINAL CROP ACTIVITY
    public void startCropView(String fileName, boolean isWhiteBoad){
        // Two overloads: mode 2 crops a new drawing for insertion, mode 1 recrops an existing
        // image at its index; both report back under 3004.
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("mode", 2);
        intent.putExtra("imageName", fileName);
        intent.putExtra("isWB", isWhiteBoad);
        Utils.callActivityForResult(this, intent, 3004, R.anim.n_fade_in);
    }

    public void startCropView(String path, int position){
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("mode", 1);
        intent.putExtra("imageName", path);
        intent.putExtra("index", position);
        Utils.callActivityForResult(this, intent, 3004, R.anim.n_fade_in);
    }

    public void removePhoto(String fileName){
    }

    // Restarts autosave: any old timer is cancelled, and only in edit mode a new one runs
    // savedMemoTempData after 15 seconds and every 15 seconds after that.
    public void scheduleTimerTask() {
        cancelTimerTask();
        if (editMode) {
            TimerTask task = new MemoTimerTask();
            mTimer = new Timer();
            mTimer.schedule(task, 15000L, 15000L);
        }
    }

    public void cancelTimerTask(){
        // Also removes a save that was posted but has not run yet.
        if(mTimer!=null) {
            mTimer.cancel();
            mHandler.removeCallbacks(mUpdateTimerTask);
            mTimer = null;
        }
    }

    public void clearSavedTimer(){
        clearSaved();
        cancelTimerTask();
    }

    private void clearSaved(){
        edit.clear();
        edit.apply();
    }

    // ================================================================================
    // STATUS SAVE AND RESTORE

    public void savedMemoTempData(){
        // Replaces the draft with the current state, or with nothing. A non-empty new memo is
        // stored as mode 10; a stored memo is stored as mode 11 with its id only when isEqualsData
        // finds a change, so an unchanged or emptied memo leaves the preferences cleared. It does
        // nothing outside edit mode or after mFinish.
        if(editMode && !isFinishing) {
            edit.clear();
            if (editor!=null && !isEmptyData()) {
                dataStr = editor.buildEditData();
                if (mode != 1 && mode != 11) {
                    edit.putInt("mode", 10);
                    savedMemoState();
                } else {
                    if(mMemo!=null) {
                        if(!isEqualsData()) {
                            edit.putInt("mode", 11);
                            edit.putInt("memoId", mMemo.getId());
                            savedMemoState();
                        }
                    }
                }
            }
            edit.apply();
        }
    }

    // Writes every value a draft needs from the live header; lock is written as 2 or 0 and pin as
    // 1 or 0, matching the memo's own values.
    public void savedMemoState() {
        edit.putString("html", dataStr);
        edit.putString("edited", getMemoDate());
        edit.putString("reminder", sReminder);
        edit.putString("tag", getSaveTagString());
        edit.putString("bgColor", sBgColor);
        edit.putInt("favorite", favorite.isSelected()? 1 : 0);
        edit.putInt("folderId", sFolderID);
        edit.putInt("lock", lock_badge.getVisibility() == View.VISIBLE ? 2 : 0);
        edit.putInt("pin", pin_badge.getVisibility() == View.VISIBLE ? 1 : 0);
        edit.apply();
    }

    // Restores a draft onto the current page. In mode 11 the memo is reloaded by its saved id to
    // rebuild the baselines isEqualsData compares against; if it no longer exists the draft
    // continues as a mode-10 new memo. A folder of -1 means none was saved and falls back to the
    // default folder. When the html key is missing, mode 11 falls back to the memo's own HTML.
    public void savedFields(){
        if(mode == 11) {
            mMemo = Utils.db.getMemo(saved.getInt("memoId", 1));
            if (mMemo != null) {
                mFolderID = Utils.db.getMemoFolder(mMemo.getId()).getId();
                mTags = addTagString(mMemo.getTag());
            } else {
                mode = 10;
            }
        }
        sFolderID = saved.getInt("folderId", -1);
        sDate     = saved.getString("edited", "");
        sReminder = saved.getString("reminder", "");
        tags = addTagString(saved.getString("tag", ""));

        sBgColor = saved.getString("bgColor", Utils.COLOR_00C);
        initBgColor(sBgColor);

        Folder folder = Utils.db.getFolder(sFolderID == -1? Utils.getDefaultFolderId() : sFolderID);
        folder_name.setText(folder.getName());
        folder_icon.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);

        initLock(saved.getInt("lock", 0));
        initPin(saved.getInt("pin", 0));
        initReminder(sReminder);
        initTag(tags);
        initDate(sDate);
        initFavorite(saved.getInt("favorite", 0));

        editor.setActivity(this);
        setUpAreToolbar();
        editor.restoreDecoData(saved.getString("html", mode==11? mMemo.getHtml() : ""), true);
        editor.editMode();
    }

    public void initSavedPreferences() {
        // Must run before initUI, which checks this file for a draft.
        saved = getSharedPreferences("savedState", Context.MODE_PRIVATE);
        edit = saved.edit();
    }


    // ================================================================================
    // LIFE CYCLE FOR MEMO ADD ACTIVITY

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Brings back the pending camera file so a capture result arriving after recreation can
        // still be handled.
        super.onRestoreInstanceState(savedInstanceState);
        fileUri = savedInstanceState.getParcelable("file_uri");
        captureName = savedInstanceState.getString("capture_name", "");
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("file_uri", fileUri);
        outState.putString("capture_name", captureName);
        // The memo id is saved only when viewing, or when editing without changes; changed edits
        // are kept instead by the draft that onPause writes to the preferences.
        if(mode==1 && mMemo!=null) {
            if(editMode) {
                if(editor!=null) {
                    dataStr = editor.buildEditData();
                    if(isEqualsData()) savedOutState(outState);
                }
            } else {
                savedOutState(outState);
            }
        }
    }

    private void savedOutState(Bundle outState){
        outState.putLong("memoId", memoId);
    }

    // Shows the saved memo alone in view mode; if it no longer exists nothing is set up here.
    protected void restoreInstanceState(Bundle savedInstanceState){
        memoId = savedInstanceState.getLong("memoId", 0L);
        mMemo = Utils.db.getMemo(memoId);
        if(mMemo!=null){
            mMemoArray.add(mMemo);
            mode = 1;
            rMemoPager(0);
            viewMemoAction();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        scheduleTimerTask();
    }

    // Stops the timer and saves one last draft before the activity leaves the foreground, then
    // pauses the current page's audio.
    @Override protected void onPause() {
        super.onPause();
        cancelTimerTask();
        savedMemoTempData();
        FindEditor();
        if(editor!=null) editor.pauseAllAudios();
    }

    @Override protected void onStop() {
        super.onStop();
    }

    // An active action mode is closed instead of finishing. Otherwise, when anything changed, the
    // launching intent is reused as the result with the change flags and the photo and audio sync
    // flags. The draft is cleared and isFinishing set before finish, so the following onPause
    // cannot write the draft back.
    private void mFinish(){
        if(mActionMode!=null) {
            mActionMode.finish();
        } else {
            if (isUpdateView || isUpdateFolder || isUpdateTag) {
                isSyncFromHtml();
                Intent i = getIntent();
                i.putExtra("isUpdateView", isUpdateView);
                i.putExtra("isUpdateFolder", isUpdateFolder);
                i.putExtra("isUpdateTag", isUpdateTag);
                i.putExtra("isSyncPhoto", isSyncPhoto);
                i.putExtra("isSyncAudio", isSyncAudio);
                setResult(RESULT_OK, i);
            }
            FindEditor();
            if(editor!=null) editor.itemAudioDestroy();
            clearSavedTimer();
            isFinishing = true;
            finish();
        }
    }

    // Regular modes return to viewing; draft modes 10 and 11 finish.
    private void onBackAction(){
        if(isRegularMode()) {
            mBackAction();
        } else {
            mFinish();
        }
    }

    // Leaves edit mode without saving: the editor goes read-only, the toolbar flips back, the
    // formatting bar closes and the keyboard hides; when already viewing it finishes.
    private void mBackAction(){
        if(editMode) {
            editor.viewMode();
            viewMemoAction();
            toolbarFlipAnimation();
            if(isShowEditorBar) toggleRichEditor();
            showHideKeyboard(false);

        } else {
            mFinish();
        }
    }

    private boolean isRegularMode(){
        return mode == 0 || mode == 1;
    }

    // =================================================================================
    // BACK AND SAVE ACTION

    private void onMemoBackAction(){
        // With note_ask on, back saves or discards without a question; otherwise
        // onCheckedBackAction asks before saving.
        if(Utils.prefs.getBoolean("note_ask", false)) {
                onCheckedMemoAction();
        } else {
                onCheckedBackAction();
        }
    }

    // Decides what a save means. For a new memo or a mode-10 draft, empty content finishes and
    // anything else is saved. For a stored memo, unchanged data just leaves edit mode, emptied
    // content offers deletion, and anything else is saved.
    private void onCheckedMemoAction() {
        dataStr = editor.buildEditData();
        if (mode != 1 && mode != 11) {
            if (isEmptyData()) {
                mFinish();
            } else {
                SaveMemoAction();
            }
        } else {
            if (isEqualsData()) {
                onBackAction();
            } else {
                if(isEmptyData()) {
                    showEmptyNoteDialog();
                } else {
                    SaveMemoAction();
                }
            }
        }
    }

    // Same decisions as onCheckedMemoAction, but a save is confirmed first: one button discards,
    // through cancelSaveClickListener for new memos or doNotSaveClickListener for stored ones, and
    // the other saves.
    private void onCheckedBackAction(){
        dataStr = editor.buildEditData();

        // NEW AND MEMO
        if (mode != 1 && mode != 11) {
            if (isEmptyData()) {
                mFinish();
            } else {
                mCustomDialog = new CustomDialog(this,
                        getString(R.string.note_009),
                        getString(R.string.note_010),
                        getString(R.string.dialog_06),
                        getString(R.string.dialog_07),
                        cancelSaveClickListener, memoSaveClickListener);
                mCustomDialog.show();
            }

        // VIEW AND EDIT
        } else {
            if (isEqualsData()) {
                onBackAction();
            } else {
                if (isEmptyData()) {
                    showEmptyNoteDialog();
                } else {
                    mCustomDialog = new CustomDialog(this,
                            getString(R.string.note_011),
                            getString(R.string.note_010),
                            getString(R.string.dialog_06),
                            getString(R.string.dialog_07),
                            doNotSaveClickListener, memoSaveClickListener);
                    mCustomDialog.show();
                }
            }
        }
    }

    // Shown when a stored memo was edited down to nothing: confirming deletes it permanently, the
    // other button only closes the dialog.
    private void showEmptyNoteDialog() {
        mCustomDialog = new CustomDialog(this,
                getString(R.string.note_007),
                getString(R.string.memo_107),
                getString(R.string.dialog_05),
                getString(R.string.dialog_01),
                deleteClickListener, dismissClickListener);
        mCustomDialog.show();
    }

    private boolean isEmptyData(){
        return editor.isEmptyData();
    }

    private View.OnClickListener memoSaveClickListener = view -> {
        mCustomDialog.dismiss();
        SaveMemoAction();
    };

    // True only when nothing a save would write differs from mMemo. HTML is compared with every
    // tag reduced to <> or </>, so style changes alone are caught by the CSS list comparison; lock
    // is compared as 2 against the trashed value. dataStr must be built first, and equalLists
    // sorts tags and mTags in place as a side effect.
    private boolean isEqualsData() {
        return  // HTML and CSS
                replaceTag(dataStr).equals(replaceTag(mMemo.getHtml())) &&
                equalLists(getCssPatternArray(dataStr), getCssPatternArray(mMemo.getHtml())) &&
                // FOLDER and DETAILS
                sFolderID == mFolderID &&
                sReminder.equals(mMemo.getReminder()) &&
                equalLists(tags, mTags) &&
                sDate.equals(mMemo.getEdited()) &&
                (favorite.isSelected()? 1 : 0) == mMemo.getFavorite() &&
                (pin_badge.getVisibility() == View.VISIBLE? 1 : 0) == mMemo.getPinned() &&
                (lock_badge.getVisibility() == View.VISIBLE? 2 : 0) == mMemo.getTrashed() &&
                sBgColor.equals(mMemo.getBgColor());
    }

    // An img tag with a src counts as content; otherwise tags, &nbsp; and whitespace are removed,
    // so "<p>&nbsp; </p>" counts as empty.
    private boolean isEmptyHtmlText(String htmls){
        if(TextUtils.isEmpty(htmls)) return true;
        Pattern p = Pattern.compile("<img[^>]*src=[\"']([^\"^']*)");
        Matcher m = p.matcher(htmls);
        if(m.find()) return false;
        String value = htmls.replaceAll("<[^>]*>", "").replaceAll("&nbsp;", "").replaceAll("\\s", "");
        return TextUtils.isEmpty(value);
    }

    // Reduces opening tags, with or without attributes, to <> and closing tags to </>, so <p
    // style="color:red;">Hi</p> becomes <>Hi</>; text and tag order stay comparable while styles
    // are left to getCssPatternArray.
    private String replaceTag(String string) {
        return string
                // Properties Tag
                .replaceAll("<([a-zA-Z]+)(\\s[a-zA-Z]*=[^>]*)?(\\s)*>", "<>")
                // Closure Tag
                .replaceAll("</([a-zA-Z]+)?>", "</>");
    }

    // Collects each text-align, color, background or background-color, and font-size declaration
    // that ends in a semicolon, as the full matched text such as "font-size: 18px;".
    private ArrayList<String> getCssPatternArray(String html){
        ArrayList<String> patternArray = new ArrayList<>();
        if(!TextUtils.isEmpty(html)) {
            Matcher a = Pattern.compile("text-align\\s*:\\s*(\\S*);").matcher(html);
            while (a.find()) patternArray.add(a.group(0));
            Matcher c = Pattern.compile("color\\s*:\\s*(\\S*);").matcher(html);
            while (c.find()) patternArray.add(c.group(0));
            Matcher b = Pattern.compile("background(?:-color)?\\s*:\\s*(\\S*);").matcher(html);
            while (b.find()) patternArray.add(b.group(0));
            Matcher s = Pattern.compile("font-size\\s*:\\s*(\\S*);").matcher(html);
            while (s.find()) patternArray.add(s.group(0));
        }
        return patternArray;
    }

    // Two nulls are equal, one null or different sizes are not; otherwise both lists are sorted in
    // place and compared, so order is ignored but duplicates count: [b, a] equals [a, b], while
    // [a, a] does not equal [a, b].
    private boolean equalLists(ArrayList<String> list1, ArrayList<String> list2) {
        if(list1==null && list2==null){
            return true;
        }
        if(list1==null || list2==null || list1.size() != list2.size()){
            return false;
        }
        Collections.sort(list1);
        Collections.sort(list2);

        return list1.equals(list2);
    }

    // Creates or updates the memo and its alarm, then marks the view for refresh. In a regular
    // mode the screen becomes a view of a stored memo (mode 1) and infoId is reset so the drawer
    // reloads; onBackAction then leaves edit mode there, or finishes for drafts.
    private void SaveMemoAction(){
        editor.removeFirstEdit();
        if(mode != 1 && mode != 11) {
            CreateMemoAction();
            SaveReminder();
        } else {
            // UpdateReminder reads the stored reminder from mMemo, so it runs before
            // UpdateMemoAction overwrites it.
            UpdateReminder();
            UpdateMemoAction();
        }
        isUpdateView = true;
        if(isRegularMode()) {
            mode = 1; infoId = -1;
            rAdapter.notifyDataSetChanged();
        }
        onBackAction();
    }

    // Inserts a new row in the selected folder, with the created time set to now and the edited
    // time from getMemoDate, then reloads it so mMemo carries the database id; the editor's unused
    // photo and audio cleanup runs last.
    protected void CreateMemoAction() {
        Memo memo = new Memo();
        memo.setTitle("");
        memo.setHtml(dataStr);
        memo.setNote(editor.itemNoteString(0));
        memo.setCreated(createDate());
        memo.setEdited(getMemoDate());
        memo.setReminder(sReminder);
        memo.setTag(getSaveTagString());
        memo.setBgColor(sBgColor);
        memo.setFavorite(favorite.isSelected()? 1 : 0);
        memo.setPinned(pin_badge.getVisibility() == View.VISIBLE? 1 : 0);
        memo.setTrashed(lock_badge.getVisibility() == View.VISIBLE? 2 : 0);
        memoId = Utils.db.CreateMemo(memo, sFolderID);
        mMemo = Utils.db.getMemo(memoId);
        Utils.showToast(this, getString(R.string.diary_07));
        deleteUnusedFiles();
    }

    // Writes the edited values back into mMemo and updates its row and folder; the edited time
    // takes sDate directly, as filled by setMemoData, a draft or the date dialog.
    private void UpdateMemoAction() {
        mMemo.setTitle("");
        mMemo.setHtml(dataStr);
        mMemo.setNote(editor.itemNoteString(0));
        mMemo.setEdited(sDate);
        mMemo.setReminder(sReminder);
        mMemo.setTag(getSaveTagString());
        mMemo.setBgColor(sBgColor);
        mMemo.setFavorite(favorite.isSelected()? 1 : 0);
        mMemo.setPinned(pin_badge.getVisibility() == View.VISIBLE? 1 : 0);
        mMemo.setTrashed(lock_badge.getVisibility() == View.VISIBLE? 2 : 0);
        Utils.db.updateMemo(mMemo, sFolderID);
        Utils.showToast(this, getString(R.string.diary_05));
        deleteUnusedFiles();
    }

    // For a new memo only: the alarm is keyed by the new id cast to int and set for the parsed
    // reminder time.
    private void SaveReminder(){
        if(TextUtils.isEmpty(sReminder)) return;
        Calendar calendar = calendarFromFormat(sReminder);
        new AlarmReceiver().setAlarm(getApplicationContext(), calendar, (int) memoId);
    }

    // Does nothing when neither the old nor the new reminder is set. Otherwise an old alarm is
    // cancelled and a new one set, so changing the time replaces the alarm and clearing it only
    // cancels.
    public void UpdateReminder(){
        if(TextUtils.isEmpty(mMemo.getReminder()) && TextUtils.isEmpty(sReminder)) return;
        Calendar calendar = calendarFromFormat(sReminder);
        AlarmReceiver alarm = new AlarmReceiver();
        if(!TextUtils.isEmpty(mMemo.getReminder())) {
            alarm.cancelAlarm(getApplicationContext(), mMemo.getId());
        }
        if(!TextUtils.isEmpty(sReminder)){
            alarm.setAlarm(getApplicationContext(), calendar, mMemo.getId());
        }
    }

    private void deleteUnusedFiles(){
        editor.deleteUnusedPhotos();
        editor.deleteUnusedAudios();
    }

    // A string that does not parse leaves the calendar at the current time.
    private Calendar calendarFromFormat(String format){
        Calendar calendar = Calendar.getInstance();
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            calendar.setTime(inputFormat.parse(format));
        } catch (ParseException e){ e.printStackTrace(); }
        return calendar;
    }

    private String createDateFormat(){
        String date = DateUtils.format(-1, -1, -1, ".", true, false);
        return String.format(getString(R.string.memo_004), date);
    }

    private String monthDayFormat(String date){
        return DateUtils.format6(date, "/");
    }

    private String infoDateFormat(String date){
        return DateUtils.format2(date, ".", true, true, true);
    }

    private String getCurrentDateFormat(){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return format.format(new Date());
    }


    // ================================================================================
    // RETURN BACK ACTION

    private void backPressedCallback(){
        // Sends back presses through backAction instead of closing the activity directly.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    // Each back press undoes the topmost state first: the drawer, then the dropdown menu, then the
    // search bar, then the formatting bar; only after those does it leave editing through the save
    // flow, or finish when viewing.
    private void backAction(){
        if(isOpenDrawer()) { infoNavDrawer.closeDrawer(infoNav);
        } else if(menuOpen){
            upTopAnimation();
        } else if(findMode){
            closeActionSearch();
        } else if(isShowEditorBar){
            toggleRichEditor();
        } else if(editMode) { onMemoBackAction();
        } else { mFinish();
        }
    }

    View toolBar, searchBar;

    // Starts with an empty box and a hidden count so results from an earlier search do not show.
    private void openActionSearch(){
        FindEditor();
        s_input.setText("");
        s_input.requestFocus();
        s_count.setVisibility(View.INVISIBLE);
        findMode = true;
        Utils.crossFadeAnimation(searchBar, toolBar);
    }

    private void closeActionSearch(){
        editor.clearMatches();
        findMode = false;
        Utils.crossFadeAnimation(toolBar, searchBar);
    }

    // A value of 1000 marks a finished download: while viewing, the file is completed in both
    // neighbouring pages and then the current one, leaving editor on the current page; while
    // editing only the current editor is updated. Other values report progress to the current
    // editor.
    public void onDownloadUpdate(String fileName, int i, int percent) {
        if(i == 1000) {
            if(!editMode) {
                int position = rAdapter.currentPosition();
                editor = rPager.findViewWithTag((position+1)+"_editor");
                if(editor!=null) editor.completeDownloadFile(fileName, percent);
                editor = rPager.findViewWithTag((position-1)+"_editor");
                if(editor!=null) editor.completeDownloadFile(fileName, percent);
                editor = rPager.findViewWithTag(position+"_editor");
            }
            editor.completeDownloadFile(fileName, percent);
        } else {
            FindEditor();
            editor.updateDownloadFile(fileName, i, percent);
        }
    }


    // =================================================================================

    public class rMemoAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{
        Context context;
        LayoutInflater mInflater;
        int prevPos = 0, pos = 0;

        public rMemoAdapter(Context context) {
            this.context = context;
            mInflater    = LayoutInflater.from(context);
        }

        public int getCount() {
            return mode==1? mMemoArray.size() : 1;
        }

        @Override public boolean isViewFromObject(View arg0, Object arg1){
            return (arg0 == arg1);
        }

        @NonNull @SuppressLint("InflateParams")
        @Override public Object instantiateItem(ViewGroup container, int position){
            View mView = mInflater.inflate(R.layout.memo_add_editor, null);
            FindViewRMemo(mView);
            SetTagViewRMemo(position);

            if(mode == 1) {
                Memo memo = Utils.db.getMemo(mMemoArray.get(position).getId());
                ViewMemo(memo); ScrollToTop(editor);
                // Makes up for the missing selection event when the pager starts at page 0;
                // cleared so it runs once.
                if(is0pos) {
                    pageSelectedAction(position);
                    is0pos = false;
                }
            } else if(mode == 10 || mode == 11) {
                savedFields();
            } else {
                NewMemo();
            }
            container.addView(mView, 0);
            return mView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public void onPageScrolled(int position, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            pageSelectedAction(position);
            findModeAction();

            RichTextEditor prevEditor = rPager.findViewWithTag(prevPos + "_editor");
            if(prevEditor!=null) prevEditor.releaseAllAudios();
        }

        /**
         * Sets memoId and mMemo from the database and repaints the activity container in that
         * memo's colour when colour themes are enabled.
         */
        private void pageSelectedAction(int position) {
            this.pos = position;
            memoId = mMemoArray.get(position).getId();
            mMemo = Utils.db.getMemo(memoId);

            if (Utils.isBgColor(context)) {
                int col = getResources().getIdentifier(mMemo.getBgColor(), "color", getPackageName());
                container.setBackgroundResource(col);
            }
        }

        private void findModeAction() {
            // Empty input leaves the highlights and count as they were.
            if (findMode) {
                FindEditor();
                String input = s_input.getText().toString().trim();
                if (!TextUtils.isEmpty(input)) {
                    final int result = editor.findAllMatches(input);
                    s_count.setText(String.valueOf(result));
                    s_count.setVisibility(result == 0 ? View.INVISIBLE : View.VISIBLE);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Recording the page at the start of a drag tells onPageSelected which page is being
            // left.
            if(state == ViewPager.SCROLL_STATE_DRAGGING){
                prevPos = rPager.getCurrentItem();
            }
        }

        private int currentPosition(){
            return this.pos;
        }
    }

    // Points the activity fields at the views inside one freshly inflated page.
    private void FindViewRMemo(View view){
        editor = view.findViewById(R.id.richEditor);
        date = view.findViewById(R.id.memo_action_01);
        favorite = view.findViewById(R.id.memo_action_02);
        tag = view.findViewById(R.id.memo_action_03);
        reminder = view.findViewById(R.id.memo_action_04);
        lock_badge = view.findViewById(R.id.memo_lock_badge);
        pin_badge = view.findViewById(R.id.memo_pin_badge);
        date_badge = view.findViewById(R.id.memo_date_badge);
        tag_badge = view.findViewById(R.id.memo_tag_badge);
        reminder_badge = view.findViewById(R.id.memo_reminder_badge);
        folder_icon = view.findViewById(R.id.memo_folder_icon);
        folder_name = view.findViewById(R.id.memo_folder_name);
        header_line = view.findViewById(R.id.memo_header_line);
    }

    // Views of each page are tagged "<position>_<name>" so they can be found in the pager later
    private void SetTagViewRMemo(int pos){
        editor.setTag(pos+"_editor");
        date.setTag(pos+"_date");
        favorite.setTag(pos+"_favorite");
        tag.setTag(pos+"_tag");
        reminder.setTag(pos+"_reminder");
        lock_badge.setTag(pos+"_lock_badge");
        pin_badge.setTag(pos+"_pin_badge");
        date_badge.setTag(pos+"_date_badge");
        tag_badge.setTag(pos+"_tag_badge");
        reminder_badge.setTag(pos+"_reminder_badge");
        folder_icon.setTag(pos+"_folder_icon");
        folder_name.setTag(pos+"_folder_name");
        header_line.setTag(pos+"_header_line");

    }

    // Points every page field at the page with this position; a page that is not currently built
    // leaves the fields null.
    private void FindTagViewRMemo(int pos){
        editor = rPager.findViewWithTag(pos+"_editor");
        date = rPager.findViewWithTag(pos+"_date");
        favorite = rPager.findViewWithTag(pos+"_favorite");
        tag = rPager.findViewWithTag(pos+"_tag");
        reminder = rPager.findViewWithTag(pos+"_reminder");
        lock_badge = rPager.findViewWithTag(pos+"_lock_badge");
        pin_badge = rPager.findViewWithTag(pos+"_pin_badge");
        date_badge = rPager.findViewWithTag(pos+"_date_badge");
        tag_badge = rPager.findViewWithTag(pos+"_tag_badge");
        reminder_badge = rPager.findViewWithTag(pos+"_reminder_badge");
        folder_icon = rPager.findViewWithTag(pos+"_folder_icon");
        folder_name = rPager.findViewWithTag(pos+"_folder_name");
        header_line = rPager.findViewWithTag(pos+"_header_line");

    }

    private void FindTagViewRMemo(){
        int position = rAdapter.currentPosition();
        FindTagViewRMemo(position);

    }

    // Looks the editor up only when viewing; in edit mode paging is off, so the field already
    // belongs to the page being edited.
    private void FindEditor(int position){
        if(!editMode) {
            editor = rPager.findViewWithTag(position + "_editor");
        }
    }

    private void FindEditor(){
        int position = rAdapter.currentPosition();
        FindEditor(position);

    }

    // Enters view mode: paging on, view icons, the edit button only when note_btn is on, editing
    // rows of the drawer disabled, and the draft and autosave timer cleared since nothing is being
    // edited.
    private void viewMemoAction(){
        rPager.setPagingEnabled(true);
        action_01.setImageResource(R.drawable.ic_action_back_a);
        action_03.setImageResource(R.drawable.ic_action_info);
        action_04.setImageResource(R.drawable.ic_action_copy);
        action_05.setImageResource(R.drawable.ic_action_share_a);
        action_06.setImageResource(R.drawable.ic_action_search_b);
        boolean isControlBtn = Utils.prefs.getBoolean("note_btn", false);

        if(isControlBtn) {
            action_07.setImageResource(R.drawable.ic_action_edit);
            action_07.setVisibility(View.VISIBLE);
        } else {
            action_07.setVisibility(View.GONE);
        }
        header_block.setVisibility(View.VISIBLE);
        infoNavViewMode();
        editMode = false;
        Utils.editUrl = false;
        clearSavedTimer();
    }

    // Enters edit mode: paging off so the page cannot change mid-edit, edit icons, the header
    // block hidden and the formatting bar opened when note_rich is on; editMode is set before
    // scheduleTimerTask, which starts a timer only in edit mode.
    private void editMemoAction(){
        rPager.setPagingEnabled(false);
        action_01.setImageResource(R.drawable.ic_action_save);
        action_03.setImageResource(R.drawable.ic_action_editor_s);
        action_04.setImageResource(R.drawable.ic_action_photo);
        action_05.setImageResource(Utils.isPremium()? R.drawable.ic_action_checkbox_a : R.drawable.ic_action_mic_a);
        action_06.setImageResource(R.drawable.ic_action_link);
        action_07.setImageResource(R.drawable.ic_action_bgcolor);
        action_07.setVisibility(View.VISIBLE);
        header_block.setVisibility(View.GONE);

        boolean rich = Utils.prefs.getBoolean("note_rich", false);
        if(rich) toggleRichEditor();
        infoNavEditMode();
        editMode = true;
        Utils.editUrl = true;
        scheduleTimerTask();
    }

    private void infoNavViewMode(){
        findViewById(R.id.info_nav_date).setEnabled(false);
        findViewById(R.id.info_nav_folder).setEnabled(false);
        findViewById(R.id.info_nav_reminder).setEnabled(false);
        findViewById(R.id.info_nav_tag).setEnabled(false);
        findViewById(R.id.info_nav_more_01).setVisibility(View.INVISIBLE);
        findViewById(R.id.info_nav_more_02).setVisibility(View.INVISIBLE);
        findViewById(R.id.info_nav_more_03).setVisibility(View.INVISIBLE);
        findViewById(R.id.info_nav_more_04).setVisibility(View.INVISIBLE);
    }

    private void infoNavEditMode(){
        findViewById(R.id.info_nav_date).setEnabled(true);
        findViewById(R.id.info_nav_folder).setEnabled(true);
        findViewById(R.id.info_nav_reminder).setEnabled(true);
        findViewById(R.id.info_nav_tag).setEnabled(true);
        findViewById(R.id.info_nav_more_01).setVisibility(View.VISIBLE);
        findViewById(R.id.info_nav_more_02).setVisibility(View.VISIBLE);
        findViewById(R.id.info_nav_more_03).setVisibility(View.VISIBLE);
        findViewById(R.id.info_nav_more_04).setVisibility(View.VISIBLE);
    }

    // ================================================================================
    // GALLERY PHOTOS
    public ArrayList<Uri> mSelection = new ArrayList<>();

    // Copies the chosen gallery images into the photo directory in the background while the
    // spinner shows, then inserts the files that were written into the current editor on the main
    // thread.
    public class SetPhotoView extends AsyncTaskExecutorService<String, Void, ArrayList<String>> {
        CircularLoadingView loading;
        ArrayList<String> imageArray = new ArrayList<>();
        protected SetPhotoView(CircularLoadingView loading){
            this.loading = loading;
        }

        @Override protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
            loading.startAnim();
        }

        @Override protected ArrayList<String> doInBackground(String params) {
            String fullPath, fileName;
                // Names join the time with the 1-based index, so the third image becomes
                // <time>_3.jpg and images copied within the same time value do not collide. Paths
                // that cannot be resolved are skipped.
                for (int i = 0; i < mSelection.size(); i++) {
                    fullPath = PathUtils.getPath(MemoAddActivity.this, mSelection.get(i));
                    fileName = "";
                    if (!TextUtils.isEmpty(fullPath)) {
                        try {
                            if (PathUtils.getExtension(fullPath).equalsIgnoreCase(".gif")) {
                                fileName = Utils.getTime() + "_" + (i + 1) + ".gif";
                                String outFile = PathUtils.DIRECTORY_PHOTO + fileName;
                                saveGifImage(fullPath, outFile);
                            } else {
                                fileName = Utils.getTime() + "_" + (i + 1) + ".jpg";
                                String outFile = PathUtils.DIRECTORY_PHOTO + fileName;
                                saveBitmapImage(fullPath, outFile);
                            }
                        } catch (StringIndexOutOfBoundsException e) {
                            // A path without a usable extension is treated as a still image.
                            fileName = Utils.getTime() + "_" + (i + 1) + ".jpg";
                            String outFile = PathUtils.DIRECTORY_PHOTO + fileName;
                            saveBitmapImage(fullPath, outFile);
                        }
                        // Only files that were actually written are inserted.
                        if (new File(PathUtils.DIRECTORY_PHOTO + fileName).exists()) imageArray.add(fileName);
                    }
                }
                return imageArray;
        }

        @Override protected void onPostExecute(ArrayList<String> imageArray) {
            loading.setVisibility(View.GONE);
            loading.stopAnim();
            if (!imageArray.isEmpty()) {
                editor.insertImage(imageArray);
            }
        }
    }

    Snackbar snackbar;

    // For a stored memo, compares the image and audio names in dataStr with those in the editor's
    // mHtml and flags any difference; for a new memo, any photo or audio at all counts as a
    // change.
    public void isSyncFromHtml(){
        String oldN, newN;
        if(editor!=null) {
            if (mode == 1 || mode == 11) {
                oldN = dataStr;
                newN = editor.mHtml;
                isSyncPhoto = !equalLists(imageSyncFromHtml(oldN), imageSyncFromHtml(newN));
                isSyncAudio = !equalLists(audioSyncFromHtml(oldN), audioSyncFromHtml(newN));
            } else {
                isSyncPhoto = !editor.isEmptyPhoto();
                isSyncAudio = !editor.isEmptyAudio();
            }
        }
    }

    // Splits the editor data into items on its three-character delimiter and keeps, for each image
    // item, the name after its five-character marker; audioSyncFromHtml does the same for audio
    // items.
    public ArrayList<String> imageSyncFromHtml(String htmlData){
        ArrayList<String> mImageArray = new ArrayList<>();
        if(!Utils.isEmpty(htmlData)) {
            String[] items = htmlData.split("\u3014\u2235\u3015");
            for (String item : items) {
                if (item.startsWith("\u3014img\u3015")) {
                    mImageArray.add(item.substring(5));
                }
            }
        }
        return mImageArray;
    }

    public ArrayList<String> audioSyncFromHtml(String htmlData){
        ArrayList<String> mAudioArray = new ArrayList<>();
        if(!Utils.isEmpty(htmlData)) {
            String[] items = htmlData.split("\u3014\u2235\u3015");
            for (String item : items) {
                if (item.startsWith("\u3014rec\u3015")) {
                    mAudioArray.add(item.substring(5));
                }
            }
        }
        return mAudioArray;
    }



    // Sets the shared limits before any check reads them: 20 photos and 10 recordings for premium
    // users, 10 and 5 otherwise.
    private void setFileCount(){
        Utils.PHOTOCOUNT = Utils.isPremium()? 20 : 10;
        Utils.AUDIOCOUNT = Utils.isPremium()? 10 : 5;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 9107) addAudio();
            else if (requestCode == 9105) AddPhoto();
            else if (requestCode == 9106) menuCamera();
            else if (requestCode == 9208) findViewById(R.id.memo_action_04).performClick();
        }
    }
}
