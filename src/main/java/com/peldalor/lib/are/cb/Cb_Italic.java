/*
 * Italic toggle on top of ARE_ABS_Typeface_Style with Typeface.ITALIC. A click flips both the
 * button's selected flag and mItalicChecked, then applies the style to the current selection of
 * mEditText through the base class's applyStyle. getIsChecked reports the field, not the view.
 */
package com.peldalor.lib.are.cb;

import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.ImageView;

import com.peldalor.lib.are.styles.ARE_ABS_Typeface_Style;
import com.peldalor.utils.Utils;

/**
 * Italic toggle whose state is held in both mItalicChecked and the image view's selected flag.
 */
public class Cb_Italic extends ARE_ABS_Typeface_Style<StyleSpan> {
    /**
     * Read when the click happens, so a replacement set through setEditText takes effect without
     * registering the listener again.
     */
    private CbEditText mEditText;
    private ImageView mItalicImageView;
    private boolean mItalicChecked;

    public Cb_Italic(CbEditText editText, ImageView imageView) {
        super(imageView.getContext(), Typeface.ITALIC);
        this.mEditText = editText;
        this.mItalicImageView = imageView;
        setListenerForImageView(this.mItalicImageView);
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
            // The flag and the field are each flipped on their own, so they stay equal only if
            // they were equal before; setChecked sets both to the same value.
            imageView.setSelected(!imageView.isSelected());
            mItalicChecked = !mItalicChecked;
            // Without an editor, a click only changes the checked state.
            if (mEditText != null) {
                applyStyle(mEditText.getEditableText(),
                        mEditText.getSelectionStart(),
                        mEditText.getSelectionEnd());
            }
        });
    }

    @Override
    public ImageView getImageView() {
        return mItalicImageView;
    }

    @Override
    public void setChecked(boolean checked) {
        getImageView().setSelected(checked);
        mItalicChecked = checked;
    }

    @Override
    public boolean getIsChecked() {
        return mItalicChecked;
    }

    @Override
    public StyleSpan newSpan() {
        return new StyleSpan(Typeface.ITALIC);
    }
}
