/*
 * Turns calendar values into display strings by filling %name% tokens in a pattern with date
 * parts, choosing the pattern and locale from Utils.language and Utils.dateFormat. The core
 * format(Calendar, String, Locale) computes one string per date field with SimpleDateFormat and
 * substitutes them into the pattern. Every other overload only picks a pattern, builds a
 * GregorianCalendar from its own input shape and calls that core method. Inputs come as ints, a
 * Date, or strings such as year-month-day text and fixed-width digit runs, and month numbering
 * differs between overloads, so check each one before passing values.
 */
package com.peldalor.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtils {
public static String format(Calendar cal, String pattern) {
	return format(cal, pattern, false);
}

public static String format(Calendar cal, String pattern, boolean isEnglish) {
	// Starts from English and, unless isEnglish is set, switches to the first available formatter
	// locale whose language equals the default locale's language. With no match, English stays.
	Locale locale = Locale.ENGLISH;
	if (!isEnglish) {
		String lang = java.util.Locale.getDefault().getLanguage();
		for (Locale loc : SimpleDateFormat.getAvailableLocales()) {
			if (loc.getLanguage().equals(lang)) {
				locale = loc;
				break;
			}
		}
	}
	return format(cal, pattern, locale);
}

public static String format(Calendar cal, String pattern, Locale locale) {
	EnumMap<Placeholder, String> map = new EnumMap<>(Placeholder.class);
	// The formatter gets the calendar's time zone so the field text matches cal itself.
	Date date = new Date(cal.getTimeInMillis());
	SimpleDateFormat sdf = new SimpleDateFormat("", locale);
	sdf.setTimeZone(cal.getTimeZone());
	Calendar tempCal = sdf.getCalendar();
	// These settings apply to the formatter's own calendar: weeks start on Sunday and week 1 is
	// the week that holds the first day, which shapes the W and w values below.
	tempCal.setMinimalDaysInFirstWeek(1);
	tempCal.setFirstDayOfWeek(Calendar.SUNDAY);
	tempCal.set(tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.DAY_OF_MONTH));

	// Year
	map.put(Placeholder.yy, Integer.toString(cal.get(Calendar.YEAR)));
	// Drops the first two characters, so a four-digit year gives its last two digits.
	map.put(Placeholder.y, map.get(Placeholder.yy).substring(2));

	// Month
	sdf.applyLocalizedPattern("MMMM");
	map.put(Placeholder.MMM, sdf.format(date));
	sdf.applyLocalizedPattern("MMM");
	map.put(Placeholder.MM, sdf.format(date));
	map.put(Placeholder.M, map.get(Placeholder.MM).substring(0, 1));
	sdf.applyLocalizedPattern("MM");
	map.put(Placeholder.mm, sdf.format(date));
	sdf.applyLocalizedPattern("M");
	map.put(Placeholder.m, sdf.format(date));

	// Day
	sdf.applyLocalizedPattern("EEEE");
	map.put(Placeholder.DDD, sdf.format(date));
	sdf.applyLocalizedPattern("EEE");
	String day = sdf.format(date);
	map.put(Placeholder.DD, day);
	map.put(Placeholder.D, day.substring(0, 1).toUpperCase());
	sdf.applyLocalizedPattern("dd");
	map.put(Placeholder.dd, sdf.format(date));
	sdf.applyLocalizedPattern("d");
	map.put(Placeholder.d, sdf.format(date));
	sdf.applyLocalizedPattern("D");
	map.put(Placeholder.dy, sdf.format(date));
	map.put(Placeholder.dw, Integer.toString(cal.get(Calendar.DAY_OF_WEEK)));

	// Week
	sdf.applyLocalizedPattern("W");
	map.put(Placeholder.wm, sdf.format(date));
	sdf.applyLocalizedPattern("w");
	map.put(Placeholder.wy, sdf.format(date));

	// Tries every placeholder in enum order and replaces each %name% occurrence with its computed
	// value. Tokens are case-sensitive, so %MM% and %mm% give different text.
	for (Placeholder ph : Placeholder.values()) {
		pattern = pattern.replaceAll("%" + ph.name() + "%", map.get(ph));
	}

	return pattern;
}

