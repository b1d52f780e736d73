/*
 * Robolectric test, with native graphics so bitmaps hold real pixels, that follows a drawing from
 * the memo editor to its photo list. The memo's menu starts DrawingActivity for a result. The test
 * sets brush size and opacity, picks a palette colour, draws a stroke, erases across it, stamps
 * text and saves, then checks pixels in the saved PNG. The result goes back to the memo, which
 * starts CropActivity in mode 2, and the crop's output becomes the memo's first photo. The static
 * helpers lay out popups, find their sliders, synthesise touches and compare colours with a
 * tolerance; MemoDrawingTest's other callers can reuse them.
 */
package com.peldalor.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.peldalor.AppState;
import com.peldalor.lib.indicatorseekbar.IndicatorSeekBar;
import com.peldalor.popmemo.R;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemoDrawingTest {

    @Before
    public void setUp() {
        AppState.reset();
        // commit writes synchronously, so the flag is set before the screen is built; with it, the
        // menu_item_03 click below is expected to open drawing rather than the camera.
        Utils.prefs.edit().putBoolean(Utils.REMOVE_ADS, true).commit();
    }

    /** The popup the last tap opened, laid out at the screen's width. */
    static Dialog popup() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // A dialog that has not been laid out reports zero width. It is measured at exactly 320 px
        // wide with unbounded height so its views get real sizes, which the palette touch below
        // needs because it scales x by the palette's width.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            root.layout(0, 0, 320, root.getMeasuredHeight());
        }
        return dialog;
    }

    static void close(Dialog dialog) {
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The popup's sliders in layout order: size first, opacity last. */
    public static List<IndicatorSeekBar> sliders(Dialog dialog) {
        // Children that are not IndicatorSeekBar are skipped, so index 0 and 1 refer to the first
        // and second slider whatever else the layout holds.
        ViewGroup layout = dialog.findViewById(R.id.seekBar_layout);
        List<IndicatorSeekBar> bars = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof IndicatorSeekBar) bars.add((IndicatorSeekBar) layout.getChildAt(i));
        }
        return bars;
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now and meta state is 0. The event goes straight to
        // the view, bypassing the window, and is recycled once dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void stroke(View view, float x1, float y1, float x2, float y2) {
        // Down, a move to the midpoint, a move to the end and up: a path of two segments, enough
        // for the view to draw a line.
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        touch(view, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(view, MotionEvent.ACTION_MOVE, x2, y2);
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    static void assertColor(int expected, int actual) {
        // Sums the absolute red, green and blue differences and ignores alpha. A total up to 9
        // passes, covering blending and antialias rounding; for example 536DFE against 566DFB
        // differs by 3 + 0 + 3 = 6.
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(expected) + " != " + Integer.toHexString(actual), d <= 9);
    }

    @Test
    public void drawingIsSavedCroppedAndAddedToTheMemo() throws Exception {
        MemoAddActivity memo = Robolectric.buildActivity(MemoAddActivity.class,
                new Intent().putExtra("memo_mode", 0)).setup().get();
        memo.findViewById(R.id.toolbar_action_02).performClick();          // opens the menu
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        memo.findViewById(R.id.menu_item_03).performClick();               // drawing (premium)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult draw = shadowOf(memo).getNextStartedActivityForResult();
        assertEquals(3003, draw.requestCode);
        // The drawing screen is started for a result with request code 3003.
        assertEquals(DrawingActivity.class.getName(), draw.intent.getComponent().getClassName());

        // Built from the very intent the memo started, so the drawing screen sees the memo's
        // extras.
        DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class, draw.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View board = ((FrameLayout) drawing.findViewById(R.id.p_drawing_canvas)).getChildAt(0);
        // density turns the dp sizes set on the sliders into pixels for the position checks below.
        float density = drawing.getResources().getDisplayMetrics().density;

        // Brush 12 dp at half opacity, then the palette's indigo.
        drawing.findViewById(R.id.p_drawing_brush).performClick();
        Dialog brush = popup();
        sliders(brush).get(0).setProgress(12);
        sliders(brush).get(1).setProgress(50);
        close(brush);
        drawing.findViewById(R.id.p_drawing_color).performClick();
        Dialog color = popup();
        View palette = color.findViewById(R.id.linePicker1);
        // Down and up at one point act as a tap; x at 7.5/11 of the palette width, y 5 px from its
        // top, is expected to land on indigo, the colour checked in the saved picture.
        touch(palette, MotionEvent.ACTION_DOWN, palette.getWidth() * 7.5f / 11, 5);
        touch(palette, MotionEvent.ACTION_UP, palette.getWidth() * 7.5f / 11, 5);
        close(color);
        // A horizontal stroke along y 40 from x 10 to x 200.
        stroke(board, 10, 40, 200, 40);

        // Erase across the middle of the stroke.
        drawing.findViewById(R.id.p_drawing_eraser).performClick();
        Dialog eraser = popup();
        // The eraser's first slider is set to 20, and the stroke is then crossed vertically at x
        // 100.
        sliders(eraser).get(0).setProgress(20);
        close(eraser);
        stroke(board, 100, 10, 100, 70);

        // Stamp an opaque "W" at 40 dp.
        drawing.findViewById(R.id.p_drawing_text).performClick();
        Dialog text = popup();
        ((EditText) text.findViewById(R.id.drawing_input)).setText("  W ");
        sliders(text).get(0).setProgress(40);
        // The text's second slider is at 100, so the stamp is drawn at full colour and its pixels
        // can match indigo exactly.
        sliders(text).get(1).setProgress(100);
        close(text);
        // The tap at (20, 200) places the text; the count below scans a 40 dp square with this
        // point as its bottom-left corner.
        touch(board, MotionEvent.ACTION_DOWN, 20, 200);
        touch(board, MotionEvent.ACTION_UP, 20, 200);

        drawing.findViewById(R.id.p_drawing_save).performClick();
        assertTrue(drawing.isFinishing());
        Intent saved = shadowOf(drawing).getResultIntent();
        String name = saved.getStringExtra("key_image_name");
        // The drawing reports itself as a white board, which decides how the memo handles it next.
        assertTrue(saved.getBooleanExtra("is_white_board", false));
        File png = new File(PathUtils.DIRECTORY_PHOTO + name);
        Bitmap picture;
        try (InputStream in = new FileInputStream(png)) {
            picture = BitmapFactory.decodeStream(in);
        }
        int indigo = Color.parseColor("#536DFE");
        // Half opacity over white blends each channel halfway to 255; for the red of 536DFE, (255
        // + 83) / 2 = 169.
        int halfIndigo = Color.rgb((255 + Color.red(indigo)) / 2, (255 + Color.green(indigo)) / 2, (255 + Color.blue(indigo)) / 2);
        assertColor(halfIndigo, picture.getPixel(50, 40));                            // the stroke
        assertColor(halfIndigo, picture.getPixel(50, Math.round(40 + 5 * density)));  // 12 dp wide
        // 7 dp from the stroke's centre line lies beyond its 6 dp half-width, so the pixel is the
        // white background.
        assertColor(Color.WHITE, picture.getPixel(50, Math.round(40 + 7 * density)));
        assertColor(Color.WHITE, picture.getPixel(100, 40));                           // erased
        // 12 dp to the right of the eraser's path is beyond half of its size of 20, so the stroke
        // is intact there.
        assertColor(halfIndigo, picture.getPixel(Math.round(100 + 12 * density), 40));
        int stamped = 0;
        for (int x = 20; x < 20 + 40 * density; x++) {
            for (int y = Math.round(200 - 40 * density); y < 200; y++) {
                // Counts pixels whose RGB equals indigo exactly, ignoring alpha; more than 20
                // shows a glyph was drawn without pinning its shape.
                if ((picture.getPixel(x, y) & 0xFFFFFF) == (indigo & 0xFFFFFF)) stamped++;
            }
        }
        assertTrue("text stamp pixels: " + stamped, stamped > 20);

        // Back in the memo the drawing goes through the crop screen as a white board.
        shadowOf(memo).receiveResult(draw.intent, Activity.RESULT_OK, saved);
        ShadowActivity.IntentForResult crop = shadowOf(memo).getNextStartedActivityForResult();
        assertEquals(3004, crop.requestCode);
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // Request code 3004 and mode 2 are what the memo sends for a white-board drawing.
        assertEquals(2, crop.intent.getIntExtra("mode", 0));
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.p_crop_done).performClick();
        Intent cropped = shadowOf(cropper).getResultIntent();
        // The cropper's own result code is passed on rather than assuming RESULT_OK.
        shadowOf(memo).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), cropped);

        String block = cropped.getStringExtra("saveName");
        // The crop's file name is 14 digits and .jpg, with no _1 suffix, even though the drawing
        // was saved as PNG.
        assertTrue(block, block.matches("\\d{14}\\.jpg"));
        assertEquals(PathUtils.DIRECTORY_PHOTO + block, memo.editor.itemPhotoArray().get(0));
    }
}
