package com.valtavo.lib.util;

import java.util.Calendar;

/** Calendar-day checks on stored epoch-millisecond times. */
public final class DateUtils {

    /** True when the given time lies on an earlier calendar day than today. */
    public static boolean isDayPassed(long time) {
        return isDaysPassed(1, time);
    }

    /** True when at least the given number of calendar days lie between the time and today. */
    public static boolean isDaysPassed(int days, long time) {
        // Rounded, so a day shortened or lengthened by a clock change still counts as one.
        return Math.round((startOfDay(System.currentTimeMillis()) - startOfDay(time)) / 86400000.0) >= days;
    }

    private static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
