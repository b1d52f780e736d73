/*
 * Holds the state in checked and the drawn thumb position in thumbFraction, which animates toward
 * 0 or 1 after each change. onDraw derives both the track colour and the thumb position from that
 * fraction, so they always move together.
 */
package com.peldalor.lib;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.peldalor.popmemo.R;

/**
 * An on/off switch drawn as a rounded track with a sliding round thumb. A tap toggles it unless
 * touch is disabled; setChecked changes it from code. The listener hears every real change.
 */
public class SwitchButton extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int onColor, offColor, thumbColor;
    private boolean checked;
    private boolean disableTouch;
    private boolean checkedColorActive = true;
    /** 0 = thumb at the left (off), 1 = at the right (on). */
    private float thumbFraction;
    private ValueAnimator animator;
    private OnCheckedChangeListener listener;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        onColor = ContextCompat.getColor(context, R.color.colorPrimary);
        offColor = ContextCompat.getColor(context, R.color.w_switch_off);
        thumbColor = 0xFFFFFFFF;
        // Lets super.onTouchEvent turn a tap into performClick.
        setClickable(true);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // Returning on an unchanged value keeps the listener from hearing repeats and avoids
        // restarting the animation.
        if (this.checked == checked) return;
        this.checked = checked;
        animateThumb();
        if (listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    /**
     * With true, touches on the switch are ignored and pass to the parent row.
     */
    public void setDisableTouch(boolean disableTouch) {
        this.disableTouch = disableTouch;
    }

    /**
     * With false, the "on" track is drawn grey like the "off" one, for a row that does not apply.
     */
    public void setCheckedSwitchColor(boolean isChecked) {
        checkedColorActive = isChecked;
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (disableTouch) return false;
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Toggles before the base click handling, so click listeners already see the new state.
        setChecked(!checked);
        return super.performClick();
    }

    private void animateThumb() {
        // Cancelling first lets a quick second toggle start from wherever the thumb is, reversing
        // it mid-way.
        if (animator != null) animator.cancel();
        // A view not in a window jumps straight to the end state instead of animating.
        if (!isAttachedToWindow()) {
            thumbFraction = checked ? 1f : 0f;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(thumbFraction, checked ? 1f : 0f);
        animator.setDuration(200);
        animator.addUpdateListener(a -> {
            thumbFraction = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 46 x 26 dp plus padding; resolveSize gives way to an exact or smaller size from
        // the parent.
        int width = resolveSize(Math.round(46 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(Math.round(26 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        float radius = height / 2;

        // Track: the "on" colour fades in as the thumb moves right.
        int activeColor = checkedColorActive ? onColor : offColor;
        paint.setColor(blend(offColor, activeColor, thumbFraction));
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // Example with a 26-unit track: radius 13, inset 2.6, thumb radius 10.4.
        float inset = height * 0.1f;
        float thumbRadius = radius - inset;
        // The thumb centre travels from left + radius to right - radius; on a 46 x 26 track it
        // moves 20 units, so a fraction of 0.5 puts it 10 past its off spot.
        float cx = left + radius + (right - left - height) * thumbFraction;
        paint.setColor(thumbColor);
        canvas.drawCircle(cx, top + radius, thumbRadius, paint);
    }

    /**
     * Mixes each channel linearly: f = 0 gives from, f = 1 gives to, and >>> keeps the alpha byte
     * from sign extension. With checkedColorActive false both ends are offColor, so the track
     * never changes colour.
     */
    private static int blend(int from, int to, float f) {
        int a = (int) (((from >>> 24) & 0xFF) * (1 - f) + ((to >>> 24) & 0xFF) * f);
        int r = (int) (((from >> 16) & 0xFF) * (1 - f) + ((to >> 16) & 0xFF) * f);
        int g = (int) (((from >> 8) & 0xFF) * (1 - f) + ((to >> 8) & 0xFF) * f);
        int b = (int) ((from & 0xFF) * (1 - f) + (to & 0xFF) * f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
