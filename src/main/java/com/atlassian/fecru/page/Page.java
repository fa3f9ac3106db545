package com.atlassian.fecru.page;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One page of values, and whether any come after it.
 */
public class Page<T> {
    private final List<T> values;
    private final boolean lastPage;

    private Page(List<T> values, boolean lastPage) {
        this.values = Collections.unmodifiableList(values);
        this.lastPage = lastPage;
    }

    public static <T> Page<T> empty() {
        return new Page<T>(new ArrayList<T>(), true);
    }

    public List<T> getValues() {
        return values;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    /**
     * The same page with each value mapped through the function.
     */
    public <R> Page<R> transform(Function<? super T, R> function) {
        List<R> mapped = new ArrayList<R>(values.size());
        for (T value : values) {
            mapped.add(function.apply(value));
        }
        return new Page<R>(mapped, lastPage);
    }

    public static class Builder {
        /**
         * Takes the requested page out of all the data.
         */
        public static <T> Page<T> buildFromAllDataIterable(Iterable<T> all, PageRequest request) {
            List<T> values = new ArrayList<T>();
            Iterator<T> it = all.iterator();
            for (int i = 0; i < request.getStart() && it.hasNext(); i++) {
                it.next();
            }
            while (values.size() < request.getLimit() && it.hasNext()) {
                values.add(it.next());
            }
            return new Page<T>(values, !it.hasNext());
        }

        /**
         * Takes a page from data fetched from the request's start with one more value than its
         * limit: that extra value, if there, only says that the page is not the last.
         */
        public static <T> Page<T> buildFromLimitPlusOneCollection(Collection<T> limitPlusOne, PageRequest request) {
            List<T> values = new ArrayList<T>(limitPlusOne);
            boolean last = values.size() <= request.getLimit();
            if (!last) {
                values = values.subList(0, request.getLimit());
            }
            return new Page<T>(new ArrayList<T>(values), last);
        }
    }
}
