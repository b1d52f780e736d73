package com.peldalor.lib.gregorianlunarcalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * A date picker of three wheels, year, month and day, in the Gregorian calendar (the lunar mode
 * is not built in). Every change made on a wheel is reported to the OnDateChangedListener.
 */
public class GregorianLunarCalendar extends LinearLayout {

    public static final int MIN_YEAR = 1901;
    public static final int MAX_YEAR = 2100;

    private NumberPicker yearPicker, monthPicker, dayPicker;
    private OnDateChangedListener onDateChangedListener;

    public interface OnDateChangedListener {
        void onDateChanged(CalendarData calendarData);
    }

    /**
     * The picked date.
     */
    public static class CalendarData {
        private final Calendar calendar;

        CalendarData(Calendar calendar) {
            this.calendar = calendar;
        }

        public Calendar getCalendar() {
            return calendar;
        }
    }

    public GregorianLunarCalendar(Context context) {
        this(context, null);
    }

    public GregorianLunarCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        yearPicker = addPicker(context, MIN_YEAR, MAX_YEAR);
        monthPicker = addPicker(context, 1, 12);
        dayPicker = addPicker(context, 1, 31);

        NumberPicker.OnValueChangeListener listener = (picker, oldVal, newVal) -> {
            updateDayRange();
            if (onDateChangedListener != null)
                onDateChangedListener.onDateChanged(new CalendarData(getCalendar()));
        };
        yearPicker.setOnValueChangedListener(listener);
        monthPicker.setOnValueChangedListener(listener);
        dayPicker.setOnValueChangedListener(listener);
    }

    private NumberPicker addPicker(Context context, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    /**
     * Shows the date of calendar on the wheels; setting it reports no change.
     *
     * @param isGregorian only true (Gregorian) is supported
     * @param animate     whether the wheels scroll to the date; here they are set at once
     */
    public void init(Calendar calendar, boolean isGregorian, boolean animate) {
        if (!isGregorian)
            throw new UnsupportedOperationException("The lunar mode is not supported");

        int year = Math.max(MIN_YEAR, Math.min(MAX_YEAR, calendar.get(Calendar.YEAR)));
        yearPicker.setValue(year);
        monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
        updateDayRange();
        dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        onDateChangedListener = listener;
    }

    public Calendar getCalendar() {
        return new ChineseCalendar(false, yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue());
    }

    /** Keeps the day wheel within the days of the picked month, e.g. 1 to 29 for February 2024. */
    private void updateDayRange() {
        Calendar first = new ChineseCalendar(false, yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = Math.min(dayPicker.getValue(), days);
        dayPicker.setMaxValue(days);
        dayPicker.setValue(day);
    }
}
