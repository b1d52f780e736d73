/*
 * Bold toolbar button that pairs an image view with a CbEditText and applies bold through the
 * typeface style base class. A click toggles both the image's selected state and the checked flag,
 * then applies the style over the editor's current selection. setChecked sets the same two states
 * without touching the text.
 */
package com.peldalor.lib.are.cb;

import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.ImageView;

import com.peldalor.lib.are.spans.AreBoldSpan;
import com.peldalor.lib.are.styles.ARE_ABS_Typeface_Style;
import com.peldalor.utils.Utils;

public class Cb_Bold extends ARE_ABS_Typeface_Style<AreBoldSpan> {
    private CbEditText mEditText;
    private ImageView mBoldImageView;
    private boolean mBoldChecked;

    /**
     * The click listener is registered here, so the button works as soon as it is constructed.
     */
    public Cb_Bold(CbEditText editText, ImageView imageView) {
        super(imageView.getContext(), Typeface.BOLD);
        this.mEditText = editText;
        this.mBoldImageView = imageView;
        setListenerForImageView(this.mBoldImageView);
    }

    public void setEditText(CbEditText editText) {
        this.mEditText = editText;
    }

    @Override
    public EditText getEditText() {
        return mEditText;
    }

    @Override
    public void setListenerForImageView(ImageView imageView) {
        imageView.setOnClickListener(
                v -> {
                    Utils.playAnimateButton(v);
                    imageView.setSelected(!imageView.isSelected());
                    mBoldChecked = !mBoldChecked;
                    // The editor can be replaced through setEditText; with a null editor a click
                    // still toggles the button state but styles no text.
                    if (null != mEditText) {
                        applyStyle(mEditText.getEditableText(),
                                mEditText.getSelectionStart(),
                                mEditText.getSelectionEnd());
                    }
                });
    }

    @Override
    public ImageView getImageView() {
        return mBoldImageView;
    }

    /**
     * Sets only the image and the flag, so it can show the state at the cursor without changing
     * any spans.
     */
    @Override
    public void setChecked(boolean checked) {
        getImageView().setSelected(checked);
        mBoldChecked = checked;
    }

    @Override
    public boolean getIsChecked() {
        return mBoldChecked;
    }

    @Override
    public AreBoldSpan newSpan() {
        return new AreBoldSpan();
    }

}
