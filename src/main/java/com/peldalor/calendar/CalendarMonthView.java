/*
 * Builds and fills a month grid of tappable day cells for the hosting activity. The constructor
 * reads the week start, holiday, lunar, anniversary and font settings from preferences and creates
 * 42 cells in six week rows once; make then fills those cells for a given year and month. make
 * pads the month with days from the neighbouring months and sizes each row from the screen height.
 * It adds holiday, lunar and memo rows while they fit, and records per-cell holiday counts and
 * lunar labels in holidayMap and lunarMap. update, setSelectedTodayView and updateTextSize reuse
 * that state and return early until make has set a year; clicks and selection go to
 * PopMemoActivity, which the context must be.
 */
package com.peldalor.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.HtmlUtils;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CalendarMonthView extends LinearLayout implements View.OnClickListener {
	private Context context;
	private float textSize;
	private int mYear, mMonth;
	/**
	 * Holds a Calendar day-of-week constant; the grid alignment in make handles SUNDAY, MONDAY and
	 * SATURDAY.
	 */
	private int startWeek = 0;
	/**
	 * The 42 cells made once in the constructor; index i shows dayDatas entry i.
	 */
	private ArrayList<CalendarDayView> dayViews = null;
	/**
	 * Dates shown by the last make; for the three handled week starts its size is a multiple of 7,
	 * from 28 to 42.
	 */
	private ArrayList<CalendarDayData> dayDatas = null;
	private CalendarDayView todayView;
	private int mDayViewHeight, mDayHeight, mPadding;
	private int mHeight, mHeight2;
	/**
	 * Cell index to the number of holiday or anniversary rows placed there, so update can reserve
	 * the same height.
	 */
	private Map<Integer, Integer> holidayMap = null;
	/**
	 * Cell index to the lunar label the cell reported, restored by update when no "+N" count
	 * replaces it.
	 */
	private Map<Integer, String> lunarMap = null;
	/**
	 * Filled by initSolarTerm together with solartermDate; equal indexes belong together.
	 */
	private ArrayList<String> solartermName = new ArrayList<String>();
	private ArrayList<String> solartermDate = new ArrayList<String>();
	boolean isHoliday, isLunar, isKorea;
	/**
	 * Six horizontal rows of seven cells, built once; make re-attaches only as many as the month
	 * needs.
	 */
	private ArrayList<LinearLayout> weeks = null;

	/**
	 * Returning false shows a cell's pressed state immediately, since this layout does not scroll.
	 */
	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	public CalendarMonthView(Context context) {
		this(context, null);
	}

	public CalendarMonthView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CalendarMonthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		textSize = 10.5f;
		this.context = context;
		this.startWeek = Utils.prefs.getInt("start_week", 1);
		this.isHoliday = Utils.prefs.getBoolean("cal_holiday", false);
		this.isLunar = Utils.prefs.getBoolean("cal_lunar", false);
		this.isKorea = Utils.prefs.getBoolean("cal_korea", false);
		// Example: font size 11 with scale 1.2 gives (11 - 0.5) * 1.2 = 12.6 sp; this overrides
		// the value set above.
		this.textSize = (Utils.prefs.getInt("cal_fontSize", 11) - 0.5f) * Utils.prefs.getFloat("fontScale", 1.0f);
		// Must run after context is stored, because initSolarTerm reads the locale through it.
		if(isLunar) initSolarTerm();
		mDayHeight = Utils.dp2px(23f);
		mPadding = Utils.dp2px(2);
		mHeight = Utils.dp2px(1);
		mHeight2 = Utils.dp2px(0.8f);
		setOrientation(LinearLayout.VERTICAL);

		if(weeks == null) {
			weeks = new ArrayList<LinearLayout>(6);
			dayViews = new ArrayList<CalendarDayView>(42);
			LinearLayout weeks_tmp = null;
			// 42 cells = 6 weeks of 7; every seventh index starts a new row, and each cell has
			// weight 1 of the row's weight sum of 7.
			for (int index = 0; index < 42; index++) {
				if (index % 7 == 0) {
					weeks_tmp = new LinearLayout(this.context);
					final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
					params.weight = 1;
					weeks_tmp.setOrientation(LinearLayout.HORIZONTAL);
					weeks_tmp.setLayoutParams(params);
					weeks_tmp.setWeightSum(7f);
					weeks.add(weeks_tmp);
				}
				LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
				params.weight = 1;
				CalendarDayView dayView = new CalendarDayView(this.context);
				dayView.setLayoutParams(params);
				dayView.setOnClickListener(this);
				weeks_tmp.addView(dayView);
				dayViews.add(dayView);
			}
		}
	}

	public int getYear() { return mYear; }
	public int getMonth() { return mMonth; }

	public void make(int _year, int _month) {
		// Asking for the month already shown does nothing; memo changes are redrawn through update
		// instead.
		if ((mYear == _year) && (mMonth == _month)) return;
		mYear = _year;
		mMonth = _month;

		Calendar today = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance();
		// Months are zero-based as in Calendar, so later keys add 1.
		calendar.set(_year, _month, 1);
		// This does not change DAY_OF_WEEK values; the switch below does the alignment.
		calendar.setFirstDayOfWeek(startWeek);
		final int dayWeekIndex = calendar.get(Calendar.DAY_OF_WEEK);
		final int maxDaysOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		String marker = "";

		dayDatas = new ArrayList<CalendarDayData>();
		ArrayList<String> markers = new ArrayList<String>();
		holidayMap = new LinkedHashMap<Integer, Integer>();
		lunarMap = new LinkedHashMap<Integer, String>();

		final String setMonth = mYear + "-" + Utils.doubleString(mMonth + 1);
		final int sortBy = Utils.prefs.getInt("listSortBy", 0);
		// The default order depends on the sort key: 0 when sorting by 2, otherwise 1.
		final int order = Utils.prefs.getInt("listOrder", sortBy == 2 ? 0 : 1);
		final ArrayList<Memo> mMemoList = Utils.db.getAllMemoForYearMonth(setMonth, sortBy, order);
		CalendarDayData dayData;
		int sunday;
		String sdate;

		// Move back to the first day of the week containing the 1st
		switch (startWeek) {
			case Calendar.SATURDAY:
				calendar.add(Calendar.DAY_OF_MONTH, (dayWeekIndex == Calendar.SATURDAY) ? 0 : -(dayWeekIndex - 1) - 1);
				break;
			case Calendar.MONDAY:
				calendar.add(Calendar.DAY_OF_MONTH, (dayWeekIndex == Calendar.SUNDAY) ? -6 : -(dayWeekIndex - 1) + 1);
				break;
			default:
				calendar.add(Calendar.DAY_OF_MONTH, 1 - dayWeekIndex);
				break;
		}

		// Adds the leading padding days marked "p" and stops at the 1st, which has the weekday
		// read above.
		while (dayWeekIndex != calendar.get(Calendar.DAY_OF_WEEK)) {
			dayData = new CalendarDayData();
			dayData.setDay(calendar);
			dayDatas.add(dayData);
			marker = "p";
			markers.add(marker);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		for (int i = 0; i < maxDaysOfMonth; i++) {
			dayData = new CalendarDayData();
			dayData.setDay(calendar);
			dayDatas.add(dayData);
			marker = "";
			markers.add(marker);
			calendar.add(Calendar.DAY_OF_MONTH, 1);

		}
		// Trailing days marked "n" run until the next week would begin, so the last row is full.
		while (calendar.get(Calendar.DAY_OF_WEEK) != this.startWeek) {
			dayData = new CalendarDayData();
			dayData.setDay(calendar);
			dayDatas.add(dayData);
			marker = "n";
			markers.add(marker);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		if (dayDatas.size() == 0) {
			return;
		} else {
			// Rows attached by an earlier make are detached first; a view that still has a parent
			// cannot be added again.
			removeAllViews();
		}

		final int screenHeight = getResources().getDisplayMetrics().heightPixels;
		final int statusbarHeight = getStatusBarHeightOnCreate();
		final int actionbarHeight = getActionbarHeight();
		final int passBarHeight = getResources().getDimensionPixelSize(R.dimen.dimen_16);
		int totWeek = 0;
		// Counts started weeks, e.g. 35 dates give 5 rows.
		for (int i = 0; i < dayDatas.size(); i++) if (i % 7 == 0) totWeek++;
		// Example: with 2000 px of screen and 300 px of bars over 5 weeks, each cell gets 1700 / 5
		// = 340 px, the budget for all rows inside it.
		mDayViewHeight = (int)((screenHeight - statusbarHeight - actionbarHeight - passBarHeight) / (double)totWeek);

		int position = 0;

		final int dDay = today.get(Calendar.DAY_OF_MONTH);
		final int dMonth = today.get(Calendar.MONTH);
		final int dYear = today.get(Calendar.YEAR);

		// The activity keeps the selected date; this cast fails if the view sits in another
		// activity.
		final int sDay = ((PopMemoActivity)context).getsDay();
		final int sMonth = ((PopMemoActivity)context).getsMonth();
		final int sYear = ((PopMemoActivity)context).getsYear();

		int cDay, cMonth, cYear;
		CalendarDayView dayView;

		String set_txt_dark = "#4DFFFFFF"; //out
		String set_txt_sun_dark = "#70FF6969"; //out
		String set_txt_sat_dark = "#7542A5F5"; //out
		String set_txt_white = "#E2E2E2"; //in
		String set_txt_sun_white = "#FF6969"; //in
		String set_txt_sat_white = "#42A5F5"; //in

		String set_txt_light = "#33000000";
		String set_txt_sun_light = "#66F44336";
		String set_txt_sat_light = "#661E88E5";
		String set_txt_black = "#333333";
		String set_txt_sun_black = "#F44336";
		String set_txt_sat_black = "#1E88E5";

		String set_txt_light_dark = "#949494";
		String set_txt_light_light = "#9E9E9E";

		// Each colour role takes its dark- or light-theme value; the out set is for padding days,
		// the in set for the month's own days.
		String set_txt_out = Utils.isDarkTheme(context) ? set_txt_dark : set_txt_light;
		String set_txt_sun_out = Utils.isDarkTheme(context) ? set_txt_sun_dark : set_txt_sun_light;
		String set_txt_sat_out = Utils.isDarkTheme(context) ? set_txt_sat_dark : set_txt_sat_light;
		String set_txt_in = Utils.isDarkTheme(context) ? set_txt_white : set_txt_black;
		String set_txt_sun_in = Utils.isDarkTheme(context) ? set_txt_sun_white : set_txt_sun_black;
		String set_txt_sat_in = Utils.isDarkTheme(context) ? set_txt_sat_white : set_txt_sat_black;

		String set_txt_lunar = Utils.isDarkTheme(context) ? set_txt_light_dark : set_txt_light_light;

		int count = 0;

		for (CalendarDayData date : dayDatas) {
			//Layouts
			if ((count % 7) == 0) {
				addView(weeks.get((count / 7)));
			}

			//Date Views
			dayView = dayViews.get(count);
			dayView.setDay(date);
			dayView.refresh();

			cDay = date.get(Calendar.DAY_OF_MONTH);
			cMonth = date.get(Calendar.MONTH);
			cYear = date.get(Calendar.YEAR);
			// Date key compared with holiday lists, solar terms and the date part of memo
			// timestamps.
			sdate = cYear + "-" + Utils.doubleString(cMonth + 1) + "-" + Utils.doubleString(cDay);

			//Day outside the current month
			final boolean _out = markers.get(count).equals("p") || markers.get(count).equals("n");
			// Counts rows placed in this cell before memos; memo fitting starts after them.
			position = 0;

			if(_out) {
				// The two numbers are the Sunday and Saturday columns for this week start:
				// Saturday start puts Saturday at 0 and Sunday at 1, Monday start puts them at 5
				// and 6.
				switch (startWeek) {
					case Calendar.SATURDAY:
						setDayViewTextColor(dayView, count, 1, 0, set_txt_sun_out, set_txt_sat_out, set_txt_out);
						break;
					case Calendar.MONDAY:
						setDayViewTextColor(dayView, count, 6, 5, set_txt_sun_out, set_txt_sat_out, set_txt_out);
						break;
					default:
						setDayViewTextColor(dayView, count, 0, 6, set_txt_sun_out, set_txt_sat_out, set_txt_out);
						break;
				}
				// Padding cells are disabled, so tapping them does not reach onClick.
				dayView.setEnabled(false);
			} else {
				switch (startWeek) {
					case Calendar.SATURDAY:
						setDayViewTextColor(dayView, count, 1, 0, set_txt_sun_in, set_txt_sat_in, set_txt_in);
						break;
					case Calendar.MONDAY:
						setDayViewTextColor(dayView, count, 6, 5, set_txt_sun_in, set_txt_sat_in, set_txt_in);
						break;
					default:
						setDayViewTextColor(dayView, count, 0, 6, set_txt_sun_in, set_txt_sat_in, set_txt_in);
						break;
				}
			}

			//Korean holidays
			if(isHoliday) {
				// Only the first matching Korean holiday is used, and its row is added without a
				// height check.
				if (!Utils.koholidaysDate.isEmpty()) {
					sunday = Utils.koholidaysDate.indexOf(sdate);
					if (sunday > -1) {
						if (!_out) {
							dayView.setTextDayColor(set_txt_sun_in);
							dayView.setHolidayLayout(makeRowLayout(sunday, Utils.koholidaysName, true));
							++position;
						} else {
							dayView.setTextDayColor(set_txt_sun_out);
						}
					}
				}

				//Other holidays
				if ((!Utils.holidaysDate.isEmpty()) && (Utils.holidaysDate.contains(sdate))) {
					// Every matching entry of the general list is checked, and each adds a row
					// only if one more still fits.
					for (int i = 0; i < Utils.holidaysDate.size(); i++) {
						if (sdate.equals(Utils.holidaysDate.get(i))) {
							if (!_out) {
								dayView.setTextDayColor(set_txt_sun_in);
								// The cell must be strictly taller than the labels plus position +
								// 1 rows.
								if (mDayViewHeight > getContentHeight(position + 1)) {
									dayView.setHolidayLayout(makeRowLayout(i, Utils.holidaysName, true));
									++position;
								}
							} else {
								dayView.setTextDayColor(set_txt_sun_out);
							}
						}
					}
				}
			}

			if(isKorea) {
				//Korean anniversaries by full date
				if ((!Utils.koholidaysDate2.isEmpty()) && !_out) {
					sunday = Utils.koholidaysDate2.indexOf(sdate);
					if (sunday > -1) {
						if (mDayViewHeight > getContentHeight(position + 1)) {
							dayView.setHolidayLayout(makeRowLayout(sunday, Utils.koholidaysName2, false));
							++position;
						}
					}
				}

				//Korean anniversaries by month and day
				if ((!Utils.koholidaysDate2_1.isEmpty()) && !_out) {
					// Drops the year part, e.g. "2024-05-08" becomes "05-08", to match yearly
					// anniversaries.
					final String mdate = sdate.substring(5);
					sunday = Utils.koholidaysDate2_1.indexOf(mdate);
					if (sunday > -1) {
						if (mDayViewHeight > getContentHeight(position + 1)) {
							dayView.setHolidayLayout(makeRowLayout(sunday, Utils.koholidaysName2_1, false));
							++position;
						}
					}
				}
			}
			// Stored after all holiday and anniversary rows so update fits memos below the same
			// count.
			holidayMap.put(count, position);

			//Lunar calendar
			if(isLunar) {
				// Lunar labels go only on the first column of each week; padding cells use the
				// faded colour.
				if ((count % 7) == 0)
					dayView.setTextLunar(setCalendarLunar(cYear, cMonth, cDay), _out ? set_txt_out : set_txt_lunar);

				//Solar terms
				if ((!solartermDate.isEmpty()) && !_out) {
					sunday = solartermDate.indexOf(sdate);
					if (sunday > -1) {
						dayView.setTextSolarterm(solartermName.get(sunday));
					}
				}
			}
			// The stored label comes back in update, since "+N" counts share the solar term slot.
			lunarMap.put(count, dayView.getLunar());

			//Event
			if(!_out) {
				//current month
				//Today
				if ((cDay == dDay) && (cMonth == dMonth) && (cYear == dYear)) {
					dayView.setTextDayBackground(R.drawable.circle_pink_01);
					dayView.setTextTodayColor(Utils.isDarkTheme(context) ? "#000000" : "#FFFFFF");
					todayView = dayView;
				}

				//Selected day
				if (PopMemoActivity.sDayView != null) {
					if ((cDay == sDay) && (cMonth == sMonth) && (cYear == sYear)) {
						dayView.SetSelected(true);
						PopMemoActivity.sDayView = dayView;
					} else {
						dayView.SetSelected(false);
					}
				} else {
					if ((cDay == dDay) && (cMonth == dMonth) && (cYear == dYear)) {
						dayView.SetSelected(true);
						PopMemoActivity.sDayView = dayView;
					} else {
						dayView.SetSelected(false);
					}
				}
			}
			int shownMemos = 0;
			int moreMemos = 0;

			for (int i = 0; i < mMemoList.size(); i++) {
				final Memo memo = mMemoList.get(i);
				// The memo's day is the text before the first whitespace of its created time (sort
				// 1) or edited time, e.g. "2024-05-08 10:30" gives "2024-05-08".
				String time = sortBy == 1 ? memo.getCreated() : memo.getEdited();
				String made = time.split("\\s+")[0];
				if (sdate.equals(made)) {
					// Example: one holiday row and two memos already shown need room for 1 + 2 + 1
					// = 4 rows before this memo is drawn.
					if(mDayViewHeight > getContentHeight(position + shownMemos + 1)) {
						dayView.setLayout(makeSdayLayout(memo));
						shownMemos++;
					} else {
						moreMemos++;
					}
				}
			}

			if(moreMemos > 0) {
				// The hidden count replaces any solar term text in that slot.
				dayView.setTextSolarterm("+"+moreMemos);
			}

			count++;
		}
		// Each attached row has weight 1, so the rows share the height equally.
		setWeightSum(getChildCount());
	}

	private void setDayViewTextColor(CalendarDayView dayView, int count, int sCount, int eCount,
									 String setColorS, String setColorE, String set_txt) {
		// The column is count % 7; sCount takes the first colour, eCount the second, and any other
		// column the plain one.
		if ((count % 7) == sCount) {
			dayView.setTextDayColor(setColorS);
		} else if ((count % 7) == eCount) {
			dayView.setTextDayColor(setColorE);
		} else {
			dayView.setTextDayColor(set_txt);
		}
	}

	/**
	 * One-line red or grey row showing entry position of the given name list, the index found in
	 * its matching date list.
	 */
	private LinearLayout makeRowLayout(int position, ArrayList<String> oldArray, boolean isRed) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		final TextView textView = new TextView(context);
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(layoutParams);
		textView.setText(getContentTitle(oldArray.get(position)));
		textView.setTypeface(Typeface.DEFAULT);
		if(isRed) {
			textView.setTextColor(ContextCompat.getColor(this.context, R.color.red_c));
		} else {
			textView.setTextColor(ContextCompat.getColor(this.context, R.color.grey_02));
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		textView.setPadding(mHeight, 0, 0, 0);
		textView.setMaxLines(1);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.addView(textView);

		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.setPadding(mPadding, mHeight, mHeight, mHeight);
		final LinearLayout.LayoutParams lap = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lap.setMargins(0, mHeight2, 0, 0);
		linearLayout.setLayoutParams(lap);
		return linearLayout;
	}

	/**
	 * One-line memo row whose background is tinted with SRC_IN to the memo's folder colour, or
	 * colorPrimary when it has no folder; each call queries the database.
	 */
	private LinearLayout makeSdayLayout(Memo memo) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		final TextView textView = new TextView(context);
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(layoutParams);
		textView.setTypeface(Typeface.DEFAULT);
		textView.setTextColor(ContextCompat.getColor(this.context, R.color.white_black));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setMaxLines(1);
		textView.setText(getContentTitle(memo.getNote()));
		linearLayout.addView(textView);

		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.setPadding(mPadding, mHeight, mHeight, mHeight);
		linearLayout.setBackgroundResource(R.drawable.rectangle_calendar_bg);
		Folder mFolder = Utils.db.getMemoFolder(memo.getId());
		linearLayout.getBackground().setColorFilter(mFolder == null ?
				ContextCompat.getColor(context, R.color.colorPrimary) : Color.parseColor(mFolder.getColor())
				, PorterDuff.Mode.SRC_IN);

		final LinearLayout.LayoutParams lap = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lap.setMargins(mHeight, mHeight2, mHeight, mHeight2);
		linearLayout.setLayoutParams(lap);
		return linearLayout;
	}

	public void setSelectedTodayView() {
		// A year of 0 means make has not run yet.
		if(dayDatas == null || mYear == 0) return;
		int count = 0;
		if(PopMemoActivity.sDayView != null)
			PopMemoActivity.sDayView.setSelected(false);

		if(todayView != null) {
			todayView.setTextDayBackground(0);
			todayView.setTextTagColor();
		}

		// Padding cells are checked too, so today shown in a neighbouring month's padding is
		// highlighted there; if today is absent, nothing new is selected.
		for (CalendarDayData date : dayDatas) {
			final Calendar today = Calendar.getInstance();

			int cDay = date.get(Calendar.DAY_OF_MONTH);
			final int cMonth = date.get(Calendar.MONTH);
			final int cYear = date.get(Calendar.YEAR);

			final int dDay = today.get(Calendar.DAY_OF_MONTH);
			final int dMonth = today.get(Calendar.MONTH);
			final int dYear = today.get(Calendar.YEAR);

			if ((cDay == dDay) && (cMonth == dMonth) && (cYear == dYear)) {
				todayView = dayViews.get(count);
				todayView.setTextDayBackground(R.drawable.circle_pink_01);
				todayView.setTextTodayColor(Utils.isDarkTheme(context) ? "#000000" : "#FFFFFF");
				//Selected day
				todayView.SetSelected(true);
				PopMemoActivity.sDayView = todayView;
				break;
			}
			count++;
		}
	}

	/** Solar terms (24) for the current language **/
	public void initSolarTerm() {
		solartermName.clear();
		solartermDate.clear();
		// Korean and Japanese locales get their own lists, and any other language gets the
		// default.
		final String solartermSetting = context.getResources().getConfiguration().locale.getLanguage();
		final String solarList;
		switch (solartermSetting) {
			case "ko":
				solarList = HolidayUtils.getSolartermCalendar();
				break;
			case "ja":
				solarList = HolidayUtils.getSolartermJapan();
				break;
			default:
				solarList = HolidayUtils.getSolartermDefault();
				break;
		}

		try {
			// Entries are separated by ":" and hold name_date; an entry with no underscore ends
			// parsing through the caught exception.
			final String[] s_new = solarList.split("\\:");
			for (int i = 0; i < s_new.length; i++) {
				String aDt = s_new[i];
				final String[] aDt2 = aDt.split("\\_");
				solartermName.add(aDt2[0]);
				solartermDate.add(aDt2[1]);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return;
		}
	}

	/** Lunar day label for a solar date **/
	public String setCalendarLunar(int sYear, int sMonth, int sDay) {
		final String S_Month = Utils.doubleString(sMonth + 1);
		final String S_Day = Utils.doubleString(sDay);
		final String calString = sYear +""+ S_Month +""+ S_Day;

		// The input is year, month and day joined as digits; "day" in the result holds year, month
		// and day, with month at characters 4-6 and day at 6-8.
		HashMap data = LunarDateUtil.toLunar(calString);
		final String lunarDate = data.get("day").toString();
		final String lunarOk = data.get("leap").toString();

		// Leading zeros are stripped, e.g. "20240308" gives month "3" and day "8".
		final String month = lunarDate.substring(4,6).replaceFirst("^0*","");
		final String day = lunarDate.substring(6, 8).replaceFirst("^0*","");
		// Leap months get the resource prefix, and normal months get none.
		final String str = lunarOk.equals("0") ? "" : context.getString(R.string.calendar_24);

		//korea, Japan
		if(Utils.isKoJaLanguage() || (Utils.dateFormat != 2 && Utils.dateFormat != 4))
			return str + month + "." + day;
		else
			return str + day + "." + month;
	}

	private String getContentTitle(String value) {
		if (!TextUtils.isEmpty(value)) {
			// Removes the checklist markers, and non-breaking spaces stop the single line from
			// breaking at spaces; empty or null text gets a fixed placeholder.
			value = value.trim().replace("[v]  ", "").replace("[  ]  ", "");
			return value.replace(" ", "\u00A0");
		}
		return "\u318d\u318d\u318d";
	}

	private String getContentTitle(Context context, String value) {
		if (TextUtils.isEmpty(value)) return "\u318d\u318d\u318d";
		// Returns the HTML text of the first part starting with the 5-character marker, or the
		// placeholder when no part has it.
		final String[] subStrings = value.split("\\〔∵〕");
		for (String subString : subStrings) {
			if (subString.startsWith("〔txt〕")) {
				return HtmlUtils.fromHtml(context, subString.substring(5)).toString();
			}
		}
		return "\u318d\u318d\u318d";
	}

	private int getContentHeight(int count) {
		// Each row costs a text line of textSize + 3.6 sp plus a gap of three mHeight, added to
		// the day label height mDayHeight.
		int textHeight = Utils.sp2px(textSize + 3.6f);
		int rowGap = (mHeight * 3);
		return mDayHeight + ((textHeight + rowGap) * count);
	}

	// Status bar height estimated from the screen density
	private int getStatusBarHeightOnCreate() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Only densityDpi is read from the filled metrics.
		wm.getDefaultDisplay().getMetrics(metrics);

		int barHeight = 0;
		// The height is estimated from the density bucket. Only LOW and HIGH have their own
		// pixel values; every other density uses 25 dp.
		switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				barHeight = 19;
				return barHeight;
			case DisplayMetrics.DENSITY_HIGH:
				barHeight = 38;
				return barHeight;
			case DisplayMetrics.DENSITY_MEDIUM:
			default:
				barHeight = 25;
				break;
		}
		// Only the default branch reaches here, so only 25 dp is scaled through dp2px.
		return Utils.dp2px(barHeight);
	}

	// Action bar height
	public int getActionbarHeight() {
		final TypedValue tv = new TypedValue();
		// Resolves the theme's action bar size, or 0 when the theme does not define it.
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			return TypedValue.complexToDimensionPixelSize(tv.data, getResources()
					.getDisplayMetrics());
		}
		return 0;
	}

	/** Day item update **/
	public void update() {
		// Redraws only memo rows; holidays, lunar labels and selection stay as make left them.
		if(dayDatas == null || mYear == 0) return;
		final String setMonth = mYear + "-" + Utils.doubleString(mMonth + 1);
		final int sortBy = Utils.prefs.getInt("listSortBy", 0);
		final int order = Utils.prefs.getInt("listOrder", sortBy == 2 ? 0 : 1);
		final ArrayList<Memo> mMemoList = Utils.db.getAllMemoForYearMonth(setMonth, sortBy, order);
		int count = 0, cDay, cMonth, cYear, shownMemos, moreMemos;
		String sdate, made;
		CalendarDayView dayView;
		int attacheCnt;
		for (CalendarDayData date : dayDatas) {
			dayView = dayViews.get(count);
			// Clears the cell's memo rows before they are rebuilt.
			dayView.removeEvent();

			cYear = date.get(Calendar.YEAR);
			cMonth = date.get(Calendar.MONTH);
			cDay = date.get(Calendar.DAY_OF_MONTH);
			sdate = cYear + "-" + Utils.doubleString(cMonth + 1) + "-" + Utils.doubleString(cDay);

			// Every cell index was filled in make, so this lookup has a value to unbox.
			attacheCnt = holidayMap.get(count);
			shownMemos = 0;
			moreMemos = 0;
			for (int i = 0; i < mMemoList.size(); i++) {
				final Memo memo = mMemoList.get(i);
				String time = sortBy == 1 ? memo.getCreated() : memo.getEdited();
				made = time.split("\\s+")[0];
				if (sdate.equals(made)) {
					if(mDayViewHeight > getContentHeight(attacheCnt + shownMemos + 1)) {
						dayView.setLayout(makeSdayLayout(memo));
						shownMemos++;
					} else {
						moreMemos++;
					}
				}
			}
			if(moreMemos > 0) {
				dayView.setTextSolarterm("+"+moreMemos);
			} else {
				// Without overflow the slot returns to the lunar label saved by make.
				dayView.setTextSolarterm(lunarMap.get(count));
			}

			count++;
		}
	}

	/** Day item text size update **/
	public void updateTextSize() {
		if(dayDatas == null || mYear == 0) return;
		// Same formula as the constructor; later rows and getContentHeight use the new size.
		textSize = (Utils.prefs.getInt("cal_fontSize", 11) - 0.5f) * Utils.prefs.getFloat("fontScale", 1.0f);
		int count = 0;
		CalendarDayView dayView;
		for (CalendarDayData date : dayDatas) {
			dayView = dayViews.get(count);
			dayView.setEventTextSize(textSize);
			count++;
		}
	}

	@Override
	public void onClick(View v) {
		((PopMemoActivity) context).CalendarItemClick(v);
	}
}
