/*
 * Lists memos that carry a reminder under pinned headers. A tap opens a memo for editing, and a
 * long-press enters a multi-select mode for pinning, clearing reminders on, or deleting several
 * memos at once. The list is re-queried from Utils.db whenever the sort order or the data changes,
 * then handed to GroupListAdapter, which also holds the selection state. Each bulk action is
 * chosen in selectedItemClick and confirmed through a CustomDialog, and closing that dialog always
 * ends selection mode. Any write sets isUpdateView, so leaving the screen reports RESULT_OK to the
 * caller.
 */
package com.peldalor.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.peldalor.alarm.AlarmReceiver;
import com.peldalor.dialog.CustomDialog;
import com.peldalor.lib.errorview.ErrorView;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class GroupReminderActivity extends BaseActivity {


    private PinnedHeaderGroupView groupList;
    private ErrorView group_empty;
    private GroupListAdapter groupAdapter;
    /**
     * Current query result; reloads replace this list rather than mutate it, and the new list
     * reaches the adapter through swapData.
     */
    private ArrayList<Memo> groupArray;
    /**
     * Set after any pin, reminder, delete or edit change; backAction reads it to decide whether to
     * return RESULT_OK.
     */
    private boolean isUpdateView;
    /**
     * The one confirmation dialog currently built; every confirm listener and dismissClickListener
     * dismisses it through this field, so it must be assigned before show.
     */
    private CustomDialog mCustomDialog;

    private RelativeLayout s_toolbar;
    private TextView s_title;
    /**
     * The selected state of s_all mirrors whether every item is selected, and the selected state
     * of t_sortby is the sort flag passed to getAllMemoReminder.
     */
    private ImageView s_all, t_sortby;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_list);
        groupArray = new ArrayList<>();

        // Order matters: initUI needs groupList from findViews and reads t_sortby set in
        // initToolbar, and backAction reached by the back callback reads groupAdapter.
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
        ImageView t_image = findViewById(R.id.group_image);
        TextView t_title = findViewById(R.id.group_title);
        ImageView t_selection = findViewById(R.id.group_selection);
        t_sortby = findViewById(R.id.group_sortby);
        t_image.setImageResource(R.drawable.ic_nav_reminder);
        t_title.setText(getString(R.string.memo_045));
        t_image.setOnClickListener(v -> backAction());
        // Passing -1 enters selection mode without toggling any item, so the title shows a count
        // of zero.
        t_selection.setOnClickListener(v -> GroupReminderItemLongClick(-1));
        t_sortby.setOnClickListener(v -> {
            // The view's selected state is the only record of the chosen order; flipping it and
            // re-querying switches the sort.
            t_sortby.setSelected(!t_sortby.isSelected());
            UpdateGroupReminder();
        });

        s_toolbar = findViewById(R.id.selection_toolbar);
        s_title = findViewById(R.id.selection_title);
        s_all = findViewById(R.id.selection_01);
        final ImageView s_02 = findViewById(R.id.selection_02);
        final ImageView s_05 = findViewById(R.id.selection_05);
        final ImageView s_06 = findViewById(R.id.selection_06);
        s_all.setImageResource(R.drawable.ic_selection_all_s);
        s_02.setImageResource(R.drawable.ic_selection_pin);
        s_05.setImageResource(R.drawable.ic_selection_reminder);
        s_06.setImageResource(R.drawable.ic_selection_delete_2);
        // Only select-all, pin, reminder and delete are offered here, so the other two slots are
        // hidden.
        findViewById(R.id.selection_03).setVisibility(View.GONE);
        findViewById(R.id.selection_04).setVisibility(View.GONE);
    }

    private void initUI() {
        groupList.setHasFixedSize(true);
        groupList.setLayoutManager(new LinearLayoutManager(this));
        groupArray = Utils.db.getAllMemoReminder(t_sortby.isSelected());
        // The adapter also serves as the pinned-header provider for the list.
        groupAdapter = new GroupListAdapter(this, Glide.with(this), groupArray, 0);
        groupList.setPinnedHeaderInterface(groupAdapter);
        groupList.setAdapter(groupAdapter);
        Utils.playLayoutAnimation(this, groupList, 1);
        emptyGroup();
    }

    private void emptyGroup() {
        // The empty view is shown only when the query returned no memos, and the list is hidden in
        // that case.
        final boolean visible = !groupArray.isEmpty();
        group_empty.setVisibility(visible ? View.GONE : View.VISIBLE);
        groupList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Re-queries instead of patching the current list, so changes written by other code paths show
     * up.
     */
    public void UpdateGroupReminder() {
        groupArray = Utils.db.getAllMemoReminder(t_sortby.isSelected());
        groupAdapter.swapData(groupArray);
        emptyGroup();
    }

    /**
     * In normal mode the whole list goes to MemoAddActivity through the static Utils.mMemoArray
     * along with the tapped index; request code 100 is matched in onActivityResult. In selection
     * mode a tap only toggles the item.
     */
    public void GroupReminderItemClick(ArrayList<Memo> mArray, int position) {
        if (!groupAdapter.isSelection()) {
            Utils.mMemoArray = mArray;
            Intent mIntent = new Intent(this, MemoAddActivity.class);
            mIntent.putExtra("memo_mode", 1);
            mIntent.putExtra("position", position);
            Utils.callActivityForResult(this, mIntent, 100, R.anim.n_fade_in);
        } else {
            setSelectedItemToggle(position);
        }
    }

    public void GroupReminderItemLongClick(int position) {
        // No selection mode on an empty list.
        if (groupAdapter.getItemCount() == 0) {
            return;
        }
        if (!groupAdapter.isSelection()) {
            setSelection();
            setSelectedItemToggle(position);
        } else {
            setSelectedItemToggle(position);
        }
    }

    private void setSelectedItemToggle(int position) {
        // -1 marks entry from the toolbar button, where only the title is reset and s_all is left
        // unchanged.
        if (position == -1) {
            s_title.setText(String.format(getString(R.string.todo_043), 0));
        } else {
            groupAdapter.toggleSelection(position);
            final int selectedCount = groupAdapter.getSelectedCount();
            final int itemCount = groupAdapter.getItemCount();
            // Toggling off the last selected item leaves selection mode. Example: with 5 items all
            // selected, s_all is selected; toggling one off gives a count of 4, the title shows 4,
            // and s_all is cleared.
            if (selectedCount > 0) {
                s_title.setText(String.format(getString(R.string.todo_043), selectedCount));
            } else {
                unSelection();
            }
            // Uses the count taken before any unSelection, so a count of 0 with items present
            // clears s_all.
            final boolean selected = itemCount == selectedCount;
            s_all.setSelected(selected);
        }
    }

    private void setSelection() {
        // Fades the background from the normal color to the selection color; unSelectionToolbar
        // runs the same pair in reverse.
        Utils.transitionAnimation(this, ContextCompat.getColor(this, R.color.primary_background),
                ContextCompat.getColor(this, R.color.color_selection));
        Utils.fadeInAnimation(s_toolbar);
        groupAdapter.setSelection(true);
    }

    private void unSelection() {
        unSelectionToolbar();
        // The toolbar is hidden first, then the adapter clears its selection flags.
        groupAdapter.unSelectionItemChanged();
    }

    private void unSelectionToolbar() {
        Utils.fadeOutAnimation(s_toolbar);
        Utils.transitionAnimation(this, ContextCompat.getColor(this, R.color.color_selection),
                ContextCompat.getColor(this, R.color.primary_background));
    }

    public void selectedItemClick(View v) {
        // A click arriving within Utils.clickInterval's window is dropped, so rapid taps can't
        // open two dialogs.
        if (!Utils.clickInterval()) {
            return;
        }
        ArrayList<Memo> mArray;
        SparseBooleanArray selected;
        boolean pinned;
        switch (v.getId()) {
            case R.id.selection_close:
                unSelection();
                break;

            case R.id.selection_01:
                final int selectedCount = groupAdapter.getSelectedCount();
                // Select-all works as a toggle: if everything is already selected it clears the
                // selection and leaves the mode; otherwise it selects all and updates the count.
                if (groupAdapter.getItemCount() == selectedCount) {
                    v.setSelected(false);
                    unSelection();
                } else {
                    v.setSelected(true);
                    groupAdapter.allSelection(true);
                    s_title.setText(String.format(getString(R.string.todo_043), groupAdapter.getSelectedCount()));
                }
                break;

            case R.id.selection_02:
                if (groupAdapter.getSelectedCount() > 0) {
                    mArray = new ArrayList<>();
                    Memo m;
                    // Collects the selected memos that are not yet pinned, only to pick the dialog
                    // text. Any unpinned memo means the dialog offers pinning; otherwise it offers
                    // unpinning. SelectedPinnedClickListener repeats the same split when the user
                    // confirms.
                    selected = groupAdapter.getSelectedIds();
                    for (int i = 0; i < selected.size(); i++) {
                        if (selected.valueAt(i)) {
                            m = groupAdapter.getItem(selected.keyAt(i));
                            if (m.getPinned() == 0) {
                                mArray.add(m);
                            }
                        }
                    }
                    // true when at least one selected memo is not pinned yet
                    pinned = !mArray.isEmpty();
                    mCustomDialog = new CustomDialog(this,
                            getString(pinned ? R.string.memo_128 : R.string.memo_130),
                            getString(pinned ? R.string.memo_129 : R.string.memo_131),
                            getString(R.string.dialog_01),
                            getString(R.string.dialog_03),
                            dismissClickListener,
                            SelectedPinnedClickListener);
                    // Ends selection however the dialog closes, including when a confirm listener
                    // dismisses it.
                    mCustomDialog.setOnDismissListener(dialogInterface -> unSelection());
                    mCustomDialog.show();
                }
                break;

            case R.id.selection_05:
                int count = groupAdapter.getSelectedCount();
                if (count > 0) {
                    mCustomDialog = new CustomDialog(this,
                            getString(R.string.memo_082),
                            String.format(Locale.US, getString(R.string.memo_083), count),
                            getString(R.string.dialog_05),
                            getString(R.string.dialog_01),
                            SelectedReminderClickListener,
                            dismissClickListener);
                    mCustomDialog.setOnDismissListener(dialogInterface -> unSelection());
                    mCustomDialog.show();
                }
                break;

            case R.id.selection_06:
                count = groupAdapter.getSelectedCount();
                if (count > 0) {
                    // The note_delete preference picks permanent-delete wording or move-to-trash
                    // wording; the listener reads it again when the user confirms.
                    if (Utils.prefs.getBoolean("note_delete", false)) {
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
                                String.format(Locale.US, getString(R.string.memo_079), count),
                                getString(R.string.memo_025),
                                getString(R.string.dialog_01),
                                SelectedDeleteClickListener,
                                dismissClickListener);
                    }
                    mCustomDialog.setOnDismissListener(dialogInterface -> unSelection());
                    mCustomDialog.show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * With a mixed selection, only the unpinned memos are pinned and the pinned ones stay as they
     * are; all of them are unpinned only when every selected memo is already pinned. Example: pin
     * values 0, 1, 0 become 1, 1, 1.
     */
    private final View.OnClickListener SelectedPinnedClickListener = v -> {
        Memo m;
        ArrayList<Memo> checkFalse = new ArrayList<>();
        ArrayList<Memo> checkTrue = new ArrayList<>();
        final SparseBooleanArray selected = groupAdapter.getSelectedIds();
        for (int i = 0; i < selected.size(); i++) {
            if (selected.valueAt(i)) {
                m = groupAdapter.getItem(selected.keyAt(i));
                if (m.getPinned() == 0) {
                    checkFalse.add(m);
                } else {
                    checkTrue.add(m);
                }
            }
        }
        if (checkFalse.isEmpty()) {
            for (Memo memo : checkTrue) {
                memo.setPinned(0);
                Utils.db.updateMemo(memo);
            }
        } else {
            for (Memo memo : checkFalse) {
                memo.setPinned(1);
                Utils.db.updateMemo(memo);
            }
        }
        // Re-queries instead of removing items, since pinned or unpinned memos stay in this list;
        // the dismiss that follows triggers unSelection.
        UpdateGroupReminder();
        mCustomDialog.dismiss();
        isUpdateView = true;
    };

    private final View.OnClickListener SelectedReminderClickListener = v -> {
        int count = 0;
        ArrayList<Memo> mArray = new ArrayList<>();
        // The count is taken before selectedItemRemoved changes the adapter, so the toast reports
        // how many were cleared.
        count = groupAdapter.getSelectedCount();
        Memo m;
        final SparseBooleanArray selected = groupAdapter.getSelectedIds();
        // Memos are gathered from adapter positions before any write, because selectedItemRemoved
        // later shifts those positions.
        for (int i = selected.size() - 1; i >= 0; i--) {
            if (selected.valueAt(i)) {
                m = groupAdapter.getItem(selected.keyAt(i));
                mArray.add(m);
            }
        }
        for (Memo memo : mArray) {
            // The alarm must be cancelled before the reminder string is cleared, because
            // CancelReminder skips memos whose reminder is empty.
            CancelReminder(memo);
            memo.setReminder("");
            Utils.db.updateMemo(memo);
        }
        groupAdapter.selectedItemRemoved();
        emptyGroup();
        mCustomDialog.dismiss();
        Utils.showToast(this, String.format(Locale.US, getString(R.string.memo_084), count));
        isUpdateView = true;
    };

    /**
     * Cancels the alarm keyed by the memo id only when the reminder text is non-empty;
     * TextUtils.isEmpty also treats null as empty.
     */
    public void CancelReminder(Memo memo) {
        if (!TextUtils.isEmpty(memo.getReminder())) {
            AlarmReceiver mAlarm = new AlarmReceiver();
            mAlarm.cancelAlarm(getApplicationContext(), memo.getId());
        }
    }

    private final View.OnClickListener SelectedDeleteClickListener = v -> {
        // Read at confirm time: true deletes the rows and the memo files, while false only sets
        // the trashed flag.
        final boolean deleteFully = Utils.prefs.getBoolean("note_delete", false);
        int count = 0;
        ArrayList<Memo> mArray = new ArrayList<>();
        count = groupAdapter.getSelectedCount();
        Memo m;
        final SparseBooleanArray selected = groupAdapter.getSelectedIds();
        for (int i = selected.size() - 1; i >= 0; i--) {
            if (selected.valueAt(i)) {
                m = groupAdapter.getItem(selected.keyAt(i));
                mArray.add(m);
            }
        }
        for (Memo memo : mArray) {
            // The reminder is cancelled in both branches, so neither deleted nor trashed memos
            // keep an alarm.
            Utils.cancelReminder(getApplicationContext(), memo);
            if (deleteFully) {
                Utils.deleteMemoFiles(memo);
                Utils.db.deleteMemo(memo);
            } else {
                memo.setTrashed(1);
                Utils.db.updateMemo(memo);
            }
        }
        groupAdapter.selectedItemRemoved();
        emptyGroup();
        mCustomDialog.dismiss();
        if (deleteFully) {
            Utils.showToast(this, String.format(Locale.US, getString(R.string.todo_046), count));
        } else {
            Utils.showToast(this, String.format(Locale.US, getString(R.string.memo_080), count));
        }
        isUpdateView = true;
    };

    /**
     * Shared by every dialog, whichever button position it occupies.
     */
    private final View.OnClickListener dismissClickListener = v -> mCustomDialog.dismiss();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes only when the editor returns RESULT_OK with a non-null intent; isUpdateView
        // then carries the change back to this screen's caller.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    UpdateGroupReminder();
                    isUpdateView = true;
                }
            }
        }
    }

    ///*************************///
    ///********** Back **********///
    ///*************************///
    private void backPressedCallback() {
        // The callback is always enabled, so the system back action always goes through
        // backAction.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });

    }

    private void backAction() {
        // In selection mode, back only leaves selection. Otherwise the screen finishes, returning
        // RESULT_OK with its own launch intent if anything changed, or the default result if
        // nothing did.
        if (groupAdapter.isSelection()) {
            unSelection();
        } else {
            if (isUpdateView) setResult(RESULT_OK, getIntent());
            finish();
        }
    }
}
