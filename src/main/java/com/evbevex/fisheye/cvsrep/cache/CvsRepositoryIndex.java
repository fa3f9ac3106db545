/*
 * Writes a CVS repository's data into Lucene indexes: head-revision contents and diff text for
 * each parsed file history, plus changeset, author, branch and path metadata through the
 * cross-repository indexers. Content work opens the history's change-tree file stream first, does
 * its writes inside mIndex.withWriter callbacks, and closes the stream in a finally block. Both
 * metadata entry points funnel into one private method that runs changeset, branch and path
 * indexing in that order. It also builds date-window searches for changesets matching a partial
 * changeset id.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.config.IndexingConfig;
import com.evbevex.fisheye.csindex.ChangesetIndexer;
import com.evbevex.fisheye.cvsrep.ChangeTree;
import com.evbevex.fisheye.cvsrep.RcsFileHistoryFactory;
import com.evbevex.fisheye.cvsrep.RcsRevisionInfo;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.LogicalPathMatcher;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.web.WaybackSpec;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.IndexWriter;

public class CvsRepositoryIndex {
    private final LuceneConnection<LuceneIndexes> mIndex;
    private final ChangesetIndexer changesetIndexer = new ChangesetIndexer();

    private final CommonIndexer indexer;
    private final LogicalPathMatcher logicalPathMatcher;
    private final String repositoryName;
    private final RepositoryStatus status;
    private final IndexingConfig indexingConfig;
    private final IndexingContext indexingContext;

    public CvsRepositoryIndex(LuceneConnection<LuceneIndexes> index, IndexingConfig indexingConfig,
            CommonIndexer indexer, LogicalPathMatcher logicalPathMatcher, String repositoryName,
            RepositoryStatus status, IndexingContext indexingContext) {
        this.mIndex = index;
        this.indexingConfig = indexingConfig;
        this.indexer = indexer;
        this.logicalPathMatcher = logicalPathMatcher;
        this.repositoryName = repositoryName;
        this.status = status;
        this.indexingContext = indexingContext;
    }

    /**
     * Each history is handled in turn; a DbException from one stops the loop, so later histories
     * stay unindexed.
     */
    public void indexFiles(List<RcsFileHistoryFactory.Result> histories) throws DbException {
        for (RcsFileHistoryFactory.Result history : histories) {
            indexContentsAndDiffText(history);
        }
    }

    private void indexContentsAndDiffText(final RcsFileHistoryFactory.Result history) throws DbException {
        final RcsRevisionInfo headRev = history.getHistory().
                getRevision(history.getHistory().getHead());
        // Only histories whose head revision is newly added are indexed; others return before any
        // stream is opened.
        if (!headRev.isNewlyAdded()) return;

        try {
            // The file stream must be open before the head text or diff readers are used; the
            // outer finally closes it even when indexing throws.
            history.getTree().initFileStream();
            if (indexingConfig.isContentIndexingEnabled()) {
                mIndex.withWriter(LuceneIndexes.CONTENT, new LuceneConnection.WriterAction<Void>() {
                    @Override
                    public Void perform(IndexWriter writer) throws IOException, DbException {
                        Path path = history.getHistory().getPath();
                        Collection<Path> paths = Collections.singleton(path);
                        Logs.APP_LOG.debug("deleting old documents for path " + path);
                        // Old documents are deleted before the shouldIndex check, so a head that
                        // is dead, binary or too large leaves the path with no content documents.
                        indexer.deleteDocumentsForPaths(writer, paths);
                        if (shouldIndex(headRev)) {
                            Logs.APP_LOG.debug("indexing content " + headRev.getRevInfoKey());
                            indexContents(writer, headRev, history.getTree());
                        }
                        return null;
                    }
                });

                // Diff text is indexed whenever content indexing is enabled, whether or not the
                // head contents qualified; its readers are closed even if indexing fails.
                DiffTextIndexer diffIndexer = new DiffTextIndexer(history);
                try {
                    diffIndexer.openReaders();
                    diffIndexer.indexDiffText(mIndex);
                } finally {
                    diffIndexer.closeReaders();
                }

            }
        } finally {
            history.getTree().closeFileStream();
        }
    }

    /**
     * A null head-text reader means nothing is indexed. Any exception while indexing is logged and
     * swallowed, so one bad file does not abort the surrounding writer action, and the reader is
     * closed in every case.
     */
    public void indexContents(IndexWriter writer, RcsRevisionInfo info, ChangeTree tree) {
        Reader in = tree.getHeadTextReader();
        try {
            if (in != null) {
                indexer.indexContents(writer, info.getRevID(), info, in, info.getRevision());
            }
        } catch (Exception e) {
            Logs.APP_LOG.warn("could not index contents of " + info.getPath() + " "
                    + info.getRevision() + ". Revision contents not indexed", e);
        } finally {
            IOHelper.close(in);

        }
    }

    /**
     * Unlike the newly-added path above, this neither deletes old documents nor checks the
     * newly-added flag or the content-indexing setting. It returns true whenever shouldIndex
     * passed, even if indexing then logged and swallowed an error.
     */
    public boolean indexContents(RcsFileHistoryFactory.Result history) throws DbException {
        final RcsRevisionInfo headRev = history.getHistory().
                getRevision(history.getHistory().getHead());
        if (shouldIndex(headRev)) {
            try {
                history.getTree().initFileStream();
                mIndex.withWriter(LuceneIndexes.CONTENT,
                        new LuceneConnection.WriterAction<Void>() {
                            @Override
                            public Void perform(IndexWriter writer) throws IOException, DbException {
                                indexContents(writer, headRev, history.getTree());
                                return null;
                            }
                        });

            } finally {
                history.getTree().closeFileStream();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds changeset ids dated close to the partial id's date, constrained by its branch and author
     * where those are known.
     */
    public List<String> findSimilarPartialChangeSetIds(CvsCache cache, PartialCvsCSID partialId) throws DbException {
        RecentChangesParams2 params = new RecentChangesParams2();
        // The branch/author filter is applied only when at least one of them is known; otherwise
        // the search is constrained by date alone.
        boolean isConstrained = false;
        WaybackSpec wb = new WaybackSpec();
        if (partialId.getBranch() != null) {
            wb.setBranch(partialId.getBranch());
            isConstrained = true;
        }
        if (partialId.getAuthor() != null) {
            wb.setAuthor(partialId.getAuthor());
            isConstrained = true;
        }
        if (isConstrained) {
            params.setWbFilter(wb);
        }
        // The window spans slop on each side of the partial id's date: for date D the search
        // covers D - 122880 to D + 122880.
        long slop = 122880L;
        params.setMinDate(partialId.getDate() - slop);
        params.setMaxDate(partialId.getDate() + slop);
        return cache.findRecentChangeSetIds(params);
    }

    /**
     * A head qualifies only if it is live, not binary, has a non-negative revision id, and its
     * head byte count passes the configured size limit.
     */
    private boolean shouldIndex(RcsRevisionInfo headRev) {
        return !headRev.isDead()
                && !headRev.isBinary()
                && headRev.getRevID() >= 0
                && indexingConfig.isOfIndexableSize(headRev.getPath(), headRev.getFile().getHeadByteCount(), headRev.getRevision());
    }

    public void indexMetaData(final Set<CvsCSID> changesetIds, CvsCache cache) throws DbException {
        // Collections2.transform gives a lazy view, so toString runs again on every iteration by
        // the downstream indexers. The checked DbException is wrapped because Function.apply
        // cannot throw it.
        Collection<String> changeSets = Collections2.transform(changesetIds, new Function<CvsCSID, String>() {
            @Override
            public final String apply(CvsCSID from) {
                try {
                    return from.toString();
                } catch (DbException exception) {
                    throw new RuntimeException(exception);
                }
            }
        });
        // isUpdate is false here, so the rescan-status lookup for older changesets is skipped.
        indexMetaData(changeSets, cache, false);
    }

    public void reindexMetaData(Iterable<String> csids, CvsCache cache, boolean isUpdate) throws DbException {
        indexMetaData(csids, cache, isUpdate);
    }

    private void indexMetaData(Iterable<String> csids, CvsCache cache, boolean isUpdate) throws DbException {
        // The && short-circuits, so the rescan status is queried only for updates.
        final boolean hasPre24Changesets = isUpdate && indexingContext.getCrossRepLuceneIndex().getRescanStatus(cache).needsPre24ChangesetHandling();
        changesetIndexer.indexChangesetsAndAuthors(cache.getCrossRepLuceneConnection(), cache, csids, status, isUpdate, null, hasPre24Changesets);
        // Branches come from the whole cache, not just the changesets passed in.
        indexingContext.getBranchCrossRepoIndexer().indexBranches(cache.getBranches(), cache, status);
        indexingContext.getPathCrossRepoIndexer().indexPathsForChangeSetIds(repositoryName, cache, csids, logicalPathMatcher, status);
    }
}
