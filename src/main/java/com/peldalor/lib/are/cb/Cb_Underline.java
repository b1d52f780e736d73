/*
 * Toggles underline styling in a CbEditText from an image button. Each click flips the button's
 * selected look and a checked flag, then passes the current selection to the inherited applyStyle,
 * which builds spans through newSpan. setChecked lets outside code sync the button and flag
 * without restyling any text.
 */
package com.peldalor.lib.are.cb;

import android.text.style.UnderlineSpan;
import android.widget.EditText;
import android.widget.ImageView;

import com.peldalor.lib.are.styles.ARE_ABS_Style;
import com.peldalor.utils.Utils;

public class Cb_Underline extends ARE_ABS_Style<UnderlineSpan> {

    private ImageView mUnderlineImageView;
    private boolean mUnderlineChecked;
    private CbEditText mEditText;

    public Cb_Underline(CbEditText editText, ImageView urlImageView) {
        super(urlImageView.getContext());
        this.mEditText = editText;
        this.mUnderlineImageView = urlImageView;
        // The click handler goes on the same view stored as the underline button, so the clicked
        // view and getImageView always match.
        setListenerForImageView(urlImageView);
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
            imageView.setSelected(!imageView.isSelected());
            mUnderlineChecked = !mUnderlineChecked;
            // With no editor attached, a click still toggles the look and flag but styles nothing.
            if (mEditText != null) {
                applyStyle(
                        mEditText.getEditableText(),
                        mEditText.getSelectionStart(),
                        mEditText.getSelectionEnd());
            }
        });
    }

    @Override
    public ImageView getImageView() {
        return mUnderlineImageView;
    }

    @Override
    public void setChecked(boolean checked) {
        // Unlike a click, this updates only the button and flag, so no text is restyled.
        getImageView().setSelected(checked);
        mUnderlineChecked = checked;
    }

    @Override
    public boolean getIsChecked() {
        return mUnderlineChecked;
    }

    @Override
    public UnderlineSpan newSpan() {
        return new UnderlineSpan();
    }
}
