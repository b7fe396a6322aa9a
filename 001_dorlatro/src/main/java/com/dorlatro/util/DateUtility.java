/*
 * Date and time helpers built on SimpleDateFormat, Calendar and TimeZone. They provide named
 * format patterns with formatter getters and reduce an instant to a time of day or a calendar day.
 * They also round to whole seconds, count inclusive days or seconds between two instants, offset
 * by days, weeks, months or seconds, and convert between local and UTC instants. Calendars come
 * from Calendar.getInstance, so field work uses the default time zone and locale. The Date
 * overloads wrap their arguments in such calendars before delegating.
 */
package com.dorlatro.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateUtility
{
    public static final String DATE_FORMAT_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    public static final String DATE_FORMAT_RFC822 = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String DATE_FORMAT_RFC5322 = "EEE, dd MMM yyyy HH:mm:ss z";
    public static final String DATE_FORMAT_RFC3339 = "yyyy-MM-dd HH:mm:ssXXX";
    public static final String DATE_FORMAT_URL = "yyyyMMdd'T'HHmmss.SSSZ";
    public static final String DATE_FORMAT_DATE_URL = "yyyyMMdd";
    public static final String DATE_FORMAT_TIME_URL = "HHmmss.SSS";
    public static final String DATE_FORMAT_ED137_PART4C = "yyyy-MM-dd_HH:mm:ss.SSSZ";
    public static final String DATE_FORMAT_DATE = "yyyy-MM-dd";
    public static final String DATE_FORMAT_TIME = "HH:mm:ss.SSS";

    /**
     * Each getter builds a new formatter, so callers never share a SimpleDateFormat instance.
     */
    public static SimpleDateFormat getSdfISO8601() { return new SimpleDateFormat(DATE_FORMAT_ISO8601); }
    public static SimpleDateFormat getSdfRFC822() { return new SimpleDateFormat(DATE_FORMAT_RFC822); }
    public static SimpleDateFormat getSdfRFC5322() { return new SimpleDateFormat(DATE_FORMAT_RFC5322); }
    public static SimpleDateFormat getSdfRFC3339() { return new SimpleDateFormat(DATE_FORMAT_RFC3339); }
    public static SimpleDateFormat getSdfURL() { return new SimpleDateFormat(DATE_FORMAT_URL); }
    public static SimpleDateFormat getSdfDateURL() { return new SimpleDateFormat(DATE_FORMAT_DATE_URL); }
    public static SimpleDateFormat getSdfTimeURL() { return new SimpleDateFormat(DATE_FORMAT_TIME_URL); }
    public static SimpleDateFormat getSdfED137Part4C() { return new SimpleDateFormat(DATE_FORMAT_ED137_PART4C); }
    public static SimpleDateFormat getSdfDate() { return new SimpleDateFormat(DATE_FORMAT_DATE); }
    public static SimpleDateFormat getSdfTime() { return new SimpleDateFormat(DATE_FORMAT_TIME); }

    /**
     * Keeps the time of day but moves it to 1 January 1970 in the default time zone, so times from
     * different days compare directly.
     */
    public static Date getTimeOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.YEAR, 1970);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * Zeroing hour, AM/PM, minute, second and millisecond gives midnight at the start of that day
     * in the default time zone.
     */
    public static Date getDateOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.AM_PM, 0);
        return calendar.getTime();
    }

    public static int getDayOfWeekOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar numbers days from SUNDAY = 1 to SATURDAY = 7.
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static Date roundUpDateTime(Date dateTime) {
        long dateTimeMs = dateTime.getTime();
        // The remainder is the milliseconds past the whole second: 1234 ms gives 234 and is raised
        // to 2000, while an exact 2000 stays as is.
        long reminderMs = dateTimeMs % 1000;
        if (reminderMs != 0) { dateTimeMs += (1000 - reminderMs); }
        return new Date(dateTimeMs);
    }

    public static Date roundDownDateTime(Date dateTime) {
        long dateTimeMs = dateTime.getTime();
        long reminderMs = dateTimeMs % 1000;
        dateTimeMs -= reminderMs;
        return new Date(dateTimeMs);
    }

    public static Date roundDateTime(Date dateTime) {
        long dateTimeMs = dateTime.getTime();
        long reminderMs = dateTimeMs % 1000;
        // A remainder of 500 or more rounds up: 1500 becomes 2000 and 1499 becomes 1000.
        if (reminderMs >= 500) {
            dateTimeMs += (1000 - reminderMs);
        } else {
            dateTimeMs -= reminderMs;
        }
        return new Date(dateTimeMs);
    }

    public static Long roundDuration(Long duration) {
        long duartionMs = duration;
        long reminderMs = duration % 1000;
        // Same upward rounding as roundUpDateTime but on a plain duration: 2001 ms becomes 3000.
        if (reminderMs != 0) { duartionMs += (1000 - reminderMs); }
        return duartionMs;
    }

    public static long daysInPeriod(Date startDate, Date endDate) {
        Calendar sDate = Calendar.getInstance();
        sDate.setTime(startDate);
        Calendar eDate = Calendar.getInstance();
        eDate.setTime(endDate);
        return daysInPeriod(sDate, eDate);
    }

    /**
     * Works on clones so the caller's calendars stay unchanged. Both are set to midnight, then the
     * earlier one steps a day at a time. The count starts at 1, so it is inclusive: the same day
     * gives 1, and 23:00 Monday to 01:00 Tuesday gives 2. Argument order does not matter.
     */
    public static long daysInPeriod(Calendar startDate, Calendar endDate) {
        Calendar sDate = (Calendar) startDate.clone();
        Calendar eDate = (Calendar) endDate.clone();
        sDate.clear(Calendar.MILLISECOND);
        sDate.clear(Calendar.SECOND);
        sDate.clear(Calendar.MINUTE);
        sDate.set(Calendar.HOUR_OF_DAY, 0);
        eDate.clear(Calendar.MILLISECOND);
        eDate.clear(Calendar.SECOND);
        eDate.clear(Calendar.MINUTE);
        eDate.set(Calendar.HOUR_OF_DAY, 0);
        long daysInPeriod = 1;
        if (sDate.before(eDate)) {
            while (sDate.before(eDate)) {
                sDate.add(Calendar.DAY_OF_MONTH, 1);
                daysInPeriod++;
            }
        } else if (eDate.before(sDate)) {
            while (eDate.before(sDate)) {
                eDate.add(Calendar.DAY_OF_MONTH, 1);
                daysInPeriod++;
            }
        }
        return daysInPeriod;
    }

    public static long secondsInPeriod(Date startDate, Date endDate) {
        Calendar sDate = Calendar.getInstance();
        sDate.setTime(startDate);
        Calendar eDate = Calendar.getInstance();
        eDate.setTime(endDate);
        return secondsInPeriod(sDate, eDate);
    }

    /**
     * Like daysInPeriod but per second after dropping milliseconds. The same second gives 1, and
     * instants 3 seconds apart give 4. The loop runs once per second, so a day-long span takes
     * 86400 steps.
     */
    public static long secondsInPeriod(Calendar startDate, Calendar endDate) {
        Calendar sDate = (Calendar) startDate.clone();
        Calendar eDate = (Calendar) endDate.clone();
        sDate.clear(Calendar.MILLISECOND);
        eDate.clear(Calendar.MILLISECOND);
        long secsInPeriod = 1;
        if (sDate.before(eDate)) {
            // Start date before end date
            // Add seconds until get to end date
            while (sDate.before(eDate)) {
                sDate.add(Calendar.SECOND, 1);
                secsInPeriod++;
            }
        } else if (eDate.before(sDate)) {
            // End date before start date
            // Add seconds until get to start date
            while (eDate.before(sDate)) {
                eDate.add(Calendar.SECOND, 1);
                secsInPeriod++;
            }
        }
        return secsInPeriod;
    }

    public static Date monthAfter(Date fromDate) {
        Calendar monthAfterDate = Calendar.getInstance();
        monthAfterDate.setTime(fromDate);
        // Adding a month and then taking away a day gives the day before the same date next month,
        // so 15 January gives 14 February. Calendar clamps the month step, so 31 January first
        // becomes the last day of February and then goes back one day.
        monthAfterDate.add(Calendar.MONTH, 1);
        monthAfterDate.add(Calendar.DATE, -1); // Day before the same date one month later
        return monthAfterDate.getTime();
    }

    public static Date weekAfter(Date fromDate) {
        Calendar dayAfterDate = Calendar.getInstance();
        dayAfterDate.setTime(fromDate);
        dayAfterDate.add(Calendar.DATE, 7); // One week later
        return dayAfterDate.getTime();
    }

    public static Date fortnightAfter(Date fromDate) {
        Calendar dayAfterDate = Calendar.getInstance();
        dayAfterDate.setTime(fromDate);
        dayAfterDate.add(Calendar.DATE, 14); // Two weeks later
        return dayAfterDate.getTime();
    }

    public static Date dayAfter(Date fromDate) {
        Calendar dayAfterDate = Calendar.getInstance();
        dayAfterDate.setTime(fromDate);
        dayAfterDate.add(Calendar.DATE, 1); // One day later
        return dayAfterDate.getTime();
    }

    public static Date daysAfter(Date fromDate, int days) {
        Calendar dayAfterDate = Calendar.getInstance();
        dayAfterDate.setTime(fromDate);
        dayAfterDate.add(Calendar.DATE, days); // Given number of days later
        return dayAfterDate.getTime();
    }

    public static Date dayBefore(Date fromDate) {
        Calendar dayAfterDate = Calendar.getInstance();
        dayAfterDate.setTime(fromDate);
        dayAfterDate.add(Calendar.DATE, -1); // One day earlier
        return dayAfterDate.getTime();
    }

    public static Date daysBefore(Date fromDate, int days) {
        Calendar dayAfterDate = Calendar.getInstance();
        dayAfterDate.setTime(fromDate);
        dayAfterDate.add(Calendar.DATE, -days); // Given number of days earlier
        return dayAfterDate.getTime();
    }

    public static Date secondAfter(Date fromDate) {
        Calendar secAfterDate = Calendar.getInstance();
        secAfterDate.setTime(fromDate);
        secAfterDate.add(Calendar.SECOND, 1); // One second later
        return secAfterDate.getTime();
    }

    public static Date secondsAfter(Date fromDate, int seconds) {
        Calendar secAfterDate = Calendar.getInstance();
        secAfterDate.setTime(fromDate);
        secAfterDate.add(Calendar.SECOND, seconds); // Given number of seconds later
        return secAfterDate.getTime();
    }

    public static Date secondBefore(Date fromDate) {
        Calendar secAfterDate = Calendar.getInstance();
        secAfterDate.setTime(fromDate);
        secAfterDate.add(Calendar.SECOND, -1); // One second earlier
        return secAfterDate.getTime();
    }

    public static Date secondsBefore(Date fromDate, int seconds) {
        Calendar secAfterDate = Calendar.getInstance();
        secAfterDate.setTime(fromDate);
        secAfterDate.add(Calendar.SECOND, -seconds); // Given number of seconds earlier
        return secAfterDate.getTime();
    }

    public static Date getUtcOf(Date localDate, TimeZone tz) {
        // Zones with no raw offset and no daylight saving need no change.
        if (tz.getRawOffset() == 0 && ! tz.useDaylightTime()) { return localDate; }
        // Subtracting the raw offset treats the wall-clock value as standard time. If the result
        // still lies in daylight time, the savings are subtracted too. With a +1h raw offset and
        // 1h savings, a summer 12:00 becomes 10:00.
        Date utcDate = new Date(localDate.getTime() - tz.getRawOffset());
        if (tz.inDaylightTime(utcDate)) {
            Date dstDate = new Date(utcDate.getTime() - tz.getDSTSavings());
            // Check to make sure we have not crossed back into standard time
            if (tz.inDaylightTime(dstDate)) { utcDate = dstDate; }
        }
        return utcDate;
    }

    public static Date getUtcOf(Date localDate) {
        TimeZone tz = TimeZone.getDefault();
        return getUtcOf(localDate, tz);
    }

    /**
     * Inverse of getUtcOf: adds the raw offset, then adds the DST savings when the instant is in
     * daylight time and stays so after that extra step.
     */
    public static Date getLocalOf(Date utcDate, TimeZone tz) {
        if (tz.getRawOffset() == 0 && ! tz.useDaylightTime()) { return utcDate; }
        Date localDate = new Date(utcDate.getTime() + tz.getRawOffset());
        if (tz.inDaylightTime(localDate)) {
            Date dstDate = new Date(localDate.getTime() + tz.getDSTSavings());
            // Check to make sure we have not crossed back into standard time
            if (tz.inDaylightTime(dstDate)) { localDate = dstDate; }
        }
        return localDate;
    }

    /**
     * Arrays.asList gives a fixed-size list view over the IDs.
     */
    public static List<String> getTimeZoneIds() { return Arrays.asList(TimeZone.getAvailableIDs()); }
}
