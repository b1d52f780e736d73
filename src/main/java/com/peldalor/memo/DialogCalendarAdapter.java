/*
 * Builds the day grid of a month-picker dialog and draws each cell. refreshDays fills the static
 * items list with "yyyy-MM-dd" strings covering whole weeks, so the month is padded with trailing
 * days of the previous month and leading days of the next. getView reads those strings back and
 * shows the day number, greying the padded days. It marks the cell equal to today and highlights
 * the one equal to DialogReminder.selectedDate. setSelected moves the highlight by remembering the
 * previously highlighted cell and restoring its colours.
 */
package com.peldalor.memo;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DialogCalendarAdapter extends BaseAdapter {
    private Context context;
    private Calendar month;
    /**
     * Starts each refreshDays as a copy of month, and getMaxP moves it back to the previous month;
     * the first cell's date is cloned from it after that.
     */
    private Calendar pmonth; // calendar instance for previous month

    /**
     * 1-based column of the month's 1st day in a week that starts on firstWeek; with Sunday as the
     * start, a month beginning on Wednesday gives 4.
     */
    private int firstDay;
    private int firstWeek;
    private String today;

    private DateFormat df_yyyyMMdd;
    /**
     * Static, so every adapter instance shares it and each refreshDays call replaces the dates any
     * other instance is showing.
     */
    public static List<String> items = new ArrayList<>(); // container to store some generated dates

    public DialogCalendarAdapter(Context context, Calendar month) {
        this.context = context;
        this.month = month;
        // Moving to day 1 lets refreshDays read the weekday of the month's first day; this also
        // changes the Calendar the caller passed in.
        this.month.set(Calendar.DAY_OF_MONTH, 1);

        // Start of the week comes from the "start_week" preference and is Sunday when unset.
        firstWeek = Utils.prefs.getInt("start_week", Calendar.SUNDAY);
        this.month.setFirstDayOfWeek(firstWeek);
        df_yyyyMMdd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Uses the same format as items so that plain string equality finds today's cell; it is
        // computed once, when the adapter is built.
        today = df_yyyyMMdd.format(Calendar.getInstance().getTime());

        refreshDays();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    // View 객체의 View 변수들을 재활용 할 수 있도록 하는 클래스
    private class PagerCalendarHolder {
        TextView dayView;
        ImageView iw;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        PagerCalendarHolder holder;

        if (v == null) {
            int cellSize = context.getResources().getDimensionPixelSize(R.dimen.dimen_42);
            v = LayoutInflater.from(context).inflate(R.layout.memo_dialog_calendar_item, parent, false);
            v.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
           
            holder = new PagerCalendarHolder();
            holder.dayView = v.findViewById(R.id.pager_calendar_date);
            holder.iw = v.findViewById(R.id.pager_calendar_today);
            v.setTag(holder);
        } else {
            holder = (PagerCalendarHolder) v.getTag();
        }

        String target = items.get(position);
        // Takes the day part and strips leading zeros, so "05" is shown as "5".
        String dateStr = target.split("-")[2];
        dateStr = dateStr.replaceFirst("^0*", "");
        String color = "#898989";

        // Cells 0 to firstDay-2 hold previous-month days; the day > 1 test excludes the month's
        // own 1st, which sits at position firstDay-1.
        if (Integer.parseInt(dateStr) > 1 && position < firstDay) {
            if (!Utils.isDarkTheme(context)) {
                color = "#CCCCCC";
            }
            holder.dayView.setTextColor(Color.parseColor(color));
            // The colour is kept on the view so that setSelected can restore it when the highlight
            // leaves this cell.
            holder.dayView.setTag(color);
        } else if (Integer.parseInt(dateStr) < 7 && position > 28) {
            if (!Utils.isDarkTheme(context)) {
                color = "#CCCCCC";
            }
            holder.dayView.setTextColor(Color.parseColor(color));
            holder.dayView.setTag(color);
        } else {
            if (Utils.isDarkTheme(context)) {
                color = "#E2E2E2";
            } else {
                color = "#424242";
            }
            holder.dayView.setTextColor(Color.parseColor(color));
            holder.dayView.setTag(color);
        }
        holder.dayView.setText(dateStr);

        // A recycled cell may still carry the selection oval, so its background is cleared before
        // the selection is checked again.
        v.setBackgroundResource(0);
        String checkNumber = target;

        if (checkNumber.length() == 1) {
            checkNumber = "0" + checkNumber;
        }

        if (checkNumber.length() > 0 && checkNumber.equals(today)) {
            holder.iw.setVisibility(View.VISIBLE);
        } else {
            holder.iw.setVisibility(View.INVISIBLE);
        }

        // The selected date is compared in the same yyyy-MM-dd form; a match calls setSelected,
        // which animates the cell and records it as previousView.
        if (!TextUtils.isEmpty(DialogReminder.selectedDate)) {
            String selectCheck = target;

            if (selectCheck.length() == 1) {
                selectCheck = "0" + selectCheck;
            }
           
            if (selectCheck.length() > 0 && selectCheck.equals(DialogReminder.selectedDate)) {
                setSelected(v);
            }
        }
       
        return v;
    }

    /**
     * Last highlighted cell, or null before the first selection; setSelected resets it before
     * highlighting the new one.
     */
    private View previousView;

    /**
     * Expects a ViewGroup cell: the old cell gets its text colour back from the tag and a red oval
     * on its image, and the new cell gets the primary oval and white_black text.
     */
    public void setSelected(View view) {
        Utils.playAnimateButton(view);
        TextView text = null;

        if (previousView != null) {
            previousView.setBackgroundResource(0);

            for (int i = 0; i < ((ViewGroup) previousView).getChildCount(); i++) {
                View v = ((ViewGroup) previousView).getChildAt(i);
                if (v instanceof TextView) {
                    text = (TextView) v;
                    String color = (String) v.getTag();
                    text.setTextColor(Color.parseColor(color));
                }
                if (v instanceof ImageView) {
                    v.setBackgroundResource(R.drawable.oval_red);
                }
            }
        }
       
        view.setBackgroundResource(R.drawable.oval_primary);

        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View v = ((ViewGroup) view).getChildAt(i);
            if (v instanceof TextView) {
                text = (TextView) v;
                text.setTextColor(ContextCompat.getColor(context, R.color.white_black));
            }
            if (v instanceof ImageView) {
                v.setBackgroundResource(R.drawable.oval_white_black);
            }
        }
       
        previousView = view;
    }

    /**
     * Clones month into pmonth, finds the 1st day's column, then walks a calendar forward one day
     * per cell for a whole number of weeks.
     */
    public void refreshDays() {
        // clear items
        items.clear();

        // month start day. ie; sun, mon, etc
        pmonth = (Calendar) month.clone();

        // get start day of week for the month; e.g. sun = 1, mon = 2
        int dow = pmonth.get(Calendar.DAY_OF_WEEK) - firstWeek + 1;
        firstDay = dow;

        if (dow < 1) {
            // A negative offset wraps into 1..7, e.g. Sunday (1) with a Monday start gives 0,
            // which becomes 7.
            firstDay = dow + 7;
        }

        // take the full week
        // int dowc = how many cells->max days in a week * how many weeks->max
        // rows
        int dowc = ((firstDay - 1 + pmonth.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7) * 7;

        // calculate the start date of the first week, which may lie in the previous month
        int start = getMaxP() - (firstDay - 1);
        Calendar cal = (Calendar) pmonth.clone();
        cal.set(Calendar.DAY_OF_MONTH, (start + 1)); // change position
        // If that 28th falls on the week's first day, realFirstDay is 1 and the backward add below
        // moves by 0; otherwise it steps back to the week's start.
        int realFirstDay = cal.get(Calendar.DAY_OF_WEEK) - firstWeek + 1;

        if (realFirstDay < 1) {
            realFirstDay = realFirstDay + 7;
        }

        cal.add(Calendar.DATE, -realFirstDay + 1);
        dow = dowc;
       
        for (int p = 0; p < dow; p++) {
            String itemvalue = df_yyyyMMdd.format(cal.getTime());
            cal.add(Calendar.DATE, 1);
            items.add(itemvalue);
        }
    }

    /**
     * Moves pmonth to the month before month (December of the previous year when month is the
     * first month) and returns how many days it has.
     */
    private int getMaxP() {
        int maxP;
        if (month.get(Calendar.MONTH) == month.getActualMinimum(Calendar.MONTH)) {
            pmonth.set((month.get(Calendar.YEAR) - 1), month.getActualMaximum(Calendar.MONTH), 1);
        } else {
            pmonth.set(Calendar.MONTH, month.get(Calendar.MONTH) - 1);
        }
        maxP = pmonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        return maxP;
    }
}
