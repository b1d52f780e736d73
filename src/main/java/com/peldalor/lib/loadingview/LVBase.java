package com.peldalor.lib.loadingview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Base of the loading views: one ValueAnimator running from 0 to 1 drives the subclass through
 * its hooks. InitPaint runs in the constructor, so subclasses must not rely on their own field
 * initialisers inside it.
 */
public abstract class LVBase extends View {

    private ValueAnimator valueAnimator;

    public LVBase(Context context) {
        this(context, null);
    }

    public LVBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LVBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        InitPaint();
    }

    /**
     * Starts (or restarts) the animation; time is the length of one cycle in ms.
     */
    public void startAnim(int time) {
        if (valueAnimator != null && valueAnimator.isRunning()) {
            AinmIsRunning();
        }
        stopAnim();
        valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setDuration(time);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setRepeatCount(SetAnimRepeatCount());
        valueAnimator.setRepeatMode(SetAnimRepeatMode());
        valueAnimator.addUpdateListener(this::OnAnimationUpdate);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                OnAnimationRepeat(animation);
            }
        });
        valueAnimator.start();
    }

    public void stopAnim() {
        if (valueAnimator != null) {
            clearAnimation();
            valueAnimator.removeAllUpdateListeners();
            valueAnimator.removeAllListeners();
            valueAnimator.setRepeatCount(0);
            valueAnimator.cancel();
            valueAnimator = null;
            OnStopAnim();
        }
        postInvalidate();
    }

    protected abstract void InitPaint();

    protected abstract void OnAnimationUpdate(ValueAnimator animation);

    protected abstract void OnAnimationRepeat(Animator animation);

    protected abstract int OnStopAnim();

    /** Called when startAnim is asked for while the animation is still running. */
    protected abstract void AinmIsRunning();

    protected abstract int SetAnimRepeatCount();

    protected abstract int SetAnimRepeatMode();
}
