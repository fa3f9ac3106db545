package com.evbevex.fisheye.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of time as configured in text: a whole number and a unit, e.g. "15 minutes", "15m",
 * "2 hours", "2h", "1 day", "1d", "30 secs", "500 ms". A number without a unit takes the default
 * unit (seconds unless given).
 */
public class Interval
{
    public static final int SECONDS = 0;
    public static final int MINUTES = 1;
    public static final int HOURS = 2;
    public static final int DAYS = 3;
    public static final int MILLISECONDS = 4;

    private static final long[] UNIT_MILLIS = {1000L, 60 * 1000L, 60 * 60 * 1000L, 24 * 60 * 60 * 1000L, 1L};
    private static final String[] UNIT_NAMES = {"second", "minute", "hour", "day", "millisecond"};
    private static final Pattern FORMAT = Pattern.compile("\\s*(\\d+)\\s*([a-zA-Z]*)\\s*");

    private final long value;
    private final int unit;

    /**
     * @throws NumberFormatException when the text is not an interval
     */
    public Interval(String text)
    {
        this(text, SECONDS);
    }

    /**
     * @param defaultUnit the unit of a number given without one (SECONDS, MINUTES, HOURS, ...)
     * @throws NumberFormatException when the text is not an interval
     */
    public Interval(String text, int defaultUnit)
    {
        if (text == null)
        {
            throw new NumberFormatException("No interval given");
        }
        Matcher m = FORMAT.matcher(text);
        if (!m.matches())
        {
            throw new NumberFormatException("Not an interval: " + text);
        }
        this.value = Long.parseLong(m.group(1));
        this.unit = m.group(2).length() == 0 ? checkUnit(defaultUnit) : parseUnit(m.group(2), text);
    }

    public Interval(long value, int unit)
    {
        this.value = value;
        this.unit = checkUnit(unit);
    }

    private static int checkUnit(int unit)
    {
        if (unit < 0 || unit >= UNIT_MILLIS.length)
        {
            throw new IllegalArgumentException("Unknown interval unit " + unit);
        }
        return unit;
    }

    private static int parseUnit(String unit, String text)
    {
        String u = unit.toLowerCase();
        if (u.equals("ms") || u.startsWith("milli"))
        {
            return MILLISECONDS;
        }
        if (u.equals("s") || u.startsWith("sec"))
        {
            return SECONDS;
        }
        if (u.equals("m") || u.startsWith("min"))
        {
            return MINUTES;
        }
        if (u.equals("h") || u.equals("hr") || u.equals("hrs") || u.startsWith("hour"))
        {
            return HOURS;
        }
        if (u.equals("d") || u.startsWith("day"))
        {
            return DAYS;
        }
        throw new NumberFormatException("Unknown unit in interval: " + text);
    }

    public long getValueInMillis()
    {
        return value * UNIT_MILLIS[unit];
    }

    /**
     * @return the normal text form, e.g. "1 minute", "15 minutes"
     */
    @Override
    public String toString()
    {
        return value + " " + UNIT_NAMES[unit] + (value == 1 ? "" : "s");
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Interval && ((Interval) o).getValueInMillis() == getValueInMillis();
    }

    @Override
    public int hashCode()
    {
        return (int) (getValueInMillis() ^ (getValueInMillis() >>> 32));
    }
}
