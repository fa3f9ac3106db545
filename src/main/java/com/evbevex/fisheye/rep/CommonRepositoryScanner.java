package com.evbevex.fisheye.rep;

import com.atlassian.fecru.util.EggTimer;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.csindex.ChangesetCommentIndexer;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.util.Timer;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

/**
 * What every repository scanner has: the repository's config, status and cache, the indexing
 * context, and the work on the cross-repository index that does not depend on the SCM.
 */
public abstract class CommonRepositoryScanner<C extends RevisionCache> {

    protected final RepositoryConfig repositoryConfig;
    protected final IndexingContext indexingContext;
    protected final RepositoryStatus status;
    protected C cache;

    protected CommonRepositoryScanner(RepositoryConfig repositoryConfig, IndexingContext indexingContext, C cache) {
        this.repositoryConfig = repositoryConfig;
        this.indexingContext = indexingContext;
        this.status = repositoryConfig.getStatus();
        this.cache = cache;
    }

    /**
     * Scans the repository for what is new.
     */
    public abstract void ping() throws DbException, ConfigException;

    public abstract boolean isLicenseLimitReached();

    /**
     * Puts changesets into the cross-repository index, newest first, starting below the given
     * changeset (from the newest when null), until the timer runs out.
     *
     * @return the last changeset indexed, -1 when all are done, null when stopped
     */
    public abstract long reindexChangesets(Long startChangeset, EggTimer timer) throws DbException;

    public C getCache() {
        return cache;
    }

    public RepositoryStatus getStatus() {
        return status;
    }

    public String getRepoName() {
        return repositoryConfig.getName();
    }

    /**
     * Indexes the comments on this repository's changesets into the cross-repository index.
     *
     * @param deleteExisting whether to remove the comments indexed before first
     */
    public void reindexChangesetComments(boolean deleteExisting) throws DbException {
        LuceneConnection<CrossRepLuceneIndexes> connection = indexingContext.getCrossRepLuceneIndex().getConnection();
        if (deleteExisting) {
            final BooleanQuery query = new BooleanQuery();
            query.add(new TermQuery(new Term("rep", getRepoName())), BooleanClause.Occur.MUST);
            query.add(ChangesetQueryBuilder.getCommentDocTypeQuery(), BooleanClause.Occur.MUST);
            connection.withWriter(CrossRepLuceneIndexes.METADATA, new LuceneConnection.WriterAction<Void>() {
                public Void perform(IndexWriter writer) throws IOException {
                    writer.deleteDocuments(query);
                    return null;
                }
            });
        }
        new ChangesetCommentIndexer(status).indexComments(getRepoName(), connection, cache);
    }

    /**
     * Shows in the status which block of changesets is being re-indexed (the re-index runs from
     * the newest down, so the block is given from its upper end).
     */
    protected void setStatusReindexingChangesets(long fromIndex, long toIndex) {
        status.setMessage("Re-indexing changesets " + fromIndex + " to " + toIndex);
    }

    protected Timer startIndexingTimer(long startIndex, long endIndex) {
        return new Timer("[" + getRepoName() + "] re-indexing changesets " + startIndex + " to " + endIndex);
    }

    /**
     * Ends the timer of one re-indexed block and logs the rate.
     */
    protected void stopIndexingTimer(Timer timer, int changesetCount) {
        long millis = timer.end();
        Logs.APP_LOG.debug("[" + getRepoName() + "] re-indexed " + changesetCount + " changesets in " + millis + " ms");
    }
}
