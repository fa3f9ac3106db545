package com.evbevex.fisheye.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * A list kept in the order of a comparator: add puts each element after the elements that sort
 * before or equal to it. Removal works as in any list; inserting at an index is not supported.
 */
public class SortedList<E> extends ArrayList<E>
{
    private final Comparator<? super E> comparator;

    public SortedList(Comparator<? super E> comparator)
    {
        this.comparator = comparator;
    }

    public SortedList(Collection<? extends E> elements, Comparator<? super E> comparator)
    {
        this(comparator);
        addAll(elements);
    }

    @Override
    public boolean add(E element)
    {
        int low = 0;
        int high = size();
        while (low < high)
        {
            int mid = (low + high) >>> 1;
            if (comparator.compare(get(mid), element) <= 0)
            {
                low = mid + 1;
            }
            else
            {
                high = mid;
            }
        }
        super.add(low, element);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> elements)
    {
        for (E e : elements)
        {
            add(e);
        }
        return !elements.isEmpty();
    }

    @Override
    public void add(int index, E element)
    {
        throw new UnsupportedOperationException("SortedList decides the position itself");
    }

    @Override
    public E set(int index, E element)
    {
        throw new UnsupportedOperationException("SortedList decides the position itself");
    }

    /**
     * @throws NoSuchElementException when empty
     */
    public E getLast()
    {
        if (isEmpty())
        {
            throw new NoSuchElementException();
        }
        return get(size() - 1);
    }
}
