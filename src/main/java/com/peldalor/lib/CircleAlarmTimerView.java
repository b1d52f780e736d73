/*
 * Keeps one dial position in mCurrentTime and draws it as an arc from the top, a knob at the arc's
 * end and a centred time text. A touch near the ring starts a drag. Each move turns the finger's
 * angle into a whole minute and stores it through initCurrentRadian. It also raises the isMove
 * flag, which the owner reads and resets with initMove.
 */
package com.peldalor.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.peldalor.popmemo.R;

import java.util.Locale;

/**
 * Round 12-hour time dial. The time is a position on the dial from 0 (12 o'clock) up to, but not
 * including, 1800: 150 units per hour and 2.5 per minute. Dragging the knob moves the time in
 * whole minutes. AM/PM is not changed by the dial itself; the owner sets it through currentPm.
 */
public class CircleAlarmTimerView extends View {
    private static final double MAX_TIME = 1800;
    private static final double MINUTE = 2.5;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private double mCurrentTime;
    private boolean isPm;
    // Set once the user drags the knob; cleared by initMove.
    private boolean isMove;
    /**
     * True only between an ACTION_DOWN on the ring and the next up or cancel; moves of a touch
     * that began elsewhere are ignored.
     */
    private boolean isDragging;

    private float cx, cy, radius, knobRadius;

    public CircleAlarmTimerView(Context context) {
        this(context, null);
    }

    public CircleAlarmTimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleAlarmTimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        int primary = ContextCompat.getColor(context, R.color.colorPrimary);
        int grey = ContextCompat.getColor(context, R.color.grey_600);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(grey);
        ringPaint.setAlpha(60);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * density);
        arcPaint.setColor(primary);

        knobPaint.setColor(primary);

        numberPaint.setColor(grey);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setTextSize(14 * density);

        timePaint.setColor(primary);
        timePaint.setTextAlign(Paint.Align.CENTER);
        timePaint.setTextSize(32 * density);

        knobRadius = 12 * density;
    }

    /**
     * Sets the dial to a time position (0 to 1800) and redraws. Values outside the range wrap.
     */
    public void initCurrentRadian(double time) {
        // The double modulo keeps negatives in range: -2.5 becomes 1797.5, and 1800 becomes 0.
        mCurrentTime = ((time % MAX_TIME) + MAX_TIME) % MAX_TIME;
        invalidate();
    }

    public double getCurrentTime() {
        return mCurrentTime;
    }

    public void currentPm(boolean pm) {
        isPm = pm;
        invalidate();
    }

    public void initMove() {
        isMove = false;
    }

    public boolean isMove() {
        return isMove;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        // Keeps the view square at the smaller side; if one side is measured 0, the larger side is
        // used instead of collapsing to nothing.
        if (size == 0) size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cx = w / 2f;
        cy = h / 2f;
        // The ring is inset by the knob radius so the knob drawn on it stays inside the bounds;
        // only the left padding is subtracted.
        radius = Math.min(w, h) / 2f - knobRadius - getPaddingLeft();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(cx, cy, radius, ringPaint);

        // Example: 900 (6:00) sweeps 180 degrees from the top (-90), so the arc covers the right
        // half and the knob sits at 6 o'clock.
        float sweep = (float) (mCurrentTime / MAX_TIME * 360);
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90, sweep, false, arcPaint);

        // Hour numbers inside the ring: 12 at the top, then clockwise.
        float numberRadius = radius - knobRadius * 2;
        // ascent is negative, so subtracting this average centres each number vertically on its
        // point; the time text below is centred the same way.
        float textOffset = (numberPaint.descent() + numberPaint.ascent()) / 2;
        for (int h = 0; h < 12; h++) {
            double a = Math.toRadians(h * 30 - 90);
            float x = (float) (cx + numberRadius * Math.cos(a));
            float y = (float) (cy + numberRadius * Math.sin(a)) - textOffset;
            canvas.drawText(String.valueOf(h == 0 ? 12 : h), x, y, numberPaint);
        }

        double knob = Math.toRadians(sweep - 90);
        canvas.drawCircle((float) (cx + radius * Math.cos(knob)), (float) (cy + radius * Math.sin(knob)), knobRadius, knobPaint);

        canvas.drawText(timeText(), cx, cy - (timePaint.descent() + timePaint.ascent()) / 2, timePaint);
    }

    // "02:30 PM": the 0 position shows as 12.
    private String timeText() {
        // Rounding gives whole units even at odd minutes: 7.5 (3 minutes) rounds to 8, and (8 *
        // 10) / 25 = 3. Example 375: hour 375 / 150 = 2, minute (75 * 10) / 25 = 30, giving
        // "02:30".
        int position = (int) Math.round(mCurrentTime);
        int hour = position / 150;
        int minute = ((position % 150) * 10) / 25;
        return String.format(Locale.US, "%02d:%02d %s", hour == 0 ? 12 : hour, minute, isPm ? "PM" : "AM");
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - cx, dy = event.getY() - cy;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on or near the ring starts a drag.
                double distance = Math.sqrt(dx * dx + dy * dy);
                // Returning false on the down hands the whole gesture to other views, so its later
                // moves do not arrive here.
                if (Math.abs(distance - radius) > knobRadius * 3) return false;
                isDragging = true;
                // Keeps a scrolling parent from taking over the drag; released again on up or
                // cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                moveTo(dx, dy);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!isDragging) return false;
                moveTo(dx, dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return false;
    }

    // Angle clockwise from 12 o'clock, rounded to the nearest minute.
    private void moveTo(float dx, float dy) {
        // atan2 measures from 3 o'clock, and with screen y pointing down it grows clockwise;
        // adding 90 moves zero to 12 o'clock. A touch straight left gives 180 + 90 = 270, which is
        // 9 o'clock.
        double degrees = Math.toDegrees(Math.atan2(dy, dx)) + 90;
        if (degrees < 0) degrees += 360;
        // Rounds to one of 720 minutes; 359.9 degrees gives 720, whose 1800 wraps to 0 in
        // initCurrentRadian.
        double minutes = Math.round(degrees / 360 * (MAX_TIME / MINUTE));
        isMove = true;
        initCurrentRadian(minutes * MINUTE);
    }
}
