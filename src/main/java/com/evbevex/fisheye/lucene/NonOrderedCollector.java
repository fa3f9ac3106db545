package com.evbevex.fisheye.lucene;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

/**
 * Collects matching documents in any order and without scores, handing each one's top-level
 * document number to {@link #collectDocId}.
 */
public abstract class NonOrderedCollector extends Collector {
    private int docBase;

    public abstract void collectDocId(int docId);

    public void setScorer(Scorer scorer) {
    }

    public void collect(int doc) {
        collectDocId(docBase + doc);
    }

    public void setNextReader(IndexReader reader, int docBase) {
        this.docBase = docBase;
    }

    public boolean acceptsDocsOutOfOrder() {
        return true;
    }
}
