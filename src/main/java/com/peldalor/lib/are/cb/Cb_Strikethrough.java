/*
 * Strike-through toggle on top of ARE_ABS_Style. A click flips the button's selected flag and
 * mStrikethroughChecked, then applies the style to mEditText's current selection through the base
 * class's applyStyle. getIsChecked reports the field, and setChecked sets the field and the view
 * together.
 */
package com.peldalor.lib.are.cb;

import android.text.style.StrikethroughSpan;
import android.widget.EditText;
import android.widget.ImageView;

import com.peldalor.lib.are.styles.ARE_ABS_Style;
import com.peldalor.utils.Utils;

/**
 * Strike-through toggle: the image view acts as the button, and its selected state mirrors
 * mStrikethroughChecked.
 */
public class Cb_Strikethrough extends ARE_ABS_Style<StrikethroughSpan> {
    private ImageView mStrikethroughImageView;
    private boolean mStrikethroughChecked;
    /**
     * Read when the click happens, so an editor passed later to setEditText is the one the next
     * click styles.
     */
    private CbEditText mEditText;

    public Cb_Strikethrough(CbEditText editText, ImageView imageView) {
        super(imageView.getContext());
        this.mEditText = editText;
        this.mStrikethroughImageView = imageView;
        setListenerForImageView(imageView);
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
        imageView.setOnClickListener(v -> {
            Utils.playAnimateButton(v);
            // The flag and the field are each inverted on their own and stay equal only if they
            // started equal.
            imageView.setSelected(!imageView.isSelected());
            mStrikethroughChecked = !mStrikethroughChecked;
            // With no editor, the click only toggles the state.
            if (mEditText != null) {
                applyStyle(mEditText.getEditableText(),
                        mEditText.getSelectionStart(),
                        mEditText.getSelectionEnd());
            }
        });
    }

    @Override
    public ImageView getImageView() {
        return mStrikethroughImageView;
    }

    @Override
    public void setChecked(boolean checked) {
        getImageView().setSelected(checked);
        mStrikethroughChecked = checked;
    }

    @Override
    public boolean getIsChecked() {
        return mStrikethroughChecked;
    }

    @Override
    public StrikethroughSpan newSpan() {
        return new StrikethroughSpan();
    }
}
