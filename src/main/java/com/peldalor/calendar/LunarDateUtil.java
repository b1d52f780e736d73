package com.peldalor.calendar;

import com.peldalor.utils.Utils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Solar to lunar (Korean / Chinese lunisolar) date conversion, computed astronomically: new moons
 * from Meeus' lunar phase series, the sun's longitude from the low-precision solar theory. A month
 * starts on the local day of a new moon, month 11 holds the winter solstice, and in a year of 13
 * months the first month without a principal solar term is the leap month.
 */
public class LunarDateUtil {

    private static final double SYNODIC_MONTH = 29.530588853;
    /** Julian day of the new moon of 1900-01-01, lunation 0 of this class. */
    private static final double NEW_MOON_1900 = 2415021.076998695;

    /**
     * Converts a solar date "yyyyMMdd" and returns "day" (the lunar date as yyyyMMdd) and "leap"
     * ("1" in a leap month, else "0").
     */
    public static HashMap<String, Object> toLunar(String solarDate) {
        int yy = Integer.parseInt(solarDate.substring(0, 4));
        int mm = Integer.parseInt(solarDate.substring(4, 6));
        int dd = Integer.parseInt(solarDate.substring(6, 8));
        // Korea and Japan reckon the day in UTC+9, China in UTC+8.
        double timeZone = "ko".equals(Utils.language) || "ja".equals(Utils.language) ? 9 : 8;

        int[] lunar = solarToLunar(dd, mm, yy, timeZone);

        HashMap<String, Object> map = new HashMap<>();
        map.put("day", String.format(Locale.US, "%04d%02d%02d", lunar[0], lunar[1], lunar[2]));
        map.put("leap", String.valueOf(lunar[3]));
        return map;
    }

    /** Returns {year, month, day, leap}. */
    static int[] solarToLunar(int dd, int mm, int yy, double timeZone) {
        int dayNumber = jdFromDate(dd, mm, yy);
        int k = (int) Math.floor((dayNumber - NEW_MOON_1900) / SYNODIC_MONTH);
        int monthStart = newMoonDay(k + 1, timeZone);
        if (monthStart > dayNumber) monthStart = newMoonDay(k, timeZone);

        int a11 = lunarMonth11(yy, timeZone);
        int b11 = a11;
        int lunarYear;
        if (a11 >= monthStart) {
            lunarYear = yy;
            a11 = lunarMonth11(yy - 1, timeZone);
        } else {
            lunarYear = yy + 1;
            b11 = lunarMonth11(yy + 1, timeZone);
        }

        int lunarDay = dayNumber - monthStart + 1;
        int diff = (int) Math.floor((monthStart - a11) / 29.0);
        int lunarLeap = 0;
        int lunarMonth = diff + 11;
        // More than 365 days between two 11th months: that lunar year has a leap month.
        if (b11 - a11 > 365) {
            int leapMonthDiff = leapMonthOffset(a11, timeZone);
            if (diff >= leapMonthDiff) {
                lunarMonth = diff + 10;
                if (diff == leapMonthDiff) lunarLeap = 1;
            }
        }
        if (lunarMonth > 12) lunarMonth -= 12;
        if (lunarMonth >= 11 && diff < 4) lunarYear -= 1;

        return new int[]{lunarYear, lunarMonth, lunarDay, lunarLeap};
    }

    /** Julian day number of a Gregorian date. */
    private static int jdFromDate(int dd, int mm, int yy) {
        int a = (14 - mm) / 12;
        int y = yy + 4800 - a;
        int m = mm + 12 * a - 3;
        return dd + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
    }

    /** Local day number on which lunation k (counted from 1900-01-01) begins. */
    private static int newMoonDay(int k, double timeZone) {
        return (int) Math.floor(newMoon(k) + 0.5 + timeZone / 24.0);
    }

    /** Day number of the new moon starting the 11th lunar month, the one holding the winter solstice. */
    private static int lunarMonth11(int yy, double timeZone) {
        int off = jdFromDate(31, 12, yy) - 2415021;
        int k = (int) Math.floor(off / SYNODIC_MONTH);
        int nm = newMoonDay(k, timeZone);
        // A month starting at or past 270 degrees (sector 9) begins after the solstice.
        if (sunSector(nm, timeZone) >= 9) nm = newMoonDay(k - 1, timeZone);
        return nm;
    }

    /** Months after month 11 until the first month that holds no principal solar term. */
    private static int leapMonthOffset(int a11, double timeZone) {
        int k = (int) Math.floor((a11 - NEW_MOON_1900) / SYNODIC_MONTH + 0.5);
        int last;
        int i = 1;
        int arc = sunSector(newMoonDay(k + i, timeZone), timeZone);
        do {
            last = arc;
            i++;
            arc = sunSector(newMoonDay(k + i, timeZone), timeZone);
        } while (arc != last && i < 14);
        return i - 1;
    }

    /** 30-degree sector (0..11) of the sun's apparent longitude at the local start of the day. */
    private static int sunSector(int dayNumber, double timeZone) {
        double longitude = sunLongitude(dayNumber - 0.5 - timeZone / 24.0);
        return (int) Math.floor(longitude / 30.0);
    }

