package com.atlassian.fecru.search.diffs;

import com.atlassian.fecru.search.common.lucene.FieldHighlighter;
import com.atlassian.fecru.search.index.model.DiffDocInfo;

import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;

/**
 * Highlights the matches in the added and removed lines of a diff-search hit.
 */
public class DiffFieldHighlighter extends FieldHighlighter {

    public DiffFieldHighlighter(MultiSearcher multiSearcher, int docId, Query query) {
        super(multiSearcher, docId, query);
    }

    String highlightAdded() {
        return highlight(DiffDocInfo.FLD_ADDED);
    }

    String highlightRemoved() {
        return highlight(DiffDocInfo.FLD_REMOVED);
    }
}
