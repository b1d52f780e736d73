/*
 * Animates a view property along the step response of a spring with unit mass, using a linear
 * ValueAnimator as a clock whose fraction is scaled to seconds. The duration is the time the decay
 * envelope takes to fall under 1/200, and the last frame is set to endValue exactly so rounding
 * leaves no offset.
 */
package com.peldalor.lib.springylib;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Springs a view's property from startValue to endValue like a damped spring: tension is the
 * spring's stiffness, friction its damping, so a low friction overshoots and wobbles longer.
 */
public class SpringyAnimator {

    private final SpringAnimationType type;
    private final double tension;
    private final double friction;
    private final float startValue;
    private final float endValue;

    public SpringyAnimator(SpringAnimationType type, double tension, double friction, float startValue, float endValue) {
        this.type = type;
        this.tension = tension;
        this.friction = friction;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    public void startSpring(final View view) {
        // omega is the natural frequency and zeta the damping ratio; for tension 100 and friction
        // 10 they are 10 and 0.5, so settle is ln 200 / 5, about 1.06 s.
        final double omega = Math.sqrt(tension);
        final double zeta = friction / (2 * omega);
        // seconds until the swing is under 0.5% of the distance
        final double settle = Math.log(200) / (Math.min(zeta, 1.0) * omega);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration((long) (settle * 1000));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            double t = animation.getAnimatedFraction() * settle;
            float value = animation.getAnimatedFraction() >= 1f ? endValue
                    : startValue + (endValue - startValue) * (float) progress(t, omega, zeta);
            apply(view, value);
        });
        // Puts the view at the start value before the first animation frame arrives.
        apply(view, startValue);
        animator.start();
    }

    private static double progress(double t, double omega, double zeta) {
        // A damping ratio of 1 or more uses the critically damped curve, which rises to 1 without
        // overshoot.
        if (zeta >= 1) {
            return 1 - Math.exp(-omega * t) * (1 + omega * t);
        }
        // Under-damped case: starts at 0 and oscillates about 1 at the damped frequency, the swing
        // shrinking by exp(-zeta omega t).
        double damped = omega * Math.sqrt(1 - zeta * zeta);
        return 1 - Math.exp(-zeta * omega * t)
                * (Math.cos(damped * t) + zeta * omega / damped * Math.sin(damped * t));
    }

    private void apply(View view, float value) {
        switch (type) {
            case SCALEXY:
                view.setScaleX(value);
                view.setScaleY(value);
                break;
        }
    }
}
