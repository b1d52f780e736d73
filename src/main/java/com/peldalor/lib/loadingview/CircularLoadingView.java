/*
 * Draws a ring of filled dots in the primary colour and spins the whole view with a view animation
 * instead of redrawing frames. onMeasure takes the smaller side as the diameter and sizes each dot
 * from it, and onDraw places the dots on a circle inside that square. startAnim resets and then
 * starts an endless linear turn around the view centre, and stopAnim clears it.
 */
package com.peldalor.lib.loadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.core.content.ContextCompat;

import com.peldalor.popmemo.R;

/**
 * 马达转动
 */

public class CircularLoadingView extends View {

    /**
     * View的直径
     */
    private float mWidth = 0F;

    /**
     * 小球半径
     */
    private float mMaxRadius = 4.0f;
    /**
     * 起始角度
     */
    private int mStartAngle = 0;
    /**
     * 当前的值
     */
    private float mAnimatedValue = 0.0F;
    /**
     * 内部一个小圆的画笔
     */
    private Paint mPaintRound;
    /**
     * Kept so initPaint can resolve the colour resource; the constructor assigns it before calling
     * initPaint, and swapping that order would pass a null context to ContextCompat.
     */
    private Context context;

    public CircularLoadingView(Context context) {
        this(context, null);
    }

    public CircularLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //View的直径
        if (getMeasuredWidth() > getMeasuredHeight()) {
            mWidth = getMeasuredHeight();
        } else {
            mWidth = getMeasuredWidth();
        }
        // A 220 by 300 view gives a diameter of 220 and a dot radius of 10.
        mMaxRadius = mWidth / 22;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // Steps are 45 degrees, so the ten dots share eight positions: i of 8 and 9 land on the
        // same spots as 0 and 1.
        for (int i = 0; i < 10; i++) {
            //圆心坐标
            float x = (float) (((mWidth / 2 - mMaxRadius) * Math.cos(mStartAngle + 45.0 * i * Math.PI / 180)));
            float y = (float) (((mWidth / 2 - mMaxRadius) * Math.sin(mStartAngle + 45.0 * i * Math.PI / 180)));
            canvas.drawCircle(mWidth / 2 - x, mWidth / 2 - y, mMaxRadius, mPaintRound);
        }
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        mPaintRound = new Paint();
        mPaintRound.setAntiAlias(true);
        mPaintRound.setStyle(Paint.Style.FILL);
        mPaintRound.setColor(ContextCompat.getColor(context,R.color.colorPrimary));

        //初始化动画
        mProgerssRotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mProgerssRotateAnim.setRepeatCount(Animation.INFINITE);
        mProgerssRotateAnim.setInterpolator(new LinearInterpolator());
        mProgerssRotateAnim.setFillAfter(true);

    }

    RotateAnimation mProgerssRotateAnim;

    public void startAnim() {


        stopAnim();
        // One full turn takes 3.5 seconds.
        mProgerssRotateAnim.setDuration(3500);
        startAnimation(mProgerssRotateAnim);

    }

    public void stopAnim() {
        clearAnimation();
    }
}
