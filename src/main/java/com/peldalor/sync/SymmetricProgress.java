/*
 * Each frame draws two rectangles: one across the full width in one colour, and a centred band in
 * the other colour whose width is the animated fraction of the view. A repeating ValueAnimator
 * moves fraction from 0 to 1 in each cycle. At every repeat, cycle is advanced so the two colours
 * swap roles. Attach, detach and visibility changes all go through updateAnimation or
 * stopAnimation, so an animator exists only while the view is attached and shown.
 */
package com.peldalor.sync;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.peldalor.popmemo.R;

/**
 * Indeterminate progress line: a band grows from the middle out to both ends, then the next band
 * in the other colour grows over it. It animates only while it is shown.
 */
public class SymmetricProgress extends View {

    /**
     * The length of one grow cycle, from an empty band to full width.
     */
    private static final long CYCLE_MS = 900;

    private final Paint paint = new Paint();
    /**
     * Two colours, picked by the parity of cycle, one for the background and one for the growing
     * band.
     */
    private final int[] colors;
    private ValueAnimator animator;
    /**
     * Runs from 0 to 1 within each cycle, and it is the band's share of the width.
     */
    private float fraction;
    /**
     * Counts repeats of the animation, and only its parity is read.
     */
    private int cycle;

    public SymmetricProgress(Context context) {
        this(context, null);
    }

    public SymmetricProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        colors = new int[]{
                ContextCompat.getColor(context, R.color.colorPrimary),
                ContextCompat.getColor(context, R.color.colorAccent)
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        paint.setColor(colors[cycle % 2]);
        canvas.drawRect(0, 0, width, height, paint);
        // For example, at a width of 400 and a fraction of 0.5, half is 100 and the band covers x
        // from 100 to 300.
        float half = width * fraction / 2;
        paint.setColor(colors[(cycle + 1) % 2]);
        canvas.drawRect(width / 2f - half, 0, width / 2f + half, height, paint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    private void updateAnimation() {
        // isShown also requires every ancestor to be visible, so a hidden parent stops the
        // animation too.
        if (isAttachedToWindow() && isShown()) {
            // Repeated visibility callbacks reuse the running animator instead of starting a
            // second one.
            if (animator == null) {
                animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(CYCLE_MS);
                // The band grows quickly at first and slows as it nears the ends.
                animator.setInterpolator(new DecelerateInterpolator());
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.addUpdateListener(a -> {
                    fraction = (float) a.getAnimatedValue();
                    invalidate();
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // The band that just filled the line becomes the background.
                        cycle++;
                    }
                });
                animator.start();
            }
        } else {
            stopAnimation();
        }
    }

    /**
     * Cancels the animator and drops it, so the next updateAnimation builds a fresh one that
     * starts at fraction 0.
     */
    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
