package com.evbevex.fisheye.util;

import java.io.Serializable;

/**
 * Two values held together; equal when both values are equal, so pairs serve as map keys.
 */
public class Pair<A, B> implements Serializable
{
    private final A first;
    private final B second;

    public static <A, B> Pair<A, B> newInstance(A first, B second)
    {
        return new Pair<A, B>(first, second);
    }

    public Pair(A first, B second)
    {
        this.first = first;
        this.second = second;
    }

    public A getFirst()
    {
        return first;
    }

    public B getSecond()
    {
        return second;
    }

    /**
     * @return whether both values are null (a pair standing for "none")
     */
    public boolean isNull()
    {
        return first == null && second == null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || o.getClass() != getClass())
        {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return StringUtil.equal(first, other.first) && StringUtil.equal(second, other.second);
    }

    @Override
    public int hashCode()
    {
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ")";
    }
}
