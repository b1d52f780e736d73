/*
 * Replaces its text run with a label whose reported width and drawn box are both the measured text
 * width plus twice cornerRadius, so getSize and draw must change together. draw() borrows the
 * Paint passed in by the caller to fill the box, then to draw the text, and puts the Paint's
 * colour back afterwards.
 */
package com.peldalor.lib.textspan;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;

/**
 * Draws its text in textColor on a rounded box of backgroundColor, like a label. The box reaches
 * cornerRadius past the text on each side.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {

    private final int backgroundColor;
    private final int textColor;
    private final float cornerRadius;
    /**
     * Reused on every draw so that drawing allocates nothing.
     */
    private final RectF rect = new RectF();

    public RoundedBackgroundSpan(int backgroundColor, int textColor, float cornerRadius) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.cornerRadius = cornerRadius;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // fm is left untouched, so the line keeps the font's own height. For example, 40 px of
        // text with cornerRadius 6 reserves 52 px.
        return Math.round(paint.measureText(text, start, end) + 2 * cornerRadius);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, @NonNull Paint paint) {
        int oldColor = paint.getColor();
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The box runs from the ascent, which is negative and so above the baseline y, down to the
        // descent. It hugs the glyphs rather than spanning the whole line from top to bottom.
        rect.set(x, y + fm.ascent, x + paint.measureText(text, start, end) + 2 * cornerRadius, y + fm.descent);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setColor(textColor);
        // Starting the text cornerRadius in centres it in the box.
        canvas.drawText(text, start, end, x + cornerRadius, y, paint);
        // The caller's Paint draws whatever comes next, so its colour is restored.
        paint.setColor(oldColor);
    }
}
