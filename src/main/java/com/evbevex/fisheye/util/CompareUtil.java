package com.evbevex.fisheye.util;

/**
 * Three-way comparisons for comparators: negative, zero or positive as a is below, equal to or above
 * b. Null objects sort before all others.
 */
public final class CompareUtil
{
    private CompareUtil()
    {
    }

    public static int compare(long a, long b)
    {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    public static int compare(int a, int b)
    {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    public static <T extends Comparable<? super T>> int compare(T a, T b)
    {
        if (a == null)
        {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    public static int compareTo(long a, long b)
    {
        return compare(a, b);
    }

    public static int compareTo(int a, int b)
    {
        return compare(a, b);
    }

    public static <T extends Comparable<? super T>> int compareTo(T a, T b)
    {
        return compare(a, b);
    }
}