    /** Apparent longitude of the sun in degrees (0..360) at Julian day jd (UT). */
    private static double sunLongitude(double jd) {
        double t = (jd + deltaT(jd) - 2451545.0) / 36525.0;
        double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
        double m = 357.52911 + 35999.05029 * t - 0.0001537 * t * t;
        double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * sin(m)
                + (0.019993 - 0.000101 * t) * sin(2 * m)
                + 0.000289 * sin(3 * m);
        double omega = 125.04 - 1934.136 * t;
        double lambda = l0 + c - 0.00569 - 0.00478 * sin(omega);
        lambda = lambda % 360.0;
        return lambda < 0 ? lambda + 360.0 : lambda;
    }

    /** Julian day (UT) of the true new moon of lunation k counted from 1900-01-01. */
    private static double newMoon(int k1900) {
        double k = k1900 - 1237; // lunation 0 of Meeus is the new moon of 2000-01-06
        double t = k / 1236.85;
        double t2 = t * t, t3 = t2 * t, t4 = t3 * t;
        double jde = 2451550.09766 + 29.530588861 * k + 0.00015437 * t2 - 0.000000150 * t3 + 0.00000000073 * t4;
        double e = 1 - 0.002516 * t - 0.0000074 * t2;
        double m = 2.5534 + 29.10535670 * k - 0.0000014 * t2 - 0.00000011 * t3;
        double mp = 201.5643 + 385.81693528 * k + 0.0107582 * t2 + 0.00001238 * t3 - 0.000000058 * t4;
        double f = 160.7108 + 390.67050284 * k - 0.0016118 * t2 - 0.00000227 * t3 + 0.000000011 * t4;
        double om = 124.7746 - 1.56375588 * k + 0.0020672 * t2 + 0.00000215 * t3;

        double corr = -0.40720 * sin(mp)
                + 0.17241 * e * sin(m)
                + 0.01608 * sin(2 * mp)
                + 0.01039 * sin(2 * f)
                + 0.00739 * e * sin(mp - m)
                - 0.00514 * e * sin(mp + m)
                + 0.00208 * e * e * sin(2 * m)
                - 0.00111 * sin(mp - 2 * f)
                - 0.00057 * sin(mp + 2 * f)
                + 0.00056 * e * sin(2 * mp + m)
                - 0.00042 * sin(3 * mp)
                + 0.00042 * e * sin(m + 2 * f)
                + 0.00038 * e * sin(m - 2 * f)
                - 0.00024 * e * sin(2 * mp - m)
                - 0.00017 * sin(om)
                - 0.00007 * sin(mp + 2 * m)
                + 0.00004 * sin(2 * mp - 2 * f)
                + 0.00004 * sin(3 * m)
                + 0.00003 * sin(mp + m - 2 * f)
                + 0.00003 * sin(2 * mp + 2 * f)
                - 0.00003 * sin(mp + m + 2 * f)
                + 0.00003 * sin(mp - m + 2 * f)
                - 0.00002 * sin(mp - m - 2 * f)
                - 0.00002 * sin(3 * mp + m)
                + 0.00002 * sin(4 * mp);

        // planetary arguments
        double[] args = {
                299.77 + 0.107408 * k - 0.009173 * t2, 251.88 + 0.016321 * k,
                251.83 + 26.651886 * k, 349.42 + 36.412478 * k, 84.66 + 18.206239 * k,
                141.74 + 53.303771 * k, 207.14 + 2.453732 * k, 154.84 + 7.306860 * k,
                34.52 + 27.261239 * k, 207.19 + 0.121824 * k, 291.34 + 1.844379 * k,
                161.72 + 24.198154 * k, 239.56 + 25.513099 * k, 331.55 + 3.592518 * k};
        double[] coeffs = {0.000325, 0.000165, 0.000164, 0.000126, 0.000110, 0.000062, 0.000060,
                0.000056, 0.000047, 0.000042, 0.000040, 0.000037, 0.000035, 0.000023};
        for (int i = 0; i < args.length; i++) corr += coeffs[i] * sin(args[i]);

        jde += corr;
        return jde - deltaT(jde);
    }

    /** TT - UT in days (Espenak and Meeus polynomials, 1900 to 2150). */
    private static double deltaT(double jd) {
        double y = 2000.0 + (jd - 2451544.5) / 365.2425;
        double s;
        if (y < 1920) {
            double u = y - 1900;
            s = -2.79 + 1.494119 * u - 0.0598939 * u * u + 0.0061966 * u * u * u - 0.000197 * u * u * u * u;
        } else if (y < 1941) {
            double u = y - 1920;
            s = 21.20 + 0.84493 * u - 0.076100 * u * u + 0.0020936 * u * u * u;
        } else if (y < 1961) {
            double u = y - 1950;
            s = 29.07 + 0.407 * u - u * u / 233 + u * u * u / 2547;
        } else if (y < 1986) {
            double u = y - 1975;
            s = 45.45 + 1.067 * u - u * u / 260 - u * u * u / 718;
        } else if (y < 2005) {
            double u = y - 2000;
            s = 63.86 + 0.3345 * u - 0.060374 * u * u + 0.0017275 * u * u * u
                    + 0.000651814 * u * u * u * u + 0.00002373599 * u * u * u * u * u;
        } else if (y < 2050) {
            double u = y - 2000;
            s = 62.92 + 0.32217 * u + 0.005589 * u * u;
        } else {
            double u = (y - 1820) / 100;
            s = -20 + 32 * u * u - 0.5628 * (2150 - y);
        }
        return s / 86400.0;
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }
}
