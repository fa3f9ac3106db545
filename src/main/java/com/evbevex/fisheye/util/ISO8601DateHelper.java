package com.evbevex.fisheye.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 dates: formatting (in UTC, e.g. "2014-08-06T13:05:09.000Z"), parsing and working-day
 * arithmetic.
 */
public final class ISO8601DateHelper
{
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /** date, optional time (minutes, seconds, fraction) and optional zone ("Z", "+hh:mm", "+hhmm"). */
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    private ISO8601DateHelper()
    {
    }

    /**
     * A text that is not an ISO 8601 date.
     */
    public static class InvalidDateException extends Exception
    {
        public InvalidDateException(String message)
        {
            super(message);
        }
    }

    /**
     * @return the date in UTC, or null for null
     */
    public static String toIsoDate(Date date)
    {
        if (date == null)
        {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(UTC);
        return format.format(date);
    }

    public static String toIsoDate(long millis)
    {
        return toIsoDate(new Date(millis));
    }

    /**
     * Parses a date; a text without a zone is taken as UTC.
     */
    public static Date parseAsUTC(String text) throws InvalidDateException
    {
        return parseAsTimeZone(text, UTC);
    }

    /**
     * Parses a date such as "2014-08-06", "2014-08-06T13:05", "2014-08-06T13:05:09.123+02:00"; a text
     * without a zone is taken in the given time zone.
     */
    public static Date parseAsTimeZone(String text, TimeZone timeZone) throws InvalidDateException
    {
        Matcher m = text == null ? null : ISO.matcher(text.trim());
        if (m == null || !m.matches())
        {
            throw new InvalidDateException("Not an ISO 8601 date: " + text);
        }
        TimeZone zone = timeZone;
        String z = m.group(8);
        if (z != null)
        {
            zone = z.equals("Z") ? UTC : TimeZone.getTimeZone("GMT" + (z.length() == 5 ? z.substring(0, 3) + ":" + z.substring(3) : z));
        }
        Calendar cal = Calendar.getInstance(zone);
        cal.setLenient(false);
        cal.clear();
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        if (m.group(7) != null)
        {
            String fraction = (m.group(7) + "00").substring(0, 3);
            cal.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
        }
        try
        {
            return cal.getTime();
        }
        catch (IllegalArgumentException e)
        {
            throw new InvalidDateException("Not a valid date: " + text);
        }
    }

    /**
     * Moves a date by whole working days (Monday to Friday) in the given time zone, keeping the time
     * of day; negative days move back. From a weekend day, the first step lands on the nearest
     * working day in that direction.
     */
    public static Date addWorkingDays(Date date, int days, TimeZone timeZone)
    {
        Calendar cal = Calendar.getInstance(timeZone);
        cal.setTime(date);
        int step = days < 0 ? -1 : 1;
        for (int left = Math.abs(days); left > 0;)
        {
            cal.add(Calendar.DAY_OF_MONTH, step);
            int dow = cal.get(Calendar.DAY_OF_WEEK);
            if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY)
            {
                left--;
            }
        }
        return cal.getTime();
    }
}
