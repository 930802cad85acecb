/*
 * Splits a Date into fields in the device's default time zone, so the same instant can give
 * different days on different devices.
 */
package com.valrovo.reader.gui.logic;

import java.util.Calendar;
import java.util.Date;

// The year, month (from 1) and day of a date.
public final class CalendarDate {

    public final int year;
    public final int month;
    public final int day;

    public CalendarDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        year = calendar.get(Calendar.YEAR);
        // Calendar counts January as 0, so 1 is added.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }
}
