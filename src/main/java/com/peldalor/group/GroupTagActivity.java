/*
 * Shows memos filtered by tags picked from a tag strip, joined by AND or OR, and lets the user
 * select memos to pin, unpin or delete. Selected tag names and colors come in by intent and are
 * kept in two parallel lists. Each tag tap updates those lists and calls UpdateGroupTag, which
 * re-queries groupArray, swaps the adapter data, switches the empty view and refreshes the title
 * count. Selection mode recolors the app bar and shows a second toolbar; its actions confirm
 * through CustomDialog listeners that write to the database. isUpdateView records any change so
 * finishing returns RESULT_OK.
 */
package com.peldalor.group;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.peldalor.dialog.CustomDialog;
import com.peldalor.lib.errorview.ErrorView;
import com.peldalor.lib.tagview.TagContainerLayout;
import com.peldalor.lib.tagview.TagView;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.sqlite.table.Tag;
import com.peldalor.utils.Utils;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupTagActivity extends BaseActivity {

    //UI
    private AppBarLayout appbar;
    private TextView t_title;
    private ImageView t_sortBy;
    private TextView t_andOr;
    private PinnedHeaderGroupView groupList;
    private GroupListAdapter groupAdapter;
    /**
     * Replaced by a new list from the database on every reload; the adapter gets each new list
     * through swapData.
     */
    private ArrayList<Memo> groupArray = new ArrayList<>();
    private ErrorView group_empty;
    //selection
    private RelativeLayout s_toolbar;
    private TextView s_title;
    private ImageView s_all;
    //tags
    private TagContainerLayout tagContainer;
    /**
     * Parallel to colors: the color at index i belongs to the tag at index i, and tag taps add or
     * remove at the same index in both.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private ArrayList<String> colors = new ArrayList<>();
    private TagView tagView;
    //dialog
    private CustomDialog mCustomDialog;
    /**
     * Set after a pin change, a delete or an edited memo result; backAction reads it to decide
     * whether to report RESULT_OK.
     */
    private boolean isUpdateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_list_activity);
        // Order matters: receivedIntent must fill tags before initUI highlights and queries, and
        // initToolbar must find t_sortBy and t_andOr before setGroupArray reads their selected
        // state.
        findViews();
        receivedIntent();
        initToolbar();
        initUI();
        backPressedCallback();
    }

    private void findViews() {
        tagContainer = findViewById(R.id.tag_container);
        groupList = findViewById(R.id.groupList);
        group_empty = findViewById(R.id.group_empty);
    }

    private void receivedIntent() {
        Intent intent = getIntent();
        // Both lists replace the empty defaults, so the caller is expected to pass them with
        // matching lengths.
        tags = intent.getStringArrayListExtra("tags");
        colors = intent.getStringArrayListExtra("colors");
    }

    private void initToolbar() {
        appbar = findViewById(R.id.tag_appbar);

        t_title = findViewById(R.id.group_title);
        t_sortBy = findViewById(R.id.group_sortby);
        t_andOr = findViewById(R.id.tag_andOr);
        ImageView t_image = findViewById(R.id.group_image);
        ImageView t_selection = findViewById(R.id.group_selection);
        FrameLayout andOr = findViewById(R.id.tag_andOr_frame);

        t_image.setImageResource(R.drawable.ic_nav_tag);
        t_image.setOnClickListener(v -> backAction());

        // Passing -1 enters selection mode with nothing toggled; setSelectedItemToggle only shows
        // a count of 0 for that value.
        t_selection.setOnClickListener(v -> GroupTagItemLongClick(-1));

        t_sortBy.setOnClickListener(v -> {
            // The sort order lives only in this view's selected state and is not saved, so it
            // resets each time the screen opens.
            t_sortBy.setSelected(!t_sortBy.isSelected());
            UpdateGroupTag();
        });

        // Restores the operator from the "tagOperator" preference, where true means OR and false
        // means AND, so the label and the first query agree.
        t_andOr.setSelected(Utils.prefs.getBoolean("tagOperator", false));
        t_andOr.setText(t_andOr.isSelected()? "OR" : "AND");
        andOr.setOnClickListener(v -> {
            t_andOr.setSelected(!t_andOr.isSelected());
            t_andOr.setText(t_andOr.isSelected()? "OR" : "AND");
            Utils.savePrefs("tagOperator", t_andOr.isSelected());
            UpdateGroupTag();
        });

        //selection
        s_toolbar = findViewById(R.id.selection_toolbar);
        s_title = findViewById(R.id.selection_title);
        s_all = findViewById(R.id.selection_01);
        ImageView s_pinned = findViewById(R.id.selection_02);
        ImageView s_delete = findViewById(R.id.selection_06);
        s_all.setImageResource(R.drawable.ic_selection_all_s);
        s_pinned.setImageResource(R.drawable.ic_selection_pin);
        s_delete.setImageResource(R.drawable.ic_selection_delete_2);
        // Hides the three unused slots so the selection toolbar shows only select-all, pin and
        // delete.
        findViewById(R.id.selection_03).setVisibility(View.GONE);
        findViewById(R.id.selection_04).setVisibility(View.GONE);
        findViewById(R.id.selection_05).setVisibility(View.GONE);
    }

    private void initUI() {
        initTagList();
        initSelectedTagView();
        groupList.setHasFixedSize(true);
        groupList.setLayoutManager(new LinearLayoutManager(this));
        // Must run before the adapter is built, because the adapter is handed groupArray.
        setGroupArray();
        groupAdapter = new GroupListAdapter(this, Glide.with(this), groupArray, 1);
        groupList.setPinnedHeaderInterface(groupAdapter);
        groupList.setAdapter(groupAdapter);
        Utils.playLayoutAnimation(this, groupList, 1);
        emptyGroup();
        t_title.setText(String.format(getString(R.string.memo_100), groupArray.size()));
    }

    private void initTagList() {
        setTagList();

        // A tapped tag that is already selected gets the unselected look back and is removed from
        // both lists at its shared index; otherwise it turns white with primary text and is
        // appended. Example: tags [a, b] and colors [c1, c2]; tapping b removes index 1, leaving
        // [a] and [c1]. The list is then re-queried.
        tagContainer.setOnTagClickListener((position, text, extra) -> {
            tagView = tagContainer.getTagView(position);
            if(tags.contains(tagView.getText())) {
                tagView.setTagColorInvalidate(
                        Color.parseColor("#" + Utils._BG_ALPHA_60 + tagView.getTagColor()),
                        Color.parseColor("#" + Utils._LIGHT),
                        Color.parseColor("#" + Utils._LIGHT));
                int index = tags.indexOf(tagView.getText());
                tags.remove(index);
                colors.remove(index);
            } else {
                tagView.setTagColorInvalidate(
                        Color.parseColor("#" + Utils._WHITE),
                        Color.parseColor("#" + Utils._WHITE),
                        Color.parseColor("#" + Utils._PRIMARY));
                tags.add(tagView.getText());
                colors.add(tagView.getTagColor());
            }

            UpdateGroupTag();
        });
    }

    private void setTagList() {
        // With no tags in the database the container is left empty, so there is nothing to tap.
        ArrayList<Tag> tag = Utils.db.getAllTagPos();
        if(!tag.isEmpty()) {
            List<String> tags = new ArrayList<>();
            for(Tag t : tag) {
                tags.add(t.getName());
            }
            List<int[]> colors = new ArrayList<>();
            for(Tag c : tag) {
                String color = c.getColor();
                // Each entry holds the same three colors, in the same order, that
                // setTagColorInvalidate gets for an unselected tag: the tag color with the 60
                // alpha prefix, then two light colors.
                colors.add(new int[] {
                        Color.parseColor("#" + Utils._BG_ALPHA_60 + color),
                        Color.parseColor("#" + Utils._LIGHT),
                        Color.parseColor("#" + Utils._LIGHT)
                });
            }

            tagContainer.setTags(tags, colors);
        }
    }

    private void initSelectedTagView() {
        // Runs after setTagList so the container already has children; only tags present both here
        // and in the intent are highlighted, while any intent tag missing from the container still
        // filters the query.
        for(View child : tagContainer.getChildViews()) {
            TagView tagView = (TagView) child;
            if(tags.contains(tagView.getText())) {
                tagView.setTagColorInvalidate(
                        Color.parseColor("#" + Utils._WHITE),
                        Color.parseColor("#" + Utils._WHITE),
                        Color.parseColor("#" + Utils._PRIMARY));
            }
        }
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    private String getTagOperator() {
        // Returned with surrounding spaces and passed unchanged to fetchAllMemoByTags.
        return t_andOr.isSelected()? " OR " : " AND ";
    }

    private void setGroupArray() {
        // No selected tags means no filter: every memo from getAllMemoTag is listed, still in the
        // chosen sort order.
        if(tags.isEmpty()) {
            groupArray = Utils.db.getAllMemoTag(t_sortBy.isSelected());
        } else {
            groupArray = Utils.db.fetchAllMemoByTags(tags, getTagOperator(), t_sortBy.isSelected());
        }
    }

    /**
     * Called from tag taps, both toolbar toggles, the pin listener and the editor result, and
     * needs groupAdapter, so it must not run before initUI.
     */
    public void UpdateGroupTag() {
        setGroupArray();
        groupAdapter.swapData(groupArray);
        emptyGroup();
        t_title.setText(String.format(getString(R.string.memo_100), groupArray.size()));
    }

    private void emptyGroup() {
        boolean empty = groupArray.isEmpty();
        group_empty.setVisibility(empty ? View.VISIBLE : View.GONE);
        groupList.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Outside selection mode, hands the whole list over through the static Utils.mMemoArray and
     * opens the editor in mode 1 at the tapped position; request code 100 is matched in
     * onActivityResult. In selection mode a tap only toggles the item.
     */
    public void GroupTagItemClick(ArrayList<Memo> mMemoArray, int position) {
        if(!groupAdapter.isSelection()) {
            Utils.mMemoArray = mMemoArray;
            Intent intent = new Intent(this, MemoAddActivity.class);
            intent.putExtra("memo_mode", 1);
            intent.putExtra("position", position);
            Utils.callActivityForResult(this, intent, 100, R.anim.n_fade_in);
        } else {
            setSelectedItemToggle(position);
        }
    }

    public void GroupTagItemLongClick(int position) {
        // An empty list never opens selection mode, so the toolbar cannot appear with nothing to
        // select.
        if(groupAdapter.getItemCount() == 0) return;

        if(!groupAdapter.isSelection()) {
            setSelection();
            setSelectedItemToggle(position);
        } else {
            setSelectedItemToggle(position);
        }
    }

    private void setSelectedItemToggle(int position) {
        if(position == -1) {
            s_title.setText(String.format(getString(R.string.todo_043), 0));
            return ;
        }

        groupAdapter.toggleSelection(position);

        int select = groupAdapter.getSelectedCount();
        int count = groupAdapter.getItemCount();

        // Deselecting the last item leaves selection mode.
        if(select > 0) {
            s_title.setText(String.format(getString(R.string.todo_043), select));
        } else {
            unSelection();
        }

        // The select-all icon is highlighted only when every item is selected, e.g. 3 of 3
        // selected sets it, 2 of 3 clears it.
        if (count != select) s_all.setSelected(false);
        else s_all.setSelected(true);
    }

    private void setSelection() {
        selectionToolbar();
        groupAdapter.setSelection(true);
    }

    private void selectionToolbar() {
        Utils.fadeInAnimation(s_toolbar);
        Utils.playTransitionColorAnimation(
                appbar,
                ContextCompat.getColor(this, R.color.primary_background),
                ContextCompat.getColor(this, R.color.color_selection));
        Utils.transitionAnimation(
                this,
                ContextCompat.getColor(this, R.color.primary_background),
                ContextCompat.getColor(this, R.color.color_selection));
    }

    private void unSelection() {
        unSelectionToolbar();
        groupAdapter.unSelectionItemChanged();
    }

    private void unSelectionToolbar() {
        Utils.fadeOutAnimation(s_toolbar);
        Utils.playTransitionColorAnimation(
                appbar,
                ContextCompat.getColor(this, R.color.color_selection),
                ContextCompat.getColor(this, R.color.primary_background));
        Utils.transitionAnimation(
                this,
                ContextCompat.getColor(this, R.color.color_selection),
                ContextCompat.getColor(this, R.color.primary_background));
    }

    public void selectedItemClick(View v) {
        // Drops taps that come too soon after the last one, so a double tap cannot open two
        // dialogs.
        if(!Utils.clickInterval())  return;

        switch (v.getId()) {
            case R.id.selection_close:
                unSelection();
                break;
            case R.id.selection_01:
                int select = groupAdapter.getSelectedCount();
                int count = groupAdapter.getItemCount();
                // When everything is already selected, select-all acts as a toggle and leaves
                // selection mode instead.
                if(count == select) {
                    v.setSelected(false);
                    unSelection();
                } else {
                    v.setSelected(true);
                    groupAdapter.allSelection(true);
                    s_title.setText(String.format(getString(R.string.todo_043), groupAdapter.getSelectedCount()));
                }
                break;
            case R.id.selection_02:
                // This scan only picks the dialog wording; SelectedPinnedClickListener scans the
                // selection again with the same rule. Example: two pinned and one unpinned memo
                // selected give a non-empty list, so the pin wording is shown.
                select = groupAdapter.getSelectedCount();
                if(select > 0) {
                    ArrayList<Memo> arr = new ArrayList<>();
                    SparseBooleanArray selected = groupAdapter.getSelectedIds();
                    for (int i = 0; i < selected.size(); i++) {
                        if (selected.valueAt(i)) {
                            Memo selectedItem = groupAdapter.getItem(selected.keyAt(i));
                            if(selectedItem.getPinned() == 0) {
                                arr.add(selectedItem);
                            }
                        }
                    }

                    // pin when any selected memo is unpinned, otherwise unpin all
                    boolean pinned = !arr.isEmpty();
                    // Cancel comes first and confirm second here, the reverse of the delete
                    // dialogs below.
                    mCustomDialog = new CustomDialog(this,
                            getString(pinned ? R.string.memo_128 : R.string.memo_130),
                            getString(pinned ? R.string.memo_129 : R.string.memo_131),
                            getString(R.string.dialog_01),
                            getString(R.string.dialog_03),
                            dismissClickListener,
                            SelectedPinnedClickListener);
                    // Selection mode ends on any dismissal, whether confirmed or cancelled,
                    // including the dismiss that the confirm listeners call.
                    mCustomDialog.setOnDismissListener(dialog -> unSelection());
                    mCustomDialog.show();
                }
                break;
            case R.id.selection_06:
                select = groupAdapter.getSelectedCount();
                if(select > 0) {
                    // The "note_delete" preference picks permanent deletion when true and moving
                    // to trash when false; the wording follows, and the count is formatted with
                    // Locale.US.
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
                                String.format(Locale.US, getString(R.string.memo_079), select),
                                getString(R.string.memo_025),
                                getString(R.string.dialog_01),
                                SelectedDeleteClickListener,
                                dismissClickListener);
                    }
                    mCustomDialog.setOnDismissListener(dialog -> unSelection());
                    mCustomDialog.show();
                }

                break;
        }
    }

    /**
     * Splits the selection into unpinned and pinned memos; if any are unpinned only those are
     * pinned, else every selected memo is unpinned. Each memo is written one by one before the
     * list is reloaded.
     */
    private View.OnClickListener SelectedPinnedClickListener = v -> {
        ArrayList<Memo> arr = new ArrayList<>();
        ArrayList<Memo> pinned = new ArrayList<>();
        SparseBooleanArray selected = groupAdapter.getSelectedIds();
        for (int i = 0; i < selected.size(); i++) {
            if (selected.valueAt(i)) {
                Memo selectedItem = groupAdapter.getItem(selected.keyAt(i));
                if(selectedItem.getPinned() == 0) {
                    arr.add(selectedItem);
                } else {
                    pinned.add(selectedItem);
                }
            }
        }

        if(arr.isEmpty()) {
            for (Memo memo : pinned) {
                memo.setPinned(0);
                Utils.db.updateMemo(memo);
            }
        } else {
            for (Memo memo : arr) {
                memo.setPinned(1);
                Utils.db.updateMemo(memo);
            }
        }

        UpdateGroupTag();

        // Dismissing fires the dialog's dismiss listener, which also ends selection mode.
        mCustomDialog.dismiss();
        isUpdateView = true;
    };

    private View.OnClickListener SelectedDeleteClickListener = v -> {
        boolean trash = Utils.prefs.getBoolean("note_delete", false);
        ArrayList<Memo> arr = new ArrayList<>();

        // The count is taken before removal so the toast reports how many were affected.
        int select = groupAdapter.getSelectedCount();
        SparseBooleanArray selected = groupAdapter.getSelectedIds();
        // Gathers the selected memos from the highest key down to the lowest.
        for (int i = selected.size() - 1; i >= 0; i--) {
            if (selected.valueAt(i)) {
                arr.add(groupAdapter.getItem(selected.keyAt(i)));
            }
        }

        for(Memo memo : arr) {
            // Reminders are cancelled in both branches, so trashed memos stop firing as well as
            // deleted ones.
            Utils.cancelReminder(getApplicationContext(), memo);
            // Permanent deletion also removes the memo's files; otherwise the memo is only marked
            // trashed and kept.
            if(trash) {
                Utils.deleteMemoFiles(memo);
                Utils.db.deleteMemo(memo);
            } else {
                memo.setTrashed(1);
                Utils.db.updateMemo(memo);
            }
        }

        // The adapter drops the selected rows itself here instead of the list being re-queried.
        groupAdapter.selectedItemRemoved();

        emptyGroup();
        t_title.setText(String.format(getString(R.string.memo_100), groupArray.size()));
        mCustomDialog.dismiss();

        // The toast text matches the path taken: deleted for permanent removal, trashed otherwise.
        if(trash) {
            Utils.showToast(this, String.format(Locale.US, getString(R.string.todo_046), select));
        } else {
            Utils.showToast(this, String.format(Locale.US, getString(R.string.memo_080), select));
        }

        isUpdateView = true;
    };

    private View.OnClickListener dismissClickListener = v -> mCustomDialog.dismiss();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the editor started with request code 100 returns RESULT_OK with data;
        // a cancel or missing data leaves the list as is.
        if(requestCode == 100) {
            if(resultCode == RESULT_OK) {
                if(data != null) {
                    UpdateGroupTag();
                    isUpdateView = true;
                }
            }
        }
    }

    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        // Back first leaves selection mode; only a second back finishes, returning the original
        // intent with RESULT_OK when something changed.
        if(groupAdapter.isSelection()) {
            unSelection();
        } else {
            if(isUpdateView) setResult(RESULT_OK, getIntent());

            finish();
        }
    }
}
