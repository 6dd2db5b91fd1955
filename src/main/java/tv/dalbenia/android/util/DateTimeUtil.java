/*
 * Static helpers that turn millisecond timestamps, Date values and android.text.format.Time values
 * into display strings and whole-day offsets. Each formatter builds a new SimpleDateFormat from a
 * string resource, so output follows the device's default locale and time zone. Long and Date
 * overloads all lead to one Date-based formatter. The day-name helpers convert to Time, ask
 * getOffsetFromTodayInDays for the day distance from now, and pick a today, yesterday or tomorrow
 * resource or a weekday name. getRelativeDate joins a time suffix to a relative day label or a
 * formatted date.
 */
package tv.dalbenia.android.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import tv.dalbenia.android.R;

public class DateTimeUtil {

    public static final String timeZoneXml = "Europe/Prague";

    /**
     * Read once when the class loads, so a later change of the default time zone does not show
     * here.
     */
    public static final String localTimeZone = TimeZone.getDefault().getID();

    /**
     * Computed in int arithmetic: 1000*60*60*24 = 86,400,000, which fits in an int, so it cannot
     * overflow before widening to long.
     */
    public static final long MILI_SECONDS_PER_DAY = 1000 * 60 * 60 * 24;

    /**
     * Unboxing the Long throws NullPointerException on null; formatting is done by the Date
     * overload.
     */
    @SuppressWarnings("deprecation")
    public static String toDateWithoutYear(Context context, Long timestamp) {
        Date jDate = new Date(timestamp);
        return toDateWithoutYear(context, jDate);
    }

    /**
     * A new SimpleDateFormat per call means no formatter instance is shared, since
     * SimpleDateFormat is not thread-safe.
     */
    public static String toDateWithoutYear(Context context, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(context.getResources()
                .getString(R.string.date_format_short_no_time));
        return sdf.format(date);
    }

    @SuppressWarnings("deprecation")
    public static String toDate(Context context, Long timestamp) {
        Date date = new Date(timestamp);
        return toDate(context, date);
    }

    public static String toDate(Context context, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(context.getResources()
                .getString(R.string.date_format_no_time));
        return sdf.format(date);
    }

    public static String formatTime(Context context, Long timestamp) {
        Date date = new Date(timestamp);
        return formatTime(context, date);
    }

    @SuppressWarnings("deprecation")
    public static String formatTime(Context context, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(context.getResources()
                .getString(R.string.date_format_time));

        return sdf.format(date);
    }

    /**
     * DateUtils.formatElapsedTime gives MM:SS under an hour and H:MM:SS from an hour on, so "0:"
     * keeps the hour field: 125 gives 0:02:05 and 3700 gives 1:01:40.
     */
    public static String formatElapsedTimeIncludingHour(long elapsedSeconds) {
        return (elapsedSeconds < 3600 ? "0:" : "")
                + DateUtils.formatElapsedTime(elapsedSeconds);
    }

    /**
     * The four checks cover every int: 0, -1 and 1 map to the today, yesterday and tomorrow
     * resources, and any other offset becomes the weekday name of time.
     */
    public static String getDayInWeekName(Context context, int offsetFromToday,
            Date time, boolean shortForm) {
        String weekDayName = "";

        if (offsetFromToday == 0) {
            weekDayName = context.getString(R.string.day_today);

        }
        if (offsetFromToday == -1) {
            weekDayName = context.getString(R.string.day_yesterday);
        }
        if (offsetFromToday == 1) {
            weekDayName = context.getString(R.string.day_tomorrow);
        }
        if (offsetFromToday > 1 || offsetFromToday < -1) {
            if (shortForm) {
                // "EE" is the abbreviated weekday name and "EEEE" the full one, both in the
                // default locale.
                weekDayName = new SimpleDateFormat("EE").format(time);
            } else {
                weekDayName = new SimpleDateFormat("EEEE").format(time);
            }
        }
        return weekDayName;
    }

    /**
     * Goes through Time in the default time zone so the offset comes from calendar days rather
     * than raw milliseconds.
     */
    public static String getDayInWeekName(Context context, Date date) {
        Time aDate = new Time();
        aDate.set(date.getTime());
        return getDayInWeekName(context, aDate);
    }

    public static String getDayInWeekShortName(Context context, Date date) {
        Time aDate = new Time();
        aDate.set(date.getTime());
        return getDayInWeekShortName(context, aDate);
    }

    /**
     * toMillis(true) works out daylight saving itself rather than trusting the isDst field.
     */
    @SuppressWarnings("deprecation")
    public static String getDayInWeekName(Context context, Time date) {
        return getDayInWeekName(context, getOffsetFromTodayInDays(date),
                new Date(date.toMillis(true)), false);
    }

    @SuppressWarnings("deprecation")
    public static String getDayInWeekShortName(Context context, Time date) {
        return getDayInWeekName(context, getOffsetFromTodayInDays(date),
                new Date(date.toMillis(true)), true);
    }

    /**
     * Positive when date lies after today and negative when before, so a date tomorrow gives 1.
     */
    public static int getOffsetFromTodayInDays(Time date) {
        Time aDate = new Time();
        aDate.setToNow();

        return getOffsetBetweenTwoDates(aDate, date);
    }

    public static int getOffsetFromTodayInDays(long timestamp) {
        Time date = new Time();
        date.set(timestamp);
        return getOffsetFromTodayInDays(date);
    }

