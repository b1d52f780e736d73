/*
 * Shows the memos returned by the secret-memo queries on `Utils.db` in a pinned-header list, and
 * lets the user filter them by tag or by folder, reverse the sort, search as they type, and act on
 * a multi-selection. Filter state lives in `tags`, `tagOperator`, `folderIDs` and the selected
 * state of the sort, tag and folder buttons. `setSecretArray` or `setSearchArray` turns that state
 * into a new `groupArray`, and `swapData` then pushes it to the adapter and switches the empty
 * view. Long-pressing enters selection mode, where a second toolbar writes changes through
 * `Utils.db` for the adapter's selected ids. Changes are collected in the `isUpdate*` flags and
 * returned to the caller when the screen closes. `onResume` and `Utils.lockState2` decide when
 * `LoginActivity` is shown again.
 */
package com.peldalor.secret;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.peldalor.dialog.ColorPickerDialog;
import com.peldalor.dialog.CustomDialog;
import com.peldalor.dialog.RadioDialog;
import com.peldalor.dialog.sfolderdialog.SFolderDialog;
import com.peldalor.group.PinnedHeaderGroupView;
import com.peldalor.lib.errorview.ErrorView;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.LoginActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class GroupSecretActivity extends BaseActivity {

    private GroupSecretAdapter groupAdapter;
    private ErrorView group_empty;
    /**
     * Holds the list currently shown; the query methods replace this reference, and the adapter
     * only sees the new list once `swapData` runs.
     */
    private ArrayList<Memo> groupArray = new ArrayList<>();
    private PinnedHeaderGroupView groupList;

    private RelativeLayout s_toolbar, search_toolbar;
    private TextView s_title;
    private ImageView s_all;
    private EditText s_input;

    private ImageView t_sortBy, t_folder, t_tag, t_search;
    private TextView t_folder_count, t_tag_count;
    private CustomDialog mCustomDialog;
    private SFolderDialog sDialog;
    private RadioDialog mRadioDialog;

    /**
     * Set when memos change here or when the editor reports a change; `backAction` returns them to
     * the caller only if at least one is true.
     */
    private boolean isUpdateView, isUpdateFolder, isUpdateTag;

    /**
     * Tag filter chosen in `DialogSecretTag`; its contents are replaced in place and it is passed
     * back to the dialog to preselect tags.
     */
    ArrayList<String> tags = new ArrayList<>();
    /**
     * Joins tags in the tag queries; it starts as `" AND "` and is replaced by the dialog's
     * choice.
     */
    String tagOperator = " AND ";
    /**
     * Folder filter; unlike `tags`, the whole list is swapped for the dialog's result.
     */
    private ArrayList<Integer> folderIDs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_secret);
        // `findViews` and `initToolbar` must run before `initUI`, which uses `groupList` and reads
        // `t_sortBy`'s selected state for the first query.
        findViews();
        initToolbar();
        initUI();
        backPressedCallback();
    }

    private void findViews() {
        groupList = findViewById(R.id.groupList);
        group_empty = findViewById(R.id.group_empty);
    }

    private void initToolbar() {
        s_toolbar = findViewById(R.id.selection_toolbar);
        s_title = findViewById(R.id.selection_title);
        s_all = findViewById(R.id.selection_01);
        ImageView sClose = findViewById(R.id.selection_close);
        ImageView s_02 = findViewById(R.id.selection_02);
        ImageView s_03 = findViewById(R.id.selection_03);
        ImageView s_04 = findViewById(R.id.selection_04);
        ImageView s_05 = findViewById(R.id.selection_05);
        ImageView s_06 = findViewById(R.id.selection_06);

        // Selection toolbar slots 01 to 06 get their icons here; `selectedItemClick` switches on
        // these same view ids.
        s_all.setImageResource(R.drawable.ic_selection_all_s);
        s_02.setImageResource(R.drawable.ic_selection_folder);
        s_06.setImageResource(R.drawable.ic_selection_delete_2);

        s_03.setImageResource(R.drawable.ic_selection_bgcolor);
        s_04.setImageResource(R.drawable.ic_selection_pin);
        s_05.setImageResource(R.drawable.ic_selection_secret2);

        s_toolbar.setPadding(Utils.dp2px(12.0f), 0, Utils.dp2px(10.0f), 0);
        // Tapping the count title leaves selection mode, because the close button below is hidden.
        s_title.setOnClickListener(v -> unSelection());
        sClose.setVisibility(View.GONE);

        search_toolbar = findViewById(R.id.search_toolbar);
        s_input = findViewById(R.id.search_input);
        ImageView sClose1 = findViewById(R.id.search_close);
        ImageView sCancel = findViewById(R.id.search_cancel);

        // Each edit reruns the search query; see `onTextChanged`.
        s_input.addTextChangedListener(new AutoTextChangedListener(this));
        s_input.setHint(getString(R.string.memo_115));

        sClose1.setOnClickListener(v -> backAction());
        sCancel.setOnClickListener(v -> {
            // Only non-blank text is cleared; setting `""` fires the watcher, which reloads the
            // list with an empty search.
            if (!TextUtils.isEmpty(s_input.getText().toString().trim())) {
                s_input.setText("");
                Utils.playLayoutAnimation(this, groupList, 1);
            }
        });
        search_toolbar.setVisibility(View.GONE);

        ImageView t_group = findViewById(R.id.group_image);
        ImageView t_selection = findViewById(R.id.group_selection);
        t_sortBy = findViewById(R.id.group_sortby);
        t_folder = findViewById(R.id.group_folder);
        t_folder_count = findViewById(R.id.group_folder_count);
        t_tag = findViewById(R.id.group_tag);
        t_tag_count = findViewById(R.id.group_tag_count);
        t_search = findViewById(R.id.group_search);

        t_group.setOnClickListener(v -> backAction());
        t_selection.setOnClickListener(v -> {
            if (groupArray.isEmpty())
                return;
            // Passing -1 enters selection mode without toggling any item, so the title shows 0.
            GroupSecretItemLongClick(-1);
        });
        t_sortBy.setOnClickListener(v -> {
            if (groupArray.isEmpty())
                return;
            // The sort direction is stored only as this button's selected state, which every query
            // reads.
            t_sortBy.setSelected(!t_sortBy.isSelected());
            setSecretArray();
            swapData();
        });
        t_tag.setOnClickListener(v -> {
            // The tag, folder and search dialogs open only when at least one secret memo exists.
            if (Utils.db.getAllMemoSecretCount() > 0) {
                DialogSecretTag mDialog = new DialogSecretTag(this, tags);
                mDialog.setOnDismissListener(dialog -> {
                    if (mDialog.isOK()) {
                        tags.clear();
                        tags.addAll(mDialog.selectedTags());
                        tagOperator = mDialog.getTagOperator();
                        // Must come before `setSecretArray`, which chooses the query from the tag
                        // button's selected state that `UpdateTagToolbar` sets.
                        UpdateTagToolbar();
                        setSecretArray();
                        swapData();
                    }
                });
                mDialog.show();
            }
        });
        t_folder.setOnClickListener(v -> {
            if (Utils.db.getAllMemoSecretCount() > 0) {
                DialogSecretFolder mDialog = new DialogSecretFolder(this, folderIDs);
                mDialog.setOnDismissListener(dialog -> {
                    if (mDialog.isOK()) {
                        // `UpdateFolderToolbar` selects the folder button, which `setSecretArray`
                        // then reads to run the folder query.
                        folderIDs = mDialog.getFolderIDs();
                        UpdateFolderToolbar();
                        setSecretArray();
                        swapData();
                    }
                });
                mDialog.show();
            }
        });
        t_search.setOnClickListener(v -> {
            if (Utils.db.getAllMemoSecretCount() > 0) {
                Utils.fadeInAnimation(search_toolbar);
                s_input.requestFocus();
            }
        });
    }

    private void initUI() {
        groupList.setHasFixedSize(true);
        groupList.setLayoutManager(new LinearLayoutManager(this));
        // No tag or folder filter is active yet, so the first load is the full secret list.
        groupArray = Utils.db.getAllMemoSecret(t_sortBy.isSelected());
        groupAdapter = new GroupSecretAdapter(this, Glide.with(this), groupArray);
        // The adapter supplies both the rows and the pinned headers.
        groupList.setPinnedHeaderInterface(groupAdapter);
        groupList.setAdapter(groupAdapter);
        Utils.playLayoutAnimation(this, groupList, 1);
        emptyGroup();
    }

    private void emptyGroup() {
        // An empty `groupArray` shows the empty view in place of the list.
        boolean mBoolean = groupArray.isEmpty();
        group_empty.setVisibility(mBoolean ? View.VISIBLE : View.GONE);
        groupList.setVisibility(mBoolean ? View.GONE : View.VISIBLE);
    }

    /**
     * The tag filter is checked first, then the folder filter. Because `UpdateTagToolbar` and
     * `UpdateFolderToolbar` each deselect the other button, at most one filter applies. For
     * example, tags `["a"]` with a selected tag button runs the tag query and ignores `folderIDs`.
     */
    public void setSecretArray() {
        if (t_tag.isSelected()) {
            groupArray = Utils.db.fetchAllMemoSecretByTags(tags, tagOperator, t_sortBy.isSelected());
        } else if (t_folder.isSelected()) {
            groupArray = Utils.db.fetchAllMemoSecretByFolders(folderIDs, t_sortBy.isSelected());
        } else {
            groupArray = Utils.db.getAllMemoSecret(t_sortBy.isSelected());
        }
    }

    /**
     * Follows the same filter precedence as `setSecretArray`, adding the search text to each
     * query.
     */
    public void setSearchArray(String input) {
        if (t_tag.isSelected()) {
            groupArray = Utils.db.SearchMemoSecretByTags(input, tags, tagOperator, t_sortBy.isSelected());
        } else if (t_folder.isSelected()) {
            groupArray = Utils.db.SearchMemoSecretByFolders(input, folderIDs, t_sortBy.isSelected());
        } else {
            groupArray = Utils.db.SearchMemoSecretByContents(input, t_sortBy.isSelected());
        }
    }

    /**
     * Call this after `setSecretArray` or `setSearchArray`; those methods only reassign
     * `groupArray`.
     */
    public void swapData() {
        groupAdapter.swapData(groupArray);
        emptyGroup();
    }

    public class AutoTextChangedListener implements TextWatcher {
        Context c;

        public AutoTextChangedListener(Context context) {
            c = context;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Reads the field and not `s`, and trims it, so `"  ab "` both searches and goes
                // to the adapter as `"ab"`.
                String mString = s_input.getText().toString().trim();
                // The adapter gets the same trimmed text before the list is reloaded.
                groupAdapter.setInput(mString);
                setSearchArray(mString);
                swapData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Choosing tags turns off the folder filter button but leaves `folderIDs` unchanged, so that
     * dialog still preselects them. The badge shows the tag count; for example, two tags show "2".
     */
    public void UpdateTagToolbar() {
        t_folder.setSelected(false);
        t_folder_count.setVisibility(View.GONE);

        if (tags.isEmpty()) {
            t_tag.setSelected(false);
            t_tag_count.setVisibility(View.GONE);
        } else {
            t_tag.setSelected(true);
            t_tag_count.setText(String.valueOf(tags.size()));
            t_tag_count.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors `UpdateTagToolbar`: it turns off the tag filter button but keeps `tags`, and the
     * badge shows the number of folders.
     */
    public void UpdateFolderToolbar() {
        t_tag.setSelected(false);
        t_tag_count.setVisibility(View.GONE);

        if (folderIDs.isEmpty()) {
            t_folder.setSelected(false);
            t_folder_count.setVisibility(View.GONE);
        } else {
            t_folder.setSelected(true);
            t_folder_count.setText(String.valueOf(folderIDs.size()));
            t_folder_count.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Outside selection mode, this opens the editor in mode 1. The whole list goes through the
     * static `Utils.mMemoArray`, and the tapped index is passed as an extra.
     */
    public void GroupSecretItemClick(ArrayList<Memo> memos, int position) {
        if (!groupAdapter.isSelection()) {
            Utils.mMemoArray = memos;
            Intent intent = new Intent(this, MemoAddActivity.class);
            intent.putExtra("memo_mode", 1);
            intent.putExtra("position", position);
            // Cleared so that `onResume`, on return from the editor, re-arms the lock instead of
            // asking for the password.
            Utils.lockState2 = false;
            // The result arrives in `onActivityResult` under request code 100.
            Utils.callActivityForResult(this, intent, 100, R.anim.n_fade_in);
        } else {
            setSelectedItemToggle(position);
        }
    }

    public void GroupSecretItemLongClick(int position) {
        // An empty list never enters selection mode.
        if (groupAdapter.getItemCount() == 0)
            return;

        if (!groupAdapter.isSelection()) {
            setSelection();
            setSelectedItemToggle(position);
        } else {
            setSelectedItemToggle(position);
        }
    }

    private void setSelectedItemToggle(int position) {
        // -1 means "no item" and only resets the title to 0.
        if (position == -1) {
            s_title.setText(String.valueOf(0));
        } else {
            groupAdapter.toggleSelection(position);
            int selectedCount = groupAdapter.getSelectedCount();
            int itemCount = groupAdapter.getItemCount();

            // When deselecting drops the count to 0, selection mode ends.
            if (selectedCount > 0) {
                s_title.setText(String.valueOf(selectedCount));
            } else {
                unSelection();
            }
            // The select-all icon is lit only when every item is selected; for example, 5 of 5
            // items selected lights it.
            s_all.setSelected(itemCount == selectedCount);
        }
    }

    private void setSelection() {
        Utils.fadeInAnimation(s_toolbar);
        // The background color animates toward the selection color, and `unSelectionToolbar`
        // reverses it.
        Utils.transitionAnimation(this,
                ContextCompat.getColor(this, R.color.primary_background),
                ContextCompat.getColor(this, R.color.color_selection));
        groupAdapter.selectedItemChanged();
    }

    private void unSelection() {
        unSelectionToolbar();
        groupAdapter.unSelectionItemChanged();
    }

    private void unSelectionToolbar() {
        Utils.transitionAnimation(this,
                ContextCompat.getColor(this, R.color.color_selection),
                ContextCompat.getColor(this, R.color.primary_background));
        Utils.fadeOutAnimation(s_toolbar);
    }

    public void selectedItemClick(View view) {
        // Returns early whenever `Utils.clickInterval()` reports false.
        if (!Utils.clickInterval())
            return;

        switch (view.getId()) {
            case R.id.selection_close:
                unSelection();
                break;

            case R.id.selection_01:
                int selectedCount = groupAdapter.getSelectedCount();
                // This case toggles between all and none. For example, with 3 of 5 selected it
                // selects all and shows 5; with 5 of 5 it clears the selection and shows 0.
                if (groupAdapter.getItemCount() == selectedCount) {
                    view.setSelected(false);
                    groupAdapter.initSelection();
                    s_title.setText(String.valueOf(0));
                } else {
                    view.setSelected(true);
                    groupAdapter.allSelection(true);
                    s_title.setText(String.valueOf(groupAdapter.getSelectedCount()));
                }
                break;

            case R.id.selection_02:
                if (groupAdapter.getSelectedCount() > 0) {
                    sDialog = new SFolderDialog(this, dismissSClickListener, SelectedFolderClickListener);
                    // However the folder dialog closes, selection mode ends.
                    sDialog.setOnDismissListener(dialogInterface -> unSelection());
                    sDialog.show();
                } else {
                    Utils.showToast(this, getString(R.string.memo_110));
                }
                break;

            case R.id.selection_03:
                // The count is read before the dialog opens and is the number shown in the success
                // toast.
                int mSize = groupAdapter.getSelectedCount();
                if (mSize > 0) {
                    ColorPickerDialog dialog = new ColorPickerDialog(this, "");
                    dialog.setOnDismissListener(dialogInterface -> {
                        String sBgColor = dialog.sBgColor();
                        // Nothing is written unless the user confirmed and picked a color;
                        // selection mode ends on dismissal either way.
                        if (dialog.isOK() && !TextUtils.isEmpty(sBgColor)) {
                            ArrayList<Memo> memos = new ArrayList<>();
                            SparseBooleanArray sparse = groupAdapter.getSelectedIds();
                            for (int i = sparse.size() - 1; i >= 0; i--) {
                                if (sparse.valueAt(i)) {
                                    Memo item = groupAdapter.getItem(sparse.keyAt(i));
                                    // Selected ids that no longer map to an item are skipped.
                                    if (item != null)
                                        memos.add(item);
                                }
                            }
                            for (Memo memo : memos) {
                                memo.setBgColor(sBgColor);
                                Utils.db.updateMemo(memo);
                            }
                            groupAdapter.selectedBgColorChanged();
                            Utils.showToast(this, String.format(Locale.US, getString(R.string.memo_109), mSize));
                        }
                        unSelection();
                    });
                    dialog.show();
                } else {
                    Utils.showToast(this, getString(R.string.memo_110));
                }
                break;

            case R.id.selection_04:
                if (groupAdapter.getSelectedCount() > 0) {
                    ArrayList<Memo> memos = new ArrayList<>();
                    SparseBooleanArray sparse = groupAdapter.getSelectedIds();
                    for (int i = 0; i < sparse.size(); i++) {
                        if (sparse.valueAt(i)) {
                            Memo item = groupAdapter.getItem(sparse.keyAt(i));
                            if (item.getPinned() == 0)
                                memos.add(item);
                        }
                    }
                    // True when at least one selected memo is unpinned, which picks the "pin"
                    // texts; when every selected memo is already pinned, the "unpin" texts appear.
                    // For example, 2 pinned and 1 unpinned gives pin mode.
                    boolean isPinned = memos.isEmpty() ? false : true;
                    mCustomDialog = new CustomDialog(this,
                            getString(isPinned ? R.string.memo_128 : R.string.memo_130),
                            getString(isPinned ? R.string.memo_129 : R.string.memo_131),
                            getString(R.string.dialog_01),
                            getString(R.string.dialog_03),
                            dismissClickListener,
                            SelectedPinnedClickListener);
                    mCustomDialog.setOnDismissListener(dialogInterface -> unSelection());
                    mCustomDialog.show();
                }
                break;

            case R.id.selection_05:
                int scount = groupAdapter.getSelectedCount();
                // The positive button of this dialog runs `SelectedSecretClickListener`.
                mCustomDialog = new CustomDialog(this,
                        getString(R.string.memo_116),
                        String.format(Locale.US, getString(R.string.memo_117), scount),
                        getString(R.string.memo_116),
                        getString(R.string.dialog_01),
                        SelectedSecretClickListener,
                        dismissClickListener);
                mCustomDialog.setOnDismissListener(dialogInterface -> unSelection());
                mCustomDialog.show();
                break;

            case R.id.selection_06:
                if (groupAdapter.getSelectedCount() > 0) {
                    // If the `note_delete` preference is true, the user confirms and the memos are
                    // deleted permanently. Otherwise `RadioDialog` lets them choose, and
                    // `setSelectedDelete` treats page 1 as permanent delete and any other page as
                    // a move to trash.
                    if (Utils.prefs.getBoolean("note_delete", false)) {
                        mCustomDialog = new CustomDialog(this,
                                getString(R.string.memo_021),
                                getString(R.string.memo_029),
                                getString(R.string.dialog_05),
                                getString(R.string.dialog_01),
                                SelectedDeleteClickListener,
                                dismissClickListener);
                        mCustomDialog.setOnDismissListener(dialogInterface -> unSelection());
                        mCustomDialog.show();
                    } else {
                        mRadioDialog = new RadioDialog(this, 0, 10);
                        mRadioDialog.setOnDismissListener(dialogInterface -> {
                            // Nothing happens unless the radio dialog reports that it is done.
                            if (mRadioDialog.isDone())
                                setSelectedDelete(mRadioDialog.getPage() == 1);
                        });
                        mRadioDialog.show();
                    }
                }
                break;
        }
    }

    private View.OnClickListener dismissSClickListener = view -> sDialog.dismiss();

    private View.OnClickListener SelectedFolderClickListener = view -> {
        // -1 means no folder was chosen; a toast appears and the dialog stays open.
        if (sDialog.getSFolderPosition() == -1) {
            Utils.showToast(this, getString(R.string.memo_077));
        } else {
            ArrayList<Memo> memos = new ArrayList<>();
            // The count is taken before the adapter is updated, so the toast reports how many
            // memos were moved.
            int count = groupAdapter.getSelectedCount();
            SparseBooleanArray sparse = groupAdapter.getSelectedIds();
            for (int i = sparse.size() - 1; i >= 0; i--) {
                if (sparse.valueAt(i)) {
                    Memo item = groupAdapter.getItem(sparse.keyAt(i));
                    if (item != null)
                        memos.add(item);
                }
            }
            for (Memo memo : memos) {
                Utils.db.updateMemoFolder(memo.getId(), sDialog.getSFolderId());
            }
            groupAdapter.selectedFolderChanged();
            // Dismissing here triggers the dismiss listener set in `selection_02`, which ends
            // selection mode.
            sDialog.dismiss();
            Utils.showToast(this, String.format(Locale.US, getString(R.string.memo_078), count));
        }
    };

    /**
     * Uses the same split as case `selection_04`. If no selected memo is unpinned, every pinned
     * one is unpinned. Otherwise only the unpinned ones are pinned and the already pinned ones are
     * left alone.
     */
    private View.OnClickListener SelectedPinnedClickListener = view -> {
        ArrayList<Memo> memos = new ArrayList<>();
        ArrayList<Memo> pinned = new ArrayList<>();
        SparseBooleanArray sparse = groupAdapter.getSelectedIds();
        for (int i = 0; i < sparse.size(); i++) {
            if (sparse.valueAt(i)) {
                Memo item = groupAdapter.getItem(sparse.keyAt(i));
                if (item.getPinned() == 0) {
                    memos.add(item);
                } else {
                    pinned.add(item);
                }
            }
        }
        if (memos.isEmpty()) {
            for (Memo memo : pinned) {
                memo.setPinned(0);
                Utils.db.updateMemo(memo);
            }
        } else {
            for (Memo memo : memos) {
                memo.setPinned(1);
                Utils.db.updateMemo(memo);
            }
        }
        // The list is reloaded from the database instead of being changed in the adapter.
        setSecretArray();
        swapData();
        mCustomDialog.dismiss();
    };

    /**
     * Clears the favorite flag on each selected memo, removes those rows from the adapter and
     * toasts the count taken beforehand.
     */
    private View.OnClickListener SelectedFavoriteClickListener = view -> {
        ArrayList<Memo> memos = new ArrayList<>();
        int count = groupAdapter.getSelectedCount();
        SparseBooleanArray sparse = groupAdapter.getSelectedIds();
        for (int i = sparse.size() - 1; i >= 0; i--) {
            if (sparse.valueAt(i)) {
                memos.add(groupAdapter.getItem(sparse.keyAt(i)));
            }
        }
        for (Memo memo : memos) {
            memo.setFavorite(0);
            Utils.db.updateMemo(memo);
        }
        groupAdapter.selectedItemRemoved();
        emptyGroup();
        mCustomDialog.dismiss();
        Utils.showToast(this, String.format(getString(R.string.memo_087), count));
    };

    /**
     * Sets each selected memo's trashed flag to 0, saves it, removes its row from this list and
     * marks the view as changed for the caller.
     */
    private View.OnClickListener SelectedSecretClickListener = view -> {
        ArrayList<Memo> memos = new ArrayList<>();
        SparseBooleanArray sparse = groupAdapter.getSelectedIds();
        for (int i = sparse.size() - 1; i >= 0; i--) {
            if (sparse.valueAt(i)) {
                memos.add(groupAdapter.getItem(sparse.keyAt(i)));
            }
        }
        for (Memo memo : memos) {
            memo.setTrashed(0);
            Utils.db.updateMemo(memo);
        }
        groupAdapter.selectedItemRemoved();
        emptyGroup();
        mCustomDialog.dismiss();
        Utils.showToast(this, getString(R.string.memo_118));
        isUpdateView = true;
    };

    /**
     * Deletes permanently: for each memo, its reminder is cancelled and its files are removed
     * before its database row is deleted.
     */
    private View.OnClickListener SelectedDeleteClickListener = view -> {
        ArrayList<Memo> memos = new ArrayList<>();
        // Read before `selectedItemRemoved`, so the toast reports how many memos were deleted.
        int count = groupAdapter.getSelectedCount();
        SparseBooleanArray sparse = groupAdapter.getSelectedIds();
        for (int i = sparse.size() - 1; i >= 0; i--) {
            if (sparse.valueAt(i)) {
                memos.add(groupAdapter.getItem(sparse.keyAt(i)));
            }
        }
        for (Memo memo : memos) {
            Utils.cancelReminder(getApplicationContext(), memo);
            Utils.deleteMemoFiles(memo);
            Utils.db.deleteMemo(memo);
        }
        groupAdapter.selectedItemRemoved();
        emptyGroup();
        mCustomDialog.dismiss();
        Utils.showToast(this, String.format(Locale.US, getString(R.string.todo_046), count));
        isUpdateView = true;
    };

    private View.OnClickListener dismissClickListener = view -> mCustomDialog.dismiss();

    /**
     * `isChecked` true deletes the memos permanently; false sets their trashed flag to 1. In both
     * cases the reminder is cancelled first and the rows leave this list.
     */
    private void setSelectedDelete(boolean isChecked) {
        ArrayList<Memo> memos = new ArrayList<>();
        int count = groupAdapter.getSelectedCount();
        SparseBooleanArray sparse = groupAdapter.getSelectedIds();
        for (int i = sparse.size() - 1; i >= 0; i--) {
            if (sparse.valueAt(i)) {
                memos.add(groupAdapter.getItem(sparse.keyAt(i)));
            }
        }
        for (Memo memo : memos) {
            Utils.cancelReminder(getApplicationContext(), memo);
            if (isChecked) {
                Utils.deleteMemoFiles(memo);
                Utils.db.deleteMemo(memo);
            } else {
                memo.setTrashed(1);
                Utils.db.updateMemo(memo);
            }
        }
        groupAdapter.selectedItemRemoved();
        emptyGroup();
        mRadioDialog.dismiss();
        if (isChecked)
            Utils.showToast(this, String.format(Locale.US, getString(R.string.todo_046), count));
        else
            Utils.showToast(this, String.format(Locale.US, getString(R.string.memo_080), count));
        isUpdateView = true;
    }

    /**
     * Concatenates the lists and returns each element that equals an earlier one, using
     * `Memo.equals` and `hashCode`. An item seen three times is returned twice; for example,
     * `[a,b]` and `[b,c,b]` give `[b,b]`. Called with no lists, it returns an empty list.
     */
    public ArrayList<Memo> findDuplicateList(ArrayList<Memo>... args) {
        ArrayList<Memo> combinedList = new ArrayList<>();
        for (ArrayList<Memo> list : args) {
            combinedList.addAll(list);
        }
        ArrayList<Memo> duplicates = new ArrayList<>();
        Set<Memo> items = new HashSet<>();
        for (Memo item : combinedList) {
            if (!items.add(item)) {
                duplicates.add(item);
            }
        }
        return duplicates;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == RESULT_OK && data != null) {
                // Each extra defaults to true, so a result that lacks them causes a full refresh.
                boolean bView = data.getBooleanExtra("isUpdateView", true);
                boolean bFolder = data.getBooleanExtra("isUpdateFolder", true);
                boolean bTag = data.getBooleanExtra("isUpdateTag", true);

                if (bView) {
                    // The reload keeps the active search when the search bar is visible.
                    if (search_toolbar.getVisibility() == View.VISIBLE) {
                        setSearchArray(s_input.getText().toString());
                    } else {
                        setSecretArray();
                    }
                    swapData();
                    isUpdateView = true;
                }
                if (bFolder)
                    isUpdateFolder = true;
                if (bTag)
                    isUpdateTag = true;
            }
        } else if (requestCode == 4004) {
            if (resultCode == RESULT_OK && data != null) {
                // The login screen's result: `login_failure` true closes this screen.
                if (data.getBooleanExtra("login_failure", false))
                    finish();
            }
        }
        // Cleared after every result so that the `onResume` that follows re-arms the lock instead
        // of prompting.
        Utils.lockState2 = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ask for the password again when the screen comes back from outside the app
        if (Utils.lockState2) {
            String mString = Utils.prefs.getString("RESULT_PASSWORD", "");
            if (mString != null && mString.length() == Utils.PASSWORD_LENGTH) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("password", mString);
                intent.putExtra("btn_mode", LoginActivity.MODE_LOGIN);
                Utils.callActivityForResult(this, intent, 4004, R.anim.slide_up_pager);
            }
        } else {
            // When the flag is false (the resume after this screen launched something), it is only
            // re-armed, for the next return.
            Utils.lockState2 = true;
        }
    }

    private void backPressedCallback() {
        // System back goes to the same `backAction` as the group icon and the search close button.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        // Back first leaves selection mode, then closes the search bar, and only then finishes the
        // screen.
        if (groupAdapter.isSelection()) {
            unSelection();
        } else if (search_toolbar.getVisibility() == View.VISIBLE) {
            // Clearing the text fires the watcher, which reloads the list with an empty search.
            s_input.setText("");
            Utils.fadeOutAnimation(search_toolbar);
        } else {
            if (isUpdateView || isUpdateFolder || isUpdateTag) {
                // The launching intent is reused as the result intent, and a result is set only
                // when something changed.
                Intent returnIntent = getIntent();
                returnIntent.putExtra("isUpdateView", isUpdateView);
                returnIntent.putExtra("isUpdateFolder", isUpdateFolder);
                returnIntent.putExtra("isUpdateTag", isUpdateTag);
                setResult(RESULT_OK, returnIntent);
            }
            finish();
        }
    }
}
