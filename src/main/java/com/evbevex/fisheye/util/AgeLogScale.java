package com.evbevex.fisheye.util;

/**
 * A logarithmic scale over a range of dates, finer towards the newest date, so that recent changes
 * are told apart better than old ones (e.g. for colouring by age).
 */
public class AgeLogScale
{
    private final long minDate;
    private final long maxDate;
    private final double logSpan;

    public AgeLogScale(long minDate, long maxDate)
    {
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.logSpan = Math.log(1 + Math.max(0, maxDate - minDate));
    }

    /**
     * @return the date where step index of steps ends: step 0 starts at the oldest date, the last
     *         step ends at the newest, and steps get shorter towards the newest date
     */
    public long dateOfIndex(int index, int steps)
    {
        double fraction = 1 - (double) index / steps;
        double age = Math.exp(logSpan * fraction) - 1;
        return maxDate - Math.round(age);
    }

    /**
     * @return the position of the date in [low, high): low for the oldest date, near high for the
     *         newest
     */
    public int indexOfDate(long date, int low, int high)
    {
        if (logSpan == 0)
        {
            return (low + high) / 2;
        }
        long age = Math.max(0, Math.min(maxDate - minDate, maxDate - date));
        double fraction = 1 - Math.log(1 + age) / logSpan;
        int index = low + (int) (fraction * (high - low));
        return Math.min(high - 1, Math.max(low, index));
    }
}