    /**
     * Copies both arguments so the caller's Time objects stay unchanged, then measures midnight to
     * midnight.
     */
    public static int getOffsetBetweenTwoDates(Time dateStart, Time dateEnd) {
        Time lDate = new Time(dateEnd);
        lDate.hour = 0;
        lDate.minute = 0;
        lDate.second = 0;
        Time aDate = new Time(dateStart);
        aDate.hour = 0;
        aDate.minute = 0;
        aDate.second = 0;

        // toMillis(false) uses each copy's isDst, so across a daylight saving change the gap can
        // be one hour off a whole number of days.
        long difference = lDate.toMillis(false) - aDate.toMillis(false);

        // round to the nearest whole day (absorbs DST shifts)
        if (difference >= 0) {
            difference = difference + MILI_SECONDS_PER_DAY / 2;
        } else {
            difference = difference - MILI_SECONDS_PER_DAY / 2;
        }

        // Division truncates toward zero, so adding or subtracting half a day rounds instead.
        // Three days less a DST hour is 255,600,000; adding 43,200,000 gives 298,800,000, which
        // divides to 3. The negative case gives -3 the same way.
        return (int) (difference / MILI_SECONDS_PER_DAY);
    }

    /**
     * Compares only the day of the year. A date from the day before still counts while the current
     * hour is below epgEndHour; with 6, yesterday matches until 05:59.
     */
    public static boolean isToday(Time date, int epgEndHour) {
        Time currentDate = new Time();
        currentDate.setToNow();

        return date.yearDay == currentDate.yearDay
                || (date.yearDay + 1 == currentDate.yearDay && currentDate.hour < epgEndHour);
    }

    /**
     * timeFromSubscription is a count of minutes as text; "90" gives now minus 5,400,000 ms.
     * Non-numeric text makes Long.valueOf throw NumberFormatException.
     */
    public static String convertPassedTimetoDate(Context mContext,
            String timeFromSubscription) {

        Long dateInMilis = System.currentTimeMillis()
                - Long.valueOf(timeFromSubscription) * 60 * 1000;
        return convertTimetoDate(mContext, dateInMilis, false);
    }

    /**
     * noTime picks the date-only pattern; otherwise the full date_format resource is used.
     */
    public static String convertTimetoDate(Context mContext, Long dateInMilis,
            boolean noTime) {
        String dateString;

        SimpleDateFormat dateFormat;

        if (noTime) {
            dateFormat = new SimpleDateFormat(mContext.getResources()
                    .getString(R.string.date_format_no_time));
        } else {
            dateFormat = new SimpleDateFormat(mContext.getResources()
                    .getString(R.string.date_format));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateInMilis);

        dateString = dateFormat.format(calendar.getTime());

        return dateString;
    }

    public static String getRelativeDate(Context context, long timeInMillis) {
        return getRelativeDate(context, timeInMillis, true, true, false);
    }

    public static String getRelativeLongDate(Context context, long timeInMillis) {
        return getRelativeDate(context, timeInMillis, false, false, false);
    }

    /**
     * A timestamp within ten minutes either side of now gives the now string when nowEnabled.
     * Otherwise timeEnabled builds a ", time" suffix, and shortFormat selects the short patterns.
     * A label for today, yesterday or tomorrow is put before the suffix; any other day gets only
     * the swapped formatter's output.
     */
    public static String getRelativeDate(Context context, long timeInMillis,
            boolean timeEnabled, boolean shortFormat, boolean nowEnabled) {
        SimpleDateFormat formatter = new SimpleDateFormat(context
                .getResources().getString(R.string.date_format_time));
        String dateString = "";
        Long diff = timeInMillis - System.currentTimeMillis();
        if (nowEnabled && (Math.abs(diff) < 10 * 60 * 1000)) {
            dateString = context.getResources().getString(R.string.tv_now);
        } else {
            if (shortFormat) {
                if (timeEnabled) {
                    // The time pattern is used once for the suffix, then formatter is swapped for
                    // the date pattern needed when no day label applies.
                    dateString = ", " + formatter.format(new Date(timeInMillis));
                    formatter = new SimpleDateFormat(context.getResources()
                            .getString(R.string.date_format_short));
                } else {
                    dateString = "";
                    formatter = new SimpleDateFormat(context.getResources()
                            .getString(R.string.date_format_short_no_time));
                }
            } else {
                if (timeEnabled) {
                    dateString = ", " + formatter.format(new Date(timeInMillis));
                    formatter = new SimpleDateFormat(context.getResources()
                            .getString(R.string.date_format));
                } else {
                    dateString = "";
                    formatter = new SimpleDateFormat(context.getResources()
                            .getString(R.string.date_format_no_time));
                }
            }

            // diff < 0 confines the yesterday check to past times. The tomorrow check is reached
            // only for present or future times.
            if (DateUtils.isToday(timeInMillis)) {
                dateString = context.getResources().getString(R.string.day_today) + dateString;
            } else if (diff < 0 && DateUtils.isToday(timeInMillis + MILI_SECONDS_PER_DAY)) {
                dateString = context.getResources().getString(R.string.day_yesterday) + dateString;
            } else if (diff < 0) {
                dateString= formatter.format(new Date(timeInMillis));
            } else if (DateUtils.isToday(timeInMillis - MILI_SECONDS_PER_DAY)) {
                dateString = context.getResources().getString(R.string.day_tomorrow) + dateString;
            } else {
                dateString= formatter.format(new Date(timeInMillis));
            }
        }
        return dateString;
    }

    /**
     * Returns 22:00:00 of the previous day. On the 1st, monthDay becomes 0, and normalize(true)
     * rolls it back to the last day of the previous month.
     */
    public static Time getEPGTimeToday() {
        Time time = new Time();
        time.setToNow();
        time.monthDay--;
        time.allDay = false;
        time.hour = 22;
        time.minute = 0;
        time.second = 0;
        time.normalize(true);
        return time;
    }

}
