package com.atlassian.fecru.search.index.service;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

/**
 * A collector that ignores scores and takes documents in any order. Subclasses implement
 * collect; the document numbers are relative to {@link #currentReader}.
 */
public abstract class NonScoringCollector extends Collector {
    /** the segment reader the current document numbers belong to */
    protected IndexReader currentReader;
    /** the number of the segment's first document in the whole index */
    protected int docBase;

    public void setScorer(Scorer scorer) {
    }

    public void setNextReader(IndexReader reader, int docBase) {
        this.currentReader = reader;
        this.docBase = docBase;
    }

    public boolean acceptsDocsOutOfOrder() {
        return true;
    }
}
