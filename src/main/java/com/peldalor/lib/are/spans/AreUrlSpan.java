package com.peldalor.lib.are.spans;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.URLSpan;

import com.peldalor.utils.Utils;

/**
 * Link drawn in the style chosen in the settings ("urlStyle": colour, underline flag, bold flag).
 * A click opens the URL as URLSpan does.
 */
public class AreUrlSpan extends URLSpan {

    public AreUrlSpan(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        String[] style = Utils.getUrlStyleSplit();
        try {
            ds.setColor(Color.parseColor(style[0]));
        } catch (IllegalArgumentException e) {
            ds.setColor(ds.linkColor);
        }
        ds.setUnderlineText(style.length > 1 && "1".equals(style[1]));
        if (style.length > 2 && "1".equals(style[2])) {
            ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));
        }
    }
}
