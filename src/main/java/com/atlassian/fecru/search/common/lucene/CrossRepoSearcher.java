/*
 * Base for quick searchers that query a cross-repository Lucene index. getSearcher opens a
 * PayloadIndexSearcher on a reader from that index and attaches a CrossRepoSearcherState holding
 * the scope's repositories to include and every other configured repository to exclude. The final
 * generateQuery reads that state back from the searcher and passes it to the subclass's
 * generateQuery. A searcher must come from getSearcher before generateQuery is used with it, and
 * cleanup must close it so the reader is released.
 */
package com.atlassian.fecru.search.common.lucene;

import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.searcher.PayloadIndexSearcher;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Query;

/**
 * A quick searcher over one of the cross-repository indexes. The searcher carries a
 * {@link CrossRepoSearcherState} with the repositories of the scope (to search) and all other
 * repositories (to leave out), so that the query can be limited either way.
 */
public abstract class CrossRepoSearcher<T extends SearchResult> extends FishEyeQuickSearcher<T, PayloadIndexSearcher<CrossRepoSearcherState>> {
    /**
     * Attribute key shared by getSearcher, which stores the state, and getSearcherState, which
     * reads it.
     */
    private static final String ATTR_STATE = "searcher-state";

    private final RepositoryManager repositoryManager;
    private final CrossRepLuceneIndex crossRepLuceneIndex;

    protected CrossRepoSearcher(SearchType type, CrossRepLuceneIndexes index, RepositoryManager repositoryManager,
                                CrossRepLuceneIndex crossRepLuceneIndex) {
        super(type, index);
        this.repositoryManager = repositoryManager;
        this.crossRepLuceneIndex = crossRepLuceneIndex;
    }

    protected abstract Query generateQuery(String query, PayloadIndexSearcher<CrossRepoSearcherState> searcher,
                                           SearchScope scope, CrossRepoSearcherState state) throws IOException;

    protected final Query generateQuery(String query, PayloadIndexSearcher<CrossRepoSearcherState> searcher, SearchScope scope) {
        try {
            // An IOException from the subclass is logged at info level and turned into a null
            // query instead of being thrown.
            return generateQuery(query, searcher, scope, getSearcherState(searcher));
        } catch (IOException e) {
            Logs.APP_LOG.info("Could not create query for " + query + " " + e.getMessage(), e);
            return null;
        }
    }

    protected CrossRepoSearcherState getSearcherState(PayloadIndexSearcher<CrossRepoSearcherState> searcher) {
        return searcher.getAttribute(ATTR_STATE);
    }

    protected PayloadIndexSearcher<CrossRepoSearcherState> getSearcher(SearchScope scope) throws IOException {
        // Keyed by name so the exclusion check below is a map lookup.
        Map<String, RepositoryHandle> include = new LinkedHashMap<String, RepositoryHandle>();
        for (RepositoryHandle handle : scope.getRepositories()) {
            include.put(handle.getName(), handle);
        }
        // For configured repositories A, B and C and a scope of A only, include holds A and
        // exclude holds B and C.
        List<String> exclude = new ArrayList<String>();
        for (RepositoryHandle handle : repositoryManager.getHandles()) {
            if (!include.containsKey(handle.getName())) {
                exclude.add(handle.getName());
            }
        }
        // The reader taken here is released only by the close override below, which calls decRef.
        final IndexReader reader = crossRepLuceneIndex.getConnection().leakIndexReader((CrossRepLuceneIndexes) index);
        PayloadIndexSearcher<CrossRepoSearcherState> searcher = new PayloadIndexSearcher<CrossRepoSearcherState>(reader) {
            public void close() throws IOException {
                // drops the reference taken by leakIndexReader
                reader.decRef();
            }
        };
        // Putting the state on the searcher lets the final generateQuery find it with no extra
        // parameters.
        searcher.addAttribute(ATTR_STATE, new CrossRepoSearcherState(include, exclude));
        return searcher;
    }

    protected void cleanup(@Nullable PayloadIndexSearcher<CrossRepoSearcherState> searcher) {
        // Accepts null so it can also run when no searcher was obtained.
        if (searcher != null) {
            try {
                searcher.close();
            } catch (IOException e) {
                // Errors on close are logged rather than thrown.
                Logs.APP_LOG.warn("Error closing cross-repository searcher: " + e, e);
            }
        }
    }
}
