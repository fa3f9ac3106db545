/*
 * Searches committer names across repositories in the metadata Lucene index. generateQuery builds
 * an author query limited to the repositories the searcher state includes and does not exclude.
 * buildSearchResults takes the Lucene hits whose positions fall inside the requested scope and
 * turns each into a result with a highlighted name. It then reorders those results by score,
 * highest first, with ties broken by the results' own ordering. The reported total is Lucene's
 * total hit count.
 */
package com.atlassian.fecru.search.users;

import com.atlassian.fecru.search.common.api.QuickSearcher;
import com.atlassian.fecru.search.common.api.SearchResults;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.atlassian.fecru.search.common.lucene.CrossRepoSearcher;
import com.atlassian.fecru.search.common.lucene.CrossRepoSearcherState;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.crossrepo.AuthorDocInfo;
import com.evbevex.fisheye.crossrepo.AuthorQueryBuilder;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.searcher.PayloadIndexSearcher;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of CrossRepoSearcher that searches committers in the metadata index
 */
@Component
public class CommitterSearcher extends CrossRepoSearcher<CommitterSearchResult> implements QuickSearcher<CommitterSearchResult>
{
    @Autowired
    public CommitterSearcher(RepositoryManager repositoryManager, CrossRepLuceneIndex crossRepLuceneIndex)
    {
        // Fixes this searcher's type to COMMITTERS and its index to METADATA.
        super(SearchType.COMMITTERS, CrossRepLuceneIndexes.METADATA, repositoryManager, crossRepLuceneIndex);
    }

    /**
     * Only matches author text in repositories the state includes and does not exclude.
     */
    protected Query generateQuery(String userQuery, PayloadIndexSearcher<CrossRepoSearcherState> searcher, SearchScope scope, CrossRepoSearcherState state) throws IOException
    {
        return AuthorQueryBuilder.newAuthorCrossRepoQueryBuilder()
                .outOfRepos(state.getIncludeRepos(), state.getExcludeRepos())
                .queryByAuthor(userQuery).build();
    }

    /**
     * Pairs a result with its Lucene score so the page can be sorted by score and then unwrapped
     * to the bare results.
     */
    private static class SearchHit<T extends Comparable<T>> implements Comparable<SearchHit<T>>
    {
        private final T result;
        private final float score;

        private SearchHit(final T result, final float score)
        {
            this.result = result;
            this.score = score;
        }

        public int compareTo(final SearchHit<T> o)
        {
            // The arguments are swapped so higher scores sort first. For example, hits scored 2.0
            // and 1.5 sort as 2.0, then 1.5.
            if (score != o.score)
            {
                // reverse for ordered largest to smallest
                return Float.compare(o.score, score);
            }
            // Equal scores fall back to the result's natural ordering, so ties come out in a
            // repeatable order.
            return result.compareTo(o.result);
        }
    }

    @Override
    protected SearchResults<CommitterSearchResult> buildSearchResults(final TopDocs hits, final SearchScope scope, final PayloadIndexSearcher<CrossRepoSearcherState> searcher, final String queryText, final Query query)
    {
        // Capacity is the scope length because only hits inside the scope are added.
        final List<SearchHit<CommitterSearchResult>> results = Lists.newArrayListWithCapacity(scope.length());
        for (int i = 0; i < hits.scoreDocs.length; i++)
        {
            final ScoreDoc hit = hits.scoreDocs[i];
            try
            {
                // Scope is tested against i, the hit's position in Lucene's ranking, so paging
                // follows Lucene's order and the later sort only reorders within this page.
                if (scope.inScope(i))
                {
                    // Loading the document reads the index and can throw IOException.
                    final AuthorDocInfo info = AuthorDocInfo.fromSearchHit(searcher, hit);
                    final String author = info.getAuthor();
                    final String highlightedName = new CommitterHighlighter(author, query).highlight();
                    final CommitterSearchResult result = new CommitterSearchResult(info.getRepository(), author, highlightedName);
                    results.add(new SearchHit<CommitterSearchResult>(result, hit.score));
                }
            }
            catch (final IOException e)
            {
                // A hit that cannot be read is logged and skipped, so the page can hold fewer
                // results than the scope asks for.
                Logs.APP_LOG.error("Could not fetch result from index: doc ID " + hit.doc, e);
            }
        }
        Collections.sort(results);
        final List<CommitterSearchResult> r = Lists.newArrayListWithCapacity(results.size());
        for (final SearchHit<CommitterSearchResult> h : results)
        {
            r.add(h.result);
        }
        // hits.totalHits counts all matches, not just the entries in r.
        return new SearchResults<CommitterSearchResult>(hits.totalHits, r, getType());
    }
}
