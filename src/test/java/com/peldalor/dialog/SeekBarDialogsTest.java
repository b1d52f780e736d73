/*
 * Robolectric tests that drag the seek bars of the font-size and line-spacing dialogs with
 * synthetic touches and read back what each dialog reports after OK or Cancel. A plain Activity
 * with the app theme hosts the dialogs. drag shows the dialog, lets the main looper lay it out,
 * and then sends down, move and up events at the given x values.
 */
package com.peldalor.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.peldalor.AppState;
import com.peldalor.popmemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeekBarDialogsTest {

    private Activity activity;

    @Before
    public void setUp() {
        AppState.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
    }

    /** Shows the dialog and drags its seek bar with a finger from x to x. */
    private View drag(Dialog dialog, int seekBarId, float fromX, float toX) {
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        View bar = dialog.findViewById(seekBarId);
        // A zero width means the bar was never laid out, and the touches would land nowhere.
        assertTrue(bar.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // All three events share one timestamp. x values beyond the bar are clamped by the seek
        // bar to its ends, so 100000 reaches the maximum.
        for (MotionEvent e : new MotionEvent[]{MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0),
                MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, y, 0),
                MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0)}) {
            bar.dispatchTouchEvent(e);
        }
        return bar;
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fontSizeDialogHandsBackTheDraggedSizeHeldToItsRange() {
        // Settings' memo font size: 12..20 sp, dragged past the right end.
        FontSizeDialog dialog = new FontSizeDialog(activity, 16, 1.5f, 0);
        View bar = drag(dialog, R.id.fontSize_seekbar, 10, 100000);
        TextView preview = dialog.findViewById(R.id.dialog_content);
        // The preview is scaled by the dialog's second argument: 20 sp times 1.5 is 30 sp,
        // converted to pixels.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20 * 1.5f, activity.getResources().getDisplayMetrics());
        assertEquals(px, preview.getTextSize(), 0.01f);
        click(dialog, R.id.positive);
        assertTrue(dialog.isOk());
        assertEquals(20, dialog.getFontSize());

        // Cancel: the caller reads isOk() and keeps its size.
        FontSizeDialog cancelled = new FontSizeDialog(activity, 11, 1f, 1);
        drag(cancelled, R.id.fontSize_seekbar, 100000, -100000);
        assertEquals(9, cancelled.getFontSize());
        click(cancelled, R.id.negative);
        assertFalse(cancelled.isOk());
    }

    @Test
    public void lineSpacingDialogHandsBackTheFractionOfTheNearestTick() {
        // 1.0..2.0 in 21 ticks: a drag just right of the middle lands on 1.5, not 1.51.
        LineSpacingDialog dialog = new LineSpacingDialog(activity, 16, 1f, 1.2f);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        // The width is read after show, so the drag position is relative to the laid-out bar.
        int width = dialog.findViewById(R.id.lineSpacing_seekBar).getWidth();
        // Down and up at the same x, the middle plus 1% of the width. 21 ticks over 1.0 to 2.0 are
        // 0.05 apart, so 51% of the track snaps to tick 10, which is 1.5.
        drag(dialog, R.id.lineSpacing_seekBar, width / 2f + width / 100f, width / 2f + width / 100f);
        click(dialog, R.id.positive);
        assertTrue(dialog.isOk());
        assertEquals(1.5f, dialog.getLineSpacing(), 0f);
    }
}
