/*
 * Formats the current time as yyyy-MM-dd HH:mm:ss text, and parses a date string with a format the
 * caller supplies, returning null when parsing fails.
 */
package com.selnevan.ello.ngn.util;

import com.selnevan.ello.log.AppLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NgnDateTimeUtils {

    static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String getCurrentDateTime(){
        Calendar c = Calendar.getInstance();
        // SimpleDateFormat is not thread-safe, so each use of this shared instance locks on it;
        // any new use elsewhere must lock the same way.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(c.getTime());
        }
    }

    public static Date parseDate(String pDateString, SimpleDateFormat pDateFormat) {
        Date l_data = null;
        try {
            l_data = pDateFormat.parse(pDateString);
        } catch (ParseException e) {
        	AppLog.logDebug("SmartChat:NgnDateTimeUtils", " Error: "+e);
        }
        // Runs on both success and failure, so every call logs the input string.
        AppLog.logWarning("SmartChat:NgnDateTimeUtils" , " Date is: "+pDateString);
        return l_data;
    }

}
