// Stand-in for the vendor's functional library (com.atlassian.fugue): Option-returning lookups over
// iterables.
package com.atlassian.fugue;

import com.google.common.base.Predicate;

public final class Iterables
{
    private Iterables()
    {
    }

    /**
     * @return the first element the predicate accepts, or none
     */
    public static <T> Option<T> findFirst(Iterable<? extends T> elements, Predicate<? super T> predicate)
    {
        for (T t : elements)
        {
            if (predicate.apply(t))
            {
                return Option.option(t);
            }
        }
        return Option.none();
    }
}
