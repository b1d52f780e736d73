/*
 * Shows trashed memos in a list and lets the user open, restore or permanently delete them,
 * singly, by selection or all at once. The memo list is loaded from Utils.db and handed to
 * TrashAdapter, which holds the selection state; the adapter's row clicks call back into this
 * activity, which swaps between the normal toolbar and a selection toolbar. Every restore or
 * delete goes through a CustomDialog whose confirm listener writes to the database, removes rows
 * from the adapter and sets isUpdateView. That flag is returned with RESULT_OK on exit so the
 * caller can tell the data changed.
 */
package com.peldalor.group2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.peldalor.dialog.CustomDialog;
import com.peldalor.dialog.popupwindows.PopupTrash;
import com.peldalor.lib.errorview.ErrorView;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class TrashActivity extends BaseActivity {

  private RecyclerView trashList;
  private TrashAdapter trashAdapter;
  /**
   * Replaced by SetTrashArray; the adapter keeps its own reference, so after a reload the new list
   * must reach it through swapData.
   */
  private ArrayList<Memo> trashArray = new ArrayList<>();
  /**
   * Holds the dialog currently shown, so that the shared listeners below can dismiss whichever
   * dialog opened them.
   */
  private CustomDialog mCustomDialog;
  private RelativeLayout s_toolbar;
  private TextView s_title;
  private ImageView s_all;
  private ErrorView trashEmpty;
  /**
   * Becomes true after any restore or delete here or in TrashMemoActivity, and stays true;
   * backAction reports it to the caller.
   */
  private boolean isUpdateView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.trash_activity);
    // Views must be found before initUI uses trashList and trashEmpty; the menu listener set in
    // initToolbar only reads trashAdapter when clicked, after initUI has created it.
    findViews();
    initToolbar();
    initUI();
    backPressedCallback();
  }

  private void findViews() {
    trashList = findViewById(R.id.trashList);
    trashEmpty = findViewById(R.id.trashEmpty);
  }

  private void initToolbar() {
// ========================= Toolbar-Start ========================================= //
    Utils.setWindowCustomColor(this, R.color.color_trash);

    TextView textView = findViewById(R.id.toolbar_title);
    textView.setBackgroundResource(R.color.color_trash);
    textView.setText(getString(R.string.memo_001));

    ImageView back = findViewById(R.id.toolbar_close);
    ImageView menu = findViewById(R.id.toolbar_menu);
    menu.setVisibility(View.VISIBLE);
    back.setOnClickListener(v -> backAction());
    // The popup is told whether selection mode is on when it opens.
    menu.setOnClickListener(v -> new PopupTrash(this, trashAdapter.isSelection()).show());

// ========================= Toolbar-End ========================================= //

// ========================= selection_toolbar-Start =============================== //
    s_toolbar = findViewById(R.id.selection_toolbar);
    s_title = findViewById(R.id.selection_title);
    s_all = findViewById(R.id.selection_01);

    ImageView s_restore = findViewById(R.id.selection_02);
    ImageView s_delete = findViewById(R.id.selection_06);

    // Only select-all, restore and delete are used here, so the other three selection-toolbar
    // buttons are hidden.
    findViewById(R.id.selection_03).setVisibility(View.GONE);
    findViewById(R.id.selection_04).setVisibility(View.GONE);
    findViewById(R.id.selection_05).setVisibility(View.GONE);

    s_all.setImageResource(R.drawable.ic_selection_all_s);
    s_restore.setImageResource(R.drawable.ic_selection_restore);
    s_delete.setImageResource(R.drawable.ic_selection_delete_3);
// ========================= selection_toolbar-End =============================== //
  }

  private void initUI() {
    trashList.setHasFixedSize(true);
    trashList.setLayoutManager(new LinearLayoutManager(this));
    // The list must be loaded before the adapter is built, because the adapter is given this
    // reference.
    SetTrashArray();
    trashAdapter = new TrashAdapter(this, Glide.with(this), trashArray);
    trashList.setAdapter(trashAdapter);
    Utils.playLayoutAnimation(this, trashList, 1);
    // Needs the adapter, so it runs last.
    emptyTrash();
  }

  private void SetTrashArray() {
    trashArray = Utils.db.getAllMemoTrashed();
  }

  /**
   * Shows the ErrorView instead of the list when the adapter has no rows, for example after the
   * last memo is restored.
   */
  private void emptyTrash() {
    boolean empty = trashAdapter.getItemCount() == 0;
    trashEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
    trashList.setVisibility(empty ? View.GONE : View.VISIBLE);
  }

  /**
   * Reloads from the database and gives the new list to the adapter, because SetTrashArray
   * replaces the field instead of filling the old list.
   */
  public void UpdateTrash() {
    SetTrashArray();
    trashAdapter.swapData(trashArray);
    emptyTrash();
  }

  /**
   * Outside selection mode the list is published through the static Utils.mMemoArray and
   * TrashMemoActivity opens at the tapped position; request code 100 is matched in
   * onActivityResult. In selection mode a tap toggles the row instead.
   */
  public void TrashListItemClick(ArrayList<Memo> trashArray, int position) {
    if (!trashAdapter.isSelection()) {
      Utils.mMemoArray = trashArray;
      Intent intent = new Intent(this, TrashMemoActivity.class);
      intent.putExtra("position", position);
      Utils.callActivityForResult(this, intent, 100, R.anim.n_fade_in);
    } else {
      setSelectedItemToggle(position);
    }
  }

  public void TrashListItemLongClick(int position) {
    // A long press on an empty list does nothing.
    if (trashAdapter.getItemCount() == 0)
      return;

    if (!trashAdapter.isSelection()) {
      setSelection();
      setSelectedItemToggle(position);
    } else {
      setSelectedItemToggle(position);
    }
  }

  private void setSelectedItemToggle(final int position) {
    // getAbsoluteAdapterPosition gives -1 for a row no longer bound to the adapter; the title then
    // shows a count of 0 and nothing is toggled.
    if (position == AdapterView.INVALID_POSITION) {
      s_title.setText(String.format(getString(R.string.todo_043), 0));
      return;
    }

    trashAdapter.toggleSelection(position);
    int itemCount = trashAdapter.getItemCount();
    int selectedCount = trashAdapter.getSelectedCount();

    if (selectedCount > 0) {
      s_title.setText(String.format(getString(R.string.todo_043), selectedCount));
    } else {
      // Unselecting the last selected row leaves selection mode.
      unSelection();
    }
    // The select-all button looks active only when every row is selected, for example 3 of 3.
    s_all.setSelected(itemCount == selectedCount);
  }

  private void setSelection() {
    Utils.fadeInAnimation(s_toolbar);
    Utils.transitionAnimation(this, ContextCompat.getColor(this, R.color.color_trash), ContextCompat.getColor(this, R.color.color_selection));
    trashAdapter.setSelection(true);
  }

  private void unSelection() {
    unSelectionToolbar();
    trashAdapter.unSelectionItemChanged();
  }

  private void unSelectionToolbar() {
    Utils.fadeOutAnimation(s_toolbar);
    Utils.transitionAnimation(this, ContextCompat.getColor(this, R.color.color_selection), ContextCompat.getColor(this, R.color.color_trash));
  }

  public void selectedItemClick(View v) {
    // Clicks arriving too soon after the previous one are ignored.
    if (!Utils.clickInterval())
      return;

    int selectedCount;
    switch (v.getId()) {
      case R.id.selection_close:
        unSelection();
        break;
      case R.id.selection_01:
        selectedCount = trashAdapter.getSelectedCount();
        // Select-all acts as a toggle: when every row is already selected it leaves selection
        // mode, otherwise it selects every row.
        if (trashAdapter.getItemCount() == selectedCount) {
          v.setSelected(false);
          unSelection();
        } else {
          v.setSelected(true);
          trashAdapter.allSelection(true);
          s_title.setText(String.format(getString(R.string.todo_043), trashAdapter.getSelectedCount()));
        }
        break;
      case R.id.selection_02: //do Restore
        if (trashAdapter.getSelectedCount() > 0)
          menuRestoreItem();
        break;
      case R.id.selection_06: // do Delete
        if (trashAdapter.getSelectedCount() > 0)
          menuDeleteItem();
        break;
    }
  }

  public void menuRestoreItem() {
    mCustomDialog = new CustomDialog(this, getString(R.string.memo_031), getString(R.string.memo_032), getString(R.string.dialog_01), getString(R.string.memo_033), dismissClickListener, restoreItemClickListener);
    // Dismissing, whether by confirm or cancel, always leaves selection mode and clears the
    // adapter's selection.
    mCustomDialog.setOnDismissListener(dialog -> unSelection());
    mCustomDialog.show();
  }

  public void menuDeleteItem() {
    mCustomDialog = new CustomDialog(this, getString(R.string.memo_021), getString(R.string.memo_029), getString(R.string.dialog_05), getString(R.string.dialog_01), deleteItemClickListener, dismissClickListener);
    mCustomDialog.setOnDismissListener(dialog -> unSelection());
    mCustomDialog.show();
  }

  public void menuRestoreAll() {
    mCustomDialog = new CustomDialog(this, getString(R.string.memo_034), getString(R.string.memo_035), getString(R.string.dialog_01), getString(R.string.memo_033), dismissClickListener, restoreAllClickListener);
    // The restore-all and empty-trash dialogs only fade out the selection toolbar on dismiss and
    // leave the adapter's selection as it is.
    mCustomDialog.setOnDismissListener(dialog -> unSelectionToolbar());
    mCustomDialog.show();
  }

  public void menuEmptyTrash() {
    mCustomDialog = new CustomDialog(this, getString(R.string.memo_023), getString(R.string.memo_024), getString(R.string.dialog_05), getString(R.string.dialog_01), deleteAllClickListener, dismissClickListener);
    mCustomDialog.setOnDismissListener(dialog -> unSelectionToolbar());
    mCustomDialog.show();
  }

  private View.OnClickListener restoreItemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ArrayList<Memo> restore_delete_list = new ArrayList<>();
      SparseBooleanArray sb = trashAdapter.getSelectedIds();
      int selectedCount = trashAdapter.getSelectedCount();
      // Selected memos are collected before any change, because selectedItemRemoved later removes
      // rows by the same position keys. Walking the keys from the end gathers them from the
      // highest position down.
      for (int i = sb.size() - 1; i >= 0; i--) {
        if (sb.valueAt(i)) {
          int key = sb.keyAt(i);
          Memo memo = trashAdapter.getItem(key);
          restore_delete_list.add(memo);
        }
      }
      for (Memo memo : restore_delete_list) {
        Utils.restoreReminder(getApplicationContext(), memo);
        memo.setTrashed(0);
        Utils.db.updateMemo(memo);
      }

      // Must run before dismiss: the dismiss listener calls unSelection, which clears the selected
      // positions this removal reads.
      trashAdapter.selectedItemRemoved();
      emptyTrash();

      mCustomDialog.dismiss();
      // The count was read before removal and dismissal, since dismissing resets the selection to
      // empty.
      Utils.showToast(TrashActivity.this, String.format(Locale.US, getString(R.string.memo_030), selectedCount));
      isUpdateView = true;
    }
  };

  private View.OnClickListener restoreAllClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Each memo's reminder is restored and its trashed flag cleared to 0 in the database before
      // all rows leave the adapter at once.
      for (int i = trashAdapter.getItemCount() - 1; i >= 0; i--) {
        Memo memo = trashAdapter.getItem(i);
        Utils.restoreReminder(getApplicationContext(), memo);
        memo.setTrashed(0);
        Utils.db.updateMemo(memo);
      }

      trashAdapter.allItemRemoved();
      emptyTrash();

      mCustomDialog.dismiss();
      Utils.showToast(TrashActivity.this, getString(R.string.memo_036));
      isUpdateView = true;
    }
  };

  private View.OnClickListener deleteItemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ArrayList<Memo> restore_delete_list = new ArrayList<>();
      SparseBooleanArray sb = trashAdapter.getSelectedIds();
      int selectedCount = trashAdapter.getSelectedCount();
      for (int i = sb.size() - 1; i >= 0; i--) {
        if (sb.valueAt(i)) {
          int key = sb.keyAt(i);
          Memo memo = trashAdapter.getItem(key);
          restore_delete_list.add(memo);
        }
      }

      for (Memo memo : restore_delete_list) {
        // Files belonging to the memo are removed before its database row, unlike restore, which
        // keeps both.
        Utils.deleteMemoFiles(memo);
        Utils.db.deleteMemo(memo);
      }

      trashAdapter.selectedItemRemoved();
      emptyTrash();

      mCustomDialog.dismiss();

      Utils.showToast(TrashActivity.this, String.format(Locale.US, getString(R.string.todo_046), selectedCount));
      isUpdateView = true;
    }
  };

  private View.OnClickListener deleteAllClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      for (int i = trashAdapter.getItemCount() - 1; i >= 0; i--) {
        Memo memo = trashAdapter.getItem(i);
        // The getBgColor value is split on colons and each piece is deleted under
        // PathUtils.DIRECTORY_PHOTO; for example "a.jpg:b.jpg" deletes two files. An empty or null
        // value skips this step.
        if (!TextUtils.isEmpty(memo.getBgColor())) {
          String[] images = memo.getBgColor().split(":");
          for (String e : images) {
            DeleteFile(PathUtils.DIRECTORY_PHOTO + e);
          }
        }
        Utils.deleteMemoFiles(memo);
        Utils.db.deleteMemo(memo);
      }

      trashAdapter.allItemRemoved();
      emptyTrash();

      mCustomDialog.dismiss();
      Utils.showToast(TrashActivity.this, getString(R.string.file_05));
      isUpdateView = true;
    }
  };

  public View.OnClickListener dismissClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      mCustomDialog.dismiss();
    }
  };

  /**
   * Deletes a file only when it exists; the result of delete is not checked.
   */
  private static void DeleteFile(String file) {
    File f = new File(file);
    if (f.exists()) {
      f.delete();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
      if (data != null) {
        // A flag already set here is kept; otherwise the child's value is taken, and true is
        // assumed when the extra is missing. The list is reloaded either way, because the memo
        // viewer may have changed it.
        if(!isUpdateView) {
          isUpdateView = data.getBooleanExtra("isUpdateView", true);
        }
        UpdateTrash();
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

  /**
   * In selection mode back only leaves selection mode. Otherwise the result is set only when
   * something changed, and the activity finishes.
   */
  private void backAction() {
    if (trashAdapter.isSelection()) {
      unSelection();
    } else {
      if (isUpdateView) {
        Intent intent = getIntent();
        intent.putExtra("isUpdateView", isUpdateView);
        setResult(Activity.RESULT_OK, intent);
      }
      finish();
    }
  }
}
