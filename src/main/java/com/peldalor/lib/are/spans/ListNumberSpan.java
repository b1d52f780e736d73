package com.peldalor.lib.are.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import com.peldalor.utils.Utils;

/**
 * One item of a numbered list: a span over the line's text whose number ("3.") is drawn in the
 * leading margin of the first line. The toolbar renumbers the items after every change.
 */
public class ListNumberSpan implements LeadingMarginSpan {
    private static final int MARGIN_DP = 28;
    private int mNumber;

    public ListNumberSpan(int number) {
        mNumber = number;
    }

    public void setNumber(int number) {
        mNumber = number;
    }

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
        String label = mNumber + ".";
        Paint.Align oldAlign = p.getTextAlign();
        p.setTextAlign(dir > 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float tx = x + dir * (Utils.dp2px(MARGIN_DP) - Utils.dp2px(6));
        c.drawText(label, tx, baseline, p);
        p.setTextAlign(oldAlign);
    }
}
