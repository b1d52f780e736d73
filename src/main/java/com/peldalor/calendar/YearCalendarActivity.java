/*
 * Shows a year-at-a-glance calendar that marks every day returned by the database for the sort
 * value passed in the launching intent, starting at the intent's year or the current year.
 * Choosing a month ends the activity with that year and a zero-based month as the result. Tapping
 * the toolbar title opens a year picker that jumps the calendar to a year between 1900 and 2100.
 * The header TextView is the single source of the shown year: the calendar's year-change callback
 * writes it, and the picker reads its starting year from it.
 */
package com.peldalor.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.peldalor.dialog.YearPicker;
import com.peldalor.dialog.sfolderdialog.SFolderDialog;
import com.peldalor.lib.yearcalendar.CalendarView;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YearCalendarActivity extends BaseActivity implements CalendarView.OnCalendarSelectListener, CalendarView.OnYearChangeListener {

    private CalendarView  mCalendarView;

    private TextView mTextYear;
    private SFolderDialog sDialog;

    private int mSortBy;
    private ArrayList<Integer> multipleFolderIDs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_year_activity);

        // Order matters: initUI uses the views found here, and setCalendarPoint needs the mSortBy
        // value that initUI reads from the intent.
        findViews();
        initUI();
        setCalendarPoint();

        backPressedCallback();
    }

    private void findViews() {
        mCalendarView = findViewById(R.id.yearCalendar);
        mTextYear = findViewById(R.id.calendar_year);
    }

    private void initUI() {
        Intent intent = getIntent();
        // This value is handed to the database query in getSchemeCalendar to choose which points
        // are marked; it defaults to 0 when the caller omits it.
        mSortBy = intent.getIntExtra("mSortBy", 0);
        int selectedYear = intent.getIntExtra("selectedYear", Calendar.getInstance().get(Calendar.YEAR));

        mTextYear.setText(String.valueOf(selectedYear));

        // The first day of the week comes from the shared preference "start_week", with 1 when the
        // preference is unset.
        mCalendarView.setWeekStart(Utils.prefs.getInt("start_week",1));
        mCalendarView.showYearSelectLayout(selectedYear);

        mCalendarView.setOnCalendarSelectListener(this);
        mCalendarView.setOnYearChangeListener(this);
    }

    protected void setCalendarPoint() {
        Map<String, com.peldalor.lib.yearcalendar.Calendar> map = getSchemeCalendar();
        mCalendarView.setSchemeDate(map);
    }

    /**
     * Each point string's first whitespace-separated token is read as dash-separated year, month
     * and day, and that token is also the map key. A token like 12-3-4 yields year 12, month 3,
     * day 4. Several points on the same day share one key, so the day gets one marker. A token
     * without three numeric parts throws, because nothing here catches the parse.
     */
    private Map<String, com.peldalor.lib.yearcalendar.Calendar> getSchemeCalendar() {
        Map<String, com.peldalor.lib.yearcalendar.Calendar> map = new HashMap<>();
        List<String> pointList = Utils.db.getAllPointList(mSortBy);
        for(String point : pointList) {
            com.peldalor.lib.yearcalendar.Calendar calendar = new com.peldalor.lib.yearcalendar.Calendar();

            String[] info = point.split("\\s+");
            String[] date = info[0].split("-");
            calendar.setYear(Integer.parseInt(date[0]));
            calendar.setMonth(Integer.parseInt(date[1]));
            calendar.setDay(Integer.parseInt(date[2]));

            map.put(info[0], calendar);
        }
        return map;
    }

    @Override
    public void onCalendarOutOfRange(com.peldalor.lib.yearcalendar.Calendar calendar) {

    }

    @Override
    public void onYearChange(int year) {
        // Keeping the header in step matters because toolbar() parses its text as the picker's
        // starting year.
        mTextYear.setText(String.valueOf(year));
    }

    @Override
    public void onCalendarSelect(int year, int month) {
        // The launching intent is reused as the result, so the caller's own extras come back with
        // the selection. The month is shifted down by one, so a callback month of 3 is returned as
        // 2.
        Intent intent =  getIntent();
        intent.putExtra("selectedYear", year);
        intent.putExtra("selectedMonth", month - 1);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void toolbar(View v) {
        switch (v.getId()) {
            case R.id.toolbar_close:
                finish();
                break;
            case R.id.toolbar_title:
                // The header always holds a plain number here, since only initUI, onYearChange and
                // the picker write to it.
                int prevYear = Integer.parseInt(mTextYear.getText().toString());
                YearPicker picker = new YearPicker(this, prevYear);
                picker.setOnDismissListener(di -> {
                    int selectedYear = picker.selectedYear;
                    // Nothing happens unless the picker was confirmed with a different year; a
                    // year outside 1900..2100 only shows a toast and leaves the calendar where it
                    // is.
                    if (picker.isOK && prevYear != selectedYear) {
                        if (selectedYear >= 1900 && selectedYear <= 2100) {
                            mTextYear.setText(String.valueOf(selectedYear));
                            mCalendarView.scrollToYear(selectedYear);
                        } else {
                            Utils.showToast(this, getString(R.string.N_disabledString));
                        }
                    }
                });
                picker.show();
                break;
        }
    }

    private void updateSchemeDate() {
        Map<String, com.peldalor.lib.yearcalendar.Calendar> map = getSchemeCalendar();
        mCalendarView.setSchemeDate(map);
    }

    private void backPressedCallback() {
        // Back just finishes without setResult, so the caller gets the default cancelled result
        // rather than a selected month.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }
}
