package com.evbevex.fisheye.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Short forms of large numbers: counts in steps of 1000 ("950", "12.3k", "4.5M") and sizes in steps
 * of 1024 with a unit letter ("512", "64K", "2G").
 */
public final class LargeNumberFormatter
{
    private static final String[] COUNT_SUFFIXES = {"", "k", "M", "G", "T"};
    private static final String[] SIZE_SUFFIXES = {"", "K", "M", "G", "T"};

    private LargeNumberFormatter()
    {
    }

    public static String formatNumber(long number)
    {
        double value = number;
        int step = 0;
        while (Math.abs(value) >= 1000 && step < COUNT_SUFFIXES.length - 1)
        {
            value /= 1000;
            step++;
        }
        if (step > 0 && step < COUNT_SUFFIXES.length - 1 && Math.round(Math.abs(value) * 10) >= 10000)
        {
            value /= 1000;
            step++;
        }
        return (step == 0 ? Long.toString(number) : new DecimalFormat("0.#").format(value)) + COUNT_SUFFIXES[step];
    }

    /**
     * @param format how the scaled value is written
     */
    public static String formatValue(NumberFormat format, long value)
    {
        double scaled = value;
        int step = 0;
        while (Math.abs(scaled) >= 1024 && step < SIZE_SUFFIXES.length - 1)
        {
            scaled /= 1024;
            step++;
        }
        return format.format(scaled) + SIZE_SUFFIXES[step];
    }
}
