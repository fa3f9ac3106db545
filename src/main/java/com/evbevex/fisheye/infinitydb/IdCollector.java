package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.google.common.base.Predicate;

/**
 * Visits the strings of a unique string table and collects the ids of those
 * the predicate accepts.
 */
public class IdCollector implements UniqueStringTable.Visitor {
    private final Predicate<CharSequence> predicate;
    private final SortedIntSet results = new SegmentedIntSet();

    public IdCollector(Predicate<CharSequence> predicate) {
        this.predicate = predicate;
    }

    public boolean visit(long id, CharSequence str) {
        if (predicate.apply(str))
            results.set((int) id);
        return true;
    }

    /**
     * The ids of the accepted strings.
     */
    public SortedIntSet results() {
        return results;
    }
}
