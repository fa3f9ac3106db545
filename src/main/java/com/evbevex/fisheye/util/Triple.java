/*
 * Holds three values; equals compares all three null-safely through StringUtil.equal, and hashCode
 * combines the same three, with a null adding 0, so equal triples always hash alike.
 */
package com.evbevex.fisheye.util;

/**
 * Three values held together; equal when all three are equal, so triples serve as map keys.
 */
public class Triple<A, B, C>
{
    private final A first;
    private final B second;
    private final C third;

    public Triple(A first, B second, C third)
    {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Comparing exact classes rather than using instanceof keeps equals symmetric when a
        // subclass instance meets a plain Triple.
        if (o == null || o.getClass() != getClass())
        {
            return false;
        }
        Triple<?, ?, ?> other = (Triple<?, ?, ?>) o;
        return StringUtil.equal(first, other.first) && StringUtil.equal(second, other.second)
                && StringUtil.equal(third, other.third);
    }

    @Override
    public int hashCode()
    {
        // Each step multiplies by 31 and adds the next hash, e.g. (1, 2, 3) gives 31 * (31 * 1 +
        // 2) + 3 = 1026.
        int h = first == null ? 0 : first.hashCode();
        h = 31 * h + (second == null ? 0 : second.hashCode());
        return 31 * h + (third == null ? 0 : third.hashCode());
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
