/*
 * Hosts a ViewPager2 whose adapter makes one page per year from MIN_YEAR to MAX_YEAR, where a
 * page's position is year minus MIN_YEAR. Each page is four rows of three MonthViews that draw
 * themselves on the canvas. The inner classes read the outer fields weekStart, schemeDays and
 * selectListener directly, so the setters that change weekStart or schemeDays call
 * notifyDataSetChanged to rebind and redraw the pages. Selecting a page reports its year, and
 * moveToYear reports a year outside the range instead of moving.
 */
package com.peldalor.lib.yearcalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.peldalor.popmemo.R;

import java.text.DateFormatSymbols;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Year view: one page per year (swiped sideways), each a 3 x 4 grid of small month grids. Days in
 * the scheme map get a dot; tapping a month reports its year and 1-based month.
 */
public class CalendarView extends FrameLayout {

    /**
     * Both bounds are inclusive, which gives 201 pages.
     */
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(int year, int month);
    }

    public interface OnYearChangeListener {
        void onYearChange(int year);
    }

    private final ViewPager2 pager;
    private final YearAdapter adapter = new YearAdapter();
    private OnCalendarSelectListener selectListener;
    private OnYearChangeListener yearChangeListener;
    /** java.util.Calendar day constant of the first column (SUNDAY = 1). */
    private int weekStart = java.util.Calendar.SUNDAY;
    /** Scheme days as yyyyMMdd numbers. */
    private final Set<Integer> schemeDays = new HashSet<>();

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager2(context);
        pager.setAdapter(adapter);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Turns the page position back into a year: position 0 is 1900 and position 200 is
                // 2100.
                if (yearChangeListener != null) yearChangeListener.onYearChange(MIN_YEAR + position);
            }
        });
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        selectListener = listener;
    }

    public void setOnYearChangeListener(OnYearChangeListener listener) {
        yearChangeListener = listener;
    }

    public void setWeekStart(int weekStart) {
        this.weekStart = weekStart;
        // onDraw reads weekStart, so a rebind is needed before the new first column appears.
        adapter.notifyDataSetChanged();
    }

    public void setSchemeDate(Map<String, Calendar> map) {
        schemeDays.clear();
        // Only the map's values are used, and its keys are ignored. Each day becomes year*10000 +
        // month*100 + day, so month 3, day 5 adds 305 to the year times 10000. Repeated days
        // collapse into one set entry.
        for (Calendar c : map.values()) schemeDays.add(c.getYear() * 10000 + c.getMonth() * 100 + c.getDay());
        adapter.notifyDataSetChanged();
    }

    /** Shows the given year at once. */
    public void showYearSelectLayout(int year) {
        moveToYear(year, false);
    }

    public void scrollToYear(int year) {
        moveToYear(year, true);
    }

    private void moveToYear(int year, boolean smooth) {
        // Outside the range the pager does not move; the listener instead gets a Calendar set to
        // month 1, day 1 of the rejected year.
        if (year < MIN_YEAR || year > MAX_YEAR) {
            if (selectListener != null) {
                Calendar calendar = new Calendar();
                calendar.setYear(year);
                calendar.setMonth(1);
                calendar.setDay(1);
                selectListener.onCalendarOutOfRange(calendar);
            }
            return;
        }
        // Passing smooth=false jumps straight to the page, while true animates the swipe.
        pager.setCurrentItem(year - MIN_YEAR, smooth);
    }

    private class YearAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout page = new LinearLayout(parent.getContext());
            page.setOrientation(LinearLayout.VERTICAL);
            page.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Each row and each month inside it has weight 1, so the twelve months share the page
            // equally.
            for (int row = 0; row < 4; row++) {
                LinearLayout line = new LinearLayout(parent.getContext());
                page.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                for (int col = 0; col < 3; col++) {
                    MonthView monthView = new MonthView(parent.getContext());
                    line.addView(monthView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                }
            }
            // The anonymous subclass is there because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(page) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            LinearLayout page = (LinearLayout) holder.itemView;
            for (int month = 1; month <= 12; month++) {
                // These indexes must match the row and column order built in onCreateViewHolder.
                // For example, month 8 sits in row 2, column 1.
                LinearLayout line = (LinearLayout) page.getChildAt((month - 1) / 3);
                MonthView monthView = (MonthView) line.getChildAt((month - 1) % 3);
                monthView.setMonth(MIN_YEAR + position, month);
            }
        }

        @Override
        public int getItemCount() {
            return MAX_YEAR - MIN_YEAR + 1;
        }
    }

    /** One small month grid drawn on a canvas. */
    private class MonthView extends View {
        private int year, month;
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * getShortMonths starts with January at index 0, so onDraw uses month - 1.
         */
        private final String[] monthNames = new DateFormatSymbols().getShortMonths();
        /**
         * getShortWeekdays is indexed by the java.util.Calendar day constants 1 to 7, so a
         * dayOfWeek value indexes it directly.
         */
        private final String[] weekNames = new DateFormatSymbols().getShortWeekdays();

        MonthView(Context context) {
            super(context);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // One paint serves both today's filled circle and the small scheme dots.
            dotPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
            int pad = dp(6);
            setPadding(pad, pad, pad, pad);
            setOnClickListener(v -> {
                // year and month are read when the click happens, so a recycled view reports the
                // month it currently shows.
                if (selectListener != null) selectListener.onCalendarSelect(year, month);
            });
        }

        void setMonth(int year, int month) {
            this.year = year;
            this.month = month;
            // Requests a redraw, since onDraw takes everything from these fields.
            invalidate();
        }

        private int dp(float value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
        }

        private int dayColor(int dayOfWeek) {
            if (dayOfWeek == java.util.Calendar.SUNDAY) return ContextCompat.getColor(getContext(), R.color.red_c);
            if (dayOfWeek == java.util.Calendar.SATURDAY) return ContextCompat.getColor(getContext(), R.color.blue_c);
            return ContextCompat.getColor(getContext(), R.color.black_01);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float left = getPaddingLeft();
            float top = getPaddingTop();
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            float height = getHeight() - getPaddingTop() - getPaddingBottom();
            // Title line, week line and 6 day lines.
            float line = height / 8f;
            // Seven equal columns, one per weekday.
            float cell = width / 7f;

            textPaint.setFakeBoldText(true);
            // The title's baseline is placed at 0.8 of the first line, so a text size of 0.8 lines
            // fits within it.
            textPaint.setTextSize(line * 0.8f);
            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.black_01));
            canvas.drawText(monthNames[month - 1], left + width / 2f, top + line * 0.8f, textPaint);
            textPaint.setFakeBoldText(false);

            // Sizing from the smaller of line height and cell width keeps the letters inside their
            // cell whichever is tighter.
            textPaint.setTextSize(Math.min(line, cell) * 0.55f);
            for (int i = 0; i < 7; i++) {
                // Rotates the week so that column 0 is weekStart. For example, with MONDAY (2) as
                // weekStart and i = 6, (2-1+6)%7+1 = 1, which is SUNDAY.
                int dayOfWeek = (weekStart - 1 + i) % 7 + 1;
                textPaint.setColor(dayColor(dayOfWeek));
                String name = weekNames[dayOfWeek];
                // Only the first character of the short weekday name is shown.
                canvas.drawText(name.isEmpty() ? "" : name.substring(0, 1), left + cell * (i + 0.5f), top + line * 1.75f, textPaint);
            }

            java.util.Calendar cal = java.util.Calendar.getInstance();
            java.util.Calendar today = java.util.Calendar.getInstance();
            // java.util.Calendar months are 0-based, so the view's 1-based month is lowered by
            // one.
            cal.set(year, month - 1, 1);
            // Counts the blank cells before day 1. If day 1 is a Wednesday (4) and weekStart is
            // Monday (2), (4-2+7)%7 = 2 cells are left empty.
            int offset = (cal.get(java.util.Calendar.DAY_OF_WEEK) - weekStart + 7) % 7;
            int maxDay = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
            float radius = Math.min(line, cell) * 0.45f;
            for (int day = 1; day <= maxDay; day++) {
                // index counts cells from the first grid cell. Its column is index % 7, and its
                // row is index / 7 below the title and week lines. The last possible index, 6 + 31
                // - 1 = 36, lands in day row 5, which is the eighth line of the height.
                int index = offset + day - 1;
                float cx = left + cell * (index % 7 + 0.5f);
                float rowTop = top + line * (2 + index / 7);
                float baseline = rowTop + line * 0.7f;
                // Uses the same rotation as the header, so each day takes the colour of its
                // column.
                int dayOfWeek = (weekStart - 1 + index) % 7 + 1;

                boolean isToday = today.get(java.util.Calendar.YEAR) == year
                        && today.get(java.util.Calendar.MONTH) == month - 1
                        && today.get(java.util.Calendar.DAY_OF_MONTH) == day;
                // Today gets a filled circle and white text in place of its weekday colour.
                if (isToday) {
                    canvas.drawCircle(cx, rowTop + line / 2f, radius, dotPaint);
                    textPaint.setColor(0xFFFFFFFF);
                } else {
                    textPaint.setColor(dayColor(dayOfWeek));
                }
                canvas.drawText(String.valueOf(day), cx, baseline, textPaint);

                // The scheme dot sits near the bottom of the cell, at least 1.5 px in radius. It
                // is skipped for today because the filled circle would hide it.
                if (!isToday && schemeDays.contains(year * 10000 + month * 100 + day)) {
                    canvas.drawCircle(cx, rowTop + line * 0.92f, Math.max(1.5f, line * 0.07f), dotPaint);
                }
            }
        }
    }
}
