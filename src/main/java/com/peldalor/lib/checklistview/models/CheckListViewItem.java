/*
 * A horizontal row that a checklist uses in one of two modes, fixed when it is built: a header
 * with an HTML title in a chosen typeface and a checked/total count, or an item with a check box,
 * editable text and a delete image. The constructor inflates the matching layout and looks up only
 * that mode's views, so the other mode's fields stay null and its methods must not be called on
 * this row. For an item, setChecked sets the box and then updateLook restyles the text from the
 * box's state.
 */
package com.peldalor.lib.checklistview.models;

import android.content.Context;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldalor.popmemo.R;
import com.peldalor.utils.HtmlUtils;
import com.peldalor.utils.Utils;

/**
 * One row of a CheckListView: either the header (title in HTML, shown in the chosen typeface,
 * and the checked count) or an item (check box, text, delete button).
 */
public class CheckListViewItem extends LinearLayout {
    private final boolean mHeader;
    private TextView mTitleView;
    private TextView mCountView;
    private CheckBox mCheckBox;
    private EditText mEditText;
    private ImageView mDeleteView;
    private int mTextColor;
    private String mTitle = "";
    private String mStyle = "";

    public CheckListViewItem(Context context, boolean header) {
        super(context);
        mHeader = header;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(header ? R.layout.r_checklist_header : R.layout.r_checklist_item, this, true);
        if (header) {
            mTitleView = findViewById(R.id.checkbox_title);
            mCountView = findViewById(R.id.r_checklist_count);
        } else {
            mCheckBox = findViewById(R.id.r_checklist_check);
            mEditText = findViewById(R.id.r_checklist_text);
            mDeleteView = findViewById(R.id.r_checklist_delete);
            // Read once, before any greying is applied, so updateLook can restore the layout's own
            // text colour when an item is unchecked.
            mTextColor = mEditText.getCurrentTextColor();
            // One line of input (Enter adds the next item) that still wraps long text.
            mEditText.setHorizontallyScrolling(false);
            mEditText.setMaxLines(Integer.MAX_VALUE);
        }
    }

    public boolean isHeaderView() {
        return mHeader;
    }

    /**
     * Header only: title as HTML and the typeface name ("monospace", "serif" or "" for default).
     */
    public void setTextTodoHeader(String title, String style) {
        // Title and style are kept exactly as given, so getTitle and getStyle return the raw HTML
        // and the typeface name rather than the rendered text.
        mTitle = title;
        mStyle = style;
        mTitleView.setText(HtmlUtils.fromHtml(getContext(), title));
        mTitleView.setTypeface(Utils.getTypeface(style));
    }

    public String getTitle() {
        return mTitle;
    }

    public String getStyle() {
        return mStyle;
    }

    public void setCount(int checked, int total) {
        // Header only; the two numbers fill the format arguments of r_checklist_count in the order
        // checked, then total.
        mCountView.setText(getContext().getString(R.string.r_checklist_count, checked, total));
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    public EditText getEditText() {
        return mEditText;
    }

    public ImageView getDeleteView() {
        return mDeleteView;
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
        // updateLook reads the box's state, so it has to run after the box is set.
        updateLook();
    }

    /**
     * A checked item is struck through and greyed.
     */
    void updateLook() {
        boolean checked = mCheckBox.isChecked();
        int flags = mEditText.getPaintFlags();
        // OR adds and AND-NOT clears only the strike-through bit, so every other paint flag the
        // EditText already has is kept.
        mEditText.setPaintFlags(checked ? flags | Paint.STRIKE_THRU_TEXT_FLAG : flags & ~Paint.STRIKE_THRU_TEXT_FLAG);
        // Checked text takes the black_01_t40 colour; unchecked text gets back the colour captured
        // in the constructor.
        mEditText.setTextColor(checked ? ContextCompat.getColor(getContext(), R.color.black_01_t40) : mTextColor);
    }
}
