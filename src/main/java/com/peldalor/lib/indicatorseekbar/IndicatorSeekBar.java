/*
 * Holds progress as a float, and every assignment to it passes through snap, which clamps it to
 * min..max and, when ticksCount is at least 2, moves it to the nearest evenly spaced tick value.
 * Geometry is computed on demand: trackLeft, trackRight and trackY derive the track from padding,
 * thumb size and the room reserved for the indicator and text rows, and xOf and valueAt convert
 * between values and x positions on that track. A touch turns an x into a value through valueAt
 * and passes it to update, which stores the snapped value, redraws and notifies the listener only
 * when the value changed. The Builder path runs the attribute constructor with no attributes and
 * then overrides its fields.
 */
package com.peldalor.lib.indicatorseekbar;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.peldalor.popmemo.R;

/**
 * A horizontal seek bar from min to max. With two or more ticks (isb_ticks_count) the thumb snaps
 * to evenly spaced values and reports the tick index as SeekParams.thumbPosition; without ticks
 * it moves freely. It can show tick marks, texts under the ticks or under the thumb, and an
 * indicator bubble with the value above the thumb while it is dragged. Configure it with the
 * isb_* layout attributes or build it in code with IndicatorSeekBar.with(context)...build().
 */
public class IndicatorSeekBar extends View {

    /**
     * Any indicator type other than these three, such as 3, falls into drawIndicator's else branch
     * and draws a square-cornered rectangle.
     */
    private static final int INDICATOR_NONE = 0, INDICATOR_CIRCLE = 1, INDICATOR_ROUNDED = 2;
    /**
     * Any other nonzero tick type, such as 3, is drawn as a thin vertical divider 2dp wide and
     * 12dp tall.
     */
    private static final int TICK_NONE = 0, TICK_OVAL = 1, TICK_SQUARE = 2;

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private float min = 0, max = 100, progress = 0;
    private int ticksCount;
    private boolean progressValueFloat;
    private boolean seekSmoothly;
    private boolean onlyThumbDraggable;
    private boolean userSeekable = true;
    private int thumbColor, thumbTextColor;
    private float thumbSize;
    private boolean showThumbText;
    private int trackProgressColor, trackBackgroundColor;
    /**
     * -1 means unset; onDraw then draws the progress part with the background thickness.
     */
    private float trackProgressSize = -1, trackBackgroundSize;
    private int tickMarksType;
    private int tickMarksColor;
    private boolean showTickTexts;
    private int tickTextsColor;
    private float tickTextsSize;
    private CharSequence[] tickTexts;
    private int indicatorType;
    private int indicatorColor, indicatorTextColor;

    private OnSeekChangeListener listener;
    /**
     * True from an accepted down until up or cancel; it gates move and up handling and decides
     * whether the indicator bubble is drawn.
     */
    private boolean touching;
    /**
     * At most one slide runs at a time: a new smoothTo or a finger move cancels the running one.
     */
    private ValueAnimator smoothAnimator;

    public IndicatorSeekBar(Context context) {
        this(context, (AttributeSet) null);
    }

