/*
 * Lists the memos that contain checklists for one of four tabs, with a bar and percentage showing
 * how many checklist items are finished across the whole list. onCreate finds the views, wires the
 * toolbar and builds the list, tabs and dashboard, and then registers back handling. Choosing a
 * tab saves its index and calls UpdateGroupTodo, which reloads from Utils.db, swaps the adapter
 * data, toggles the empty view and redraws the dashboard. Tapping a row opens MemoAddActivity for
 * result; an OK result reloads the current tab and sets isUpdateView, and backAction then reports
 * that flag to this activity's own caller.
 */
package com.peldalor.group;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.lib.errorview.ErrorView;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.peldalor.lib.zzhorizontalprogressbar.ZzHorizontalProgressBar;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

import java.util.ArrayList;

public class GroupTodoActivity extends BaseActivity {

    private ErrorView groupEmpty;
    private RecyclerView groupList;
    private ArrayList<Memo> groupArray = new ArrayList<>();
    private GroupTodoAdapter groupAdapter;
    private ZzHorizontalProgressBar progressBar;
    private TextView percent;
    CommonTabLayout tabLayout;
    /**
     * Set only after an edit screen returns OK; backAction reads it to decide whether to return a
     * result.
     */
    private boolean isUpdateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_todo);
        // Must run before initUI, which uses groupList, groupEmpty, progressBar and percent
        // straight away.
        findViews();
        initToolbar();
        initUI();
        backPressedCallback();
    }

    private void findViews(){
        groupList = findViewById(R.id.groupList);
        groupEmpty = findViewById(R.id.group_empty);
        progressBar = findViewById(R.id.group_progressbar);
        percent = findViewById(R.id.group_percent);
    }

    private void initToolbar(){
        findViewById(R.id.group_image).setOnClickListener(view -> backAction());
    }

    private void initUI(){
        // The same key is written in onTabSelect, so the last chosen tab is restored on the next
        // launch; the default is the first tab.
        int tabNo = Utils.prefs.getInt("todo_tabNo", 0);
        groupList.setHasFixedSize(true);
        groupList.setLayoutManager(new LinearLayoutManager(GroupTodoActivity.this));
        // The adapter keeps this same list object, so the activity and the adapter share one list
        // until swapData replaces it.
        groupArray = setGroupArray(tabNo);
        groupAdapter = new GroupTodoAdapter(GroupTodoActivity.this, groupArray);
        groupList.setAdapter(groupAdapter);
        emptyGroup();
        tabLayout = findViewById(R.id.todo_tab);
        String[] mTitles = {getString(R.string.time_23), getString(R.string.time_24), getString(R.string.time_25), getString(R.string.ss_004)};
        ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
        for (String mTitle : mTitles) {
            tabEntities.add(new TabEntity(mTitle, 0, 0));
        }
        tabLayout.setTabData(tabEntities);
        // There are four titles, so a saved index is expected to be in the range 0 to 3.
        tabLayout.setCurrentTab(tabNo);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // The index is saved before the reload, so leaving during the reload still keeps
                // the new tab.
                Utils.savePrefs("todo_tabNo", position);
                UpdateGroupTodo(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        setDashboard(groupArray);
    }

    private void emptyGroup(){
        boolean isEmpty = groupArray.isEmpty();
        groupEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        groupList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private ArrayList<Memo> setGroupArray(int tabNo){
        // The tab index is passed straight through; the second argument is 0 for every tab.
        return Utils.db.getAllMemoCheckbox(tabNo, 0);
    }

    public void UpdateGroupTodo(int tabNo){
        // The field must be replaced before emptyGroup and setDashboard run, because both read
        // groupArray rather than the adapter's list.
        groupArray = setGroupArray(tabNo);
        groupAdapter.swapData(groupArray);
        Utils.playLayoutAnimation(GroupTodoActivity.this, groupList, 1);
        emptyGroup();
        setDashboard(groupArray);
    }

    public void GroupTodoItemClick(ArrayList<Memo> mMemoArray, int position) {
        // The list goes through the shared static field while the row index goes in the extras.
        // The receiver gets both the list and an index into it. Request code 100 must match the
        // check in onActivityResult.
        Utils.mMemoArray = mMemoArray;
        Intent intent = new Intent(GroupTodoActivity.this, MemoAddActivity.class);
        intent.putExtra("memo_mode", 1);
        intent.putExtra("position", position);
        Utils.callActivityForResult(GroupTodoActivity.this, intent, 100, R.anim.n_fade_in);
    }

    private void setDashboard(ArrayList<Memo> memoArray){
        int[] progress = checkListProgress(memoArray);
        int finish = progress[0];
        int unfinish = progress[1];
        int size = finish + unfinish;
        // Dividing as double avoids integer division, and the cast truncates. For example, 3
        // finished and 1 unfinished gives 3/4*100 = 75, and 2 of 3 gives 66. An empty total gives
        // 0 instead of dividing by zero.
        int pro = size != 0 ? (int)((double) finish/size*100) : 0;

        // Given a single value, ObjectAnimator starts from the bar's current progress, so the bar
        // slides from the previous percentage to the new one in 250 ms.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", pro);
        animation.setDuration(250);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();

        percent.setText(pro + "%");
    }

    // Counts checked and unchecked checklist items across all memos
    public int[] checkListProgress(ArrayList<Memo> memoArray){
        int finish = 0;
        int unfinish = 0;
        for (Memo memo : memoArray) {
            String html = memo.getHtml();
            // Splits the memo HTML on one marker and counts only the pieces that begin with a
            // second marker. Other pieces add nothing. A memo whose getHtml returns null makes
            // split throw.
            String[] sp = html.split("\u3014\u2235\u3015");
            for (String text : sp) {
                if (text.startsWith("\u3014che\u3015")) {
                    int index = -1;
                    // Each search restarts one character after the last hit, so every occurrence
                    // of the marker-plus-space is counted, including those that sit next to each
                    // other.
                    while ((index = text.indexOf("\u3014v\u3015 ", index + 1)) >= 0) {
                        finish++;
                    }
                    // The index is reset so the second scan starts again from the beginning of the
                    // same piece.
                    index = -1;
                    while ((index = text.indexOf("\u3014 \u3015 ", index + 1)) >= 0) {
                        unfinish++;
                    }
                }
            }
        }
        return new int[]{finish, unfinish};
    }

    private SpannableString progressSpannableText(int progress) {
        String str = getString(R.string.todo_033);
        String s = progress + "% " + str;
        SpannableString ss = new SpannableString(s);
        int position = s.indexOf(str);
        float size = 0.6f;
        // Only the label after the number is drawn at 60% size. For example, in "40% label" the
        // "label" part is smaller than "40%".
        ss.setSpan(new RelativeSizeSpan(size), position, ss.length(), 0);
        return ss;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that has no Intent data is ignored, even when it is RESULT_OK.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            UpdateGroupTodo(tabLayout.getCurrentTab());
            isUpdateView = true;
        }
    }

    private void backPressedCallback(){
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        // When no edit has happened, finish runs without setResult, so the caller receives the
        // Activity default of RESULT_CANCELED.
        if (isUpdateView){
            Intent intent = getIntent();
            intent.putExtra("isUpdateView", isUpdateView);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * A non-static inner class; here both icon ids are always passed as 0, so the tabs show only
     * titles.
     */
    public class TabEntity implements CustomTabEntity {
        public String title;
        public int selectedIcon;
        public int unSelectedIcon;
        public TabEntity(String title, int selectedIcon, int unSelectedIcon) {
            this.title = title;
            this.selectedIcon = selectedIcon;
            this.unSelectedIcon = unSelectedIcon;
        }

        @Override
        public String getTabTitle() {
            return title;
        }

        @Override
        public int getTabSelectedIcon() {
            return selectedIcon;
        }

        @Override
        public int getTabUnselectedIcon() {
            return unSelectedIcon;
        }
    }
}
