/*
 * Draws a row of evenly spaced dots, one of which pulses in size, and moves the pulse one dot to
 * the right each time the animation repeats. It plugs into the LVBase hooks: InitPaint sets up the
 * paint, OnAnimationUpdate copies the animated scale and redraws, OnAnimationRepeat advances the
 * pulsing index, and OnStopAnim resets both values. The animation repeats endlessly, restarting
 * each cycle.
 */
package com.peldalor.lib.loadingview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * 中心缩放小点
 *
 */

public class CircularZoom extends LVBase {

    private Paint mPaint;
    //view宽高
    private float mWidth = 0F;
    private float mHigh = 0F;
    //小点半径
    private float mMaxRadius = 8f;
    //小点个数
    private int circularCount = 12;
    //缩放值
    private float mAnimatedValue = 1.0F;
    //跳动索引
    private int mJumpValue = 0;

    public CircularZoom(Context context) {
        super(context);
    }

    public CircularZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularZoom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHigh = getMeasuredHeight();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The width is split into equal cells with one dot centred in each; a 240 wide view gives
        // cells of 20, so dot 3 is centred at x 70.
        float cellWidth = mWidth / circularCount;
        for (int i = 0; i < circularCount; i++) {
            if (i == mJumpValue % circularCount) {
                canvas.drawCircle(i * cellWidth + cellWidth / 2, mHigh / 2, mMaxRadius * mAnimatedValue
                        , mPaint);
            } else {
                canvas.drawCircle(i * cellWidth + cellWidth / 2, mHigh / 2, mMaxRadius, mPaint);
            }

        }

    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
    }

    public void setViewColor(int color) {
        mPaint.setColor(color);
        // postInvalidate queues the redraw, so this can also be called off the UI thread.
        postInvalidate();
    }

    @Override
    protected void InitPaint() {
        initPaint();

    }

    @Override
    protected void OnAnimationRepeat(Animator animation) {
        mJumpValue += 1;
    }

    @Override
    protected void OnAnimationUpdate(ValueAnimator animation) {
        // The cast requires the animator to yield Float values.
        mAnimatedValue = (float) animation.getAnimatedValue();
        // Keeps the pulsing dot visible: a value of 0.1 becomes 0.2, giving a radius of 1.6 at the
        // default size.
        if (mAnimatedValue < 0.2) {
            mAnimatedValue = 0.2F;
        }
        invalidate();
    }

    @Override
    protected int OnStopAnim() {
        // After a stop, dot 0 draws at radius zero until the next update sets a new scale.
        mAnimatedValue = 0.0f;
        mJumpValue = 0;
        return 0;
    }

    @Override
    protected void AinmIsRunning() {

    }

    @Override
    protected int SetAnimRepeatCount() {
        return ValueAnimator.INFINITE;
    }

    @Override
    protected int SetAnimRepeatMode() {
        return ValueAnimator.RESTART;
    }

}
