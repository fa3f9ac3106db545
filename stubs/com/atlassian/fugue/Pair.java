// Stand-in for the vendor's functional library (com.atlassian.fugue): two values held together.
package com.atlassian.fugue;

public final class Pair<A, B>
{
    private final A left;
    private final B right;

    public static <A, B> Pair<A, B> pair(A left, B right)
    {
        return new Pair<A, B>(left, right);
    }

    /**
     * Null parts are stored as given, whereas the library's Pair rejects them with
     * NullPointerException.
     */
    public Pair(A left, B right)
    {
        this.left = left;
        this.right = right;
    }

    public A left()
    {
        return left;
    }

    public B right()
    {
        return right;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Pair))
        {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return (left == null ? other.left == null : left.equals(other.left))
                && (right == null ? other.right == null : right.equals(other.right));
    }

    @Override
    public int hashCode()
    {
        return 31 * (left == null ? 0 : left.hashCode()) + (right == null ? 0 : right.hashCode());
    }

    @Override
    public String toString()
    {
        return "(" + left + ", " + right + ")";
    }
}
