/*
 * Holds the date shown by one calendar cell as a java.util.Calendar, which is either rebuilt from
 * year, month and day or copied from another Calendar.
 */
package com.peldalor.calendar;

import java.util.Calendar;

public class CalendarDayData {
    Calendar cal;  // 날짜를 관리하는 Calendar객체

    public CalendarDayData() {
        cal = Calendar.getInstance();
    }

    public void setDay(int year, int month, int day) {
        cal = Calendar.getInstance();
        // Month is zero-based as in Calendar, and the time of day keeps the moment of getInstance.
        cal.set(year, month, day);
    }

    public void setDay(Calendar cal) {
        this.cal = (Calendar) cal.clone();
    }

    public Calendar getDay() {
        return cal;
    }
    public int get(int field) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return cal.get(field);
    }
}
