/*
 * Shows the memos of one folder in a list with pinned headers and lets the user open, add, move,
 * pin or unpin, and delete or trash them. receivedIntent loads mFolder from Utils.db, and
 * initToolbar and initUI both read it. Each reload queries Utils.db again and hands the new list
 * to GroupFolderAdapter through swapData. Which rows are selected is kept in the adapter, while
 * this activity swaps the floating add button for the selection toolbar and back. Any change sets
 * isUpdateView, so leaving the screen reports RESULT_OK to the caller.
 */
package com.peldalor.group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.peldalor.dialog.CustomDialog;
import com.peldalor.dialog.sfolderdialog.SFolderDialog;
import com.peldalor.lib.errorview.ErrorView;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class GroupFolderActivity extends BaseActivity {
	private PinnedHeaderGroupView groupList;
	private GroupFolderAdapter groupAdapter;
	/**
	 * Starts empty and is replaced by each query; after the adapter exists, a new list reaches it
	 * only through swapData.
	 */
	private ArrayList<Memo> groupArray = new ArrayList<Memo> ();
	private ErrorView group_empty;

	/**
	 * Must be loaded before initToolbar and initUI, which read its color, name, id and position.
	 */
	private Folder mFolder;

	private ImageView floating_bg;
	private ImageView floating;

	private RelativeLayout s_toolbar;
	private TextView s_title;
	private ImageView s_all;
	private ImageView t_sortBy;
	private SFolderDialog sDialog;
	private CustomDialog mCustomDialog;

	/**
	 * Set after an edit result, a move, a pin change or a delete, so backAction returns RESULT_OK.
	 */
	private boolean isUpdateView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_folder);
		findViews();
		// receivedIntent must run before initToolbar and initUI because both read mFolder.
		// initToolbar must run before initUI because initUI reads the sort state held in t_sortBy.
		receivedIntent();
		initToolbar();
		initUI();
		backPressedCallback();
	}

	private void findViews () {
		groupList = findViewById(R.id.groupList);
		group_empty = findViewById(R.id.group_empty);

		floating_bg = findViewById(R.id.group_floating_bg);
		floating = findViewById(R.id.group_floating);
	}

	private void receivedIntent () {
		// Falls back to the default folder id when the intent carries no folder_id extra.
		final int folderId = getIntent().getIntExtra("folder_id", Utils.getDefaultFolderId());
		mFolder = Utils.db.getFolder(folderId);
	}

	private void initToolbar () {
		ImageView back = findViewById(R.id.folder_icon);
		ImageView mark = findViewById(R.id.folder_mark);
		TextView title = findViewById(R.id.folder_name);
		ImageView s_mode = findViewById(R.id.group_selection);
		t_sortBy = findViewById(R.id.group_sortby);

		// The folder color string goes through Color.parseColor, so it must be in a format that
		// method accepts, such as #RRGGBB.
		back.setColorFilter(Color.parseColor(mFolder.getColor()), PorterDuff.Mode.SRC_IN);
		title.setText(mFolder.getName());
		mark.setVisibility(mFolder.getId() == Utils.getDefaultFolderId() ? View.VISIBLE : View.GONE);

		back.setOnClickListener(v -> backAction());
		// Passing -1 enters selection mode with no row toggled, so the title shows a count of
		// zero.
		s_mode.setOnClickListener(v -> GroupFolderItemLongClick(-1));
		t_sortBy.setOnClickListener(v -> {
			// The button's selected state is the sort flag passed to getAllMemoListByFolder, so
			// flipping it and reloading re-sorts the list.
			t_sortBy.setSelected(!t_sortBy.isSelected());
			UpdateGroupFolder();
		});

		floating_bg.setColorFilter(Color.parseColor(mFolder.getColor()), PorterDuff.Mode.SRC_IN);
		floating.setOnClickListener(v -> {
			Intent intent = new Intent(this, MemoAddActivity.class);
			// Mode 0 with the folder id adds a memo; request code 100 is handled in
			// onActivityResult.
			intent.putExtra("memo_mode", 0);
			intent.putExtra("memo_folder", mFolder.getId());
			Utils.callActivityForResult(this, intent, 100, R.anim.n_fade_in);
		});

		s_toolbar = findViewById(R.id.selection_toolbar);
		s_title = findViewById(R.id.selection_title);
		s_all = findViewById(R.id.selection_01);
		ImageView s_folder = findViewById(R.id.selection_02);
		ImageView s_pinned = findViewById(R.id.selection_03);
		ImageView s_delete = findViewById(R.id.selection_06);
		s_all.setImageResource(R.drawable.ic_selection_all_s);
		s_folder.setImageResource(R.drawable.ic_selection_folder);
		s_pinned.setImageResource(R.drawable.ic_selection_pin);
		s_delete.setImageResource(R.drawable.ic_selection_delete_2);
		findViewById(R.id.selection_04).setVisibility(View.GONE);
		findViewById(R.id.selection_05).setVisibility(View.GONE);
	}

	private void initUI () {
		groupList.setHasFixedSize(true);
		groupList.setLayoutManager(new LinearLayoutManager(this));
		groupArray = Utils.db.getAllMemoListByFolder(mFolder.getId(), t_sortBy.isSelected());
		groupAdapter = new GroupFolderAdapter(this, Glide.with(this), groupArray, mFolder);
		groupList.setPinnedHeaderInterface(groupAdapter);
		groupList.setAdapter(groupAdapter);
		Utils.playLayoutAnimation(this, groupList, 1);
		// Picks which of the empty view and the list is visible, based on the list just loaded.
		emptyGroup();
	}

	private void emptyGroup () {
		boolean isEmpty = groupArray.isEmpty();
		group_empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		groupList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
	}

	public void UpdateGroupFolder () {
		groupArray = Utils.db.getAllMemoListByFolder(mFolder.getId(), t_sortBy.isSelected());
		groupAdapter.swapData(groupArray);
		emptyGroup();
	}

	public void GroupFolderItemClick (ArrayList<Memo> memoArray, int Index) {
		// Outside selection mode the click opens the memo: the whole list goes into
		// Utils.mMemoArray and position indexes into it with memo_mode 1. Inside selection mode
		// the same click only toggles the row.
		if (!groupAdapter.isSelection()) {
			Utils.mMemoArray = memoArray;
			Intent intent = new Intent(this, MemoAddActivity.class);
			intent.putExtra("memo_mode", 1);
			intent.putExtra("position", Index);
			Utils.callActivityForResult(this, intent, 100, R.anim.n_fade_in);
		} else {
			setSelectedItemToggle(Index);
		}
	}

	public void GroupFolderItemLongClick (int Index) {
		// An empty list never enters selection mode.
		if (groupAdapter.getItemCount() == 0) return;
		if (!groupAdapter.isSelection()) {
			setSelection();
			setSelectedItemToggle(Index);
		} else {
			setSelectedItemToggle(Index);
		}
	}

	private void setSelectedItemToggle (int Index) {
		// -1 means no row; only the title is reset to a count of zero.
		if (Index == -1) {
			s_title.setText(String.format(getString(R.string.todo_043), 0));
		} else {
			groupAdapter.toggleSelection(Index);
			int selectCount = groupAdapter.getSelectedCount();
			int count = groupAdapter.getItemCount();
			if (selectCount > 0) {
				s_title.setText(String.format(getString(R.string.todo_043), selectCount));
			} else {
				unSelection();
			}
			// The select-all icon is lit only when every item is selected. For example, 3 selected
			// of 3 lights it, and 2 of 3 does not.
			s_all.setSelected(count == selectCount);
		}
	}

	private void setSelection () {
		Utils.crossFadeAnimation(s_toolbar, floating_bg);
		Utils.fadeOutAnimation(floating);
		// Fades the background from the normal color to the selection color; unSelectionToolbar
		// runs the same transition in reverse.
		Utils.transitionAnimation(this, ContextCompat.getColor(this, R.color.primary_background), ContextCompat.getColor(this, R.color.color_selection));
		groupAdapter.setSelection(true);
	}

	private void unSelection () {
		unSelectionToolbar();
		// Restores the toolbar first, then lets the adapter clear its selection.
		groupAdapter.unSelectionItemChanged();
	}

	private void unSelectionToolbar () {
		Utils.crossFadeAnimation(floating_bg, s_toolbar);
		Utils.fadeInAnimation(floating);
		Utils.transitionAnimation(this, ContextCompat.getColor(this, R.color.color_selection), ContextCompat.getColor(this, R.color.primary_background));
	}

	public void selectedItemClick (View v) {
		// Clicks are dropped when Utils.clickInterval returns false.
		if (!Utils.clickInterval()) return;
		final int id = v.getId();
		switch (id) {
		case R.id.selection_close:
			unSelection();
			break;
		case R.id.selection_01:
			int item_01 = groupAdapter.getSelectedCount();
			// Select-all works as a toggle. If every item is already selected it leaves selection
			// mode; otherwise it selects all and shows the new count.
			if (groupAdapter.getItemCount() == item_01) {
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
				sDialog = new SFolderDialog(this, dismissSClickListener, SelectedFolderClickListener);
				// Any dismissal of the dialog ends selection mode, so the listeners below can
				// simply dismiss.
				sDialog.setOnDismissListener(dialog -> unSelection());
				sDialog.show();
				// The dialog is handed the current folder's position after it is shown.
				sDialog.setSFolderPosition(mFolder.getPosition());
			}
			break;
		case R.id.selection_03:
			if (groupAdapter.getSelectedCount() > 0) {
				ArrayList<Memo> pinnedArray = new ArrayList<Memo> ();
				SparseBooleanArray selected = groupAdapter.getSelectedIds();
				// Collects the selected memos that are still unpinned. If there are any, the
				// dialog offers pinning; otherwise it offers unpinning, matching the rule in
				// SelectedPinnedClickListener.
				for (int i = 0; i < selected.size(); i++) {
					if (selected.valueAt(i)) {
						Memo memo = groupAdapter.getItem(selected.keyAt(i));
						if (memo.getPinned() == 0) pinnedArray.add(memo);
					}
				}
				boolean isCheck = !pinnedArray.isEmpty();
				mCustomDialog = new CustomDialog(this, getString(isCheck ? R.string.memo_128 : R.string.memo_130), getString(isCheck ? R.string.memo_129 : R.string.memo_131), getString(R.string.dialog_01), getString(R.string.dialog_03), dismissClickListener, SelectedPinnedClickListener);
				mCustomDialog.setOnDismissListener(dialog -> unSelection());
				mCustomDialog.show();
			}
			break;
		case R.id.selection_06:
			int item_06 = groupAdapter.getSelectedCount();
			if (item_06 > 0) {
				// With note_delete on, memos are deleted for good; with it off, they go to the
				// trash. The dialog wording follows the same choice.
				boolean noneDelete = Utils.prefs.getBoolean("note_delete", false);
				if (noneDelete) {
					mCustomDialog = new CustomDialog(this, getString(R.string.memo_021), getString(R.string.memo_029), getString(R.string.dialog_05), getString(R.string.dialog_01), SelectedDeleteClickListener, dismissClickListener);
				} else {
					mCustomDialog = new CustomDialog(this, getString(R.string.memo_018), String.format(Locale.US, getString(R.string.memo_079), item_06), getString(R.string.memo_025), getString(R.string.dialog_01), SelectedDeleteClickListener, dismissClickListener);
				}
				mCustomDialog.setOnDismissListener(dialog -> unSelection());
				mCustomDialog.show();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		switch (requestCode) {
		case 100:
			// Only a RESULT_OK carrying a non-null intent reloads the list and marks the view as
			// changed.
			if (responseCode == Activity.RESULT_OK && intent != null) {
				UpdateGroupFolder();
				isUpdateView = true;
			}
			break;
		}
	}

	private View.OnClickListener dismissSClickListener = new View.OnClickListener() {
		@Override
		public void onClick (View v) {
			sDialog.dismiss();
		}
	};

	private View.OnClickListener SelectedFolderClickListener = new View.OnClickListener() {
		@Override
		public void onClick (View v) {
			// A position of -1 means no target folder was picked, so a toast is shown and the
			// dialog stays open.
			if (sDialog.getSFolderPosition() == -1) {
				Utils.showToast(GroupFolderActivity.this, getString(R.string.memo_077));
			} else {
				int folder_id = mFolder.getId();
				// Choosing the current folder only closes the dialog.
				if (folder_id != sDialog.getSFolderId()) {
					ArrayList<Memo> folderArray = new ArrayList<Memo> ();
					// The count is taken before selectedItemRemoved clears the selection, for use
					// in the toast.
					int getCount = groupAdapter.getSelectedCount();
					SparseBooleanArray selected = groupAdapter.getSelectedIds();
					// Keys of the SparseBooleanArray are adapter positions, walked from highest to
					// lowest. For example, positions 1 and 4 are collected as 4, then 1, and the
					// memos are fetched before any row is removed.
					for (int i = (selected.size()-1); i >= 0; i--) {
						if (selected.valueAt(i)) {
							Memo memo = groupAdapter.getItem(selected.keyAt(i));
							folderArray.add(memo);
						}
					}
					for (Memo memo : folderArray) {
						Utils.db.updateMemoFolder(memo.getId(), sDialog.getSFolderId());
					}
					// Removes the moved rows from the adapter directly instead of querying the
					// database again.
					groupAdapter.selectedItemRemoved();
					emptyGroup();
					sDialog.dismiss();
					Utils.showToast(GroupFolderActivity.this, String.format(getString(R.string.memo_078), getCount));
					isUpdateView = true;
				} else {
					sDialog.dismiss();
				}
			}
		}
	};

	private View.OnClickListener dismissClickListener = new View.OnClickListener() {
		@Override
		public void onClick (View v) {
			mCustomDialog.dismiss();
		}
	};

	private View.OnClickListener SelectedPinnedClickListener = new View.OnClickListener() {
		@Override
		public void onClick (View v) {
			ArrayList<Memo> unpinnedArray = new ArrayList<Memo> ();
			ArrayList<Memo> pinnedArray = new ArrayList<Memo> ();
			SparseBooleanArray selected = groupAdapter.getSelectedIds();
			for (int i = 0; i < selected.size(); i++) {
				if (selected.valueAt(i)) {
					Memo memo = groupAdapter.getItem(selected.keyAt(i));
					if (memo.getPinned() == 0) {
						unpinnedArray.add(memo);
					} else {
						pinnedArray.add(memo);
					}
				}
			}
			// If every selected memo is already pinned, all of them are unpinned. Otherwise only
			// the unpinned ones are pinned. For example, 2 pinned and 1 unpinned gives one newly
			// pinned memo and leaves the others unchanged.
			if (unpinnedArray.isEmpty()) {
				for (Memo memo : pinnedArray) {
					memo.setPinned(0);
					Utils.db.updateMemo(memo);
				}
			} else {
				for (Memo memo : unpinnedArray) {
					memo.setPinned(1);
					Utils.db.updateMemo(memo);
				}
			}
			// Reloads from the database so the list reflects the new pin states.
			UpdateGroupFolder();
			mCustomDialog.dismiss();
			isUpdateView = true;
		}
	};

	private View.OnClickListener SelectedDeleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick (View v) {
			boolean noneDelete = Utils.prefs.getBoolean("note_delete", false);
			ArrayList<Memo> deleteArray = new ArrayList<Memo> ();
			int count = groupAdapter.getSelectedCount();
			SparseBooleanArray selected = groupAdapter.getSelectedIds();
			// Walks the positions in descending order, as in the move listener, and collects the
			// memos before changing anything.
			for (int i = (selected.size()-1); i >= 0; i--) {
				if (selected.valueAt(i)) {
					Memo memo = groupAdapter.getItem(selected.keyAt(i));
					deleteArray.add(memo);
				}
			}
			for (Memo memo : deleteArray) {
				// The reminder is cancelled in both paths, permanent delete and trash.
				Utils.cancelReminder(getApplicationContext(), memo);
				if (noneDelete) {
					Utils.deleteMemoFiles(memo);
					Utils.db.deleteMemo(memo);
				} else {
					// Trashing only flags the memo and saves it; its files are removed only on
					// permanent delete.
					memo.setTrashed(1);
					Utils.db.updateMemo(memo);
				}
			}
			// Drops the deleted rows from the adapter; emptyGroup then shows the empty view if
			// nothing is left.
			groupAdapter.selectedItemRemoved();
			emptyGroup();
			mCustomDialog.dismiss();
			if (noneDelete) {
				Utils.showToast(GroupFolderActivity.this, String.format(Locale.US, getString(R.string.todo_046), count));
			} else {
				Utils.showToast(GroupFolderActivity.this, String.format(Locale.US, getString(R.string.memo_080), count));
			}
			isUpdateView = true;
		}
	};

	private void backPressedCallback () {
		getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				backAction();
			}
		});
	}

	private void backAction () {
		// While selecting, back only leaves selection mode and keeps the activity open.
		if (groupAdapter.isSelection()) {
			unSelection();
		} else {
			// Returns the incoming intent with RESULT_OK only when something changed; otherwise no
			// result is set before finishing.
			if (isUpdateView) setResult(Activity.RESULT_OK, getIntent());
			finish();
		}
	}
}
