/*
 * Shows a bottom-sheet dialog with two pager tabs, a month calendar and a circular 12-hour clock,
 * for picking a date and time, and hands the result to the MemoAddActivity that owns it.
 * initReminderData parses the incoming string into selectedDate, mCurrentTime and isPm before the
 * pages are built. Each page then reads and updates those shared fields. The clock works in units
 * where one minute is 2.5 and twelve hours are 1800, wrapping between AM and PM. When started at
 * the current time, a Timer advances the clock once a minute until the user takes over; onStop and
 * every click that closes the dialog cancel it.
 */
package com.peldalor.memo;

import static com.peldalor.utils.Utils.darkThemeNavigationBarColor;
import static com.peldalor.utils.Utils.doubleString;
import static com.peldalor.utils.Utils.isKoJaLanguage;
import static com.peldalor.utils.Utils.playAnimateButton;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.peldalor.dialog.MonthPicker;
import com.peldalor.lib.CircleAlarmTimerView;
import com.peldalor.popmemo.R;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class DialogReminder extends Dialog implements View.OnClickListener {
    private Context context;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private TextView current;
    /**
     * Month shown by the calendar grid; the prev/next buttons, long presses and the month picker
     * move it, and refreshCalendar redraws from it.
     */
    private Calendar month2;
    /**
     * Selected day as "yyyy-MM-dd". It is static, so it is shared by every instance and rewritten
     * by initReminderData each time a dialog is created.
     */
    public static String selectedDate;
    private DialogCalendarAdapter calendarAdapter;

    private CircleAlarmTimerView circleTimer;

    private boolean isPm = false;
    /**
     * Clock position within a 12-hour half, computed as hour % 12 * 150 + minute * 2.5, so 1800 is
     * a full turn; for 14:30 it is 300 + 75 = 375, with isPm true.
     */
    private double mCurrentTime = 0.0;
    /**
     * The minute timer posts mUpdateTimeTask through this handler, so clock changes run on the
     * thread that built the dialog rather than on the Timer thread.
     */
    private Handler mHandler = new Handler();
    private Timer mTimer;

    private TextView toggleAm;
    private TextView togglePm;

    /**
     * Modes 1 and 3 hide the delete action, show the reset button and return the result through
     * SetDialogDateData instead of SetDialogReminderData.
     */
    private int mode;
    private String mReminder;
    /**
     * When true, the clock ticks forward once a minute and reset jumps to the current time instead
     * of the reminder's time.
     */
    private boolean isCurrentTime;

    /**
     * mReminder is either empty or "yyyy-MM-dd HH:mm"; it is parsed later in onCreate, not here.
     */
    public DialogReminder(@NonNull Context context, String mReminder, int mode) {
        super(context, R.style.BottomDialog);

        this.context = context;
        this.mReminder = mReminder;
        this.mode = mode;
    }

    public DialogReminder(@NonNull Context context, String mReminder, int mode, boolean atTime) {
        super(context, R.style.BottomDialog);

        this.context = context;
        this.mReminder = mReminder;
        this.mode = mode;
        this.isCurrentTime = atTime;
    }

    /**
     * Prev/next step one month. Tapping the month title opens MonthPicker, whose choice is applied
     * only when it was confirmed and differs, so an unchanged choice skips the redraw.
     */
    private View.OnClickListener pagerCalendarListener = v -> {
        switch (v.getId()) {
            case R.id.pager_calendar_prev:
                playAnimateButton(v);
                setPreviousMonth();
                refreshCalendar();
                break;
            case R.id.pager_calendar_next:
                playAnimateButton(v);
                setNextMonth();
                refreshCalendar();
                break;
            case R.id.pager_calendar_current:
                // Captured before the picker opens so the dismiss callback can tell whether the
                // year or month changed.
                final int year = month2.get(Calendar.YEAR);
                final int month = month2.get(Calendar.MONTH);
                MonthPicker monthPicker = new MonthPicker(context, year, month);
                monthPicker.setOnDismissListener(dialog -> {
                    if (monthPicker.isOK) {
                        if (year != monthPicker.selectedYear ||
                                month != monthPicker.selectedMonth) {
                            month2.set(Calendar.YEAR, monthPicker.selectedYear);
                            month2.set(Calendar.MONTH, monthPicker.selectedMonth);
                            refreshCalendar();
                        }
                    }
                });
                monthPicker.show();
                break;
        }
    };

    /**
     * A long press moves a whole year; returning true consumes the press so the click handler does
     * not also step a month.
     */
    private View.OnLongClickListener pagerLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            switch (view.getId()) {
                case R.id.pager_calendar_prev:
                    month2.set(Calendar.YEAR, month2.get(Calendar.YEAR) - 1);
                    refreshCalendar();
                    break;
                case R.id.pager_calendar_next:
                    month2.set(Calendar.YEAR, month2.get(Calendar.YEAR) + 1);
                    refreshCalendar();
                    break;
            }
            return true;
        }
    };

    /**
     * Runs on the Timer thread and only posts the update, keeping view changes off that thread.
     */
    private class MainTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(mUpdateTimeTask);
        }
    }

    /**
     * Builds the two pages on demand: position 0 is the calendar and 1 is the clock. Each
     * inflation rewires that page's views through PagerCalendar or PagerTime.
     */
    private class TabPagerAdapter extends PagerAdapter {
        private LayoutInflater mInflater;

        private TabPagerAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = null;

            switch (position) {
                case 0:
                    view = mInflater.inflate(R.layout.memo_dialog_calendar, null);
                    PagerCalendar(view);
                    break;
                case 1:
                    view = mInflater.inflate(R.layout.memo_dialog_time, null);
                    PagerTime(view);
                    break;
            }
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        darkThemeNavigationBarColor(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.memo_dialog_reminder);
        getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;

        findViews();

        // Must run before initUI, because the adapter set there builds the pages, which read
        // selectedDate, mCurrentTime and isPm.
        initReminderData();
        initUI();
    }

    @Override
    protected void onStop() {
        // Stops the minute timer and drops any update already posted, so the clock is not advanced
        // after the dialog leaves the screen.
        cancelTimer();
        mHandler.removeCallbacks(mUpdateTimeTask);
        super.onStop();
    }

    private void findViews() {
        tabLayout = findViewById(R.id.reminder_tab);
        viewPager = findViewById(R.id.reminder_pager);

        ImageView dialog_action = findViewById(R.id.dialog_action);

        // In modes 1 and 3 there is no delete action; elsewhere it triggers
        // DeleteDialogReminderData in onClick.
        if (mode == 1 || mode == 3) {
            dialog_action.setVisibility(View.GONE);
        } else {
            dialog_action.setOnClickListener(this);
        }

        // The outer container works as a tap-outside area: onClick dismisses for it without
        // animating.
        findViewById(R.id.dialog_container).setOnClickListener(this);
        findViewById(R.id.positive).setOnClickListener(this);
        findViewById(R.id.negative).setOnClickListener(this);
    }

    private void initReminderData() {
        if (!TextUtils.isEmpty(mReminder)) {
            // Requires two whitespace-separated parts, the date and then "HH:mm".
            String[] reminder = mReminder.split("\\s+");

            String[] time = reminder[1].split(":");
            int hour = Integer.parseInt(time[0]);
            int minute = Integer.parseInt(time[1]);

            // For example, 09:05 gives 9 * 150 + 12.5 = 1362.5, and 21:05 gives the same position
            // with isPm true.
            mCurrentTime = (hour % 12 * 150) +  (minute * 2.5);
            isPm = hour >= 12;

            selectedDate = reminder[0];
        } else {
            // An empty reminder starts at position 0 in AM, which the positive button turns into
            // 00:00, and an empty date, which PagerCalendar replaces with today.
            mCurrentTime = 0.0;
            isPm = false;

            selectedDate = "";
        }
    }

    private void initUI() {
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(context);
        viewPager.setAdapter(tabPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Tab titles are set after setupWithViewPager, which creates one tab per page, so both
        // getTabAt calls find a tab.
        tabLayout.getTabAt(0).setText(context.getString(R.string.title_21));
        tabLayout.getTabAt(1).setText(context.getString(R.string.title_25));
    }

    /**
     * Calendar
     */
    private void PagerCalendar(View view) {
        // Wires the calendar page. month2 is created with the device locale only for Korean or
        // Japanese and with US otherwise; the locale affects week fields such as the first day of
        // week. month2 is then moved to selectedDate.
        GridView gridView = view.findViewById(R.id.pager_calendar_gridview);
        current = view.findViewById(R.id.pager_calendar_current);
        ImageView previous = view.findViewById(R.id.pager_calendar_prev);
        ImageView next = view.findViewById(R.id.pager_calendar_next);
        LinearLayout layout = view.findViewById(R.id.pager_calendar_week);

        // LinearLayout setting
        setWeekTitle(layout);

        // Calendar
        month2 = Calendar.getInstance(TimeZone.getDefault(),
                (isKoJaLanguage() ? Locale.getDefault() : Locale.US));
        // Grid setting
        if (TextUtils.isEmpty(selectedDate)) {
            // An empty date defaults to today, and month2 stays at the current instant.
            selectedDate = todayDateFomat();
        } else {
            // Calendar months count from 0, so a month field of 03 becomes Calendar month 2.
            String[] calendar = selectedDate.split("-");
            int year = Integer.parseInt(calendar[0]);
            int month = Integer.parseInt(calendar[1]);
            int dayOfMonth = Integer.parseInt(calendar[2]);
            month2.set(year, month - 1, dayOfMonth);
        }
        calendarAdapter = new DialogCalendarAdapter(context, month2);
        gridView.setAdapter(calendarAdapter);

        // Current View Setting
        current.setText(DateUtils.format4(month2.getTime()));

        // Grid cells come from DialogCalendarAdapter.items as "yyyy-MM-dd" strings and include
        // spill-over days of the neighbouring months; selection is reapplied after a possible
        // refresh of the grid.
        gridView.setOnItemClickListener((parent, view1, position, id) -> {
            DialogCalendarAdapter adapter = ((DialogCalendarAdapter) parent.getAdapter());
            adapter.setSelected(view1);

            selectedDate = DialogCalendarAdapter.items.get(position);
            // Leading zeros are stripped before parsing the day, so "05" gives 5.
            int start = Integer.parseInt(selectedDate.split("-")[2].replaceFirst("^0*", ""));

            // 이전 달, 다음 달 month set no animate
            if (start > 10 && position < 8) {
                // A day above 10 in the first cells (position below 8) belongs to the previous
                // month, and a day below 7 after position 28 belongs to the next month. For
                // example, day 30 at position 2 steps back a month and redraws.
                setPreviousMonth();
                refreshCalendar();
            } else if (start < 7 && position > 28) {
                setNextMonth();
                refreshCalendar();
            }

            ((DialogCalendarAdapter) parent.getAdapter()).setSelected(view1);
        });

        current.setOnClickListener(pagerCalendarListener);
        previous.setOnClickListener(pagerCalendarListener);
        next.setOnClickListener(pagerCalendarListener);

        previous.setOnLongClickListener(pagerLongClickListener);
        next.setOnLongClickListener(pagerLongClickListener);
    }

    private void setWeekTitle(LinearLayout layout) {
        String[] weeks = getContext().getResources().getStringArray(R.array.week_sun_sat);
        // start_week defaults to 1, giving offset 0. Column i shows weeks[(i + startPos) % 7], so
        // start_week 2 puts weeks[1] first and wraps weeks[0] to the last column.
        int startPos = (Utils.prefs.getInt("start_week", 1) - 1);

        for (int i = 0; i < 7; i++) {
            TextView title = (TextView) layout.getChildAt(i);
            title.setText(weeks[(i + startPos) % 7]);
        }
    }

    /**
     * Callers change month2 first; the adapter then reloads its days and the title is reformatted
     * from month2.
     */
    private void refreshCalendar() {
        calendarAdapter.refreshDays();
        calendarAdapter.notifyDataSetChanged();

        current.setText(DateUtils.format4(month2.getTime()));
    }

    /**
     * At the calendar's first month, this wraps to the last month of the previous year on day 1;
     * otherwise it decrements MONTH only.
     */
    private void setPreviousMonth() {
        if (month2.get(Calendar.MONTH) == month2.getActualMinimum(Calendar.MONTH)) {
            month2.set((month2.get(Calendar.YEAR) - 1),
                    month2.getActualMaximum(Calendar.MONTH),
                    1);
        } else {
            month2.set(Calendar.MONTH, month2.get(Calendar.MONTH) - 1);
        }
    }

    /**
     * Mirror of setPreviousMonth: at the last month, this wraps to the first month of the next
     * year on day 1.
     */
    private void setNextMonth() {
        if (month2.get(Calendar.MONTH) == month2.getActualMaximum(Calendar.MONTH)) {
            month2.set((month2.get(Calendar.YEAR) + 1),
                    month2.getActualMinimum(Calendar.MONTH),
                    1);
        } else {
            month2.set(Calendar.MONTH, month2.get(Calendar.MONTH) + 1);
        }
    }

    private String todayDateFomat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }


    private void PagerTime(View view) {
        circleTimer = view.findViewById(R.id.circle_timerView);

        // toggle
        toggleAm = view.findViewById(R.id.toggle_am);
        togglePm = view.findViewById(R.id.toggle_pm);

        ImageView timePlus = view.findViewById(R.id.time_plus);
        ImageView timeMinus = view.findViewById(R.id.time_minus);
        TextView timeReset = view.findViewById(R.id.time_reset);

        // The reset button is offered only in modes 1 and 3.
        if (mode == 1 || mode == 3) {
            timeReset.setVisibility(View.VISIBLE);
            timeReset.setOnClickListener(pagerTimeListener);
        }

        togglePm.setOnClickListener(pagerTimeListener);
        toggleAm.setOnClickListener(pagerTimeListener);
        timePlus.setOnClickListener(pagerTimeListener);
        timeMinus.setOnClickListener(pagerTimeListener);

        initTime();
    }

    /**
     * Places the hand from mCurrentTime and isPm. With isCurrentTime set, it also calls initMove
     * and starts the minute ticker.
     */
    private void initTime() {
        circleTimer.initCurrentRadian(mCurrentTime);
        setCurrentPm(isPm);

        if (isCurrentTime) {
            circleTimer.initMove();
            initTimeSchedule();
        }
    }

    // 시간 데이터 초기화
    private void initTimeData() {
        // The reset source is the current time when isCurrentTime is set, otherwise the reminder's
        // own time, otherwise position 0 in AM.
        String time = "";

        if (isCurrentTime) {
            time = currentTimeFormat();
        } else if (!TextUtils.isEmpty(mReminder)) {
            String[] reminder = mReminder.split("\\s+");
            time = reminder[1];
        }

        if (!TextUtils.isEmpty(time)) {
            String[] setTime = time.split(":");

            int hour = Integer.parseInt(setTime[0]);
            int minute = Integer.parseInt(setTime[1]);

            mCurrentTime = (hour % 12 * 150) +  (minute * 2.5);
            isPm = hour >= 12;
        } else {
            mCurrentTime = 0.0;
            isPm = false;
        }
    }

    /**
     * Keeps the clock and both toggles in agreement, with exactly one toggle selected; the
     * positive button reads PM from togglePm.
     */
    private void setCurrentPm(boolean pm) {
        circleTimer.currentPm(pm);
        togglePm.setSelected(pm);
        toggleAm.setSelected(!pm);
    }

    /**
     * Cancels any earlier timer first; a cancelled Timer cannot be rescheduled, so a new one is
     * created each time.
     */
    private void initTimeSchedule() {
        cancelTimer();

        TimerTask mTask = new MainTimerTask();

        int SS = Calendar.getInstance().get(Calendar.SECOND);
        // The first tick lands on the next minute boundary. At 45 seconds the delay is 15000 ms,
        // and it then repeats every 60000 ms.
        long delay = (60 - SS) * 1000;

        mTimer = new Timer();
        mTimer.schedule(mTask, delay, 60 * 1000);
    }

    private final Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Once the circle view reports isMove, the ticker stops; otherwise the clock advances
            // one minute.
            if (circleTimer.isMove()) {
                cancelTimer();
            } else {
                setTimePlus();
            }
        }
    };

    private View.OnClickListener pagerTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playAnimateButton(v);
            // Any manual button stops the automatic minute ticker.
            cancelTimer();

            switch (v.getId()) {
                case R.id.toggle_am:
                    if (!toggleAm.isSelected()) {
                        setCurrentPm(false);
                    }
                    break;
                case R.id.toggle_pm:
                    if (!togglePm.isSelected()) {
                        setCurrentPm(true);
                    }
                    break;
                case R.id.time_plus:
                    setTimePlus();
                    break;
                case R.id.time_minus:
                    // Steps one minute back from the hand's actual position. Below 0 it wraps by a
                    // full 1800 and flips AM/PM, so 0 - 2.5 becomes 1797.5, which is 11:59 of the
                    // other half.
                    mCurrentTime = circleTimer.getCurrentTime() - 2.5;

                    if (mCurrentTime < 0) {
                        mCurrentTime = mCurrentTime + 1800;
                        isPm = !isPm;
                        setCurrentPm(isPm);
                    }

                    circleTimer.initCurrentRadian(mCurrentTime);
                    break;
                case R.id.time_reset:
                    // Recomputes mCurrentTime and isPm, then redraws and, with isCurrentTime set,
                    // restarts the ticker.
                    initTimeData();
                    initTime();
                    break;
            }
        }
    };

    /**
     * Shared by the plus button and the ticker: steps one minute forward, and reaching 1800 wraps
     * to the start and flips AM/PM. For example, 1797.5 + 2.5 = 1800 becomes 0 in the other half.
     */
    private void setTimePlus() {
        mCurrentTime = circleTimer.getCurrentTime() + 2.5;

        if (mCurrentTime >= 1800) {
            mCurrentTime = mCurrentTime - 1800;
            isPm = !isPm;
            setCurrentPm(isPm);
        }

        circleTimer.initCurrentRadian(mCurrentTime);
    }

    /**
     * mTimer stays set after cancel; repeated cancel calls on a Timer have no further effect.
     */
    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private String currentTimeFormat() {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
    }

    /**
     * Dialog Action Listener
     */
    @Override
    public void onClick(View v) {
        // The background container dismisses without the button animation.
        if (v.getId() != R.id.dialog_container) {
            playAnimateButton(v);
        }

        // Only the delete action and the positive button report back; the negative button and the
        // container fall through straight to dismissal.
        switch (v.getId()) {
            case R.id.dialog_action:
                ((MemoAddActivity) context).DeleteDialogReminderData();
                break;
            case R.id.positive:
                // Converts the hand back to a time. The rounded position / 150 is the hour within
                // its half, plus 12 for PM, and (position % 150) * 10 / 25 is the minute. For
                // example, 375 with PM gives 2 + 12 = 14 and 75 * 10 / 25 = 30.
                int position = (int) Math.round(circleTimer.getCurrentTime());
                boolean pm = togglePm.isSelected();

                int hour = position / 150;
                if (pm) hour = hour + 12;

                int minute = ((position % 150) * 10) / 25;
                String date = selectedDate + " " + doubleString(hour) + ":" + doubleString(minute);

                if (mode == 1 || mode == 3) {
                    ((MemoAddActivity) context).SetDialogDateData(date);
                } else {
                    ((MemoAddActivity) context).SetDialogReminderData(date);
                }
                break;
        }

        // Every click ends by stopping the ticker, dropping any posted update and closing the
        // dialog.
        cancelTimer(); mHandler.removeCallbacks(mUpdateTimeTask);
        dismiss();
    }
}
