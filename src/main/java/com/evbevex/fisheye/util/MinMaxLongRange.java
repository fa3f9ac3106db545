package com.evbevex.fisheye.util;

/**
 * The smallest and largest of a set of long values (e.g. dates); empty until a value is added.
 */
public class MinMaxLongRange
{
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;

    public MinMaxLongRange()
    {
    }

    public MinMaxLongRange(long min, long max)
    {
        this.min = min;
        this.max = max;
    }

    /**
     * Widens the range to include the value.
     */
    public void add(long value)
    {
        min = Math.min(min, value);
        max = Math.max(max, value);
    }

    public boolean isEmpty()
    {
        return min > max;
    }

    /**
     * @return the smallest value (Long.MAX_VALUE when empty)
     */
    public long getMin()
    {
        return min;
    }

    /**
     * @return the largest value (Long.MIN_VALUE when empty)
     */
    public long getMax()
    {
        return max;
    }

    @Override
    public String toString()
    {
        return isEmpty() ? "[]" : "[" + min + ", " + max + "]";
    }
}
