package com.peldalor.lib.are.styles;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

/**
 * Style with a value (size, colour). While checked, changed text gets a span with the current
 * value; text already inside a span is handed to changeSpanInsideStyle. After a deletion the
 * value of the span before the caret is reported to featureChangedHook.
 */
public abstract class ARE_ABS_Dynamic_Style<E> extends ARE_ABS_Style<E> {

    public ARE_ABS_Dynamic_Style(Context context) {
        super(context);
    }

    protected abstract E newSpan(int expectedValue);

    /**
     * Called when start..end lies inside an existing span of this style.
     */
    protected abstract void changeSpanInsideStyle(Editable editable, int start, int end, E span);

    protected abstract void featureChangedHook(int expectedValue);

    /**
     * The value a span carries: the size for size spans. Other kinds override this.
     */
    protected int featureOf(E span) {
        return ((AbsoluteSizeSpan) span).getSize();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void applyStyle(Editable editable, int start, int end) {
        if (!getIsChecked()) {
            return;
        }
        if (end > start) {
            for (Object span : editable.getSpans(start, end, spanClass())) {
                if (editable.getSpanStart(span) <= start && editable.getSpanEnd(span) >= end) {
                    changeSpanInsideStyle(editable, start, end, (E) span);
                    return;
                }
            }
            applyNewStyle(editable, start, end);
        } else if (start > 0) {
            Object[] spans = editable.getSpans(start - 1, start, spanClass());
            for (Object span : spans) {
                if (editable.getSpanEnd(span) == start) {
                    featureChangedHook(featureOf((E) span));
                    return;
                }
            }
        }
    }

    /**
     * Gives start..end a new span with the current value. Spans of this style reaching outside the
     * range keep their value there.
     */
    @SuppressWarnings("unchecked")
    protected void applyNewStyle(Editable editable, int start, int end) {
        for (Object span : editable.getSpans(start, end, spanClass())) {
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            if (spanEnd <= start || spanStart >= end) {
                continue;
            }
            int value = featureOf((E) span);
            editable.removeSpan(span);
            if (spanStart < start) {
                editable.setSpan(newSpan(value), spanStart, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            if (spanEnd > end) {
                editable.setSpan(newSpan(value), end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        editable.setSpan(newSpan(), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }
}
