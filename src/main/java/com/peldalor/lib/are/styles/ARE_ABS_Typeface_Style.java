package com.peldalor.lib.are.styles;

import android.content.Context;
import android.text.style.StyleSpan;

/**
 * On/off style made of StyleSpans of one typeface style (Typeface.BOLD or Typeface.ITALIC): only
 * StyleSpans of that style count as its own, so bold and italic spans can share the class.
 */
public abstract class ARE_ABS_Typeface_Style<E extends StyleSpan> extends ARE_ABS_Style<E> {
    private final int mStyle;

    public ARE_ABS_Typeface_Style(Context context, int style) {
        super(context);
        mStyle = style;
    }

    /**
     * Any StyleSpan of the style counts, whatever its class.
     */
    @Override
    protected Class<?> spanClass() {
        return StyleSpan.class;
    }

    @Override
    protected boolean isOwnSpan(E span) {
        return span.getStyle() == mStyle;
    }
}
