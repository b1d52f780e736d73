/*
 * Font-size style driven by onFontSizeChange rather than a button, applying AreFontSizeSpan over
 * the editor's selection through the dynamic style base class. mSize holds the current size, 16
 * until a change arrives, and both newSpan and changeSpanInsideStyle use it.
 */
package com.peldalor.lib.are.cb;

import android.text.Editable;
import android.widget.EditText;
import android.widget.ImageView;

import com.peldalor.lib.are.spans.AreFontSizeSpan;
import com.peldalor.lib.are.styles.ARE_ABS_Dynamic_Style;

public class Cb_FontSize extends ARE_ABS_Dynamic_Style<AreFontSizeSpan> {
    private CbEditText mEditText;

    public Cb_FontSize(CbEditText editText) {
        super(editText.getContext());
        this.mEditText = editText;
    }

    /**
     * Default size that newSpan uses before any change arrives.
     */
    private int mSize = 16;

    @Override
    public void setListenerForImageView(ImageView imageView) {
    }

    public void setEditText(CbEditText editText) {
        this.mEditText = editText;
    }

    @Override
    public EditText getEditText() {
        return mEditText;
    }

    @Override
    public ImageView getImageView() {
        return null;
    }

    @Override
    public void setChecked(boolean checked) {

    }

    /**
     * An existing size span is replaced only when its size differs. For example, with mSize 20 a
     * span of 20 is kept, while a span of 16 triggers applyNewStyle.
     */
    @Override
    protected void changeSpanInsideStyle(Editable editable, int start, int end, AreFontSizeSpan span) {
        if (span.getSize() != mSize) {
            applyNewStyle(editable, start, end);
        }
    }

    @Override
    protected AreFontSizeSpan newSpan(int expectedValue) {
        return new AreFontSizeSpan(expectedValue);
    }


    @Override
    public AreFontSizeSpan newSpan() {
        return new AreFontSizeSpan(mSize);
    }


    /**
     * Becomes true on the first onFontSizeChange call, and nothing in this class sets it back to
     * false.
     */
    private boolean mIsChecked;
    @Override
    public boolean getIsChecked() {
        return mIsChecked;
    }

    public void onFontSizeChange(int size, boolean isCleanStyle) {
        mIsChecked = true;
        mSize = size;
        if (null != mEditText) {
            Editable editable = mEditText.getEditableText();
            int start = mEditText.getSelectionStart();
            int end = mEditText.getSelectionEnd();
            // Only a non-empty selection is styled; with a bare caret the new size is just stored
            // in mSize.
            if (end > start) {
                applyNewStyle(editable, start, end);
                // With isCleanStyle, every AreFontSizeSpan that overlaps the selection is then
                // removed whole, including spans that extend past it.
                if (isCleanStyle) {
                    AreFontSizeSpan[] classToRemove = editable.getSpans(start, end, AreFontSizeSpan.class);
                    for (AreFontSizeSpan clazz : classToRemove) {
                        editable.removeSpan(clazz);
                    }
                }
            }
        }
    }

    /**
     * A value supplied by the base class becomes the current size.
     */
    @Override
    protected void featureChangedHook(int expectedValue) {
        mSize = expectedValue;
    }
}
