/*
 * Shows one month page per position of a 2412-page ViewPager2 covering January 1900 to December
 * 2100; toPosition, yearOf and monthOf convert between positions and year and month. The shown
 * page is kept across view rebuilds through startPosition. Without a saved page it opens on the
 * year and month that PopMemoActivity holds as selected, so the host must be that activity. Page
 * changes reach the month listener, and update calls reach each month view the adapter built for
 * the current pager.
 */
package com.peldalor.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The calendar page: one CalendarMonthView per month in a pager, swiped sideways, or up and down
 * when cal_vertical is on. Months are 0-based as in java.util.Calendar.
 */
public class CalendarFragment extends Fragment {

    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    public static class YearMonth {
        public final int year;
        public final int month;

        YearMonth(int year, int month) {
            this.year = year;
            this.month = month;
        }
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    private OnMonthChangeListener monthChangeListener;
    private ViewPager2 pager;
    /**
     * Each view MonthAdapter creates for the current pager; cleared whenever the pager is built or
     * torn down, so it never holds views of two pagers.
     */
    private final ArrayList<CalendarMonthView> monthViews = new ArrayList<>();
    /** Page asked for before the pager exists; -1 opens on the selected day's month. */
    private int startPosition = -1;
    /** Today is to be selected once its month page has been built. */
    private boolean pendingToday;

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        monthViews.clear();
        pager = new ViewPager2(requireContext());
        pager.setOrientation(Utils.prefs.getBoolean("cal_vertical", false)
                ? ViewPager2.ORIENTATION_VERTICAL : ViewPager2.ORIENTATION_HORIZONTAL);
        pager.setAdapter(new MonthAdapter());

        // A position saved in onDestroyView or set through setCurrentPagerItem wins over the
        // activity's selected date.
        int position = startPosition;
        if (position < 0) {
            PopMemoActivity activity = (PopMemoActivity) requireActivity();
            position = toPosition(activity.getsYear(), activity.getsMonth());
        }
        pager.setCurrentItem(position, false);
        // The page callback is registered only after this jump, so the starting month is reported
        // here by hand.
        notifyMonthChange(position);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                notifyMonthChange(position);
            }
        });
        return pager;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the shown month so the rebuilt view opens on the same page.
        startPosition = pager.getCurrentItem();
        pager = null;
        monthViews.clear();
    }

    private void notifyMonthChange(int position) {
        if (monthChangeListener != null)
            monthChangeListener.onMonthChange(yearOf(position), monthOf(position));
    }

    /**
     * Resolves the month in the same order as onCreateView: the live pager, then a saved position,
     * then the activity's selected date.
     */
    public YearMonth getCurrentYearMonth() {
        int position;
        if (pager != null) {
            position = pager.getCurrentItem();
        } else if (startPosition >= 0) {
            position = startPosition;
        } else {
            PopMemoActivity activity = (PopMemoActivity) requireActivity();
            position = toPosition(activity.getsYear(), activity.getsMonth());
        }
        return new YearMonth(yearOf(position), monthOf(position));
    }

    public void setCurrentPagerItem(int year, int month) {
        int position = toPosition(year, month);
        // Without a pager the position is only stored for the next onCreateView; with one, the
        // jump fires onPageSelected, which reports the month.
        if (pager == null) {
            startPosition = position;
        } else {
            pager.setCurrentItem(position, false);
        }
    }

    /** Marks and selects today in the shown grid, or as soon as the page of today is built. */
    public void setSelectedTodayView() {
        // Succeeds only when the current page is already bound and shows today's year and month;
        // otherwise the request waits for onBindViewHolder or the posted retry below.
        if (selectToday(currentMonthView())) return;
        pendingToday = true;
        // A page just jumped to is laid out on the next pass.
        if (pager != null) pager.post(() -> {
            if (pendingToday) selectToday(currentMonthView());
        });
    }

    private boolean selectToday(CalendarMonthView view) {
        Calendar today = Calendar.getInstance();
        if (view == null || view.getYear() != today.get(Calendar.YEAR)
                || view.getMonth() != today.get(Calendar.MONTH)) return false;
        view.setSelectedTodayView();
        // Cleared only on success, so the request stays open until a page of today's month is
        // bound.
        pendingToday = false;
        return true;
    }

    /** Reloads the memo rows of every built month. */
    public void UpdateMonthView() {
        for (CalendarMonthView view : monthViews) view.update();
    }

    public void UpdateTextSize() {
        for (CalendarMonthView view : monthViews) view.updateTextSize();
    }

    private CalendarMonthView currentMonthView() {
        if (pager == null) return null;
        // The only child of a ViewPager2 is its internal RecyclerView; the holder is null while
        // the current page is not laid out.
        RecyclerView recyclerView = (RecyclerView) pager.getChildAt(0);
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pager.getCurrentItem());
        return holder == null ? null : (CalendarMonthView) holder.itemView;
    }

    private static int toPosition(int year, int month) {
        // Example: March 2024 (month 2) gives (2024 - 1900) * 12 + 2 = 1490, which yearOf and
        // monthOf turn back into 2024 and 2; years outside 1900..2100 clamp to page 0 or 2411.
        int position = (year - MIN_YEAR) * 12 + month;
        return Math.max(0, Math.min(position, (MAX_YEAR - MIN_YEAR + 1) * 12 - 1));
    }

    private static int yearOf(int position) {
        return MIN_YEAR + position / 12;
    }

    private static int monthOf(int position) {
        return position % 12;
    }

    private class MonthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // CalendarMonthView reads the selected day from, and reports clicks to, PopMemoActivity.
            CalendarMonthView view = new CalendarMonthView(requireActivity());
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            monthViews.add(view);
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CalendarMonthView view = (CalendarMonthView) holder.itemView;
            // Holders are recycled, so the same view is rebuilt here for whichever month the
            // position names.
            view.make(yearOf(position), monthOf(position));

            // A page of today's month built after setSelectedTodayView was called gets the waiting
            // selection here.
            if (pendingToday) selectToday(view);
        }

        @Override
        public int getItemCount() {
            return (MAX_YEAR - MIN_YEAR + 1) * 12;
        }
    }
}