public static String format(int year, int month) {
	String pattern;
	Locale locale;
	// Here month is 1-based. For languages other than ja and ko, dateFormat 0 gives year.month, 1
	// and 2 give month.year, and any other value gives the short month name then the year.
	switch (Utils.language) {
		case "ja":
			locale = Locale.JAPAN;
			pattern = "%yy%.%mm%";
			break;
		case "ko":
			locale = Locale.KOREA;
			pattern = "%yy%.%mm%";
			break;
		default:
			locale = Locale.US;
			pattern = "%MM% %yy%";
			switch (Utils.dateFormat) {
				case 0:
					pattern = "%yy%.%mm%";
					break;
				case 1:
				case 2:
					pattern = "%mm%.%yy%";
					break;
			}
			break;
	}

	Calendar cal = new GregorianCalendar();
	// Only year and month reach the pattern, so the fixed day 15 never shows.
	cal.set(year, month - 1, 15);

	return format(cal, pattern, locale);
}

public static String format(String year, String month) {
	String pattern;
	Locale locale;
	switch (Utils.language) {
		case "ja":
			locale = Locale.JAPAN;
			pattern = "%yy%年 %m%月";
			break;
		case "ko":
			locale = Locale.KOREA;
			pattern = "%yy%년 %m%월";
			break;
		default:
			locale = Locale.US;
			// Unlike format(int, int), the default pattern here uses the full month name.
			pattern = "%MMM% %yy%";
			switch (Utils.dateFormat) {
				case 0:
					pattern = "%yy%.%mm%";
					break;
				case 1:
				case 2:
					pattern = "%mm%.%yy%";
					break;
			}
			break;
	}

	try {
		Calendar cal = new GregorianCalendar();
		cal.set(Integer.parseInt(year), Integer.parseInt(month) - 1, 15);
		return format(cal, pattern, locale);
	} catch (NumberFormatException e) {
		SimpleDateFormat sdf;
		switch (Utils.language) {
			case "ja":
				sdf = new SimpleDateFormat("yyyy年M月", Locale.JAPAN);
				break;
			case "ko":
				sdf = new SimpleDateFormat("yyyy년 M월", Locale.KOREA);
				break;
			default:
				sdf = new SimpleDateFormat("MMMM yyyy", Locale.US);
				switch (Utils.dateFormat) {
					case 0:
						sdf = new SimpleDateFormat("yyyy.MM", Locale.US);
						break;
					case 1:
					case 2:
						sdf = new SimpleDateFormat("MM.yyyy", Locale.US);
						break;
				}
				break;
		}

		try {
			SimpleDateFormat t = new SimpleDateFormat("yyyy_MM", Locale.US);
			return sdf.format(t.parse(year + "_" + month));
		} catch (ParseException pe) {
			return "";
		}
	}
}

/**
 * month is 0-based here, unlike format(int, int). shouldPaddingDate picks a two-digit month and
 * day, and includeDayOfWeek adds the full weekday for ja and ko or the short weekday with a dot
 * elsewhere.
 */
