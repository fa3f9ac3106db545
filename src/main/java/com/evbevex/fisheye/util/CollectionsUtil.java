package com.evbevex.fisheye.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Collection helpers.
 */
public final class CollectionsUtil
{
    private CollectionsUtil()
    {
    }

    /**
     * @return a new modifiable list of the elements, in the collection's iteration order
     */
    public static <T> List<T> asList(Collection<? extends T> elements)
    {
        return new ArrayList<T>(elements);
    }

    /**
     * @return a new modifiable set of the elements
     */
    public static <T> Set<T> asSet(T... elements)
    {
        return new HashSet<T>(Arrays.asList(elements));
    }

    /**
     * @return whether any of the iterators (null ones are skipped) has a next element
     */
    public static boolean anyHasNext(Iterator<?>... iterators)
    {
        for (Iterator<?> it : iterators)
        {
            if (it != null && it.hasNext())
            {
                return true;
            }
        }
        return false;
    }
}
