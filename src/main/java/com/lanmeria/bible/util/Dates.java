package com.lanmeria.bible.util;

import java.util.Calendar;

/**
 * Calendar helpers in local time.
 */
public class Dates {

    /** Today's day of the year, 1-based (1..366). */
    public static int getDayOfYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /** Gregorian rule: every fourth year, except centuries not divisible by 400. */
    public static boolean isLeapYear(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }
}