public static String format(int year, int month, int day, String separator, boolean shouldPaddingDate, boolean includeDayOfWeek) {
	String pattern;
	Locale locale;
	switch (Utils.language) {
		case "ja":
			locale = Locale.JAPAN;
			pattern = shouldPaddingDate
					? "%yy%" + separator + "%mm%" + separator + "%dd%"
					: "%yy%" + separator + "%m%" + separator + "%d%";
			if (includeDayOfWeek)
				pattern = pattern + " %DDD%";
			break;
		case "ko":
			locale = Locale.KOREA;
			pattern = shouldPaddingDate
					? "%yy%" + separator + "%mm%" + separator + "%dd%"
					: "%yy%" + separator + "%m%" + separator + "%d%";
			if (includeDayOfWeek)
				pattern = pattern + " %DDD%";
			break;
		default:
			locale = Locale.US;
			// dateFormat 0 puts the year first, 1 the month first and 2 the day first. 3 gives
			// short month name, day and year, and any other value gives day, short month name and
			// year. For example, 1 with padding off, separator '/' and weekday on builds %DD%.
			// %m%/%d%/%yy%.
			switch (Utils.dateFormat) {
				case 0:
					pattern = shouldPaddingDate
							? "%yy%" + separator + "%mm%" + separator + "%dd%"
							: "%yy%" + separator + "%m%" + separator + "%d%";
					if (includeDayOfWeek)
						pattern = pattern + " %DD%.";
					break;
				case 1:
					pattern = shouldPaddingDate
							? "%mm%" + separator + "%dd%" + separator + "%yy%"
							: "%m%" + separator + "%d%" + separator + "%yy%";
					if (includeDayOfWeek)
						pattern = "%DD%. " + pattern;
					break;
				case 2:
					pattern = shouldPaddingDate
							? "%dd%" + separator + "%mm%" + separator + "%yy%"
							: "%d%" + separator + "%m%" + separator + "%yy%";
					if (includeDayOfWeek)
						pattern = "%DD%. " + pattern;
					break;
				case 3:
					pattern = includeDayOfWeek
							? "%DD%. %MM% %d%, %yy%"
							: "%MM% %d%, %yy%";
					break;
				default:
					pattern = includeDayOfWeek
							? "%DD%. %d% %MM% %yy%"
							: "%d% %MM% %yy%";
					break;
			}
			break;
	}

	Calendar cal = new GregorianCalendar();
	// A -1 in any of the three leaves the calendar at the current date and time instead.
	if (!(year == -1 || month == -1 || day == -1))
		cal.set(year, month, day);
	return format(cal, pattern, locale);
}

public static String format2(String date, String separator, boolean shouldPaddingDate, boolean includeDayOfWeek, boolean includeTime) {
	if (!TextUtils.isEmpty(date)) {
		// Expects year-month-day text, optionally followed by whitespace and a time. includeTime
		// needs that second part, which is appended unchanged after two spaces.
		String[] temp = date.split("\\s+");
		String[] temp2 = temp[0].split("-");

		String time = "";
		if (includeTime)
			time = "  " + temp[1];

		// The 1-based month from the text becomes the 0-based month that the six-argument format
		// takes.
		return format(Integer.parseInt(temp2[0]), Integer.parseInt(temp2[1]) - 1, Integer.parseInt(temp2[2]), separator, shouldPaddingDate, includeDayOfWeek) + time;
	}

	return "";
}

public static String format2(String date) {
	if (!TextUtils.isEmpty(date)) {
		String[] temp = date.split("-");
		// Applies the same conversion to a bare year-month-day string, printed padded with '.' and
		// no weekday.
		return format(Integer.parseInt(temp[0]), Integer.parseInt(temp[1]) - 1, Integer.parseInt(temp[2]), ".", true, false);
	}
	return "";
}

public static String format3(String date) {
	if (!TextUtils.isEmpty(date)) {
		// Reads fixed positions, so the input needs at least twelve characters: year, month, day,
		// hour and minute. The time part goes through format12hour.
		String year = date.substring(0, 4);
		String month = date.substring(4, 6);
		String day = date.substring(6, 8);
		String hour = date.substring(8, 10);
		String minute = date.substring(10, 12);
		String time = hour + ":" + minute;

		return DateUtils.format(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), ".", true, false) + "  " + format12hour(time);
	}
	return "";
}

public static String format4(Date d) {
	String pattern;
	Locale locale;
	switch (Utils.language) {
		case "ja":
			locale = Locale.JAPAN;
			pattern = "%yy%.%mm%";
			break;
		case "ko":
			locale = Locale.KOREA;
			pattern = "%yy%.%mm%";
			break;
		// The patterns match format(int, int), but the calendar comes from the given Date.
		default:
			locale = Locale.US;
			pattern = "%MM% %yy%";
			switch (Utils.dateFormat) {
				case 0:
					pattern = "%yy%.%mm%";
					break;
				case 1:
				case 2:
					pattern = "%mm%.%yy%";
			}
			break;
	}

	Calendar c = new GregorianCalendar();
	c.setTime(d);

	return DateUtils.format(c, pattern, locale);
}

