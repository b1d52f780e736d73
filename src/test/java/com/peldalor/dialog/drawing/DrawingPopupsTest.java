/*
 * Robolectric test of the drawing screen's brush and colour popups. Each popup opens when its
 * toolbar button is clicked, and is then laid out 320 px wide so its bars have real sizes for
 * synthetic taps. The sliders come from MemoDrawingTest. The test checks that the size, opacity
 * and colour chosen in one popup are kept when popups reopen, and that the colour choice is
 * written to preferences.
 */
package com.peldalor.dialog.drawing;

import static com.peldalor.memo.MemoDrawingTest.sliders;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldalor.AppState;
import com.peldalor.memo.DrawingActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawingPopupsTest {

    private DrawingActivity drawing;

    @Before
    public void setUp() {
        AppState.reset();
        drawing = Robolectric.buildActivity(DrawingActivity.class).setup().get();
    }

    private Dialog open(int button) {
        drawing.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is the latest dialog shown; it is sized by hand before its views are read.
        return layout(ShadowDialog.getLatestDialog());
    }

    private static Dialog layout(Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        // Exactly 320 px wide with unbounded height, then laid out at the height it measured.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, 320, root.getMeasuredHeight());
        return dialog;
    }

    private static void close(Dialog dialog) {
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a colour bar at a fraction of its track (the thumb's radius is kept free at each end). */
    private static void tapBar(View bar, float fraction) {
        float radius = bar.getHeight() / 2f;
        // x = r + f·(w − 2r). For a bar 320 wide and 40 high, r is 20, and f = 2/6 lands at 20 +
        // 280/3, about 113.
        float x = radius + fraction * (bar.getWidth() - 2 * radius);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events sit at the bar's vertical middle, and each is recycled after dispatch.
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, radius, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static String hex(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.colorHex)).getText().toString();
    }

    @Test
    public void popupsHandBackTheChosenSizeOpacityAndColour() {
        // Brush: starts at the board's 5 dp, opaque; what is chosen comes back on reopening.
        Dialog brush = open(R.id.p_drawing_brush);
        assertEquals(5, sliders(brush).get(0).getProgress());
        assertEquals(100, sliders(brush).get(1).getProgress());
        sliders(brush).get(0).setProgress(30);
        sliders(brush).get(1).setProgress(25);
        close(brush);
        brush = open(R.id.p_drawing_brush);
        assertEquals(30, sliders(brush).get(0).getProgress());
        assertEquals(25, sliders(brush).get(1).getProgress());
        close(brush);

        // Colour from the seek-bar pickers: green on the hue bar, then its half-dark shade.
        Dialog color = open(R.id.p_drawing_color);
        assertEquals("#000000", hex(color));
        // Switching to the seek-bar picker changes which views are visible, so layout runs again
        // before the bars are tapped.
        color.findViewById(R.id.togglePicker).performClick();
        layout(color);
        assertEquals(View.VISIBLE, color.findViewById(R.id.seekBarPicker_layout).getVisibility());
        // Two sixths along a full hue bar is 120°, pure green.
        tapBar(color.findViewById(R.id.seekBarPicker1), 2f / 6);
        assertEquals("#00FF00", hex(color));
        tapBar(color.findViewById(R.id.seekBarPicker2), 2f / 8);
        assertEquals("#008000", hex(color));
        close(color);
        // Closing stores which picker was used and puts the new colour at the head of the recent
        // list, ahead of the older entry.
        assertEquals(1, Utils.prefs.getInt("drawingLastColorPicker", 0));
        assertEquals("#008000―#ECECEC", Utils.prefs.getString("recent_brushColor", ""));

        // The colour keeps the brush's opacity.
        brush = open(R.id.p_drawing_brush);
        assertEquals(25, sliders(brush).get(1).getProgress());
        close(brush);

        // Reopened: the same picker, the colour, and it heads the recent colours.
        color = open(R.id.p_drawing_color);
        assertEquals(View.VISIBLE, color.findViewById(R.id.seekBarPicker_layout).getVisibility());
        assertEquals("#008000", hex(color));
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) color.findViewById(R.id.recentColor_table)).getChildAt(0);
        assertEquals("#008000", firstRow.getChildAt(0).getTag());
        firstRow.getChildAt(1).performClick();                  // an older recent colour
        // Tapping a recent swatch makes its tag the current colour.
        assertEquals(firstRow.getChildAt(1).getTag(), hex(color));
        close(color);
    }
}
