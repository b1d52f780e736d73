package com.peldalor.lib.checklistview.models;

import android.app.Activity;
import android.text.TextUtils;

import com.peldalor.lib.richeditor.RichTextEditor;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Makes checklist blocks for the memo editor and converts them to and from text.
 * Saved form: items "〔v〕 text" (checked) or "〔 〕 text" joined by "〔％〕".
 * Plain text form: lines "[v]  text" or "[  ]  text".
 */
public class ChecklistManager {
    private static final String ITEM_SEPARATOR = "\u3014\uff05\u3015";
    private static final String CHECKED = "\u3014v\u3015 ";
    private static final String UNCHECKED = "\u3014 \u3015 ";

    private final Activity mActivity;
    private final RichTextEditor mEditor;
    private int mMoveCheckedOnBottom;
    private CheckListView mCheckListView;

    public ChecklistManager(Activity activity, RichTextEditor editor) {
        mActivity = activity;
        mEditor = editor;
    }

    /**
     * 1: checking an item moves it to the bottom of the list; 0: items stay in place.
     */
    public void moveCheckedOnBottom(int style) {
        mMoveCheckedOnBottom = style;
    }

    boolean isMoveCheckedOnBottom() {
        return mMoveCheckedOnBottom == 1;
    }

    RichTextEditor getEditor() {
        return mEditor;
    }

    /**
     * A new checklist with one empty item, and a header if the title is not empty.
     */
    public CheckListView createCheckListView(String title, String style) {
        mCheckListView = new CheckListView(mActivity, this);
        if (!TextUtils.isEmpty(title)) {
            mCheckListView.addHeaderItem(title, style);
        }
        mCheckListView.addItem("", false, mCheckListView.getChildCount());
        return mCheckListView;
    }

    /**
     * A checklist from its saved items.
     */
    public CheckListView convert(String content, String title, String style) {
        mCheckListView = new CheckListView(mActivity, this);
        if (!TextUtils.isEmpty(title)) {
            mCheckListView.addHeaderItem(title, style);
        }
        for (String line : content.split(Pattern.quote(ITEM_SEPARATOR), -1)) {
            boolean checked = line.startsWith(CHECKED);
            String text = line;
            if (checked) {
                text = line.substring(CHECKED.length());
            } else if (line.startsWith(UNCHECKED)) {
                text = line.substring(UNCHECKED.length());
            }
            mCheckListView.addItem(text, checked, mCheckListView.getChildCount());
        }
        return mCheckListView;
    }

    public String convertChecklist(CheckListView checkListView) {
        StringBuilder sb = new StringBuilder();
        List<CheckListViewItem> items = checkListView.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(ITEM_SEPARATOR);
            }
            sb.append(items.get(i).isChecked() ? CHECKED : UNCHECKED).append(items.get(i).getText());
        }
        return sb.toString();
    }

    public String convertChecklistString(CheckListView checkListView) {
        StringBuilder sb = new StringBuilder();
        List<CheckListViewItem> items = checkListView.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(items.get(i).isChecked() ? "[v]  " : "[  ]  ").append(items.get(i).getText());
        }
        return sb.toString();
    }

    /**
     * The item of this manager's checklist whose text has the focus, or null.
     */
    public CheckListViewItem getFocusedItemView() {
        if (mCheckListView != null) {
            for (CheckListViewItem item : mCheckListView.getItems()) {
                if (item.getEditText().hasFocus()) {
                    return item;
                }
            }
        }
        return null;
    }
}
