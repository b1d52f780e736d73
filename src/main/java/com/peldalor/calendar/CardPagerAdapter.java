/*
 * Builds one card page per day of a month for a ViewPager, each showing the day number coloured by
 * weekday or holiday, the formatted date with an optional lunar line, and the memos stored for
 * that date in a vertical list or an empty view. instantiateItem inflates and binds a card and
 * records it by position in mViews and pViews, and destroyItem clears both records again. The
 * adapter is also registered as its pager's page listener, so curPosition follows the selected
 * page, and notifyDataSetChanged and the public emptyCardList act on that page alone. addCardItem
 * must be called once per day before the pager gets the adapter, because mViews needs a slot at
 * every position.
 */
package com.peldalor.calendar;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.peldalor.helper.SpaceItemDecoration;
import com.peldalor.lib.errorview.ErrorView;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Pager adapter that shows one {@link CardView} per day of a month,
 * each listing the memos of that day.
 */
public class CardPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * The highest card elevation is the base elevation times this factor, set on every card in
     * instantiateItem.
     */
    public final static int MAX_ELEVATION_FACTOR = 6;

    /**
     * One slot per page, null while that page is not instantiated; addCardItem appends null so
     * that set(position) has an index to write to.
     */
    private ArrayList<CardView> mViews = new ArrayList<>();
    private float mBaseElevation;
    /**
     * Day-of-month number shown by each page, in page order.
     */
    private ArrayList<Integer> mData = new ArrayList<>();
    /**
     * Root views of the pages that are currently alive, keyed by position, so the current page can
     * be refreshed without the pager.
     */
    private SparseArray<View> pViews = new SparseArray<>();

    private int sYear;
    private int sMonth;
    private int mSortBy;
    private int mOrder;

    /**
     * Vertical scroll distance in pixels at which the "more" arrow is hidden.
     */
    private int scrollOfset;
    /**
     * A memo list measured taller than this many pixels gets the scroll listener that toggles the
     * arrow.
     */
    private int viewHeight;

    private Context c;
    /**
     * Last page reported by onPageSelected; stays 0 until that callback runs.
     */
    private int curPosition;


    public CardPagerAdapter(Context context, int year, int month) {
        c = context;
        sYear = year;
        sMonth = month;
        mSortBy = Utils.prefs.getInt("listSortBy", 0);
        // The default order is 1 unless the sort key is 2, when it is 0; bind and updateView treat
        // this same default as the query's natural order and reverse the list only when the stored
        // order differs, e.g. sort 2 with stored order 1 gives a reversed list.
        mOrder = Utils.prefs.getInt("listOrder", (mSortBy != 2) ? 1 : 0);

        scrollOfset = Utils.dp2px(20);
        viewHeight = Utils.dp2px(380);
    }

    public void addCardItem(Integer item) {
        mViews.add(null);
        mData.add(item);
    }

    public float getBaseElevation() {
        return mBaseElevation;
    }

    public CardView getCardViewAt(int position) {
        return mViews.get(position);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.calendar_card_view, container, false);

        bind(view, mData.get(position));
        CardView cardView = view.findViewById(R.id.cardView);

        // The base elevation is taken from the first card inflated and reused for every later
        // card.
        if (mBaseElevation == 0) {
            mBaseElevation = cardView.getCardElevation();
        }
        cardView.setMaxCardElevation(mBaseElevation * MAX_ELEVATION_FACTOR);
        cardView.setAlpha(0.5f);
        // Both records are filled so getCardViewAt and the current-page refresh can find this page
        // while it is alive.
        mViews.set(position, cardView);
        pViews.put(position, view);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        mViews.set(position, null);
        pViews.remove(position);
    }

    @Override
    public void notifyDataSetChanged() {
        // Only the selected page has its memo list re-queried before the pager is notified; other
        // live pages keep the list they were bound with.
        View view = pViews.get(curPosition);
        if (view != null) {
            updateView(view, mData.get(curPosition));
        }
        super.notifyDataSetChanged();
    }

    /**
     * Re-queries the day's memos and swaps in a new list adapter, reusing the layout manager and
     * decoration set up once in bind, so spacing is not added twice; the count is hidden when the
     * list is empty.
     */
    private void updateView(View view, int day) {
        RecyclerView recyclerView = view.findViewById(R.id.card_recycler);
        ErrorView empty = view.findViewById(R.id.card_empty);

        // Calendar months are zero-based, so the month is shifted by one to build the
        // year-month-day key the memo query expects.
        String strDate = sYear + "-" + Utils.doubleString(sMonth + 1) + "-" + Utils.doubleString(day);
        ArrayList<Memo> mAdapterData = Utils.db.getAllMemoForDate(strDate, mSortBy);

        int mOrderOriginal = mSortBy != 2 ? 1 : 0;
        if (mOrder != mOrderOriginal)
            Collections.reverse(mAdapterData);

        final CardListAdapter cardAdapter = new CardListAdapter(c, Glide.with(c), mAdapterData);
        recyclerView.setAdapter(cardAdapter);

        TextView mCount = view.findViewById(R.id.card_count);
        mCount.setText(String.valueOf(mAdapterData.size()));
        mCount.setVisibility(mAdapterData.isEmpty() ? View.GONE : View.VISIBLE);

        emptyCardList(mAdapterData.isEmpty(), recyclerView, empty);
    }

    /**
     * Fills a freshly inflated card: title, date and lunar text, the add button, the list setup,
     * the count and, for long lists, the scroll-driven arrow.
     */
    private void bind(View view, int day) {
        TextView title = view.findViewById(R.id.card_day);
        TextView mDate = view.findViewById(R.id.card_date);
        TextView mCount = view.findViewById(R.id.card_count);
        ImageView mAdd = view.findViewById(R.id.card_add);
        RecyclerView recyclerView = view.findViewById(R.id.card_recycler);
        ErrorView empty = view.findViewById(R.id.card_empty);

        title.setText(Utils.doubleString(day));
        setDayTextColor(title, sYear, sMonth, day);
        String mDateLunar = getCalendarLunar(sYear, sMonth, day);
        String mDateText = DateUtils.format(sYear, sMonth, day, ".", true, true);
        mDate.setText(!TextUtils.isEmpty(mDateLunar)
                ? dateLunarSpannableText(mDateText, mDateLunar) : mDateText);

        String strDate = sYear + "-" + Utils.doubleString(sMonth + 1) + "-" + Utils.doubleString(day);
        // The context must be a PopMemoActivity, or this cast throws when the add button is
        // tapped.
        mAdd.setOnClickListener(view1 -> ((PopMemoActivity) c).CardAddMemo(strDate));

        ArrayList<Memo> mAdapterData = Utils.db.getAllMemoForDate(strDate, mSortBy);

        int mOrderOriginal = mSortBy != 2 ? 1 : 0;
        if (mOrder != mOrderOriginal)
            Collections.reverse(mAdapterData);

        // set the LayoutManager
        LinearLayoutManager lm = new LinearLayoutManager(c);
        lm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(lm);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addItemDecoration(new SpaceItemDecoration(Utils.dp2px(14)));


        final CardListAdapter cardAdapter = new CardListAdapter(c, Glide.with(c), mAdapterData);
        recyclerView.setAdapter(cardAdapter);

        // The count is only set and shown when the day has at least one memo.
        int mDateCount = mAdapterData.size();
        if (mDateCount > 0) {
            mCount.setText(String.valueOf(mDateCount));
            mCount.setVisibility(View.VISIBLE);
        }

        // With more than two memos the list is measured at screen width with an unspecified height
        // to get its full content height; the arrow listener is only attached when that height
        // exceeds viewHeight.
        if (mDateCount > 2) {
            ImageView downView = view.findViewById(R.id.card_iv_down);
            recyclerView.measure(View.MeasureSpec.makeMeasureSpec(
                    c.getResources().getDisplayMetrics().widthPixels,
                    View.MeasureSpec.EXACTLY), 0);
            if (recyclerView.getMeasuredHeight() > viewHeight) {
                // hide the "more" arrow once the list has been scrolled a bit
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        int offset = recyclerView.computeVerticalScrollOffset();

                        // Scrolling at least scrollOfset pixels down hides the arrow, and
                        // scrolling back above it shows the arrow again.
                        if (offset >= scrollOfset) {
                            downView.setVisibility(View.GONE);
                        } else {
                            downView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        emptyCardList(mAdapterData.isEmpty(), recyclerView, empty);
    }

    /**
     * Shows either the list or the empty view, never both.
     */
    private void emptyCardList(boolean isEmpty, RecyclerView recyclerView, ErrorView empty) {
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Forces the selected page into its empty state without querying the database and hides its
     * count; nothing happens if that page is not alive.
     */
    public void emptyCardList() {
        View v = pViews.get(curPosition);
        if (v != null) {
            emptyCardList(true, v.findViewById(R.id.card_recycler), v.findViewById(R.id.card_empty));
            v.findViewById(R.id.card_count).setVisibility(View.GONE);
        }
    }

    /**
     * Sunday is red, Saturday blue and other days grey; when the holiday preference is on, a match
     * in either holiday list overrides the colour to red, comparing against the same
     * year-month-day key used for memos.
     */
    private void setDayTextColor(TextView setTextViewColor, int year, int month, int date) {
        Calendar date_ = new GregorianCalendar();
        date_.set(year, month, date);
        int dayOfWeek = date_.get(Calendar.DAY_OF_WEEK);
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                setTextViewColor.setTextColor(ContextCompat.getColor(c, R.color.red_c));
                break;
            case Calendar.SATURDAY:
                setTextViewColor.setTextColor(ContextCompat.getColor(c, R.color.blue_c));
                break;
            default:
                setTextViewColor.setTextColor(ContextCompat.getColor(c, R.color.grey_600));
                break;
        }
        if (Utils.prefs.getBoolean("cal_holiday", false)) {
            String dateCompare = year + "-" + Utils.doubleString(month + 1) + "-" + Utils.doubleString(date);
            if (!Utils.holidaysDate.isEmpty()) {
                for (int i = 0; i < Utils.holidaysDate.size(); i++) {
                    if (dateCompare.equals(Utils.holidaysDate.get(i))) {
                        setTextViewColor.setTextColor(ContextCompat.getColor(c, R.color.red_c));
                        break;
                    }
                }
            }
            if (!Utils.koholidaysDate.isEmpty()) {
                for (int i = 0; i < Utils.koholidaysDate.size(); i++) {
                    if (dateCompare.equals(Utils.koholidaysDate.get(i))) {
                        setTextViewColor.setTextColor(ContextCompat.getColor(c, R.color.red_c));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string when the lunar preference is off, which bind treats as no lunar
     * line.
     */
    private String getCalendarLunar(int year, int month, int date) {
        boolean lunar = Utils.prefs.getBoolean("cal_lunar", false);
        if (lunar) {
            // The converter's "day" value is read with characters 4 to 6 as the month and 6 to 8
            // as the day, leading zeros stripped, so "20240105" gives month "1" and day "5"; a
            // "leap" value other than "0" adds the leap prefix string.
            HashMap<String, Object> result = LunarDateUtil.toLunar(year + Utils.doubleString(month + 1) + Utils.doubleString(date));
            String lunarCal = result.get("day").toString();
            boolean isLeap = !result.get("leap").toString().equals("0");

            String lunarMonth = lunarCal.substring(4, 6).replaceFirst("^0*", "");
            String lunarDay = lunarCal.substring(6, 8).replaceFirst("^0*", "");
            String leapPrefix = isLeap ? c.getString(R.string.calendar_24) : "";

            // day first for these date formats outside Korean and Japanese
            if (!Utils.isKoJaLanguage() && (Utils.dateFormat == 2 || Utils.dateFormat == 4))
                return leapPrefix + lunarDay + "." + lunarMonth;
            return leapPrefix + lunarMonth + "." + lunarDay;
        } else {
            return "";
        }
    }

    /**
     * The label and lunar date go on a second line, and the span from the label's first occurrence
     * to the end is scaled to 0.75 so the solar date stays full size.
     */
    private SpannableString dateLunarSpannableText(String date, String lunar) {
        String lunarStr = getLunarString();
        String lunarDate = date + "\n" + lunarStr + lunar;

        SpannableString mSpannableString = new SpannableString(lunarDate);
        int index = lunarDate.indexOf(lunarStr);
        mSpannableString.setSpan(new RelativeSizeSpan(0.75f), index, mSpannableString.length(), 0);
        return mSpannableString;
    }

    private String getLunarString() {
        switch (Utils.language) {
            case "ko":
                return "음력 ";
            case "ja":
                return "旧暦 ";
            default:
                return "Lunar ";
        }
    }

    /**
     * Left empty; only page selection is tracked.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Records the selected page for notifyDataSetChanged and emptyCardList.
     */
    @Override
    public void onPageSelected(int position) {
        curPosition = position;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its inflated root view, as returned by instantiateItem.
        return view == object;
    }
}
