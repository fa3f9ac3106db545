package com.evbevex.fisheye.util;

import com.evbevex.fisheye.logging.Logs;

/**
 * Converts configured interval text (see {@link Interval}) to milliseconds, with fallbacks.
 */
public final class IntervalUtils
{
    /** The text that switches a periodic activity off. */
    public static final String NEVER = "never";

    private IntervalUtils()
    {
    }

    /**
     * @return the interval in milliseconds; the default for null, blank or invalid text (invalid text
     *         is logged)
     */
    public static long convertStringToLong(String interval, long defaultMillis)
    {
        if (interval == null || interval.trim().length() == 0)
        {
            return defaultMillis;
        }
        try
        {
            return new Interval(interval).getValueInMillis();
        }
        catch (NumberFormatException e)
        {
            Logs.APP_LOG.warn("Invalid interval \"" + interval + "\", using " + defaultMillis + " ms");
            return defaultMillis;
        }
    }

    /**
     * As {@link #convertStringToLong}, and "never" gives 0 (switched off).
     */
    public static long convertStringToLongOrNever(String interval, long defaultMillis)
    {
        if (interval != null && NEVER.equalsIgnoreCase(interval.trim()))
        {
            return 0L;
        }
        return convertStringToLong(interval, defaultMillis);
    }

    /**
     * @param name what the interval is for, used in the warning about invalid text
     * @return the interval in milliseconds as decimal text; the default interval's when the text is
     *         null, blank or invalid
     */
    public static String toMsStringWithDefault(String name, String interval, String defaultInterval)
    {
        long defaultMillis = new Interval(defaultInterval).getValueInMillis();
        if (interval == null || interval.trim().length() == 0)
        {
            return String.valueOf(defaultMillis);
        }
        try
        {
            return String.valueOf(new Interval(interval).getValueInMillis());
        }
        catch (NumberFormatException e)
        {
            Logs.APP_LOG.warn("Invalid " + name + " \"" + interval + "\", using " + defaultInterval);
            return String.valueOf(defaultMillis);
        }
    }
}
