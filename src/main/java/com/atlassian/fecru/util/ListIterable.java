package com.atlassian.fecru.util;

import java.util.Collections;
import java.util.ListIterator;

/**
 * An Iterable whose iterators can walk both ways, from the start or from the end.
 */
public interface ListIterable<T> extends Iterable<T> {

    ListIterator<T> iterator();

    ListIterator<T> iteratorFromEnd();

    Utils UTILS = new Utils();

    class Utils {
        public <T> ListIterable<T> emptyListIterable() {
            return new ListIterable<T>() {
                public ListIterator<T> iterator() {
                    return Collections.<T>emptyList().listIterator();
                }

                public ListIterator<T> iteratorFromEnd() {
                    return Collections.<T>emptyList().listIterator();
                }
            };
        }
    }
}
