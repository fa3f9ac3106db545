package com.atlassian.fecru.search.common.lucene;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;

/**
 * Base class with a few utility methods useful when constructing queries.
 */
public abstract class LuceneSearcher {

    /**
     * Executes a Lucene query on the specified searcher and returns the top documents.
     *
     * @param searcher the searcher which will be performing the query.
     * @param query the query itself.
     * @param maxResults the maximum number of results which should be returned.
     * @param sort optional sort order.
     * @return a list of the top documents from the search results.
     * @throws java.io.IOException
     */
    protected TopDocs doSearch(final Searcher searcher, final Query query, final int maxResults,
                               @Nullable Sort sort) throws IOException {
        final TopDocs docs;
        // Both branches pass a null filter. Without a sort, hits come back in relevance order.
        if (sort == null) {
            docs = searcher.search(query, null, maxResults);
        } else {
            docs = searcher.search(query, null, maxResults, sort);
        }
        return docs;
    }
}
