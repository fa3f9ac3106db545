/*
 * An immutable pair of ints compared by value: two pairs are equal only when both their first and
 * second values match, and hashCode combines them, so pairs can serve as hash keys.
 */
package com.evbevex.fisheye.util;

/**
 * Two ints held together.
 */
public class IntPair
{
    private final int first;
    private final int second;

    public IntPair(int first, int second)
    {
        this.first = first;
        this.second = second;
    }

    public int getFirst()
    {
        return first;
    }

    public int getSecond()
    {
        return second;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof IntPair && ((IntPair) o).first == first && ((IntPair) o).second == second;
    }

    @Override
    public int hashCode()
    {
        // For (1, 2) this gives 31 * 1 + 2 = 33; (0, 33) also hashes to 33 yet stays unequal.
        return 31 * first + second;
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ")";
    }
}
