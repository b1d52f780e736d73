/*
 * Shows one calendar day cell built from the calendar_item layout: a day-number text, a lunar or
 * solar-term text, and containers for holiday and event rows. The date lives in a CalendarDayData
 * that refresh() reads when it resets the cell. After a refresh, callers apply colours,
 * backgrounds and rows through the setters. The day colour string is kept in the day text's tag so
 * that setTextTagColor can restore it after a today colour was applied.
 */
package com.peldalor.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import java.util.Calendar;

public class CalendarDayView extends RelativeLayout {

    private CalendarDayData dayData;

    private Context context;
    private TextView calendar_day, calendar_lunar;
    private LinearLayout calendar_holiday, calendar_event;
    private RelativeLayout calendar_dayItem;

    public CalendarDayView(Context context) {
        super(context);
        init(context);
    }

    public CalendarDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Passing this as root attaches the inflated layout, so the lookups below find its
        // children.
        View view = inflate(context, R.layout.calendar_item, this);

        this.context = context;

        calendar_dayItem = view.findViewById(R.id.calendar_dayItem);

        calendar_day = view.findViewById(R.id.calendar_day);
        calendar_lunar = view.findViewById(R.id.calendar_lunar);
        calendar_holiday = view.findViewById(R.id.calendar_holiday);
        calendar_event = view.findViewById(R.id.calendar_event);

        dayData = new CalendarDayData();
    }

    public void setDay(int year, int month, int day) {
        // Changes the held Calendar in place, so anyone sharing this CalendarDayData sees the new
        // date.
        dayData.cal.set(year, month, day);
    }

    public void setDay(Calendar cal) {
        // The Calendar is cloned here and again in CalendarDayData.setDay, so the caller's object
        // is never shared.
        dayData.setDay((Calendar) cal.clone());
    }
    public void setDay(CalendarDayData cdv) {
        // Stored by reference, without a copy.
        dayData = cdv;
    }

    public CalendarDayData getDay() {
        return dayData;
    }

    public int get(int field) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return dayData.get(field);
    }

    public void setTextDayColor(String color) {
        // Color.parseColor throws IllegalArgumentException on an unknown colour string, and the
        // tag keeps the string for setTextTagColor.
        calendar_day.setTextColor(Color.parseColor(color));
        calendar_day.setTag(color);
    }
    public void setTextTagColor() {
        // Without a previous setTextDayColor the tag is null and the colour stays unchanged.
        if(calendar_day.getTag()!=null){
            calendar_day.setTextColor(Color.parseColor((String) calendar_day.getTag()));
        }
    }
    public void setTextTodayColor(String color) {
        // The tag is left alone so that setTextTagColor can return to the normal day colour.
        calendar_day.setTextColor(Color.parseColor(color));
    }

    public void setTextDayBackground(int dwResourceId) {
        calendar_day.setBackgroundResource(dwResourceId);
    }
    public void setDayBackgroundColor(int color) {
        calendar_dayItem.setBackgroundColor(color);
    }

    public void setTodayBackground(int dwResourceId) {
        calendar_dayItem.setBackgroundResource(dwResourceId);
    }

    public void setTextLunar(String text, String color) {
        calendar_lunar.setText(text);
        calendar_lunar.setTextColor(Color.parseColor(color));
    }

    public void setTextSolarterm(String text) {
        calendar_lunar.setText(text);
    }
    public void setHolidayLayout(LinearLayout layout) {
        calendar_holiday.addView(layout);
    }

    public void setLayout(LinearLayout layout) {
        calendar_event.addView(layout);
        // Each added row fades in the whole event container again.
        Utils.fadeInAnimation(calendar_event);
    }

    public void setEventTextSize(float data) {
        // Only rows that are a LinearLayout whose first child is a TextView get resized; the size
        // is in sp, so it scales with the user's font setting.
        for (int i = 0; i < calendar_holiday.getChildCount(); i++){
            View child = calendar_holiday.getChildAt(i);
            if(child instanceof LinearLayout){
                child = ((LinearLayout)child).getChildAt(0);
                if(child instanceof TextView){
                    ((TextView)child).setTextSize(TypedValue.COMPLEX_UNIT_SP,data);
                }
            }
        }

        for (int i = 0; i < calendar_event.getChildCount(); i++){
            View child = calendar_event.getChildAt(i);
            if(child instanceof LinearLayout){
                child = ((LinearLayout)child).getChildAt(0);
                if(child instanceof TextView){
                    ((TextView)child).setTextSize(TypedValue.COMPLEX_UNIT_SP,data);
                }
            }
        }
        invalidate();
    }

    /**
     * Named apart from View.setSelected, it adds a redraw after changing the state.
     */
    public void SetSelected(boolean selected) {
        setSelected(selected);
        invalidate();
    }

    public void refresh() {
        // Resets the cell for reuse from the current date; resource 0 removes the day text's
        // background.
        calendar_dayItem.setBackgroundResource(R.drawable.rectangle_calendar_today_s);
        calendar_day.setText(String.valueOf(dayData.get(Calendar.DAY_OF_MONTH)));
        calendar_day.setBackgroundResource(0);
        // Lunar or solar-term text must be set again after each refresh.
        calendar_lunar.setText("");
        calendar_holiday.removeAllViews();
        calendar_event.removeAllViews();
        setEnabled(true);
        setSelected(false);
    }

    public void removeEvent() {
        // Holiday rows are kept.
        calendar_event.removeAllViews();
    }

    public String getLunar() {
        // Returns the solar term instead when setTextSolarterm was called last.
        return calendar_lunar.getText().toString();
    }

}
