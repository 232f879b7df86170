/*
 * Converts between Date objects, "yyyy-MM-dd" strings and epoch-millisecond strings. Null input
 * returns null, and parse failures print a stack trace and return null. Each call makes its own
 * SimpleDateFormat, so no formatter is shared between threads. Day strings use the device's
 * default time zone.
 */
package com.jalvitra.okamua.okamuaandroidapp.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtil {
    private static final String TAG_NAME = "DateUtil=>";

    /**
     * Keeps only the calendar day in the default time zone, so two Dates on the same local day
     * give the same string.
     */
    public static String fromDateToStr(Date date) {
        Log.d(TAG_NAME, "fromDateToStr, date=" + date);
        if (date == null) {
            Log.d(TAG_NAME, "fromDateToStr, date is null");
            return null;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String finalDate = simpleDateFormat.format(date);
        Log.d(TAG_NAME, "fromDateToStr, finalDate=" + finalDate);
        return finalDate;
    }

    /**
     * Joins the three parts with '-' and parses them. SimpleDateFormat is lenient by default, so
     * month "13" rolls into January of the next year instead of failing, and single-digit parts
     * are accepted.
     */
    public static Date fromStrToDate(String year, String month, String day) {
        Log.d(TAG_NAME, "fromStrToDate, year=" + year + ",month=" + month + ",day=" + day);
        if (year == null || month == null || day == null) {
            Log.d(TAG_NAME, "fromStrToDate, date is null");
            return null;
        }

        String fullDate = year + "-" + month + "-" + day;
        if (fullDate == null) {
            Log.d(TAG_NAME, "fromStrToDate, fullDate is null");
            return null;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date finalDate = null;
        try {
            // On ParseException finalDate stays null and is returned as null.
            finalDate = simpleDateFormat.parse(fullDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return finalDate;
    }

    public static Date fromStrToDate(String date) {
        Log.d(TAG_NAME, "fromStrToDate, date=" + date);
        if (date == null) {
            Log.d(TAG_NAME, "fromStrToDate, date is null");
            return null;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date finalDate = null;
        try {
            // parse(String) reads from the start and may ignore trailing text, so a value such as
            // a full timestamp still yields its day.
            finalDate = simpleDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.d(TAG_NAME, "fromStrToDate, finalDate=" + finalDate);
        return finalDate;
    }

    public static String fromDateToStrMilliSeconds(Date date) {
        Log.d(TAG_NAME, "fromDateToStrMilliSeconds, date=" + date);
        if (date == null) {
            Log.d(TAG_NAME, "fromDateToStrMilliSeconds, date is null");
            return null;
        }

        // getTime counts milliseconds since the epoch in UTC and is written as a decimal string;
        // fromStrMilliSecondsToDate reverses it.
        String finalTime = String.valueOf(date.getTime());
        Log.d(TAG_NAME, "fromDateToStrMilliSeconds, finalTime=" + finalTime);
        return finalTime;
    }

    public static String fromStrMilliSecondsToDateString(String milliSeconds) {
        Log.d(TAG_NAME, "fromStrMilliSecondsToDateString, milliSeconds=" + milliSeconds);
        if (milliSeconds == null) {
            Log.d(TAG_NAME, "fromStrMilliSecondsToDateString, milliSeconds is null");
            return null;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Non-numeric input throws NumberFormatException, which is not caught here and reaches the
        // caller.
        Date finalDate = new Date(Long.parseLong(milliSeconds));
        String finalDateString = simpleDateFormat.format(finalDate);
        Log.d(TAG_NAME, "fromStrMilliSecondsToDateString, finalDate=" + finalDateString);
        return finalDateString;
    }

    public static Date fromStrMilliSecondsToDate(String milliSeconds) {
        Log.d(TAG_NAME, "fromStrMilliSecondsToDate, milliSeconds=" + milliSeconds);
        if (milliSeconds == null) {
            Log.d(TAG_NAME, "fromStrMilliSecondsToDate, milliSeconds is null");
            return null;
        }

        // Same parse as above with no formatting, so the full time of day is kept.
        Date result = new Date(Long.parseLong(milliSeconds));
        Log.d(TAG_NAME, "fromStrMilliSecondsToDate, result=" + result);

        return result;
    }
}
