/*
 * Shows trashed memos one per page in a swipeable, read-only pager, with toolbar actions to go
 * back, open an info drawer, restore the memo or delete it for good. The pager reads the memo list
 * held in Utils and starts at the intent's "position" extra. Each page is built by inflating an
 * editor layout, loading the memo from the database by id and styling it through ViewMemo. Page
 * views sit in shared fields that point at whichever page was built last, so each view is also
 * tagged with its position and found again by tag for the selected page before the info drawer or
 * photo viewer uses it. Selecting a page loads mMemo and memoId, which the restore and delete
 * dialogs act on, and after either one the activity finishes with RESULT_OK and an isUpdateView
 * extra.
 */
package com.peldalor.group2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.peldalor.dialog.CustomDialog;
import com.peldalor.lib.richeditor.RichTextEditor;
import com.peldalor.memo.SwipeViewPager;
import com.peldalor.photo.PhotoFullScreenActivity;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class TrashMemoActivity extends BaseActivity {

    ImageView action_01, action_02, action_03, action_04;
    DrawerLayout infoNavDrawer;
    LinearLayout infoNav;
    TextView
            data_edited, data_created,
            data_folder, data_reminder,
            data_tag, data_image;
    SwipeViewPager rPager;
    rMemoAdapter rAdapter;
    /**
     * Set only after a restore or delete; nfinish sets a result only when this is true.
     */
    boolean isUpdateView;
    CustomDialog mCustomDialog;
    int mFolderID;
    Memo mMemo;
    ArrayList<String> mTags = new ArrayList<>();
    /**
     * Copies of the selected memo's reminder, edited date and colour, filled by setMemoData for
     * the info drawer.
     */
    String mReminder = "", mDate = "", mBgColor = "";
    /**
     * Colour of the page most recently styled by initBgColor, never empty because it falls back to
     * Utils.COLOR_00C; the icon helpers compare against it, so it must be set before they run.
     */
    String mPageBgColor = "";
    RelativeLayout container;
    ArrayList<Memo> mMemoArray = new ArrayList<>();
    /**
     * memoId is the selected memo and infoId the memo the info drawer last showed; they start
     * unequal (0 and -1), so the first drawer open always fills the drawer.
     */
    long memoId = 0, infoId = -1;
    /**
     * True only until the first page is built when the pager starts at position 0, since that
     * start fires no onPageSelected.
     */
    boolean is0pos;
    // Views of the page currently bound to the pager
    RichTextEditor editor;
    /**
     * instantiateItem overwrites these fields for every page it builds, including offscreen
     * neighbours, so they can belong to a page other than the selected one until FindTagViewRMemo
     * or FindEditor resolves them again.
     */
    ImageView date, favorite, reminder, tag, folder_icon;
    TextView date_badge, reminder_badge, tag_badge, folder_name;
    View header_line;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trash_memo_activity);
        // Order matters: initUI creates the adapter, which builds pages and calls
        // pageSelectedAction, and those steps use rPager and container found here.
        findViews();
        initToolbar();
        initUI();
        initListener();
        backPressedCallback();
    }

    private void findViews() {
        rPager = findViewById(R.id.memo_pager);
        infoNavDrawer = findViewById(R.id.memo_nav_info_drawer);
        infoNav = findViewById(R.id.info_nav);
        data_edited = findViewById(R.id.info_data_modified);
        data_created = findViewById(R.id.info_data_created);
        data_folder = findViewById(R.id.info_data_folder);
        data_reminder = findViewById(R.id.info_data_reminder);
        data_tag = findViewById(R.id.info_data_tag);
        data_image = findViewById(R.id.info_data_image);
        container = findViewById(R.id.memo_container);
    }

    private void initToolbar() {
        action_01 = findViewById(R.id.toolbar_action_01);
        action_02 = findViewById(R.id.toolbar_action_02);
        action_03 = findViewById(R.id.toolbar_action_03);
        action_04 = findViewById(R.id.toolbar_action_04);
        action_01.setOnClickListener(view -> nfinish());
        action_02.setOnClickListener(view -> OpenDrawer());
        action_03.setOnClickListener(view -> menuRestoreItem());
        action_04.setOnClickListener(view -> menuDeleteItem());
    }

    private void initUI() {
        // Create an Adapter with the Array
        int position = getIntent().getIntExtra("position", 0);
        // The list held in Utils is used as is; getCount reads its size, and each page reads its
        // memo again from the database by id.
        mMemoArray = Utils.mMemoArray;
        rMemoPager(position);
        viewMemoAction();
    }

    private void initListener() {
        infoNavDrawer.addDrawerListener(drawerListener);
        // Locked closed, the drawer can't be swiped open, but openDrawer from the toolbar still
        // opens it in code.
        infoNavDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void rMemoPager(int position) {
        // With a start position of 0, setCurrentItem selects nothing new and no onPageSelected
        // arrives, so instantiateItem runs pageSelectedAction itself while this flag is set.
        is0pos = (position == 0);
        rAdapter = new rMemoAdapter(this);
        rPager.setAdapter(rAdapter);
        // The listener is added before setCurrentItem, so a nonzero start position reaches
        // pageSelectedAction through onPageSelected.
        rPager.addOnPageChangeListener(rAdapter);
        rPager.setCurrentItem(position, false);
        // Up to two pages on each side are kept built, which is why the view fields can point at a
        // neighbour page.
        rPager.setOffscreenPageLimit(2);
    }

    /**
     * initBgColor runs first because it sets mPageBgColor and resets every icon; the reminder,
     * tag, date and favourite steps then override those icons for this memo.
     */
    private void ViewMemo(Memo memo) {
        initBgColor(memo.getBgColor());
        initFolder(memo.getId());
        initReminder(memo.getReminder());
        ArrayList<String> tag_array = addTagString(memo.getTag());
        initTag(tag_array);
        initDate(memo.getEdited());
        initFavorite(memo.getFavorite());
        editor.setActivity(this);
        editor.restoreDecoData(memo.getHtml(),false);
        editor.trashImageView();
        editor.viewMode();
    }

    /**
     * Refreshes the drawer copies from mMemo, the memo pageSelectedAction loaded; tags are parsed
     * the same way as on the page.
     */
    private void setMemoData() {
        mFolderID = Utils.db.getMemoFolder(mMemo.getId()).getId();
        mReminder = mMemo.getReminder();
        mTags.clear();
        mTags.addAll(addTagString(mMemo.getTag()));
        mDate = mMemo.getEdited();
        mBgColor = mMemo.getBgColor();
    }

    private void initFolder(int id) {
        Folder folder = Utils.db.getMemoFolder(id);
        folder_name.setText(folder.getName());
        // Color.parseColor throws IllegalArgumentException when the folder's colour string isn't
        // one it can read.
        folder_icon.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
    }

    /**
     * A set reminder shows the _p icon when it lies after now (or can't be parsed) and _r when
     * past, with a day-count badge from diffReminder; no reminder hides the badge.
     */
    private void initReminder(String data) {
        if(!TextUtils.isEmpty(data)) {
            boolean isAfter = isAfterReminder(data);
            reminder.setImageResource(isAfter ? R.drawable.ic_memo_reminder_p : R.drawable.ic_memo_reminder_r);
            String diff = diffReminder(data);
            if (!TextUtils.isEmpty(diff)) {
                reminder_badge.setVisibility(View.VISIBLE);
                reminder_badge.setText(diff);
            } else reminder_badge.setVisibility(View.GONE);
        }
        else {
            // The icon is chosen from the page's own memo colour, as set by initBgColor.
            reminder.setImageResource(mPageBgColor.equals(Utils.COLOR_00C) ? R.drawable.ic_memo_reminder_n : R.drawable.ic_memo_reminder_b);
            reminder_badge.setVisibility(View.GONE);
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm" and compares with now, e.g. a value one hour ahead returns true;
     * any parse error also returns true.
     */
    private boolean isAfterReminder(String dateStr) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        try {
            Date date = new Date();
            return fmt.parse(dateStr).after(date);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Gives today minus the reminder date in whole days: a reminder 3 days ago gives "+3", one in
     * 5 days gives "-5", today gives "0"; counts of 100 or more show "99+" and -100 or less show
     * "99-". A parse error returns "", which hides the badge.
     */
    private String diffReminder(String reminder) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String remi[] = reminder.split("\\s+");
        try {
            Date curDate = simpleDateFormat.parse(simpleDateFormat.format(new Date()));
            Date reminderDate = simpleDateFormat.parse(remi[0]);
            // Both dates are midnight, so the division gives whole days; rounding absorbs the
            // one-hour shift a daylight-saving change puts between them.
            int diff = (int) Math.round((curDate.getTime() - reminderDate.getTime()) / (24 * 60 * 60 * 1000.0));
            if (diff >= 100) {
                return "99+";
            } else if (diff <= -100) {
                return "99-";
            } else return diff >= 1 ? "+" + diff : "" + diff;
        } catch (ParseException e) {
            return "";
        }
    }

    private void initTag(ArrayList<String> array) {
        if(!array.isEmpty()) {
            tag.setImageResource(R.drawable.ic_memo_tag_p);
            tag_badge.setVisibility(View.VISIBLE);
            tag_badge.setText(String.valueOf(array.size()));
        }else{
            tag.setImageResource(mPageBgColor.equals(Utils.COLOR_00C) ? R.drawable.ic_memo_tag_n : R.drawable.ic_memo_tag_b);
            tag_badge.setVisibility(View.GONE);
        }
    }

    /**
     * Splits on the U+2015 character and drops the first piece, so a value starting with that
     * character followed by "work", the character and "home" gives [work, home]; an empty or null
     * value gives an empty list.
     */
    private ArrayList<String> addTagString(String memoTag) {
        ArrayList<String> array = new ArrayList<>();
        if(!TextUtils.isEmpty(memoTag)){
            String tagArray[] = memoTag.split("\u2015");
            array.addAll(Arrays.asList(tagArray).subList(1, tagArray.length));
        }
        return array;
    }

    /**
     * Uses the same after-now test as reminders to choose the _p or _r calendar icon; the badge
     * text is set even when the date is empty.
     */
    private void initDate(String date) {
        if(!TextUtils.isEmpty(date)) {
            boolean isAfter = isAfterReminder(date);
            this.date.setImageResource(isAfter ? R.drawable.ic_memo_calendar_p : R.drawable.ic_memo_calendar_r);
        }
        else this.date.setImageResource(mPageBgColor.equals(Utils.COLOR_00C) ? R.drawable.ic_memo_calendar_n : R.drawable.ic_memo_calendar_b);
        this.date_badge.setText(monthDayFormat(date));
    }

    private void initFavorite(int favorite) {
        this.favorite.setImageResource(mPageBgColor.equals(Utils.COLOR_00C) ?
                R.drawable.ic_memo_favorite_s : R.drawable.ic_memo_favorite_b_s);
        this.favorite.setSelected(favorite == 1);
    }

    /**
     * Looks up resources by name from the colour: for a colour C it uses color C for the editor,
     * color Cx for the header line, drawable rounded_Cx for the date and reminder badges and
     * drawable circle_Cx for the tag badge. A missing name gives id 0, and
     * setBackgroundResource(0) clears the background.
     */
    private void initBgColor(String color) {
        if(TextUtils.isEmpty(color)) color = Utils.COLOR_00C;
        mPageBgColor = color;
        int bgColor_ID = getResources().getIdentifier(color, "color", getPackageName());
        editor.setBackgroundResource(bgColor_ID);
        int hLine_id = getResources().getIdentifier(color + "x", "color", getPackageName());
        header_line.setBackgroundResource(hLine_id);
        int drawable_id = getResources().getIdentifier("rounded_" + color + "x", "drawable", getPackageName());
        date_badge.setBackgroundResource(drawable_id);
        reminder_badge.setBackgroundResource(drawable_id);
        int drawable_id_2 = getResources().getIdentifier("circle_" + color + "x", "drawable", getPackageName());
        tag_badge.setBackgroundResource(drawable_id_2);
        boolean isRED = color.equals(Utils.COLOR_00C);
        reminder.setImageResource(isRED ? R.drawable.ic_memo_reminder_n : R.drawable.ic_memo_reminder_b);
        tag.setImageResource(isRED ? R.drawable.ic_memo_tag_n : R.drawable.ic_memo_tag_b);
        date.setImageResource(isRED ? R.drawable.ic_memo_calendar_n : R.drawable.ic_memo_calendar_b);
        favorite.setImageResource(color.equals(Utils.COLOR_00C) ? R.drawable.ic_memo_favorite_s : R.drawable.ic_memo_favorite_b_s);
        favorite.invalidate();
    }

    public void OpenDrawer() {
        infoNavDrawer.openDrawer(infoNav);
    }

    /**
     * Checks the end edge, so back closes the drawer only when infoNav sits on that edge.
     */
    public boolean isOpenDrawer() {
        return infoNavDrawer.isDrawerOpen(GravityCompat.END);
    }

    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

        @Override
        public void onDrawerOpened(View drawerView) {
            // The drawer is filled only when it finishes opening, and initInfoNav skips the work
            // when the same memo is shown again.
            initInfoNav();
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {}

        @Override
        public void onDrawerClosed(View drawerView) {}

        @Override
        public void onDrawerStateChanged(int newState) {}
    };

    private void initInfoNav() {
        if(infoId == memoId) return;
        infoId = memoId;
        // Views are found again by tag first, so editor.itemImageName reads the selected page and
        // not the last one built.
        FindTagViewRMemo();
        setMemoData();
        // memo_066 takes the formatted date and the relative day text from getBetweenDay.
        data_edited.setText(String.format(getString(R.string.memo_066),
                infoDateFormat(mDate), getBetweenDay(mDate)));
        data_created.setText(String.format(getString(R.string.memo_066),
                infoDateFormat(mMemo.getCreated()), getBetweenDay(mMemo.getCreated())));
        {
            updateInfoFolder();
            updateInfoReminder();
            updateInfoTag();
            String imageName = editor.itemImageName();
            if(!TextUtils.isEmpty(imageName)){
                data_image.setText(String.format(getString(R.string.memo_065), imageName));
            }else data_image.setText("");
        }
    }

    private void updateInfoFolder() {
        // Looked up by the folder id setMemoData took from getMemoFolder.
        Folder folder = Utils.db.getFolder(mFolderID);
        data_folder.setText(folder.getName());
    }

    private void updateInfoReminder() {
        if(!TextUtils.isEmpty(mReminder)){
            data_reminder.setText(String.format(getString(R.string.memo_066),
                    infoDateFormat(mReminder), getBetweenDay(mReminder)));
        }else data_reminder.setText("");
    }

    /**
     * Joins tags with a comma and two spaces, e.g. [work, home] gives "work,  home"; no tags
     * clears the text.
     */
    private void updateInfoTag() {
        if( !mTags.isEmpty() ){
            StringBuilder tag = new StringBuilder();
            for (int i = 0; i < mTags.size(); i++) {
                tag.append(mTags.get(i));
                if (i < mTags.size() - 1) {
                    tag.append(",  ");
                }
            }
            data_tag.setText(tag);
        }else data_tag.setText("");
    }

    /**
     * Maps today minus the date in days to text: 2 or more uses time_08 with the count, 1 uses
     * time_10, 0 time_11, -1 time_12, and -2 or less time_09 with the count made positive; a date
     * that can't be parsed gives "".
     */
    private String getBetweenDay(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String remi[] = date.split("\\s+");
        Date curDate = null, reminderDate = null;
        try {
            curDate = formatter.parse(formatter.format(new Date()));
            reminderDate = formatter.parse(remi[0]);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        int diff = (int) Math.round((curDate.getTime() - reminderDate.getTime()) / (24 * 60 * 60 * 1000.0));
        return (diff > 1) ? String.format(Locale.US, getString(R.string.time_08), diff) :
                diff == 1 ? getString(R.string.time_10) : diff == 0 ? getString(R.string.time_11) :
                        diff == -1 ? getString(R.string.time_12) :
                                diff < -1 ? String.format(Locale.US, getString(R.string.time_09), -diff) : "";
    }

    public void infoNavItemClick(View view) {
        // Returns early when Utils.clickInterval() reports false; only the back item acts, closing
        // the drawer.
        if(!Utils.clickInterval()) return;
        if(view.getId() == R.id.info_nav_back) infoNavDrawer.closeDrawer(infoNav);
    }

    /**
     * The cancel label and dismissClickListener come first and restore comes second; the listener
     * order follows the label order.
     */
    public void menuRestoreItem() {
        mCustomDialog = new CustomDialog(TrashMemoActivity.this,
                getString(R.string.memo_031),
                getString(R.string.memo_068),
                getString(R.string.dialog_01),
                getString(R.string.memo_033),
                dismissClickListener,
                restoreItemClickListener);
        mCustomDialog.show();
    }

    /**
     * Here delete comes first with its label, and cancel comes second.
     */
    public void menuDeleteItem() {
        mCustomDialog = new CustomDialog(TrashMemoActivity.this,
                getString(R.string.memo_021),
                getString(R.string.memo_022),
                getString(R.string.dialog_05),
                getString(R.string.dialog_01),
                deleteItemClickListener,
                dismissClickListener);
        mCustomDialog.show();
    }

    private View.OnClickListener restoreItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The memo is flagged as not trashed; it keeps its folder, tags and files. Its reminder
            // is re-armed, as a restore from the trash list does.
            Utils.restoreReminder(getApplicationContext(), mMemo);
            mMemo.setTrashed(0);
            Utils.db.updateMemo(mMemo);
            mCustomDialog.dismiss();
            Utils.showToast(TrashMemoActivity.this, getString(R.string.memo_069));
            isUpdateView = true;
            nfinish();
        }
    };

    private View.OnClickListener deleteItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Utils.deleteMemoFiles(mMemo); //메모첨부파일
            // The memo's attached files are removed first, then its database row; the memo is gone
            // for good, unlike restore.
            Utils.db.deleteMemo(mMemo);
            mCustomDialog.dismiss();
            Utils.showToast(TrashMemoActivity.this, getString(R.string.file_05));
            isUpdateView = true;
            nfinish();
        }
    };

    public View.OnClickListener dismissClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
        }
    };

    /**
     * Finds the editor again by tag, collects its photo paths and opens the full-screen viewer at
     * the photo whose file name matches: for paths ending in a.jpg and b.jpg and name "b.jpg", the
     * start index is 1. With no match it starts at 0; with no photos nothing opens.
     */
    public void photoItemClick(String name) {
        FindEditor();
        ArrayList<String> imagePath = editor.itemPhotoArray();
        if(!imagePath.isEmpty()){
            int initialPosition = 0;
            for(int i = 0; i < imagePath.size(); i++) {
                String path = imagePath.get(i);
                int at = path.lastIndexOf("/");
                if(path.substring(at+1).equals(name)){
                    initialPosition = i;
                    break;
                }
            }
            Intent intent = new Intent(this, PhotoFullScreenActivity.class);
            // The "trash" extra tells the photo viewer these photos belong to a trashed memo.
            intent.putExtra("trash", true);
            intent.putExtra("position", initialPosition);
            intent.putStringArrayListExtra("photoArray", imagePath);
            startActivity(intent);
            overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
            Utils.fullscreenMode = 1;
        }
    }

    private String monthDayFormat(String date) {
        return DateUtils.format6(date, "/");
    }

    private String infoDateFormat(String date) {
        return DateUtils.format2(date, ".", true, true, true);
    }

    public void ScrollToTop(ScrollView editor) {
        // Posted so the scroll runs after the page has been laid out; a scroll done at once could
        // be undone by that layout.
        editor.post(() -> editor.scrollTo(0, 0));
    }

    /**
     * Without a restore or delete, no result is set and the caller gets the default
     * RESULT_CANCELED.
     */
    private void nfinish() {
        if (isUpdateView) {
            Intent i = getIntent();
            i.putExtra("isUpdateView", isUpdateView);
            setResult(Activity.RESULT_OK, i);
        }
        finish();
    }

    private void backPressedCallback() {
        // Enabled from the start, this callback takes every back press, so back always goes
        // through backAction.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    /**
     * Back first closes an open drawer and only leaves the screen on the next press.
     */
    private void backAction() {
        if (isOpenDrawer()) infoNavDrawer.closeDrawer(infoNav);
        else nfinish();
    }

    private void FindViewRMemo(View v) {
        editor = v.findViewById(R.id.richEditor);
        date = v.findViewById(R.id.memo_action_01);
        favorite = v.findViewById(R.id.memo_action_02);
        tag = v.findViewById(R.id.memo_action_03);
        reminder = v.findViewById(R.id.memo_action_04);
        date_badge = v.findViewById(R.id.memo_date_badge);
        tag_badge = v.findViewById(R.id.memo_tag_badge);
        reminder_badge = v.findViewById(R.id.memo_reminder_badge);
        folder_icon = v.findViewById(R.id.memo_folder_icon);
        folder_name = v.findViewById(R.id.memo_folder_name);
        header_line = v.findViewById(R.id.memo_header_line);
    }

    /**
     * Tags each page view with its position, e.g. page 3's editor gets "3_editor", so
     * FindTagViewRMemo can find it inside the pager later.
     */
    private void SetTagViewRMemo(int pos) {
        editor.setTag(pos + "_editor");
        date.setTag(pos + "_date");
        favorite.setTag(pos + "_favorite");
        tag.setTag(pos + "_tag");
        reminder.setTag(pos + "_reminder");
        date_badge.setTag(pos + "_date_badge");
        tag_badge.setTag(pos + "_tag_badge");
        reminder_badge.setTag(pos + "_reminder_badge");
        folder_icon.setTag(pos + "_folder_icon");
        folder_name.setTag(pos + "_folder_name");
        header_line.setTag(pos + "_header_line");
    }

    /**
     * Resolves every view field for the adapter's current position; all tags must match the scheme
     * SetTagViewRMemo writes.
     */
    private void FindTagViewRMemo() {
        int pos = rAdapter.currentPosition();
        editor = rPager.findViewWithTag(pos + "_editor");
        date = rPager.findViewWithTag(pos + "_date");
        favorite = rPager.findViewWithTag(pos + "_favorite");
        tag = rPager.findViewWithTag(pos + "_tag");
        reminder = rPager.findViewWithTag(pos + "_reminder");
        date_badge = rPager.findViewWithTag(pos + "_date_badge");
        tag_badge = rPager.findViewWithTag(pos + "_tag_badge");
        reminder_badge = rPager.findViewWithTag(pos + "_reminder_badge");
        folder_icon = rPager.findViewWithTag(pos + "_folder_icon");
        folder_name = rPager.findViewWithTag(pos + "_folder_name");
        header_line = rPager.findViewWithTag(pos + "_header_line");
    }

    /**
     * Resolves only the editor, which is all photoItemClick needs.
     */
    private void FindEditor() {
        editor = rPager.findViewWithTag(rAdapter.currentPosition() + "_editor");
    }

    private void viewMemoAction() {
        rPager.setPagingEnabled(true);
        infoNavViewMode();
    }

    /**
     * Trashed memos are read-only, so the drawer's date, folder, reminder and tag rows are
     * disabled and their more indicators hidden.
     */
    private void infoNavViewMode() {
        findViewById(R.id.info_nav_date).setEnabled(false);
        findViewById(R.id.info_nav_folder).setEnabled(false);
        findViewById(R.id.info_nav_reminder).setEnabled(false);
        findViewById(R.id.info_nav_tag).setEnabled(false);
        findViewById(R.id.info_nav_more_01).setVisibility(View.INVISIBLE);
        findViewById(R.id.info_nav_more_02).setVisibility(View.INVISIBLE);
        findViewById(R.id.info_nav_more_03).setVisibility(View.INVISIBLE);
        findViewById(R.id.info_nav_more_04).setVisibility(View.INVISIBLE);
    }

    /**
     * Builds one page per memo in mMemoArray and, as its own page-change listener, keeps track of
     * the selected position.
     */
    public class rMemoAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        LayoutInflater mInflater;

        public rMemoAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return mMemoArray.size();
        }

        /**
         * Position of the selected page, written only by pageSelectedAction and read through
         * currentPosition.
         */
        int pos = 0;

        @Override
        public Object instantiateItem(ViewGroup container, final int pos) {
            // Inflated without a parent; the view is added to the pager container below.
            View view = mInflater.inflate(R.layout.memo_add_editor, null);

            FindViewRMemo(view);
            SetTagViewRMemo(pos);
            Memo memo = Utils.db.getMemo(mMemoArray.get(pos).getId());
            ViewMemo(memo);
            ScrollToTop(editor);
            // Runs once for the first page built when the pager starts at 0, then clears the flag
            // so later pages don't change the selection.
            if (is0pos) {
                pageSelectedAction(pos);
                is0pos = false;
            }
            // The page view itself is the key object, matched by identity in isViewFromObject.
            container.addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        public void onPageScrollStateChanged(int arg0) {

        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        public void onPageSelected(int pos) {
            pageSelectedAction(pos);
        }

        /**
         * Loads the selected memo from the database into mMemo and memoId, which restore, delete
         * and the info drawer act on, and paints the activity container in the memo's colour.
         */
        private void pageSelectedAction(int pos) {
            this.pos = pos;
            memoId = mMemoArray.get(pos).getId();
            mMemo = Utils.db.getMemo(memoId);
            // Unlike initBgColor there is no fallback here, so an empty colour name gives id 0 and
            // clears the container background.
            int bgColorId = getResources().getIdentifier(mMemo.getBgColor(), "color", getPackageName());
            container.setBackgroundResource(bgColorId);
        }

        private int currentPosition() {
            return pos;
        }

    }
}
