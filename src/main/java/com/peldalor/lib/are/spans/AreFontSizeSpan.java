package com.peldalor.lib.are.spans;

import android.content.res.Resources;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;

/**
 * Text size in sp, the unit of the editor's own text size, so sized text keeps its proportion
 * to the rest when the system font scale changes. getSize() gives the sp value.
 */
public class AreFontSizeSpan extends AbsoluteSizeSpan {

    public AreFontSizeSpan(int size) {
        super(size, true);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTextSize(sizePx());
    }

    @Override
    public void updateMeasureState(TextPaint ds) {
        ds.setTextSize(sizePx());
    }

    private float sizePx() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, getSize(),
                Resources.getSystem().getDisplayMetrics());
    }
}
