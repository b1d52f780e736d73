package com.peldalor.lib.are.styles;

import android.content.Context;
import android.text.style.ForegroundColorSpan;

import com.peldalor.utils.Utils;

/**
 * Font colour: a dynamic style whose value is the colour of a ForegroundColorSpan.
 */
public abstract class ARE_ABS_Dynamic_FontColor_Style extends ARE_ABS_Dynamic_Style<ForegroundColorSpan> {
    /**
     * The default text colour, and its stand-in in the dark theme (HTML keeps the first).
     */
    public static final int BLACK = 0xFF333333;
    public static final int BLACK_DARK = 0xFFE2E2E2;

    public ARE_ABS_Dynamic_FontColor_Style(Context context) {
        super(context);
    }

    @Override
    protected int featureOf(ForegroundColorSpan span) {
        return span.getForegroundColor();
    }

    /**
     * Makes the default text colour the current one, so new text is written in it.
     */
    public void applyBlackColor() {
        featureChangedHook(Utils.isDarkTheme(mContext) ? BLACK_DARK : BLACK);
    }
}
