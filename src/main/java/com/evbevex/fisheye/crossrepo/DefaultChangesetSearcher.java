/*
 * Runs a changeset query against the METADATA index through the connection's searcher callback.
 * Each hit becomes a ChangeSetPair read from its stored rep and csid fields by
 * ChangesetDocInfo.changesetId. Every pair is then checked with RepositoryService, and pairs whose
 * repository is not accessible are dropped. Both methods copy results into an immutable list while
 * the callback is still running, so nothing is read from the index after the searcher is released.
 */
package com.evbevex.fisheye.crossrepo;

import com.atlassian.crucible.explorers.ChangeSetPair;
import com.atlassian.fecru.search.index.service.NonScoringCollector;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of ChangesetSearcher. Only returns changesets from accessible repositories.
 */
@Component
@AvailableToPlugins
public class DefaultChangesetSearcher implements ChangesetSearcher {

    private final CrossRepLuceneIndex index;
    private final RepositoryService repositoryService;

    @Autowired
    public DefaultChangesetSearcher(CrossRepLuceneIndex index, RepositoryService repositoryService) {
        this.index = index;
        this.repositoryService = repositoryService;
    }

    public List<ChangeSetPair> getChangesetsForQuery(final ChangesetQueryBuilder queryBuilder) {
        return index.getConnection().withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<List<ChangeSetPair>>() {
            public List<ChangeSetPair> perform(IndexSearcher indexSearcher) throws IOException, DbException {
                final ImmutableList.Builder<ChangeSetPair> changesets = ImmutableList.builder();

                // The collector takes every match without scoring, so results come in collection
                // order rather than by relevance.
                indexSearcher.search(queryBuilder.build(), new NonScoringCollector() {
                    @Override
                    public void collect(int doc) throws IOException {
                        // Doc ids handed to a collector are relative to the reader it is currently
                        // visiting, which is why currentReader is used here rather than a
                        // top-level reader.
                        changesets.add(ChangesetDocInfo.changesetId(currentReader, doc));
                    }
                });

                // Filtering happens after all matches are gathered, so inaccessible changesets
                // still cost one stored-field read each.
                return ImmutableList.copyOf(Iterables.filter(changesets.build(), isInAccessibleRepository()));
            }
        });

    }

    public List<ChangeSetPair> getTopChangesetsForQuery(final ChangesetQueryBuilder queryBuilder, final int maxDocs) {
        return index.getConnection().withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<List<ChangeSetPair>>() {
            public List<ChangeSetPair> perform(IndexSearcher indexSearcher) throws IOException, DbException {
                // Only the top maxDocs hits by score are fetched, and the access filter runs
                // afterwards. For example, maxDocs 10 with 3 hits in inaccessible repositories
                // returns 7 pairs.
                final TopDocs docs = indexSearcher.search(queryBuilder.build(), maxDocs);
                final Iterable<ChangeSetPair> changeSets = Iterables.transform(Arrays.asList(docs.scoreDocs), new Function<ScoreDoc, ChangeSetPair>() {
                    private IndexReader indexReader = indexSearcher.getIndexReader();
                    public ChangeSetPair apply(ScoreDoc doc)
                    {
                        // Function.apply cannot throw checked exceptions, so read failures are
                        // rethrown unchecked from inside the lazy transform.
                        try {
                            return ChangesetDocInfo.changesetId(indexReader, doc.doc);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                // copyOf forces the lazy transform and filter here, inside the searcher callback.
                return ImmutableList.copyOf(Iterables.filter(changeSets, isInAccessibleRepository()));
            }
        });
    }

    private Predicate<ChangeSetPair> isInAccessibleRepository() {
        return new Predicate<ChangeSetPair>()
        {
            public boolean apply(ChangeSetPair cs)
            {
                // Asked once per pair, so a repository appearing in many hits is checked many
                // times.
                return repositoryService.isRepositoryAccessible(cs.getRepository());
            }
        };
    }
}
