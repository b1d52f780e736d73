package com.peldalor.lib.are.styles;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

/**
 * On/off character style (bold, underline, ...). While checked, a changed or selected range is
 * joined with the style's spans touching it into one span; while unchecked, the range is cut out
 * of those spans.
 */
public abstract class ARE_ABS_Style<E> implements IARE_Style {
    protected Context mContext;
    private Class<?> mSpanClass;

    public ARE_ABS_Style(Context context) {
        mContext = context;
    }

    public abstract E newSpan();

    @Override
    public void applyStyle(Editable editable, int start, int end) {
        if (end <= start) {
            return;
        }
        if (getIsChecked()) {
            setStyle(editable, start, end);
        } else {
            removeStyle(editable, start, end);
        }
    }

    private void setStyle(Editable editable, int start, int end) {
        List<E> spans = findSpans(editable, start, end);
        if (spans.size() == 1 && editable.getSpanStart(spans.get(0)) <= start
                && editable.getSpanEnd(spans.get(0)) >= end) {
            return;
        }
        int from = start;
        int to = end;
        for (E span : spans) {
            from = Math.min(from, editable.getSpanStart(span));
            to = Math.max(to, editable.getSpanEnd(span));
            editable.removeSpan(span);
        }
        editable.setSpan(newSpan(), from, to, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    private void removeStyle(Editable editable, int start, int end) {
        for (E span : findSpans(editable, start, end)) {
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            if (spanEnd <= start || spanStart >= end) {
                continue;
            }
            editable.removeSpan(span);
            if (spanStart < start) {
                editable.setSpan(newSpan(), spanStart, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            if (spanEnd > end) {
                editable.setSpan(newSpan(), end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
    }

    /**
     * This style's spans overlapping or touching start..end.
     */
    @SuppressWarnings("unchecked")
    protected List<E> findSpans(Editable editable, int start, int end) {
        List<E> result = new ArrayList<>();
        int from = Math.max(0, start - 1);
        int to = Math.min(editable.length(), end + 1);
        for (Object span : editable.getSpans(from, to, spanClass())) {
            if (editable.getSpanEnd(span) >= start && editable.getSpanStart(span) <= end
                    && isOwnSpan((E) span)) {
                result.add((E) span);
            }
        }
        return result;
    }

    /**
     * Whether a span of the style's class belongs to this style; subclasses sharing a span class
     * narrow this down.
     */
    protected boolean isOwnSpan(E span) {
        return true;
    }

    protected Class<?> spanClass() {
        if (mSpanClass == null) {
            mSpanClass = newSpan().getClass();
        }
        return mSpanClass;
    }
}
