/*
 * Counts every document passed to collect(), without reading scores or keeping document ids, so a
 * count-only search can skip ranking.
 */
package com.atlassian.fecru.search.common.lucene;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

/**
 * Collector implementation which simply counts the total number of hits.
 */
public final class CountingCollector extends Collector {
    private int totalHits = 0;

    /**
     * Ordering does not affect a plain count, so Lucene may deliver documents in any order.
     */
    public boolean acceptsDocsOutOfOrder() {
        return true;
    }

    public void collect(int doc) throws IOException {
        totalHits++;
    }

    public void setScorer(Scorer scorer) throws IOException {
        // not needed
    }

    public void setNextReader(IndexReader reader, int docBase) throws IOException {
        // not needed.
    }

    public int getTotalHits() {
        return totalHits;
    }
}
