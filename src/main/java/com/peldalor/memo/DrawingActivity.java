/*
 * Hosts a drawing board, a DrawView added in code to the canvas container, and handles every
 * toolbar button through one onClick. The tool state lives in this activity's fields: mode, brush
 * and eraser widths, colour, text size, text opacity and stamp text. The popups write those fields
 * when they are dismissed, and DrawView reads them at each touch, so a change affects only later
 * strokes and stamps, not ones already drawn. Save renders the board to an opaque bitmap, writes
 * it to disk, sets the result and then closes. Back, close and a finished save all leave through
 * close().
 */
package com.peldalor.memo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;

import com.peldalor.dialog.drawing.DrawingHelpDialog;
import com.peldalor.dialog.drawing.DrawingPopupBrush;
import com.peldalor.dialog.drawing.DrawingPopupColor;
import com.peldalor.dialog.drawing.DrawingPopupEraser;
import com.peldalor.dialog.drawing.DrawingPopupText;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A white board to draw on with a brush, an eraser and text stamps. Save writes it as a PNG in
 * DIRECTORY_PHOTO and returns its name as "key_image_name", with "is_white_board".
 */
public class DrawingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Only one mode is active at a time, and setMode keeps the three tool buttons' selected state
     * matching it.
     */
    private static final int MODE_BRUSH = 0, MODE_ERASER = 1, MODE_TEXT = 2;

    // Sizes are in px; the popups take px and hand back dp.
    private float brushSize = Utils.dp2px(5);
    private float eraserSize = Utils.dp2px(20);
    private float textSize = Utils.dp2px(20);
    /**
     * Carries its own alpha. The brush popup replaces only the alpha through withOpacity, while
     * the colour popup replaces both the RGB and the alpha.
     */
    private int paintColor = Color.BLACK;
    /**
     * Kept apart from paintColor's alpha and used only for text stamps. It runs from 0 to 1, and
     * 1f is opaque.
     */
    private float textOpacity = 1f;
    /**
     * Stays null until the text popup is first dismissed. MODE_TEXT is set only when this is
     * non-empty, so a stamp never draws an empty or null string.
     */
    private String stampText;
    /**
     * DrawView reads this at ACTION_DOWN to pick the stroke paint, and at every touch to choose
     * between stamping and stroking.
     */
    private int mode = MODE_BRUSH;

    private DrawView drawView;
    private View btnBrush, btnEraser, btnText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_drawing_activity);

        // The view has no bitmap until its first onSizeChanged, and until then touches are ignored
        // and export returns null.
        drawView = new DrawView(this);
        ((FrameLayout) findViewById(R.id.p_drawing_canvas)).addView(drawView);

        btnBrush = findViewById(R.id.p_drawing_brush);
        btnEraser = findViewById(R.id.p_drawing_eraser);
        btnText = findViewById(R.id.p_drawing_text);
        int[] buttons = {R.id.p_drawing_close, R.id.p_drawing_brush, R.id.p_drawing_color, R.id.p_drawing_eraser,
                R.id.p_drawing_text, R.id.p_drawing_help, R.id.p_drawing_save};
        // All listed buttons share this activity as their listener, and onClick tells them apart
        // by view id.
        for (int id : buttons) findViewById(id).setOnClickListener(this);
        // Must run after the three tool buttons are found, because setMode changes their selected
        // state.
        setMode(MODE_BRUSH);

        // Routes the system back action through close, so it gets the same slide-down exit as the
        // close button.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.p_drawing_close) {
            close();
        } else if (id == R.id.p_drawing_brush) {
            // Brush mode is selected before the popup opens, so dismissing the popup without
            // changes still leaves the brush active.
            setMode(MODE_BRUSH);
            DrawingPopupBrush popup = new DrawingPopupBrush(this, brushSize, paintColor);
            popup.setOnDismissListener(d -> {
                // The popup is given px and returns dp, so the value is converted back to px here.
                brushSize = Utils.dp2px(popup.getBrushSize());
                // Keeps the RGB and swaps the alpha. For example, black 0xFF000000 at opacity 0.5
                // gives round(127.5) = 128, which is 0x80000000.
                paintColor = withOpacity(paintColor, popup.getOpacity());
            });
            popup.show();
        } else if (id == R.id.p_drawing_color) {
            DrawingPopupColor popup = new DrawingPopupColor(this, paintColor);
            popup.setOnDismissListener(d -> {
                popup.savePopupColor();
                paintColor = withOpacity(popup.getPaintColor(), popup.getOpacity());
            });
            popup.show();
        } else if (id == R.id.p_drawing_eraser) {
            // Eraser mode is set at once, and the popup changes only the width.
            setMode(MODE_ERASER);
            DrawingPopupEraser popup = new DrawingPopupEraser(this, eraserSize, paintColor);
            popup.setOnDismissListener(d -> {
                eraserSize = Utils.dp2px(popup.getEraserSize());
                popup.savePopupEraser();
            });
            popup.show();
        } else if (id == R.id.p_drawing_text) {
            // The preview colour uses the text opacity rather than the brush alpha, because stamps
            // are drawn with withOpacity(paintColor, textOpacity).
            DrawingPopupText popup = new DrawingPopupText(this, stampText, textSize, withOpacity(paintColor, textOpacity));
            popup.setOnDismissListener(d -> {
                stampText = popup.getInputText();
                textSize = Utils.dp2px(popup.getPaintSize());
                textOpacity = popup.getOpacity();
                // With text, each tap on the board stamps it until another tool is chosen.
                setMode(TextUtils.isEmpty(stampText) ? MODE_BRUSH : MODE_TEXT);
            });
            popup.show();
        } else if (id == R.id.p_drawing_help) {
            new DrawingHelpDialog(this, 0).show();
        } else if (id == R.id.p_drawing_save) {
            save();
        }
    }

    private void setMode(int mode) {
        this.mode = mode;
        btnBrush.setSelected(mode == MODE_BRUSH);
        btnEraser.setSelected(mode == MODE_ERASER);
        btnText.setSelected(mode == MODE_TEXT);
    }

    /**
     * Expects opacity between 0 and 1. With 1f the alpha is 255, so the shift gives 0xFF in the
     * top byte, and with 0f the colour is fully transparent.
     */
    private static int withOpacity(int color, float opacity) {
        return (Math.round(opacity * 255) << 24) | (color & 0xFFFFFF);
    }

    private void save() {
        // Returns null before the board has a size, and then save does nothing and the screen
        // stays open.
        Bitmap bitmap = drawView.export();
        if (bitmap == null) return;
        File dir = new File(PathUtils.DIRECTORY_PHOTO);
        // If the directories cannot be made, opening the stream fails and that failure is reported
        // by the catch below.
        if (!dir.exists()) dir.mkdirs();
        String fileName = Utils.getTime() + ".png";
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // On a write failure the activity stays open and sets no result, so the drawing is not
            // lost.
            Utils.showToast(this, getString(R.string.file_08));
            return;
        }
        Intent data = new Intent();
        // Only the bare name is returned, and the caller has to join it with DIRECTORY_PHOTO to
        // reach the file.
        data.putExtra("key_image_name", fileName);
        data.putExtra("is_white_board", true);
        setResult(RESULT_OK, data);
        close();
    }

    private void close() {
        finish();
        // Called after finish so the exit animation applies. An enter value of 0 leaves the screen
        // underneath unanimated.
        overridePendingTransition(0, R.anim.slide_down_pager);
    }

    /**
     * The board: finished strokes live in a transparent layer over white, so the eraser clears
     * back to white. The stroke being drawn is shown on top until the finger lifts.
     */
    class DrawView extends View {
        /**
         * Holds the committed strokes and stamps on a transparent background. White is painted
         * only in onDraw and export, so pixels the eraser clears show as white.
         */
        private Bitmap layer;
        private Canvas layerCanvas;
        /**
         * Non-null only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL, while the stroke is
         * still a preview.
         */
        private Path path;
        /**
         * Built once at ACTION_DOWN, so a mode or size change during a stroke does not alter it.
         */
        private Paint pathPaint;

        DrawView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            Bitmap old = layer;
            // A new layer is made on every size change. The old content is copied to the top-left,
            // and any part beyond the new size is cut off.
            layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            layerCanvas = new Canvas(layer);
            if (old != null) layerCanvas.drawBitmap(old, 0, 0, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            if (layer == null) return;
            // Draws into an offscreen layer so the eraser preview's CLEAR wipes only layer pixels
            // there. Once composited back, the white drawn beneath shows through instead of a
            // hole.
            int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawBitmap(layer, 0, 0, null);
            if (path != null) canvas.drawPath(path, pathPaint);
            canvas.restoreToCount(save);
        }

        private Paint strokePaint() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // CLEAR makes the covered pixels transparent whatever the paint colour, so only the
            // width matters for the eraser.
            if (mode == MODE_ERASER) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paint.setStrokeWidth(eraserSize);
            } else {
                paint.setColor(paintColor);
                paint.setStrokeWidth(brushSize);
            }
            return paint;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (layer == null) return false;
            float x = event.getX(), y = event.getY();
            if (mode == MODE_TEXT) {
                // The stamp is placed when the finger lifts, with x,y as the start of the text
                // baseline, and it is drawn straight into the layer.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(withOpacity(paintColor, textOpacity));
                    paint.setTextSize(textSize);
                    layerCanvas.drawText(stampText, x, y, paint);
                    invalidate();
                }
                // Consumes every event in text mode, so the gesture keeps sending events and the
                // ACTION_UP that places the stamp arrives.
                return true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each new touch starts a fresh path, and any path not yet committed is
                    // dropped.
                    path = new Path();
                    path.moveTo(x, y);
                    // A tap without a move still leaves a dot.
                    path.lineTo(x + 0.1f, y);
                    pathPaint = strokePaint();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (path != null) path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (path != null) {
                        path.lineTo(x, y);
                        // Commits the stroke into the layer and clears the path, so onDraw stops
                        // drawing it as a preview.
                        layerCanvas.drawPath(path, pathPaint);
                        path = null;
                    }
                    break;
            }
            invalidate();
            return true;
        }

        /** The board as an opaque picture, or null before it has a size. */
        Bitmap export() {
            if (layer == null) return null;
            // Builds a new bitmap of white with the layer drawn on top, and the layer itself is
            // not changed.
            Bitmap out = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(layer, 0, 0, null);
            return out;
        }
    }
}
