package com.peldalor.lib.checklistview.models;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Checklist block of the memo editor: a vertical list of CheckListViewItems, the first of which
 * may be a header with the title. Enter in an item adds the next item; the header shows how many
 * items are checked.
 */
public class CheckListView extends LinearLayout {
    private final ChecklistManager mManager;
    private boolean mItemEditMode = true;

    public CheckListView(Context context, ChecklistManager manager) {
        super(context);
        mManager = manager;
        setOrientation(VERTICAL);
    }

    /**
     * Every child is a CheckListViewItem.
     */
    @Override
    public CheckListViewItem getChildAt(int index) {
        return (CheckListViewItem) super.getChildAt(index);
    }

    public ChecklistManager getManager() {
        return mManager;
    }

    private CheckListViewItem getHeader() {
        CheckListViewItem first = getChildAt(0);
        return first != null && first.isHeaderView() ? first : null;
    }

    public void addHeaderItem(String title, String style) {
        CheckListViewItem header = new CheckListViewItem(getContext(), true);
        header.setTextTodoHeader(title, style);
        addView(header, 0);
        updateCount();
    }

    public void removeHeaderView(CheckListViewItem header) {
        removeView(header);
    }

    public String getChecklistTitle() {
        CheckListViewItem header = getHeader();
        return header != null ? header.getTitle() : "";
    }

    /**
     * The title's typeface name.
     */
    public String getChecklistStyle() {
        CheckListViewItem header = getHeader();
        return header != null ? header.getStyle() : "";
    }

    public List<CheckListViewItem> getItems() {
        List<CheckListViewItem> items = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (!getChildAt(i).isHeaderView()) {
                items.add(getChildAt(i));
            }
        }
        return items;
    }

    public CheckListViewItem addItem(String text, boolean checked, int index) {
        final CheckListViewItem item = new CheckListViewItem(getContext(), false);
        item.getEditText().setText(text);
        item.setChecked(checked);
        item.getCheckBox().setOnCheckedChangeListener((button, isChecked) -> {
            item.updateLook();
            if (mManager.isMoveCheckedOnBottom()) {
                moveItem(item, isChecked);
            }
            updateCount();
        });
        item.getEditText().setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (enter && event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            if (enter || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                editorActionEnter(item);
                return true;
            }
            return false;
        });
        item.getEditText().setOnKeyListener((v, keyCode, event) -> {
            // Backspace in an empty item removes it and goes to the end of the item above.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                    && item.getText().isEmpty() && getItems().size() > 1) {
                int position = indexOfChild(item);
                removeView(item);
                CheckListViewItem previous = getChildAt(Math.max(0, position - 1));
                if (previous != null && !previous.isHeaderView()) {
                    previous.getEditText().requestFocus();
                    previous.getEditText().setSelection(previous.getText().length());
                }
                updateCount();
                return true;
            }
            return false;
        });
        item.getDeleteView().setOnClickListener(v -> {
            if (getItems().size() > 1) {
                removeView(item);
            } else {
                item.getEditText().setText("");
                item.setChecked(false);
            }
            updateCount();
        });
        applyItemEditMode(item);
        addView(item, index);
        updateCount();
        return item;
    }

    /**
     * Enter in an item adds an empty item below it and moves there. Enter in an empty last item
     * drops it and leaves the list for the text block after it. With no item given (the focus is
     * elsewhere in the list), an item is added at the end.
     */
    public void editorActionEnter(CheckListViewItem item) {
        int index = item == null || item.isHeaderView() ? getChildCount() - 1 : indexOfChild(item);
        if (item != null && !item.isHeaderView() && item.getText().isEmpty() && index == getChildCount() - 1) {
            if (getItems().size() > 1) {
                removeView(item);
                updateCount();
            }
            mManager.getEditor().nextFocusEdit(this);
            return;
        }
        CheckListViewItem newItem = addItem("", false, index + 1);
        newItem.getEditText().requestFocus();
    }

    /**
     * A checked item goes to the bottom; an unchecked one goes above the first checked item.
     */
    private void moveItem(CheckListViewItem item, boolean checked) {
        removeView(item);
        int index = getChildCount();
        if (!checked) {
            for (int i = 0; i < getChildCount(); i++) {
                if (!getChildAt(i).isHeaderView() && getChildAt(i).isChecked()) {
                    index = i;
                    break;
                }
            }
        }
        addView(item, index);
    }

    void updateCount() {
        CheckListViewItem header = getHeader();
        if (header != null) {
            int checked = 0;
            List<CheckListViewItem> items = getItems();
            for (CheckListViewItem item : items) {
                if (item.isChecked()) {
                    checked++;
                }
            }
            header.setCount(checked, items.size());
        }
    }

    /**
     * A new (empty) checklist puts the cursor in its first item once it is shown.
     */
    public void setEditMode(boolean editMode) {
        if (editMode) {
            final List<CheckListViewItem> items = getItems();
            if (!items.isEmpty()) {
                post(() -> items.get(0).getEditText().requestFocus());
            }
        }
    }

    /**
     * In view mode the items can be neither typed in, checked nor deleted.
     */
    public void setItemEditMode(boolean editMode) {
        mItemEditMode = editMode;
        for (CheckListViewItem item : getItems()) {
            applyItemEditMode(item);
        }
    }

    private void applyItemEditMode(CheckListViewItem item) {
        item.getEditText().setFocusable(mItemEditMode);
        item.getEditText().setFocusableInTouchMode(mItemEditMode);
        item.getEditText().setCursorVisible(mItemEditMode);
        item.getCheckBox().setEnabled(mItemEditMode);
        item.getDeleteView().setVisibility(mItemEditMode ? View.VISIBLE : View.GONE);
    }
}
