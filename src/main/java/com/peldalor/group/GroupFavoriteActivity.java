/*
 * Shows the user's favorite memos from Utils.db in a pinned-header list and lets the user edit
 * them or act on several at once. A tap opens MemoAddActivity for editing, and a long press or the
 * selection button switches the adapter into selection mode with its own toolbar for select-all,
 * pin, unfavorite and delete. Each action writes to the database, then either reloads the list or
 * removes the selected rows from the adapter, and sets isUpdateView. When leaving, backAction
 * reports RESULT_OK to the caller if anything changed.
 */
package com.peldalor.group;

import android.content.Intent;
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
import com.peldalor.lib.errorview.ErrorView;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class GroupFavoriteActivity extends BaseActivity {
	/**
	 * Replaced on every reload so that emptyGroup, which reads it, matches the data the adapter
	 * holds.
	 */
	private ArrayList<Memo> groupArray = new ArrayList<>();

	private PinnedHeaderGroupView groupList;
	private ImageView t_sortby, s_all;
	private TextView s_title;
	private ErrorView group_empty;
	private RelativeLayout s_toolbar;

	private GroupListAdapter groupAdapter;
	private CustomDialog mCustomDialog;
	/**
	 * Set to true after any pin, unfavorite, delete or successful edit, and read only by
	 * backAction to decide whether to return RESULT_OK.
	 */
	private boolean isUpdateView;

	@Override protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_list);
		// The order matters: initUI uses groupList from findViews, and reads t_sortby, which
		// initToolbar assigns.
		findViews();
		initToolbar();
		initUI();
		backPressedCallback();
	}

	private void findViews () {
		groupList = findViewById(R.id.groupList);
		group_empty = findViewById(R.id.group_empty);
	}

	private void initToolbar () {
		// t_back:  뒤로가기
		ImageView t_back = findViewById(R.id.group_image);
		TextView t_title = findViewById(R.id.group_title);
		ImageView t_selection = findViewById(R.id.group_selection);
		t_sortby = findViewById(R.id.group_sortby);
		t_back.setImageResource(R.drawable.ic_nav_favorite);
		t_title.setText(R.string.memo_046);
		t_back.setOnClickListener(v -> backAction());
		// Passing -1 opens selection mode with nothing toggled, so the title shows a count of 0.
		t_selection.setOnClickListener(v -> GroupFavoriteItemLongClick(-1));
		t_sortby.setOnClickListener(v -> {
			// The button's selected state is the sort flag passed to getAllMemoFavorite, so
			// flipping it and reloading re-sorts the list.
			t_sortby.setSelected(!t_sortby.isSelected());
			UpdateGroupFavorite();
		});

		// Selection Mode
		s_toolbar = findViewById(R.id.selection_toolbar);
		s_title = findViewById(R.id.selection_title);
		s_all = findViewById(R.id.selection_01);
		ImageView s_pin = findViewById(R.id.selection_02);
		ImageView s_favorite = findViewById(R.id.selection_05);
		ImageView s_delete = findViewById(R.id.selection_06);
		s_all.setImageResource(R.drawable.ic_selection_all_s);
		s_pin.setImageResource(R.drawable.ic_selection_pin);
		s_favorite.setImageResource(R.drawable.ic_selection_favorite);
		s_delete.setImageResource(R.drawable.ic_selection_delete_2);
		// Only the select-all, pin, favorite and delete buttons are shown in this screen's
		// selection toolbar.
		findViewById(R.id.selection_03).setVisibility(View.GONE);
		findViewById(R.id.selection_04).setVisibility(View.GONE);
	}

	private void initUI () {
		groupList.setHasFixedSize(true);
		groupList.setLayoutManager(new LinearLayoutManager(this));
		groupArray = Utils.db.getAllMemoFavorite(t_sortby.isSelected());
		groupAdapter = new GroupListAdapter(this, Glide.with(this), groupArray, 2);
		// The adapter also provides the pinned headers, so it must be set as the header interface
		// as well as the adapter.
		groupList.setPinnedHeaderInterface(groupAdapter);
		groupList.setAdapter(groupAdapter);
		Utils.playLayoutAnimation(this, groupList, 1);
		emptyGroup();
	}

	private void emptyGroup () {
		boolean isEmpty = groupArray.isEmpty();
		group_empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		groupList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
	}

	public void UpdateGroupFavorite () {
		ArrayList<Memo> array = Utils.db.getAllMemoFavorite(t_sortby.isSelected());
		groupArray = array;
		groupAdapter.swapData(array);
		emptyGroup();
	}

	public void GroupFavoriteItemClick (ArrayList<Memo> mMemoArray, int position) {
		// Outside selection mode, the list is shared through Utils.mMemoArray and the editor is
		// opened with request code 100, which onActivityResult handles. Inside selection mode, a
		// tap only toggles the item.
		if (!groupAdapter.isSelection()) {
			Utils.mMemoArray = mMemoArray;

			/*메모 수정*/
			Intent intent = new Intent(this, MemoAddActivity.class);
			intent.putExtra("memo_mode", 1);
			intent.putExtra("position", position);
			Utils.callActivityForResult(this, intent, 100, R.anim.n_fade_in);
		} else {
			setSelectedItemToggle(position);
		}
	}

	public void GroupFavoriteItemLongClick (final int position) {
		// Returning on an empty list keeps the toolbar's selection button from opening selection
		// mode when there is nothing to select.
		if (groupAdapter.getItemCount() == 0) return;

		if (!groupAdapter.isSelection()) {
			// The first long press enters selection mode and then toggles the pressed item; later
			// presses only toggle.
			setSelection();
			setSelectedItemToggle(position);
		} else {
			setSelectedItemToggle(position);
		}
	}

	private void setSelectedItemToggle (final int position) {
		if (position == -1) {
			s_title.setText(String.format(getString(R.string.todo_043), 0));
		} else {
			groupAdapter.toggleSelection(position);
			final int count = groupAdapter.getSelectedCount();
			final int total = groupAdapter.getItemCount();
			// Deselecting the last item brings the count to 0, which closes selection mode instead
			// of showing "0".
			if (count > 0) {
				s_title.setText(String.format(getString(R.string.todo_043), count));
			} else {
				unSelection();
			}
			// The select-all button is lit only when every row is selected, for example 3 of 3,
			// and not 2 of 3.
			s_all.setSelected(total == count);
		}
	}

	private void setSelection () {
		Utils.fadeInAnimation(s_toolbar);
		Utils.transitionAnimation(GroupFavoriteActivity.this,
				ContextCompat.getColor(this, R.color.primary_background),
				ContextCompat.getColor(this, R.color.color_selection));
		groupAdapter.setSelection(true);
	}

	private void unSelection () {
		unSelectionToolbar();
		groupAdapter.unSelectionItemChanged();
	}

	private void unSelectionToolbar () {
		Utils.transitionAnimation(GroupFavoriteActivity.this,
				ContextCompat.getColor(this, R.color.color_selection),
				ContextCompat.getColor(this, R.color.primary_background));
		Utils.fadeOutAnimation(s_toolbar);
	}

	public void selectedItemClick (final View v) {
		// Returns early without acting whenever Utils.clickInterval() reports false.
		if (!Utils.clickInterval()) return;

		switch (v.getId()) {
			case R.id.selection_close:
				unSelection();
				break;
			// Select-all works as a toggle: if every row is already selected, it clears the
			// selection and leaves selection mode; otherwise it selects all and updates the count.
			case R.id.selection_01: {
				final int total = groupAdapter.getSelectedCount();
				if (groupAdapter.getItemCount() == total) {
					v.setSelected(false);
					unSelection();
				} else {
					v.setSelected(true);
					groupAdapter.allSelection(true);
					s_title.setText(String.format(getString(R.string.todo_043), groupAdapter.getSelectedCount()));
				}
				break;
			}
			case R.id.selection_02: {
				// The dialog text depends on the selection. If any selected memo is unpinned, the
				// dialog offers to pin; only when all are pinned does it offer to unpin. For
				// example, 2 pinned plus 1 unpinned gives isPin true.
				if (groupAdapter.getSelectedCount() > 0) {
					boolean isPin = false;
					final ArrayList<Memo> array = new ArrayList<>();
					final SparseBooleanArray item = groupAdapter.getSelectedIds();
					for (int i = 0; i < item.size(); i++) {
						if (item.valueAt(i)) {
							final Memo memo = groupAdapter.getItem(item.keyAt(i));
							if (memo.getPinned() == 0) {
								array.add(memo);
							}
						}
					}

					if (!array.isEmpty()) isPin = true;

					// Unlike the favorite and delete dialogs, the action listener is passed second
					// here and the dismiss listener first.
					mCustomDialog = new CustomDialog(this,
							getString(isPin ? R.string.memo_128 : R.string.memo_130),
							getString(isPin ? R.string.memo_129 : R.string.memo_131),
							getString(R.string.dialog_01), getString(R.string.dialog_03),
							dismissClickListener,
							SelectedPinnedClickListener);
					// Dismissing the dialog ends selection mode whether the action was confirmed
					// or cancelled.
					mCustomDialog.setOnDismissListener(dialogInterface -> unSelection());
					mCustomDialog.show();
				}
				break;
			}
			case R.id.selection_05: {
				final int count = groupAdapter.getSelectedCount();
				if (count > 0) {
					mCustomDialog = new CustomDialog(this, getString(R.string.memo_085),
							String.format(Locale.US, getString(R.string.memo_086), count),
							getString(R.string.dialog_05), getString(R.string.dialog_01),
							SelectedFavoriteClickListener, dismissClickListener);
					mCustomDialog.setOnDismissListener(dialogInterface -> unSelection());
					mCustomDialog.show();
				}
				break;
			}
			case R.id.selection_06: {
				final int count = groupAdapter.getSelectedCount();
				if (count > 0) {
					// The "note_delete" preference chooses between permanent deletion and moving
					// to trash, and the dialog wording follows it.
					final boolean isDelete = Utils.prefs.getBoolean("note_delete", false);
					if (isDelete) {
						mCustomDialog = new CustomDialog(this, getString(R.string.memo_021),
								getString(R.string.memo_029),
								getString(R.string.dialog_05), getString(R.string.dialog_01),
								SelectedDeleteClickListener, dismissClickListener);
					} else {
						mCustomDialog = new CustomDialog(this, getString(R.string.memo_018),
								String.format(Locale.US, getString(R.string.memo_079), count),
								getString(R.string.memo_025), getString(R.string.dialog_01),
								SelectedDeleteClickListener, dismissClickListener);
					}
					mCustomDialog.setOnDismissListener(dialogInterface -> unSelection());
					mCustomDialog.show();
				}
				break;
			}
		}
	}

	/**
	 * Follows the same rule as the dialog: if some selected memos are unpinned, only those are
	 * pinned; otherwise every selected memo is unpinned.
	 */
	private final View.OnClickListener SelectedPinnedClickListener = v -> {
		final ArrayList<Memo> data = new ArrayList<>();
		final ArrayList<Memo> dataUnPin = new ArrayList<>();

	/*아이템 검색*/
		final SparseBooleanArray item = groupAdapter.getSelectedIds();
		for (int i = 0; i < item.size(); i++) {
			if (item.valueAt(i)) {
				final Memo memo = groupAdapter.getItem(item.keyAt(i));
				if (memo.getPinned() == 0) {
					data.add(memo);
				} else {
					dataUnPin.add(memo);
				}
			}
		}

	/*선택한 메모 아이템만 업데이트*/
		if (data.isEmpty()) {
			for (final Memo memo : dataUnPin) {
				memo.setPinned(0);
				Utils.db.updateMemo(memo);
			}
		} else {
			for (final Memo memo : data) {
				memo.setPinned(1);
				Utils.db.updateMemo(memo);
			}
		}
	/*업데이트 & 갱신*/
		UpdateGroupFavorite();
		// Pinned or unpinned memos stay favorites, so the list is reloaded from the database
		// instead of having rows removed.
		mCustomDialog.dismiss();
		isUpdateView = true;
	};

	private final View.OnClickListener SelectedFavoriteClickListener = v -> {
		final ArrayList<Memo> data = new ArrayList<>();
		// Read before selectedItemRemoved changes the adapter, so the toast reports how many memos
		// were affected.
		final int count = groupAdapter.getSelectedCount();

		/*아이템 검색*/
		final SparseBooleanArray item = groupAdapter.getSelectedIds();
		// Memos are gathered before the adapter removes the selected rows, because after removal
		// the selected positions no longer map to these memos.
		for (int i = item.size() - 1; i >= 0; i--) {
			if (item.valueAt(i)) {
				final Memo memo = groupAdapter.getItem(item.keyAt(i));
				data.add(memo);
			}
		}

		/*선택한 메모 아이템만 업데이트, 최신 메모 아이템 삭제(아래) 전에 선언*/
		for (final Memo memo : data) {
			// Clearing the favorite flag takes the memo out of this screen, so the rows are
			// removed from the adapter rather than reloaded.
			memo.setFavorite(0);
			Utils.db.updateMemo(memo);
		}

	/*업데이트 & 갱신*/
		groupAdapter.selectedItemRemoved();
		emptyGroup();
		mCustomDialog.dismiss();
		Utils.showToast(GroupFavoriteActivity.this, String.format(getString(R.string.memo_087), count));
		isUpdateView = true;
	};

	/**
	 * Closing the dialog also fires the OnDismissListener set with it, which ends selection mode.
	 */
	private final View.OnClickListener dismissClickListener = v -> mCustomDialog.dismiss();

	private final View.OnClickListener SelectedDeleteClickListener = v -> {
		// The preference is read again when the action is confirmed, not taken from the value used
		// to build the dialog.
		final boolean isDelete = Utils.prefs.getBoolean("note_delete", false);
		final ArrayList<Memo> data = new ArrayList<>();
		final int count = groupAdapter.getSelectedCount();

		/*아이템 검색*/
		final SparseBooleanArray item = groupAdapter.getSelectedIds();
		for (int i = item.size() - 1; i >= 0; i--) {
			if (item.valueAt(i)) {
				final Memo memo = groupAdapter.getItem(item.keyAt(i));
				data.add(memo);
			}
		}

	/*선택한 메모 아이템만 업데이트, 최신 메모 아이템 삭제(아래) 전에 선언*/
		for (final Memo memo : data) {
			// Reminders are cancelled in both cases, whether the memo is deleted or only trashed.
			Utils.cancelReminder(getApplicationContext(), memo);
			// Permanent deletion removes the memo's files and then its row; otherwise the memo is
			// marked trashed and updated in place.
			if (isDelete) {
				Utils.deleteMemoFiles(memo);
				Utils.db.deleteMemo(memo);
			} else {
				memo.setTrashed(1);
				Utils.db.updateMemo(memo);
			}
		}

	/*업데이트 & 갱신*/
		groupAdapter.selectedItemRemoved();
		emptyGroup();
		mCustomDialog.dismiss();
		if (isDelete) {
			Utils.showToast(GroupFavoriteActivity.this, String.format(Locale.US, getString(R.string.todo_046), count));
		} else {
			Utils.showToast(GroupFavoriteActivity.this, String.format(Locale.US, getString(R.string.memo_080), count));
		}
		isUpdateView = true;
	};

	@Override protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	/*_[Add] Edit Save Success*/
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					UpdateGroupFavorite();
					isUpdateView = true;
				}
			}
		}
	}

	/*디바이스 백버튼 터치*/
	private void backPressedCallback () {
		// Routes the device back button through backAction, so it behaves the same as the toolbar
		// back icon.
		getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
			@Override public void handleOnBackPressed () {
				backAction();
			}
		});
	}

	private void backAction () {
		// While selecting, back only leaves selection mode. Otherwise the activity finishes and
		// returns its own launching intent with RESULT_OK if anything changed.
		if (groupAdapter.isSelection()) {
			unSelection();
		} else {
			if (isUpdateView) setResult(RESULT_OK, getIntent());
			finish();
		}
	}
}
