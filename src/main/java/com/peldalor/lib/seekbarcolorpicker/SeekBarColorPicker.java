/*
 * Draws a horizontal colour bar whose gradient runs through the colour array, with a round thumb
 * at a 0..1 position. Touches move that position and report the colour under it through the
 * listener, computed by colorAt with the same even spacing the gradient uses. The bar's shader is
 * built lazily in onDraw and cleared whenever the colours or the size change, so the next draw
 * rebuilds it for the current width.
 */
package com.peldalor.lib.seekbarcolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar filled with a gradient through its colours (a hue rainbow until setColors is called)
 * and a thumb. Dragging the thumb reports the colour under it.
 */
public class SeekBarColorPicker extends View {

    /**
     * Each touch event reports onColorChanged; a down also reports start before it, and an up or
     * cancel reports stop after it.
     */
    public interface OnColorPickerChangeListener {
        void onColorChanged(SeekBarColorPicker seekBarColorPicker, int color);

        void onStartTrackingTouch(SeekBarColorPicker seekBarColorPicker);

        void onStopTrackingTouch(SeekBarColorPicker seekBarColorPicker);
    }

    private int[] colors = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts in the middle, so with the default colours the thumb first shows cyan.
     */
    private float position = 0.5f;
    private OnColorPickerChangeListener listener;

    public SeekBarColorPicker(Context context) {
        super(context);
    }

    public SeekBarColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int... colors) {
        this.colors = colors;
        // Clearing the shader makes the next onDraw build a gradient from the new colours.
        barPaint.setShader(null);
        invalidate();
    }

    public void setOnColorPickerChangeListener(OnColorPickerChangeListener listener) {
        this.listener = listener;
    }

    /** The colour at a 0..1 place along the bar, blended between its two nearest colours. */
    private int colorAt(float fraction) {
        if (colors.length == 1) return colors[0];
        // Example with the seven default colours: 0.25 scales to 1.5, so i is 1 and t is 0.5,
        // halfway from yellow to green, giving (128, 255, 0). At 1.0 scaled is 6, i is capped at 5
        // and t is 1, giving the last colour.
        float scaled = fraction * (colors.length - 1);
        int i = Math.min((int) scaled, colors.length - 2);
        float t = scaled - i;
        int a = colors[i], b = colors[i + 1];
        return Color.argb(
                Math.round(Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t),
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        float top = getHeight() / 3f;
        if (barPaint.getShader() == null) {
            // LinearGradient needs at least two colours, so a single one is doubled; null
            // positions space the stops evenly, matching colorAt.
            int[] stops = colors.length == 1 ? new int[]{colors[0], colors[0]} : colors;
            barPaint.setShader(new LinearGradient(radius, 0, getWidth() - radius, 0, stops, null, Shader.TileMode.CLAMP));
        }
        canvas.drawRect(radius, top, getWidth() - radius, getHeight() - top, barPaint);
        // Maps position onto the track between the two thumb-radius margins, so the thumb stays
        // inside the view at 0 and at 1.
        float x = radius + position * (getWidth() - 2 * radius);
        thumbPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, radius, radius, thumbPaint);
        thumbPaint.setColor(colorAt(position));
        canvas.drawCircle(x, radius, radius * 0.75f, thumbPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        barPaint.setShader(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float radius = getHeight() / 2f;
        // Inverse of the thumb mapping in onDraw, clamped so a drag past either end pins the
        // position to 0 or 1.
        position = Math.max(0f, Math.min(1f, (event.getX() - radius) / (getWidth() - 2 * radius)));
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN && listener != null) listener.onStartTrackingTouch(this);
        if (listener != null) listener.onColorChanged(this, colorAt(position));
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onStopTrackingTouch(this);
        }
        invalidate();
        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }
}
