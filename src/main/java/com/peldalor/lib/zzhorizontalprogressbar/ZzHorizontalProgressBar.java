/*
 * Draws a track as a rounded rectangle over the padded area, then a second rounded rectangle in
 * the primary colour over its left part. setProgress clamps the value and invalidates, so onDraw
 * picks up the new fill.
 */
package com.peldalor.lib.zzhorizontalprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.peldalor.popmemo.R;

/**
 * A flat, round-ended horizontal bar filled from the left by progress out of 100. It has a
 * "progress" property (setProgress/getProgress), so ObjectAnimator can animate it.
 */
public class ZzHorizontalProgressBar extends View {

    private static final int MAX = 100;

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for both rectangles on every draw.
     */
    private final RectF rect = new RectF();
    private int progress;

    public ZzHorizontalProgressBar(Context context) {
        this(context, null);
    }

    public ZzHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bgPaint.setColor(ContextCompat.getColor(context, R.color.w_track));
        progressPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public void setProgress(int progress) {
        // Values outside 0 to 100 are clamped, so -5 shows as 0 and 150 as 100.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // A radius of half the height turns both ends into semicircles.
        float radius = (bottom - top) / 2;

        rect.set(left, top, left + width, bottom);
        canvas.drawRoundRect(rect, radius, radius, bgPaint);
        // At 0 nothing is filled, so no sliver of colour appears at the left end.
        if (progress > 0) {
            // Float times int stays in float. A width of 200 at progress 30 gives a 60 px fill.
            rect.right = left + width * progress / MAX;
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }
}