    /**
     * With attrs null, as from the one-argument constructor and the Builder, every attribute below
     * takes the default shown.
     */
    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        int primary = ContextCompat.getColor(context, R.color.colorPrimary);
        int accent = ContextCompat.getColor(context, R.color.colorAccent);
        int grey = ContextCompat.getColor(context, R.color.grey_600);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IndicatorSeekBar);
        try {
            min = a.getFloat(R.styleable.IndicatorSeekBar_isb_min, 0);
            max = a.getFloat(R.styleable.IndicatorSeekBar_isb_max, 100);
            ticksCount = a.getInt(R.styleable.IndicatorSeekBar_isb_ticks_count, 0);
            progressValueFloat = a.getBoolean(R.styleable.IndicatorSeekBar_isb_progress_value_float, false);
            seekSmoothly = a.getBoolean(R.styleable.IndicatorSeekBar_isb_seek_smoothly, false);
            onlyThumbDraggable = a.getBoolean(R.styleable.IndicatorSeekBar_isb_only_thumb_draggable, false);
            userSeekable = a.getBoolean(R.styleable.IndicatorSeekBar_isb_user_seekable, true);
            thumbColor = a.getColor(R.styleable.IndicatorSeekBar_isb_thumb_color, accent);
            thumbSize = a.getDimension(R.styleable.IndicatorSeekBar_isb_thumb_size, 14 * density);
            showThumbText = a.getBoolean(R.styleable.IndicatorSeekBar_isb_show_thumb_text, false);
            thumbTextColor = a.getColor(R.styleable.IndicatorSeekBar_isb_thumb_text_color, grey);
            trackProgressColor = a.getColor(R.styleable.IndicatorSeekBar_isb_track_progress_color, primary);
            trackProgressSize = a.getDimension(R.styleable.IndicatorSeekBar_isb_track_progress_size, -1);
            trackBackgroundColor = a.getColor(R.styleable.IndicatorSeekBar_isb_track_background_color,
                    ContextCompat.getColor(context, R.color.w_track));
            trackBackgroundSize = a.getDimension(R.styleable.IndicatorSeekBar_isb_track_background_size, 2 * density);
            tickMarksType = a.getInt(R.styleable.IndicatorSeekBar_isb_show_tick_marks_type, TICK_NONE);
            tickMarksColor = a.getColor(R.styleable.IndicatorSeekBar_isb_tick_marks_color, grey);
            showTickTexts = a.getBoolean(R.styleable.IndicatorSeekBar_isb_show_tick_texts, false);
            tickTextsColor = a.getColor(R.styleable.IndicatorSeekBar_isb_tick_texts_color, grey);
            // scaledDensity makes the default 13sp, so it follows the user's font scale.
            tickTextsSize = a.getDimension(R.styleable.IndicatorSeekBar_isb_tick_texts_size,
                    13 * getResources().getDisplayMetrics().scaledDensity);
            tickTexts = a.getTextArray(R.styleable.IndicatorSeekBar_isb_tick_texts_array);
            indicatorType = a.getInt(R.styleable.IndicatorSeekBar_isb_show_indicator, INDICATOR_NONE);
            indicatorColor = a.getColor(R.styleable.IndicatorSeekBar_isb_indicator_color, primary);
            indicatorTextColor = a.getColor(R.styleable.IndicatorSeekBar_isb_indicator_text_color, Color.WHITE);
            // Progress is read last so that snap already sees the min, max and ticksCount from the
            // layout; read earlier, it would be clamped to 0..100 with no ticks.
            progress = snap(a.getFloat(R.styleable.IndicatorSeekBar_isb_progress, min));
        } finally {
            a.recycle();
        }
        // Centre alignment makes every drawText x below the horizontal centre of its text.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private IndicatorSeekBar(Builder b) {
        // Runs the attribute constructor for all defaults; the Builder cannot set ticks, so
        // ticksCount stays 0 and the thumb moves freely.
        this(b.context);
        min = b.min;
        max = b.max;
        onlyThumbDraggable = b.onlyThumbDraggable;
        seekSmoothly = b.seekSmoothly;
        indicatorType = b.indicatorType;
        showThumbText = b.showThumbText;
        tickMarksType = b.tickMarksType;
        showTickTexts = b.showTickTexts;
        if (b.thumbColor != null) thumbColor = b.thumbColor;
        // Builder sizes are whole dp and 0 means unset; e.g. thumbSize(20) at density 2 gives a 40
        // px thumb.
        if (b.thumbSize > 0) thumbSize = b.thumbSize * density;
        if (b.thumbTextColor != null) thumbTextColor = b.thumbTextColor;
        if (b.tickTextsTypeface != null) textPaint.setTypeface(b.tickTextsTypeface);
        if (b.trackBackgroundColor != null) trackBackgroundColor = b.trackBackgroundColor;
        if (b.trackBackgroundSize > 0) trackBackgroundSize = b.trackBackgroundSize * density;
        if (b.trackProgressColor != null) trackProgressColor = b.trackProgressColor;
        progress = snap(b.progress);
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    // ---------------------------------------------------------------- values

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the thumb to progress (kept within min..max, on a tick if there are ticks). A change
     * is reported to the listener with fromUser false.
     */
    public void setProgress(float progress) {
        // When the snapped value equals the current progress, update returns early and the
        // listener is not called.
        update(progress, false);
    }

    public int getProgress() {
        // Math.round rounds halves up, e.g. 42.5 gives 43; use SeekParams.progressFloat for the
        // fraction.
        return Math.round(progress);
    }

    public void setMax(float max) {
        this.max = max;
        // The new range can clamp progress or move it to a different tick; this happens without a
        // listener call.
        progress = snap(progress);
        requestLayout();
        invalidate();
    }

    public float getMax() {
        return max;
    }

    public void setMin(float min) {
        this.min = min;
        progress = snap(progress);
        requestLayout();
        invalidate();
    }

    public void thumbColor(int color) {
        thumbColor = color;
        invalidate();
    }

    private void update(float value, boolean fromUser) {
        // Snapping first means moves inside one tick's rounding zone yield the same value and
        // cause no redraw or callback.
        float newProgress = snap(value);
        if (newProgress == progress) return;
        progress = newProgress;
        invalidate();
        if (listener != null) {
            SeekParams params = new SeekParams();
            params.progress = Math.round(progress);
            params.progressFloat = roundFloat(progress);
            params.fromUser = fromUser;
            // The listener gets the value rounded to an int, the value to two decimals and the
            // tick index.
            params.thumbPosition = thumbPosition();
            listener.onSeeking(params);
        }
    }

    /** Clamps value to min..max and, with ticks, moves it to the nearest tick. */
    private float snap(float value) {
        float v = Math.max(min, Math.min(max, value));
        // The max > min test avoids dividing by zero when the range is empty; the value is then
        // just clamped.
        if (ticksCount >= 2 && max > min) {
            // E.g. min 0, max 100 and 5 ticks: 37 gives 0.37 × 4 = 1.48, index 1, value 25; 38
            // gives 1.52, index 2, value 50.
            int index = Math.round((v - min) / (max - min) * (ticksCount - 1));
            v = tickValue(index);
        }
        return v;
    }

    private float tickValue(int index) {
        return min + (max - min) * index / (ticksCount - 1);
    }

    private int thumbPosition() {
        // Without ticks, or with an empty range, the tick index is always 0.
        if (ticksCount < 2 || max <= min) return 0;
        return Math.round((progress - min) / (max - min) * (ticksCount - 1));
    }

    private static float roundFloat(float value) {
        // E.g. 3.14159 becomes 314.159, rounds to 314, and is divided back to 3.14.
        return Math.round(value * 100) / 100f;
    }

    private String valueText(float value) {
        return progressValueFloat ? String.valueOf(roundFloat(value)) : String.valueOf(Math.round(value));
    }

    // ---------------------------------------------------------------- geometry

    private boolean textsShown() {
        return showTickTexts || showThumbText;
    }

    /**
     * Height reserved above the thumb for the bubble: one line of text plus 16dp, or nothing when
     * there is no indicator. It also sets textPaint's size, which every caller uses at that size
     * anyway.
     */
    private float indicatorHeight() {
        if (indicatorType == INDICATOR_NONE) return 0;
        textPaint.setTextSize(tickTextsSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return fm.descent - fm.ascent + 16 * density;
    }

    private float sidePadding() {
        float side = thumbSize / 2;
        // Half the thumb keeps a thumb at min or max inside the view; with texts or an indicator
        // it is at least 16dp, so centred text at the ends has room.
        if (textsShown() || indicatorType != INDICATOR_NONE) side = Math.max(side, 16 * density);
        return side;
    }

    private float trackLeft() {
        return getPaddingLeft() + sidePadding();
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - sidePadding();
    }

    private float trackY() {
        // The track runs through the thumb's centre, below the indicator area.
        return getPaddingTop() + indicatorHeight() + thumbSize / 2;
    }

    private float xOf(float value) {
        // E.g. a track from 16 to 216 px with range 0..100 puts 25 at 16 + 200 × 0.25 = 66; an
        // empty range puts every value at the left end.
        float fraction = max > min ? (value - min) / (max - min) : 0;
        return trackLeft() + (trackRight() - trackLeft()) * fraction;
    }

    private float valueAt(float x) {
        float width = trackRight() - trackLeft();
        float fraction = width > 0 ? (x - trackLeft()) / width : 0;
        // The inverse of xOf, clamped, so a touch left or right of the track gives min or max;
        // e.g. x 116 on that same track gives 50.
        return min + (max - min) * Math.max(0, Math.min(1, fraction));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Indicator room plus the thumb plus padding; a text row adds a 4dp gap and one line of
        // text, matching the baseline used in onDraw. The default width is 200dp.
        float height = getPaddingTop() + indicatorHeight() + thumbSize + getPaddingBottom();
        if (textsShown()) {
            textPaint.setTextSize(tickTextsSize);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            height += 4 * density + fm.descent - fm.ascent;
        }
        setMeasuredDimension(resolveSize(Math.round(200 * density), widthMeasureSpec),
                resolveSize(Math.round(height), heightMeasureSpec));
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn in order: background track, progress track, ticks, thumb, texts, then indicator,
        // so each later part covers the earlier ones.
        float left = trackLeft(), right = trackRight(), y = trackY();
        float thumbX = xOf(progress);

        paint.setStyle(Paint.Style.FILL);
        // Round caps extend both track lines by half their stroke width past their end points.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(trackBackgroundColor);
        paint.setStrokeWidth(trackBackgroundSize);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(trackProgressColor);
        paint.setStrokeWidth(trackProgressSize > 0 ? trackProgressSize : trackBackgroundSize);
        canvas.drawLine(left, y, thumbX, y, paint);

        if (tickMarksType != TICK_NONE && ticksCount >= 2) {
            paint.setColor(tickMarksColor);
            float r = 3 * density;
            for (int i = 0; i < ticksCount; i++) {
                float x = xOf(tickValue(i));
                if (tickMarksType == TICK_OVAL) {
                    canvas.drawCircle(x, y, r, paint);
                } else if (tickMarksType == TICK_SQUARE) {
                    canvas.drawRect(x - r, y - r, x + r, y + r, paint);
                } else {
                    canvas.drawRect(x - density, y - 2 * r, x + density, y + 2 * r, paint);
                }
            }
        }

        paint.setColor(thumbColor);
        canvas.drawCircle(thumbX, y, thumbSize / 2, paint);

        textPaint.setTextSize(tickTextsSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative, so subtracting it puts the glyph tops 4dp below the thumb.
        float textBaseline = y + thumbSize / 2 + 4 * density - fm.ascent;
        // Tick texts take precedence: when they are shown, the thumb text is not drawn.
        if (showTickTexts && ticksCount >= 2) {
            textPaint.setColor(tickTextsColor);
            for (int i = 0; i < ticksCount; i++) {
                // An entry of the array is used when one exists for that index; a shorter array
                // falls back to the tick's value for the remaining ticks.
                String text = tickTexts != null && i < tickTexts.length ? tickTexts[i].toString() : valueText(tickValue(i));
                canvas.drawText(text, xOf(tickValue(i)), textBaseline, textPaint);
            }
        } else if (showThumbText) {
            textPaint.setColor(thumbTextColor);
            canvas.drawText(valueText(progress), thumbX, textBaseline, textPaint);
        }

        // The bubble shows only while a finger is down.
        if (touching && indicatorType != INDICATOR_NONE) {
            drawIndicator(canvas, thumbX, fm);
        }
    }

    private void drawIndicator(Canvas canvas, float x, Paint.FontMetrics fm) {
        String text = valueText(progress);
        float textHeight = fm.descent - fm.ascent;
        // Never narrower than the text is tall, plus 6dp on each side, so short values still get a
        // roughly round bubble.
        float halfWidth = Math.max(textPaint.measureText(text), textHeight) / 2 + 6 * density;
        // The bubble sits 4dp below the top and 4dp above the bottom of the indicator area, whose
        // height is the text height plus 16dp.
        float bottom = getPaddingTop() + indicatorHeight() - 4 * density;
        float top = bottom - textHeight - 8 * density;
        paint.setColor(indicatorColor);
        if (indicatorType == INDICATOR_CIRCLE) {
            // Because halfWidth is at least half the text height plus 6dp, the circle overshoots
            // the bubble box by at least 2dp at top and bottom, still inside those 4dp margins.
            canvas.drawCircle(x, (top + bottom) / 2, Math.max(halfWidth, (bottom - top) / 2), paint);
        } else {
            rect.set(x - halfWidth, top, x + halfWidth, bottom);
            float radius = indicatorType == INDICATOR_ROUNDED ? 4 * density : 0;
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        textPaint.setColor(indicatorTextColor);
        // Subtracting the mean of ascent and descent from the middle of the bubble centres the
        // glyphs vertically.
        canvas.drawText(text, x, (top + bottom) / 2 - (fm.ascent + fm.descent) / 2, textPaint);
    }

    // ---------------------------------------------------------------- touch

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false hands the whole gesture to other views.
        if (!userSeekable || !isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the horizontal distance to the thumb is checked: a down counts within
                // max(thumbSize, 24dp) of its centre, e.g. 24dp for the default 14dp thumb.
                if (onlyThumbDraggable && Math.abs(x - xOf(progress)) > Math.max(thumbSize, 24 * density)) {
                    return false;
                }
                // Keeps a scrolling parent from taking over a horizontal drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                touching = true;
                if (listener != null) listener.onStartTrackingTouch(this);
                if (seekSmoothly) {
                    // The animation calls update on every frame, so with ticks the thumb still
                    // lands on snapped values.
                    smoothTo(valueAt(x));
                } else {
                    update(valueAt(x), true);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!touching) return false;
                // The finger position wins over a slide that is still running.
                if (smoothAnimator != null) smoothAnimator.cancel();
                update(valueAt(x), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!touching) return false;
                touching = false;
                // The redraw after clearing touching removes the indicator bubble.
                if (listener != null) listener.onStopTrackingTouch(this);
                invalidate();
                return true;
        }
        return false;
    }

    /** Slides the thumb to target in a short animation, reporting each step as a user change. */
    private void smoothTo(float target) {
        if (smoothAnimator != null) smoothAnimator.cancel();
        // The slide starts from the current progress, so a new slide starts from wherever the
        // previous one stopped.
        smoothAnimator = ValueAnimator.ofFloat(progress, target);
        smoothAnimator.setDuration(150);
        smoothAnimator.addUpdateListener(a -> update((float) a.getAnimatedValue(), true));
        smoothAnimator.start();
    }

    // ---------------------------------------------------------------- builder

    public static class Builder {
        private final Context context;
        private float min = 0, max = 100, progress = 0;
        private boolean onlyThumbDraggable, seekSmoothly, showThumbText, showTickTexts;
        private int indicatorType, tickMarksType;
        /**
         * Null means the method was not called and the view keeps its default colour.
         */
        private Integer thumbColor, thumbTextColor, trackBackgroundColor, trackProgressColor;
        /**
         * Whole dp, 0 meaning unset; the view multiplies them by density.
         */
        private int thumbSize, trackBackgroundSize;
        private Typeface tickTextsTypeface;

        Builder(Context context) {
            this.context = context;
        }

        public Builder max(float max) {
            this.max = max;
            return this;
        }

        public Builder min(float min) {
            this.min = min;
            return this;
        }

        public Builder progress(float progress) {
            this.progress = progress;
            return this;
        }

        public Builder onlyThumbDraggable(boolean onlyThumbDraggable) {
            this.onlyThumbDraggable = onlyThumbDraggable;
            return this;
        }

        public Builder seekSmoothly(boolean seekSmoothly) {
            this.seekSmoothly = seekSmoothly;
            return this;
        }

        /** 0 none, 1 circular bubble, 2 rounded rectangle, 3 rectangle. */
        public Builder showIndicatorType(int indicatorType) {
            this.indicatorType = indicatorType;
            return this;
        }

        public Builder showThumbText(boolean showThumbText) {
            this.showThumbText = showThumbText;
            return this;
        }

        /** 0 none, 1 oval, 2 square, 3 divider. */
        public Builder showTickMarksType(int tickMarksType) {
            this.tickMarksType = tickMarksType;
            return this;
        }

        public Builder showTickTexts(boolean showTickTexts) {
            this.showTickTexts = showTickTexts;
            return this;
        }

        public Builder thumbColor(int color) {
            thumbColor = color;
            return this;
        }

        /** Thumb diameter in dp. */
        public Builder thumbSize(int dp) {
            thumbSize = dp;
            return this;
        }

        public Builder thumbTextColor(int color) {
            thumbTextColor = color;
            return this;
        }

        public Builder tickTextsTypeFace(Typeface typeface) {
            tickTextsTypeface = typeface;
            return this;
        }

        public Builder trackBackgroundColor(int color) {
            trackBackgroundColor = color;
            return this;
        }

        /** Track thickness in dp. */
        public Builder trackBackgroundSize(int dp) {
            trackBackgroundSize = dp;
            return this;
        }

        public Builder trackProgressColor(int color) {
            trackProgressColor = color;
            return this;
        }

        public IndicatorSeekBar build() {
            return new IndicatorSeekBar(this);
        }
    }
}
