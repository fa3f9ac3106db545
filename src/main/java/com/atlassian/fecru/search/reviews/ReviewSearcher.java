/*
 * Runs a Lucene search of the review index for one kind of result and returns either a hit count
 * or one page of loaded hits. Subclasses supply the query for their kind through generateQuery and
 * turn a matching document number into a result through loadResult. search requires that query,
 * adds a project restriction when the scope names a project, and runs everything inside the
 * indexer's searcher callback. An unknown project or a DbException from the index gives an empty
 * result instead of an exception.
 */
package com.atlassian.fecru.search.reviews;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchResults;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.atlassian.fecru.search.common.lucene.CountingCollector;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;

/**
 * Searches the review index: builds the query of its type, limits it to the scope's project, and
 * loads the hits of the scope's page.
 */
public abstract class ReviewSearcher<T extends SearchResult> {
    protected final ReviewItemIndexer reviewItemIndexer;
    protected final ProjectManager projectManager;
    /**
     * Every SearchResults this searcher returns is tagged with this type, including the empty
     * ones.
     */
    private final SearchType type;

    protected ReviewSearcher(SearchType type, ReviewItemIndexer reviewItemIndexer, ProjectManager projectManager) {
        this.type = type;
        this.reviewItemIndexer = reviewItemIndexer;
        this.projectManager = projectManager;
    }

    public SearchType getType() {
        return type;
    }

    /**
     * The returned query becomes a required clause, so every hit has to match it.
     */
    protected abstract Query generateQuery(String query, SearchScope scope);

    /**
     * Called only for hits inside the scope's page, and only while the searcher passed to perform
     * is open, so doc is still valid.
     */
    protected abstract T loadResult(IndexSearcher searcher, int doc) throws IOException;

    public SearchResults<T> search(String userQuery, final SearchScope scope) {
        final BooleanQuery query = new BooleanQuery();
        query.add(generateQuery(userQuery, scope), BooleanClause.Occur.MUST);
        // A null or empty project key means no project restriction is added.
        if (!Strings.isNullOrEmpty(scope.getProjectKey())) {
            Project project = projectManager.getProjectByKey(scope.getProjectKey());
            // An unknown key returns zero hits instead of searching every project.
            if (project == null) {
                return new SearchResults<T>(0, Collections.<T>emptyList(), type);
            }
            query.add(reviewItemIndexer.queryToRestrictByProject(project), BooleanClause.Occur.MUST);
        }
        try {
            // The whole search and every loadResult call run inside perform, because the
            // IndexSearcher is only handed out for the length of this callback.
            return reviewItemIndexer.withIndexSearcher(new LuceneConnection.IndexSearcherAction<SearchResults<T>>() {
                public SearchResults<T> perform(IndexSearcher searcher) throws IOException {
                    // Count-only searches skip fetching, sorting and loading, and return just the
                    // total.
                    if (scope.isCountOnly()) {
                        CountingCollector collector = new CountingCollector();
                        searcher.search(query, null, collector);
                        return new SearchResults<T>(collector.getTotalHits(), type);
                    }
                    // Fetches the top hits up to scope.to(), capped at the index size, and never
                    // fewer than 1. For example, to() = 40 with maxDoc 25 gives 25, and an empty
                    // index with maxDoc 0 still gives 1.
                    int max = Math.max(1, Math.min(scope.to(), searcher.maxDoc()));
                    // A null sort falls back to Lucene's default relevance order.
                    Sort sort = scope.getSortOrder().getLuceneSort();
                    TopDocs docs = sort == null ? searcher.search(query, null, max) : searcher.search(query, null, max, sort);
                    List<T> results = new ArrayList<T>(scope.length());
                    // The fetched hits include those ranked before the page, and inScope keeps
                    // only the positions that belong to it.
                    for (int i = 0; i < docs.scoreDocs.length; i++) {
                        if (scope.inScope(i)) {
                            results.add(loadResult(searcher, docs.scoreDocs[i].doc));
                        }
                    }
                    // totalHits counts every matching document, not just the ones fetched or
                    // loaded.
                    return new SearchResults<T>(docs.totalHits, results, type);
                }
            });
        } catch (DbException e) {
            // Index failures are logged and answered with the same empty result as an unknown
            // project.
            Logs.APP_LOG.error("Could not search the review index for: " + userQuery, e);
            return new SearchResults<T>(0, Collections.<T>emptyList(), type);
        }
    }
}
