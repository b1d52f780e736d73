package com.peldalor.lib.flipview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldalor.popmemo.R;

/**
 * Two-faced selection mark: the front (first child) shows while unselected and the rear (second
 * child) while flipped. A FlipView given fewer than two children builds plain faces itself: an
 * empty ring in front and a filled circle with a check mark behind.
 */
public class FlipView extends FrameLayout {

    private boolean flipped;

    public FlipView(Context context) {
        super(context);
        ensureFaces();
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ensureFaces();
    }

    private void ensureFaces() {
        Context context = getContext();
        if (getChildCount() < 1) {
            View front = new View(context);
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setStroke(Math.round(2 * getResources().getDisplayMetrics().density),
                    ContextCompat.getColor(context, R.color.grey_600));
            front.setBackground(ring);
            addView(front, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (getChildCount() < 2) {
            TextView rear = new TextView(context);
            GradientDrawable disc = new GradientDrawable();
            disc.setShape(GradientDrawable.OVAL);
            disc.setColor(ContextCompat.getColor(context, R.color.colorAccent));
            rear.setBackground(disc);
            rear.setText("\u2713");
            rear.setTextColor(0xFFFFFFFF);
            rear.setGravity(Gravity.CENTER);
            addView(rear, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        showFace();
    }

    /**
     * Shows the rear face when showRear is true, the front otherwise, with no animation.
     */
    public void flipSilently(boolean showRear) {
        flipped = showRear;
        showFace();
    }

    private void showFace() {
        if (getChildCount() < 2) return;
        getChildAt(0).setVisibility(flipped ? INVISIBLE : VISIBLE);
        getChildAt(1).setVisibility(flipped ? VISIBLE : INVISIBLE);
    }
}
