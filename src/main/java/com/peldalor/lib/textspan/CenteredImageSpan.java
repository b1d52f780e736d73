package com.peldalor.lib.textspan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

/**
 * An image in a line of text, scaled to the height of the text and centred on it vertically.
 */
public class CenteredImageSpan extends ImageSpan {

    private Drawable drawable;

    public CenteredImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    /**
     * ImageSpan loads a resource drawable anew on every call; keeping one keeps its bounds.
     */
    @Override
    public Drawable getDrawable() {
        if (drawable == null) {
            drawable = super.getDrawable();
        }
        return drawable;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
        int height = pfm.descent - pfm.ascent;
        int intrinsicHeight = d.getIntrinsicHeight();
        int width = intrinsicHeight > 0 ? Math.round((float) d.getIntrinsicWidth() * height / intrinsicHeight) : height;
        d.setBounds(0, 0, width, height);
        if (fm != null) {
            fm.ascent = pfm.ascent;
            fm.descent = pfm.descent;
            fm.top = pfm.top;
            fm.bottom = pfm.bottom;
        }
        return width;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, @NonNull Paint paint) {
        Drawable d = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // The middle of the text is halfway between ascent and descent around the baseline y.
        int transY = y + (fm.descent + fm.ascent) / 2 - d.getBounds().height() / 2;
        canvas.save();
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
