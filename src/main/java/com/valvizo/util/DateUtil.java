package com.valvizo.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date and time utilities.
 */
public final class DateUtil {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * @return the date as "yyyy-MM-dd HH:mm:ss" in the default time zone, or "" for null.
     */
    public static String formatDateTime(Date date) {
        if (date == null) {
            return "";
        }
        // A new SimpleDateFormat per call, because one instance cannot be shared between threads.
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
    }

    /**
     * @return a calendar set to the given timestamp.
     */
    public static Calendar timestamp2Cal(Date timestamp) {
        // The calendar uses the default time zone; a null timestamp throws NullPointerException in
        // setTime.
        Calendar cal = new GregorianCalendar();
        cal.setTime(timestamp);
        return cal;
    }
}
