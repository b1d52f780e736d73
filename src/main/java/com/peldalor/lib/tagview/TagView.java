/*
 * Draws one chip: a rounded, bordered box sized to its text plus padding, with the text centred
 * and cut with an ellipsis when the box is narrower. Colours live in three paints set by
 * applyColors, while tagColor is fixed once by the package constructor, which TagContainerLayout
 * uses before sizing chips with setLook.
 */
package com.peldalor.lib.tagview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * One tag chip of a TagContainerLayout: its text on a rounded box with a border. The colours can
 * be changed at any time (setTagColorInvalidate); getTagColor keeps answering the colour the tag
 * was created with, as six upper-case hex digits ("F54D40"), taken from its first background.
 */
public class TagView extends View {

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private String text = "";
    /**
     * Stays empty for chips made with the public constructors, which set no colours.
     */
    private String tagColor = "";
    private float cornerRadius;
    private int horizontalPadding, verticalPadding;

    public TagView(Context context) {
        this(context, (AttributeSet) null);
    }

    /**
     * Defaults match TagContainerLayout's: 14 sp text, 1 dp border, 15 dp corners, 10 dp and 6 dp
     * padding.
     */
    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
        cornerRadius = 15 * density;
        horizontalPadding = Math.round(10 * density);
        verticalPadding = Math.round(6 * density);
    }

    TagView(Context context, String text, int[] colors) {
        this(context);
        this.text = text == null ? "" : text;
        // Alpha is masked off, so 0x33F54D40 and 0xFFF54D40 give the same string. colors must hold
        // at least background, border and text.
        tagColor = String.format("%06X", colors[0] & 0xFFFFFF);
        applyColors(colors[0], colors[1], colors[2]);
    }

    /**
     * Changes sizes without requesting layout or redraw, so it belongs before the chip is
     * measured, as setTags does.
     */
    void setLook(float textSize, float cornerRadius, float borderWidth, int horizontalPadding, int verticalPadding) {
        textPaint.setTextSize(textSize);
        this.cornerRadius = cornerRadius;
        borderPaint.setStrokeWidth(borderWidth);
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    public String getTagColor() {
        return tagColor;
    }

    /**
     * Repaints the tag with a new background, border and text colour.
     */
    public void setTagColorInvalidate(int backgroundColor, int borderColor, int textColor) {
        // Only the paints change and the size stays the same, so a redraw is enough without a new
        // layout.
        applyColors(backgroundColor, borderColor, textColor);
        invalidate();
    }

    private void applyColors(int backgroundColor, int borderColor, int textColor) {
        bgPaint.setColor(backgroundColor);
        borderPaint.setColor(borderColor);
        textPaint.setColor(textColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int width = Math.round(textPaint.measureText(text)) + 2 * horizontalPadding;
        // Height uses the font's ascent-to-descent span, not the actual glyphs, so chips with one
        // text size share a height.
        int height = Math.round(fm.descent - fm.ascent) + 2 * verticalPadding;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on its path, so insetting by half its width keeps the whole border
        // inside the view.
        float half = borderPaint.getStrokeWidth() / 2;
        rect.set(half, half, getWidth() - half, getHeight() - half);
        float radius = Math.min(cornerRadius, rect.height() / 2);
        canvas.drawRoundRect(rect, radius, radius, bgPaint);
        canvas.drawRoundRect(rect, radius, radius, borderPaint);

        CharSequence shown = TextUtils.ellipsize(text, textPaint, getWidth() - 2 * horizontalPadding,
                TextUtils.TruncateAt.END);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float x = (getWidth() - textPaint.measureText(shown, 0, shown.length())) / 2;
        // Ascent is negative, so this centres the ascent-descent span: with ascent -30, descent 8
        // and height 50, the baseline is 36 and the text spans 6 to 44 around 25.
        float y = getHeight() / 2f - (fm.ascent + fm.descent) / 2;
        canvas.drawText(shown, 0, shown.length(), x, y, textPaint);
    }
}
