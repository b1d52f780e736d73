/*
 * Font-color style with no button of its own: the chosen color arrives through onPickColor and is
 * applied as a ForegroundColorSpan over the editor's selection. mColor holds the current color,
 * with 0 meaning none picked, and getIsChecked reports whether a color is set.
 */
package com.peldalor.lib.are.cb;

import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ImageView;

import com.peldalor.lib.are.styles.ARE_ABS_Dynamic_FontColor_Style;

public class Cb_FontColor extends ARE_ABS_Dynamic_FontColor_Style {
    private CbEditText mEditText;

    public Cb_FontColor(CbEditText editText) {
        super(editText.getContext());
        this.mEditText = editText;
    }
    /**
     * Set by onPickColor, setmColor and featureChangedHook; newSpan builds its span from this
     * value.
     */
    private int mColor = 0;

    private boolean mFontColorChecked;

    @Override
    public void setListenerForImageView(ImageView imageView) {
    }

    public void onPickColor(int color) {
        mColor = color;
        if (null != mEditText) {
            Editable editable = mEditText.getEditableText();
            int start = mEditText.getSelectionStart();
            int end = mEditText.getSelectionEnd();
            // A bare caret applies nothing, but the picked color stays in mColor for later spans
            // made by newSpan.
            if (end > start) {
                applyNewStyle(editable, start, end);
            }
        }
    }

    public void setEditText(CbEditText editText) {
        this.mEditText = editText;
    }

    @Override
    public EditText getEditText() {
        return mEditText;
    }

    @Override
    public boolean getIsChecked() {
        return mColor != 0;
    }

    public boolean getFontColorChecked() {
        return mFontColorChecked;
    }

    @Override
    public void setChecked(boolean checked) {
    }

    @Override
    protected ForegroundColorSpan newSpan(int expectedValue) {
        return new ForegroundColorSpan(expectedValue);
    }

    @Override
    public ForegroundColorSpan newSpan() {
        return new ForegroundColorSpan(mColor);
    }

    /**
     * A color span inside the range is replaced only when its color differs from mColor, so
     * picking the same color again leaves the text untouched.
     */
    @Override
    protected void changeSpanInsideStyle(Editable editable, int start, int end, ForegroundColorSpan span) {
        if (span.getForegroundColor() != mColor) {
            applyNewStyle(editable, start, end);
        }
    }

    /**
     * A value supplied by the base class becomes the current color.
     */
    @Override
    protected void featureChangedHook(int expectedValue) {
        mColor = expectedValue;
    }

    @Override
    public ImageView getImageView() {
        return null;
    }

    public int getmColor() {
        return mColor;
    }

    public void setmColor(int mColor) {
        this.mColor = mColor;
    }
}
