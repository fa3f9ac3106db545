/*
 * Highlights the matched words in the file content of one content-search hit, given the searcher,
 * the hit's document number and the query when it is built.
 */
package com.atlassian.fecru.search.content;

import com.atlassian.fecru.search.common.lucene.FieldHighlighter;
import com.atlassian.fecru.search.index.model.ContentDocInfo;

import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;

/**
 * Highlights the matches in the file content of a content-search hit.
 */
public class ContentHighlighter extends FieldHighlighter {

    public ContentHighlighter(MultiSearcher multiSearcher, int docId, Query query) {
        super(multiSearcher, docId, query);
    }

    /**
     * Reads only the content field of the hit given to the constructor; package-private, so only
     * code in this package calls it.
     */
    String highlightContent() {
        return highlight(ContentDocInfo.FLD_CONTENT);
    }
}
