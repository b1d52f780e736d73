/*
 * Aligns whole paragraphs. Any offset range is first widened to the line breaks around it, and the
 * alignment is stored as one AlignmentSpan.Standard over those paragraphs. A click flips the
 * checked state and re-aligns the paragraphs of the current selection. applyStyle does the same
 * while the user types, but only when the style is checked. setAlignment first clears every
 * alignment span touching the paragraphs and keeps any pieces that lie outside them, so earlier
 * alignments of neighbouring paragraphs survive. The checked state lives only in the selected flag
 * of imageViews[0].
 */
package com.peldalor.lib.are.cb;

import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.widget.EditText;
import android.widget.ImageView;

import com.peldalor.lib.are.styles.IARE_Style;
import com.peldalor.utils.Utils;

/**
 * One paragraph alignment. imageViews[0] is this alignment's button and its selected state is
 * the checked state; the other buttons (the other alignments) are deselected when it is checked.
 * The alignment is an AlignmentSpan.Standard over the text of the paragraphs concerned.
 */
public class Cb_Alignment implements IARE_Style {
    private CbEditText mEditText;
    private final ImageView[] mImageViews;
    private final Layout.Alignment mAlignment;

    public Cb_Alignment(CbEditText editText, ImageView[] imageViews, Layout.Alignment alignment) {
        this.mEditText = editText;
        this.mImageViews = imageViews;
        this.mAlignment = alignment;
        // Only the first view gets a listener; the other views are only deselected by this style.
        setListenerForImageView(imageViews[0]);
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
            // The state is flipped first, so setAlignment receives the new state: on applies this
            // alignment, off only clears it.
            setChecked(!getIsChecked());
            if (mEditText != null) {
                setAlignment(mEditText.getEditableText(), mEditText.getSelectionStart(),
                        mEditText.getSelectionEnd(), getIsChecked());
            }
        });
    }

    /**
     * Typing into a paragraph while checked gives it this alignment.
     */
    @Override
    public void applyStyle(Editable editable, int start, int end) {
        // Nothing happens when unchecked or for an empty range, such as a pure deletion where end
        // <= start.
        if (!getIsChecked() || end <= start) {
            return;
        }
        int paraStart = paragraphStart(editable, start);
        int paraEnd = paragraphEnd(editable, end);
        // If one span of this alignment already covers the whole paragraph range, the method
        // returns, so typing inside an aligned paragraph does not rebuild its span on every
        // keystroke.
        for (AlignmentSpan.Standard span : editable.getSpans(paraStart, paraEnd, AlignmentSpan.Standard.class)) {
            if (span.getAlignment() == mAlignment && editable.getSpanStart(span) <= paraStart
                    && editable.getSpanEnd(span) >= paraEnd) {
                return;
            }
        }
        setAlignment(editable, start, end, true);
    }

    /**
     * Clears the alignment of the paragraphs of start..end (parts of spans outside them are kept)
     * and, if on, gives them this alignment.
     */
    private void setAlignment(Editable editable, int start, int end, boolean on) {
        // Example: in "ab\ncd" with start = end = 4, paraStart = lastIndexOf('\n', 3) + 1 = 3 and
        // paraEnd = 5, because no '\n' follows.
        int paraStart = paragraphStart(editable, start);
        int paraEnd = paragraphEnd(editable, end);
        for (AlignmentSpan.Standard span : editable.getSpans(paraStart, paraEnd, AlignmentSpan.Standard.class)) {
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            editable.removeSpan(span);
            // paraStart - 1 is the line break before the paragraphs. The earlier piece is
            // re-added, ending before that break, only if it still holds text.
            if (spanStart < paraStart - 1) {
                editable.setSpan(new AlignmentSpan.Standard(span.getAlignment()), spanStart,
                        paraStart - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // paraEnd is the line break after the paragraphs, so the later piece restarts one
            // character past it.
            if (spanEnd > paraEnd + 1) {
                editable.setSpan(new AlignmentSpan.Standard(span.getAlignment()), paraEnd + 1,
                        spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        // An empty paragraph (paraEnd == paraStart) is only cleared and gets no span.
        if (on && paraEnd > paraStart) {
            editable.setSpan(new AlignmentSpan.Standard(mAlignment), paraStart, paraEnd,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    private static int paragraphStart(CharSequence text, int offset) {
        // Searching from offset - 1 makes a caret right after a '\n' belong to the next paragraph;
        // lastIndexOf returns -1 when there is no break, which gives 0.
        return offset <= 0 ? 0 : TextUtils.lastIndexOf(text, '\n', offset - 1) + 1;
    }

    private static int paragraphEnd(CharSequence text, int offset) {
        // A '\n' at offset itself ends the paragraph there.
        int end = TextUtils.indexOf(text, '\n', offset);
        return end < 0 ? text.length() : end;
    }

    @Override
    public ImageView getImageView() {
        return mImageViews[0];
    }

    @Override
    public void setChecked(boolean isChecked) {
        mImageViews[0].setSelected(isChecked);
        // Only checking deselects the other alignment buttons; unchecking leaves them as they are.
        if (isChecked) {
            for (int i = 1; i < mImageViews.length; i++) {
                mImageViews[i].setSelected(false);
            }
        }
    }

    @Override
    public boolean getIsChecked() {
        return mImageViews[0].isSelected();
    }
}
