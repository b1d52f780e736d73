package com.peldalor.lib.audiorecorder;
import static org.robolectric.Shadows.shadowOf;
import android.animation.ValueAnimator;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import java.time.Duration;
@RunWith(RobolectricTestRunner.class)
public class ZzExpTest {
    @Test public void t() {
        ShadowChoreographer.setPaused(true);
        int[] v = new int[1];
        ValueAnimator a = ValueAnimator.ofInt(0, 1000); a.setDuration(1000);
        a.addUpdateListener(x -> v[0] = (int) x.getAnimatedValue());
        a.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("DBG paused v=" + v[0] + " scale=" + ValueAnimator.getDurationScale() + " delay=" + ShadowChoreographer.getFrameDelay() + " interval=" + ShadowChoreographer.getFrameInterval());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("DBG paused v=" + v[0]);
    }
}
