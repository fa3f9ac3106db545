package com.atlassian.fecru.search.common.lucene;

import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchResults;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;

import java.io.IOException;
import java.util.Collections;

import javax.annotation.Nullable;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;

/**
 * Base class for all Lucene searchers which use the FishEye {@link LuceneConnection} component. This allows for
 * certain assumptions to be made about the API used to configure and activate search indexes.
 *
 * @param <T> the type of {@code SearchResult} returned by this searcher.
 */
public abstract class FishEyeQuickSearcher<T extends SearchResult, S extends Searcher> extends LuceneSearcher {

    public static final String ATTR_REPO_NAME = "repository-name";

    protected final LuceneConnection.IndexConfig index;
    private final SearchType type;

    protected FishEyeQuickSearcher(SearchType type, LuceneConnection.IndexConfig index) {
        this.type = type;
        this.index = index;
    }

    public final SearchType getType() {
        return type;
    }

    public final LuceneConnection.IndexConfig getIndex() {
        return index;
    }

    /**
     *
     * @param query the user-defined query text
     * @param searcher the underlying lucene searcher
     * @param searchScope search scope
     * @return the Lucene query for the associated search terms.
     */
    protected abstract Query generateQuery(final String query, final S searcher, final SearchScope searchScope);

    /**
     * Transforms the results as returned from the searcher into the appropriate type of {@code SearchResult}
     * implementations. This involves fetching the appropriate documents for each of the items in the {@link TopDocs}
     * object and then building a {@link SearchResults} object.
     *
     * @param topDocs   the hits for the query as determined by the underlying {@code Searcher} object.
     * @param searchScope  search scope specifying the {@code RepositoryHandle} objects for the repositories being searched,
     *                  and the highlighting flag.
     * @param queryText the user defined text used to identify the {@code Query} object.
     * @param query     the actual Lucene query object for use in highlighting.
     * @return the search results as {@code T} objects.
     */
    protected abstract SearchResults<T> buildSearchResults(TopDocs topDocs, SearchScope searchScope,
                                                           final S searcher, String queryText, Query query);

    /**
     * Performs a search using the appropriate choice of {@code Query} and {@code Searcher} objects and returns the
     * results.
     *
     * @param userText  the user-defined query text
     * @param searchScope search scope
     * @return the search results, if successful. Otherwise, returns {@code null}.
     */
    public final SearchResults<T> search(final String userText, final SearchScope searchScope) {
        // A null repository list is a caller error. An empty list returns zero results without
        // opening a searcher.
        if (searchScope.getRepositories() == null) {
            throw new IllegalStateException("Repository Engines not configured. setRepositories must be set prior to performing a search.");
        }

        if (searchScope.getRepositories().isEmpty()) {
            return new SearchResults<T>(0, Collections.<T>emptyList(), getType());
        }

        // Starts as null so the finally block can still run when getSearcher throws, which is why
        // cleanup must accept null.
        S searcher = null;
        try {
            searcher = getSearcher(searchScope);
            final Query query = generateQuery(userText, searcher, searchScope);
            // Count-only searches keep no documents and return a total with no result list.
            if (searchScope.isCountOnly()) {
                final CountingCollector collector = new CountingCollector();
                searcher.search(query, null, collector);
                return new SearchResults<T>(collector.getTotalHits(), getType());
            } else {
                // Lucene ranks hits from the first up to the scope's end. buildSearchResults then
                // keeps only the ranks within the scope.
                final TopDocs docs = doSearch(searcher, query, getMaxResults(searchScope), getSort(searchScope));

                return buildSearchResults(docs, searchScope, searcher, userText, query);
            }
        } catch (IOException e) {
            Logs.APP_LOG.error("Can not open index searcher for indexes: " + index, e);
            // Callers must handle the null returned when the index can't be searched.
            return null;
        } finally {
            // Runs on every exit, including the early return for count-only searches and unchecked
            // exceptions.
            cleanup(searcher);

        }
    }

    protected Sort getSort(final SearchScope searchScope) {
        // Null selects Lucene's relevance order in doSearch.
        return null;
    }

    /**
     *
     * @return a Lucene Searcher object capable of searching the target index.
     */
    protected abstract S getSearcher(SearchScope searchScope) throws IOException;

    /**
     * Returns the maximum number of results which should be returned for the supplied parameters. By default, this
     * will be the same value as the {@code to} parameter defined in the {@link SearchScope} class. Subclasses may
     * override this method if they wish to place a hard limit on the number of results returned.
     *
     * @param searchScope search scope
     * @return the maximum number of results.
     */
    protected int getMaxResults(SearchScope searchScope) {
        // Subclasses can override this to cap the result count below the scope's end.
        return searchScope.to();
    }

    protected abstract void cleanup(@Nullable S searcher);
}
