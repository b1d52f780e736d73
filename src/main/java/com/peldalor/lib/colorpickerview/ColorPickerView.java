/*
 * Keeps the picked colour as an HSV triple that drawing and touch handling both read and write.
 * onSizeChanged lays out the two rectangles, and onDraw paints them from the current hue and
 * places both markers from hsv. onTouchEvent maps a drag position back to saturation and value, or
 * to hue, then rebuilds color, redraws and tells the listener. setColor goes the other way,
 * converting a colour into hsv so the markers follow it.
 */
package com.peldalor.lib.colorpickerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * HSV colour picker: a saturation/value square on the left and a hue strip on the right. Dragging
 * either reports the new opaque colour to the listener.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final int[] HUES = {
            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF svRect = new RectF();
    private final RectF hueRect = new RectF();
    private final float density;
    /**
     * Starts at hue 0, saturation 0 and value 1, which is white, so it matches the initial color.
     */
    private final float[] hsv = {0f, 0f, 1f};
    private int color = Color.WHITE;
    private OnColorChangedListener listener;
    /** 1 while dragging in the square, 2 while dragging on the hue strip. */
    private int dragging;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    /**
     * Moves the markers to color; with callback true the listener hears it too.
     */
    public void setColor(int color, boolean callback) {
        // The colour is stored as passed, alpha included, and hsv is replaced entirely, so the
        // next onDraw places both markers from it.
        this.color = color;
        Color.colorToHSV(color, hsv);
        invalidate();
        if (callback && listener != null) {
            listener.onColorChanged(color);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 260 by 180 dp; resolveSize lets an exact or at-most size from the parent
        // override that.
        int width = resolveSize(Math.round(260 * density), widthMeasureSpec);
        int height = resolveSize(Math.round(180 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float margin = 8 * density;
        float hueWidth = 28 * density;
        float top = getPaddingTop() + margin;
        float bottom = h - getPaddingBottom() - margin;
        float right = w - getPaddingRight() - margin;
        // E.g. a 260 by 180 px view at density 1 with no padding gives a hue strip from x 224 to
        // 252 and a square from x 8 to 208, both from y 8 to 172, with 16 px between them.
        hueRect.set(right - hueWidth, top, right, bottom);
        svRect.set(getPaddingLeft() + margin, top, hueRect.left - 2 * margin, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        int hueColor = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        // The square is two layers: white to the pure hue from left to right gives saturation,
        // then transparent to black from top to bottom darkens it for value.
        paint.setShader(new LinearGradient(svRect.left, 0, svRect.right, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP));
        canvas.drawRect(svRect, paint);
        paint.setShader(new LinearGradient(0, svRect.top, 0, svRect.bottom, 0x00000000, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(svRect, paint);
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        paint.setShader(null);

        // Marker circle on the square: white on dark colours, black on light ones.
        float x = svRect.left + hsv[1] * svRect.width();
        // Saturation maps left to right and value is inverted, so value 1 is the top edge; e.g.
        // saturation 0.5 and value 1 put the marker at the middle of the top edge.
        float y = svRect.top + (1f - hsv[2]) * svRect.height();
        markerPaint.setColor(hsv[2] < 0.6f ? Color.WHITE : Color.BLACK);
        canvas.drawCircle(x, y, 7 * density, markerPaint);

        // Hue runs from 360 at the top to 0 at the bottom, as the strip's colours do.
        float hy = hueRect.top + (1f - hsv[0] / 360f) * hueRect.height();
        markerPaint.setColor(Color.BLACK);
        canvas.drawRect(hueRect.left - 2 * density, hy - 3 * density, hueRect.right + 2 * density, hy + 3 * density, markerPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (x >= hueRect.left - 8 * density) {
                    dragging = 2;
                } else if (svRect.contains(x, y)) {
                    dragging = 1;
                } else {
                    dragging = 0;
                    return false;
                }
                // fall through: the touch-down point already picks a colour
            case MotionEvent.ACTION_MOVE:
                if (dragging == 1) {
                    // Clamping pins a drag that leaves the square to the square's edge instead of
                    // producing values outside 0 to 1.
                    hsv[1] = clamp((x - svRect.left) / svRect.width());
                    hsv[2] = 1f - clamp((y - svRect.top) / svRect.height());
                } else if (dragging == 2) {
                    // E.g. a touch halfway down the strip gives 360 × 0.5 = 180, which is cyan;
                    // the top edge gives 360 and the bottom edge 0.
                    hsv[0] = 360f * (1f - clamp((y - hueRect.top) / hueRect.height()));
                } else {
                    return false;
                }
                // HSVToColor with no alpha argument returns a fully opaque colour, so any alpha
                // from setColor is lost once the user drags.
                color = Color.HSVToColor(hsv);
                invalidate();
                if (listener != null) listener.onColorChanged(color);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing dragging makes a stray move that arrives without a new down return
                // false.
                dragging = 0;
                return true;
        }
        return false;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