public static String format5(String month) {
	// Month text is returned unchanged for ja and ko and for dateFormat 0 to 2. Otherwise a month
	// number such as 3 becomes the US short name Mar, and text that does not parse stays as given.
	if (Utils.language.equals("ja") || Utils.language.equals("ko"))
		return month;

	switch (Utils.dateFormat) {
		case 0:
		case 1:
		case 2:
			break;
		default:
			SimpleDateFormat t1 = new SimpleDateFormat("MMM", Locale.US);
			SimpleDateFormat t2 = new SimpleDateFormat("M", Locale.US);
			try {
				month = t1.format(t2.parse(month));
			} catch (ParseException e) {
			}
			break;
	}

	return month;
}

public static String format6(String date, String separator) {
	String pattern;
	Locale locale;
	switch (Utils.language) {
		case "ja":
			locale = Locale.JAPAN;
			pattern = "%mm%" + separator + "%dd%";
			break;
		case "ko":
			locale = Locale.KOREA;
			pattern = "%mm%" + separator + "%dd%";
			break;
		default:
			locale = Locale.US;
			// Only month and day are printed. An empty date leaves the calendar at the current
			// date; otherwise the year-month-day before any whitespace is used, with its month
			// made 0-based.
			pattern = "%d% %MM%";
			switch (Utils.dateFormat) {
				case 2:
					pattern = "%dd%" + separator + "%mm%";
					break;
				case 0:
				case 1:
					pattern = "%mm%" + separator + "%dd%";
					break;
				case 3:
					pattern = "%MM% %d%";
					break;
			}
			break;
	}

	Calendar cal = new GregorianCalendar();
	if (!TextUtils.isEmpty(date)) {
		String[] temp0 = date.split("\\s+");
		String[] temp1 = temp0[0].split("-");
		cal.set(Integer.parseInt(temp1[0]), Integer.parseInt(temp1[1]) - 1, Integer.parseInt(temp1[2]));
	}

	return format(cal, pattern, locale);
}

public static String format7(String date, String separator) {
	String pattern;
	Locale locale;
	switch (Utils.language) {
		case "ja":
			locale = Locale.JAPAN;
			pattern = "%mm%" + separator + "%dd%";
			break;
		case "ko":
			locale = Locale.KOREA;
			pattern = "%mm%" + separator + "%dd%";
			break;
		default:
			locale = Locale.US;
			// Like format6, but the default and dateFormat 3 patterns use a padded day.
			pattern = "%dd% %MM%";
			switch (Utils.dateFormat) {
				case 2:
					pattern = "%dd%" + separator + "%mm%";
					break;
				case 0:
				case 1:
					pattern = "%mm%" + separator + "%dd%";
					break;
				case 3:
					pattern = "%MM% %dd%";
					break;
			}
			break;
	}

	Calendar cal = new GregorianCalendar();
	if (!TextUtils.isEmpty(date)) {
		// The first four characters are skipped: year is at 4 to 8, month at 8 to 10 and day at 10
		// to 12, so a non-empty date must be at least twelve characters.
		cal.set(Integer.parseInt(date.substring(4, 8)), Integer.parseInt(date.substring(8, 10)) - 1, Integer.parseInt(date.substring(10, 12)));
	}

	return format(cal, pattern, locale);
}

public static String format12hour(String time24h) {
	// Parses HH:mm text and reprints it on a 12-hour clock with the locale's marker; for example,
	// 14:05 becomes 02:05 PM in the default case. Text that does not parse is returned unchanged.
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
	try {
		Date dt = sdf.parse(time24h);
		switch (Utils.language) {
			case "ja":
				sdf = new SimpleDateFormat("aahh:mm", Locale.JAPAN);
				break;
			case "ko":
				sdf = new SimpleDateFormat("aa hh:mm", Locale.KOREA);
				break;
			default:
				sdf = new SimpleDateFormat("hh:mm aa", Locale.US);
				break;
		}
		return sdf.format(dt);
	} catch (ParseException e) {
		e.printStackTrace();
	}
	return time24h;
}

/**
 * Tokens are written as %name% in patterns, and format(Calendar, String, Locale) computes values
 * for yy through wy only.
 */
enum Placeholder {
	yy, y, MMM, MM, M, mm, m, DDD, DD, D, dd, d, dy, dw, wm, wy, hh, h, kk, k, ii, i, AA, A, aa, a, Aa
}
}
