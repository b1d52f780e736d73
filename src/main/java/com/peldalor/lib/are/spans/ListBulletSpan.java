package com.peldalor.lib.are.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import com.peldalor.utils.Utils;

/**
 * One item of a bullet list. Each item (line) has its own span over the line's text; the bullet
 * is drawn in the leading margin of the item's first line.
 */
public class ListBulletSpan implements LeadingMarginSpan {
    private static final int MARGIN_DP = 24;

    @Override
    public int getLeadingMargin(boolean first) {
        return Utils.dp2px(MARGIN_DP);
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout l) {
        if (!first || ((Spanned) text).getSpanStart(this) != start) {
            return;
        }
        Paint.Style oldStyle = p.getStyle();
        p.setStyle(Paint.Style.FILL);
        float radius = p.getTextSize() / 6f;
        float cx = x + dir * Utils.dp2px(MARGIN_DP) / 2f;
        float cy = baseline - p.getTextSize() / 3f;
        c.drawCircle(cx, cy, radius, p);
        p.setStyle(oldStyle);
    }
}
