package com.peldalor.lib.gregorianlunarcalendar;

import java.util.GregorianCalendar;

/**
 * The date a GregorianLunarCalendar shows. Only Gregorian fields are supported: the lunar
 * (Chinese) field set is not built in.
 */
public class ChineseCalendar extends GregorianCalendar {

    /**
     * @param isChineseFields false: year, month (0-based) and day are Gregorian fields
     */
    public ChineseCalendar(boolean isChineseFields, int year, int month, int day) {
        super(year, month, day);
        if (isChineseFields)
            throw new UnsupportedOperationException("Lunar date fields are not supported");
    }
}
