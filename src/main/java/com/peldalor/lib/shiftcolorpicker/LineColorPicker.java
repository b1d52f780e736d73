package com.peldalor.lib.shiftcolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of colour cells. A tap selects a cell and reports its colour; the selected cell is drawn
 * at full height, the others a little shorter.
 */
public class LineColorPicker extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors = new int[0];
    private int selectedColor;
    private boolean isColorSelected;
    private OnColorChangedListener onColorChangedListener;

    public LineColorPicker(Context context) {
        super(context);
    }

    public LineColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        if (!contains(selectedColor)) {
            selectedColor = colors.length > 0 ? colors[0] : 0;
            isColorSelected = false;
        }
        invalidate();
    }

    /**
     * Selects the cell of that colour. A colour that is not in the row leaves the last selected
     * colour as getColor and makes isColorSelected false.
     */
    public void setSelectedColor(int color) {
        isColorSelected = contains(color);
        if (isColorSelected) selectedColor = color;
        invalidate();
    }

    public boolean isColorSelected() {
        return isColorSelected;
    }

    public int getColor() {
        return selectedColor;
    }

    public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
        this.onColorChangedListener = onColorChangedListener;
    }

    private boolean contains(int color) {
        for (int c : colors) {
            if (c == color) return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (colors.length == 0) return;
        float cell = (float) getWidth() / colors.length;
        float inset = getHeight() / 6f;
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            boolean selected = isColorSelected && colors[i] == selectedColor;
            canvas.drawRect(i * cell, selected ? 0 : inset, (i + 1) * cell, selected ? getHeight() : getHeight() - inset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && colors.length > 0) {
            int index = (int) (event.getX() * colors.length / getWidth());
            int color = colors[Math.max(0, Math.min(colors.length - 1, index))];
            setSelectedColor(color);
            if (onColorChangedListener != null) onColorChangedListener.onColorChanged(color);
        }
        return true;
    }
}
