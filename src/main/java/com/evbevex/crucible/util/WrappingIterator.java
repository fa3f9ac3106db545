package com.evbevex.crucible.util;

import java.util.Iterator;

/**
 * Iterates the wrapped form of each element of another iterator, wrapping each as it is reached.
 */
public class WrappingIterator<F, T> implements Iterator<T> {
    private final Iterator<F> iterator;
    private final Wrapper<F, T> wrapper;

    public WrappingIterator(Iterator<F> iterator, Wrapper<F, T> wrapper) {
        this.iterator = iterator;
        this.wrapper = wrapper;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public T next() {
        return wrapper.wrap(iterator.next());
    }

    public void remove() {
        iterator.remove();
    }
}
