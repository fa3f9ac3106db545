/*
 * Turns the file revisions of changesets into path documents for the cross-repository metadata
 * Lucene index, keeping only the newest modification date per path. indexPathsForChangeSets walks
 * each changeset's revisions into one PathDocBatch keyed by path string. It flushes the batch
 * whenever it reaches PATH_DOCS_PER_BATCH entries, and once more at the end. Each flush runs a
 * writer action that checks the shared PathIndexerCache, queries the index on a cache miss, and
 * updates a document only when it is not older than what is stored. A RuntimeException during the
 * write clears the whole cache, since the cache may then disagree with the index.
 */
package com.evbevex.fisheye.crossrepo;

import com.atlassian.fecru.search.index.service.DocInfoManager;
import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fugue.Option;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.LogicalPathMatcher;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.StopRequestedException;
import com.evbevex.fisheye.rep.impl.ChangeSetService;
import com.evbevex.fisheye.util.Timer;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.IndexWriter;

public class PathIndexer {

    private final CrossRepLuceneIndex crossRepLuceneIndex;
    private final PathIndexerCache pathCache;

    public PathIndexer(CrossRepLuceneIndex crossRepLuceneIndex, PathIndexerCache pathCache) {
        // Only the cache is checked here; crossRepLuceneIndex may be null until
        // getCrossRepLuceneIndex is used in sendBatch.
        Preconditions.checkNotNull(pathCache);
        this.crossRepLuceneIndex = crossRepLuceneIndex;
        this.pathCache = pathCache;
    }

    /**
     * @param changeSetsIds will transform the changeset IDs into ChangeSet objects using the cache - will skip null
     *                      objects
     */
    public final <C extends ChangeSet> void indexPathsForChangeSetIds(final String repositoryName, final ChangeSetService<C> cache, final Iterable<String> changeSetsIds, final LogicalPathMatcher logicalPathMatcher, final RepositoryStatus status) throws DbException {
        final Iterable<ChangeSet> changeSets = IndexingUtils.csidsToNotNullChangeSets(changeSetsIds, cache);

        indexPathsForChangeSets(repositoryName, changeSets, logicalPathMatcher, status);
    }

    public final void indexPathsForChangeSets(final String repositoryName, final Iterable<? extends ChangeSet> changeSets, final LogicalPathMatcher logicalPathMatcher, final RepositoryStatus status) throws DbException {
        final Timer t = new Timer("Preprocessing changesets for crossRepoMeta");

        // One batch serves every changeset and is cleared after each flush, so a path touched by
        // several changesets between flushes is merged into a single entry.
        final PathDocBatch batch = new PathDocBatch(repositoryName, logicalPathMatcher);

        // An AtomicInteger lets the anonymous visitor update the count; it is reset for each
        // changeset at the top of the loop.
        final AtomicInteger changesetRevisionsCount = new AtomicInteger(0);
        for (final ChangeSet changeSet : changeSets) {
            // A stop request surfaces as a StopRequestedException, abandoning the current batch
            // without flushing it.
            throwOnStopRequestedIfStatusProvided(status);
            changesetRevisionsCount.set(0);
            changeSet.visitRevisions(new StoppableVisitor<FileRevision>() {
                public boolean visit(FileRevision revision) {
                    throwOnStopRequestedIfStatusProvided(status);
                    batch.addFileRevision(revision, changeSet);
                    changesetRevisionsCount.incrementAndGet();
                    // Size counts distinct paths, not revisions, and one revision can add two
                    // entries (itself and its parent directory), so a flush can happen in the
                    // middle of a changeset.
                    if (batch.getSize() >= FishEyeSysProps.PATH_DOCS_PER_BATCH) {
                        sendAndClearBatch(batch, status);
                    }
                    // The revision that reaches the limit is still added, and returning false
                    // skips only the rest of this changeset. For example, with a limit of 1000,
                    // revisions 1 to 1000 are added and the next changeset starts fresh.
                    if (changesetRevisionsCount.get() >= FishEyeSysProps.CHANGESET_PATHS_LIMIT) {
                        Logs.APP_LOG.info("Changeset " + changeSet.getId() + ": indexed paths truncated at " + changesetRevisionsCount.get());
                        return false;
                    }
                    return true;
                }
            });
        }

        // With a null status the final flush always happens; if a stop was requested after the
        // last check, the pending batch is dropped.
        if (null == status || !status.isStopRequested()) {
            sendAndClearBatch(batch, status);
        }

        t.end();
    }

    private static void throwOnStopRequestedIfStatusProvided(final RepositoryStatus status) throws StopRequestedException {
        if (null != status) {
            status.throwOnStopRequested();
        }
    }


    /**
     * Returning early skips an index write and keeps the percentage below from dividing by zero,
     * since an empty batch also has a dedup count of zero.
     */
    private void sendAndClearBatch(PathDocBatch batch, RepositoryStatus status) {
        if (batch.isEmpty()) {
            return;
        }

        // The percentage is duplicates over all additions, for example 80 kept and 20 merged gives
        // 20.00%.
        Logs.APP_LOG.debug(String.format("About to store %d preprocessed paths in crossRepoMeta index. Dedup'ed %d (%.2f%%).", batch.getSize(), batch.getDeduplicatedCount(), 100d * batch.getDeduplicatedCount() / (batch.getSize() + batch.getDeduplicatedCount())));

        sendBatch(batch, status);

        Logs.APP_LOG.debug("PathCache: " + pathCache.stats());

        // Clearing also resets the dedup counter; this is not reached if sendBatch throws, and the
        // exception leaves indexPathsForChangeSets.
        batch.clear();
    }

    /**
     * Protected so that a subclass can supply the index that sendBatch writes to.
     */
    protected CrossRepLuceneIndex getCrossRepLuceneIndex() {
        return crossRepLuceneIndex;
    }

    public void sendBatch(PathDocBatch batch, RepositoryStatus status) {
        try {
            final LuceneConnection luceneConnection = getCrossRepLuceneIndex().getConnection();
            luceneConnection.withWriter(CrossRepLuceneIndexes.METADATA, new PathDocBatchWriterAction(batch, status, pathCache));
        } catch (RuntimeException e) {
            //invalidate all the cache as we don't know which Items where committed to the index and which not
            pathCache.invalidateAll();
            //rethrow
            throw e;
        }
    }

    /**
     * Runs inside LuceneConnection.withWriter on the METADATA index, writing every document of one
     * batch through a single DocInfoManager.
     */
    static class PathDocBatchWriterAction implements LuceneConnection.WriterAction<Void> {
        private final PathDocBatch batch;
        private final RepositoryStatus status;
        private final PathIndexerCache pathCache;

        PathDocBatchWriterAction(PathDocBatch batch, RepositoryStatus status, PathIndexerCache pathCache) {
            this.batch = batch;
            this.status = status;
            this.pathCache = pathCache;
        }

        @Override
        public Void perform(IndexWriter writer) throws IOException, DbException {
            // The manager reads through a reader taken from the same writer, and the finally block
            // below always closes that reader, even when a stop request throws.
            final DocInfoManager<PathDocInfo> pathDao = new DocInfoManager<PathDocInfo>(writer, writer.getReader());
            try {
                for (final PathDocInfo pathDocInfo : batch) {
                    throwOnStopRequestedIfStatusProvided(status);
                    storeDocIfNewest(pathDao, pathDocInfo);
                }
            } catch (IOException e) {
                // Index read and write failures leave perform as DbException, while
                // StopRequestedException passes through unwrapped.
                throw new DbException("Error indexing paths", e);
            } finally {
                pathDao.closeReader();
            }
            return null;
        }

        private void storeDocIfNewest(DocInfoManager<PathDocInfo> pathDao, PathDocInfo pathDocInfo) throws IOException {
            //The cache remembers the newest known modification date per doc key,
            // so the index only has to be queried for keys not seen yet.

            String docKey = pathDocInfo.getKeyTerm().text();
            // Dates are compared as plain integers, and a larger value means newer.
            int docDate = pathDocInfo.getLastModifiedHrs();

            // On a miss, the cache's loader returns Option.none, never null, so isEmpty is the way
            // to detect an unknown key.
            Option<Integer> lastModifiedDate = pathCache.get(docKey);

            boolean isNewest;
            if (lastModifiedDate.isEmpty()) {
                //not found in cache -> go to index for this doc date:
                Integer lastModified = pathDao.findDoc(PathQueryBuilder.newPathCrossRepoQueryBuilder()
                        .byKeyTerm(pathDocInfo.getKeyTerm())
                        .build(), PathDocInfo.LAST_MODIFIED_CONVERTER);

                if (lastModified == null) {
                    isNewest = true;
                } else {
                    // Ties count as newest, so the same date rewrites the document. With an
                    // indexed value of 500 and a doc value of 500 the document is updated; with
                    // 501 against 500 it is skipped, and 501 is cached so that later docs for this
                    // key avoid the query.
                    isNewest = lastModified <= docDate;
                    if (!isNewest) {
                        //the indexed doc is newer - remember its date
                        pathCache.put(docKey, Option.some(lastModified));
                    }
                }
            } else {
                //found
                isNewest = lastModifiedDate.get() <= docDate;
            }

            // The cache is updated before the write. If updateDoc throws, sendBatch invalidates
            // the whole cache.
            if (isNewest) {
                pathCache.put(docKey, Option.some(docDate));
                pathDao.updateDoc(pathDocInfo);
            }
        }
    }

    /**
     * Holds at most one PathDoc per path string, keeping the newer one when a path repeats, and
     * counts how many additions were merged.
     */
    static class PathDocBatch implements Iterable<PathDocInfo> {
        private final String repositoryName;
        private final Map<String, PathDoc> paths = Maps.newHashMap();
        private final LogicalPathMatcher logicalPathMatcher;
        private int deduplicatedCount;

        PathDocBatch(String repositoryName, LogicalPathMatcher logicalPathMatcher) {
            this.repositoryName = repositoryName;
            this.logicalPathMatcher = logicalPathMatcher;
        }

        public void addFileRevision(FileRevision revision, ChangeSet changeSet) {
            // Each revision adds its own entry plus its logical parent as a DIR entry, dated by
            // the changeset. A parent that is the root is not added.
            addIfNewer(fromFileRevision(revision, changeSet.getDateValue()));
            // The parent comes from extractLogicalPath, which falls back to the physical path when
            // the matcher gives null or an empty path string. fromFileRevision instead falls back
            // when the path is null or has zero components.
            final Path logicalParentPath = extractLogicalPath(revision.getPath()).getParent();
            if (!logicalParentPath.isRoot()) {
                addIfNewer(fromLogicalPath(logicalParentPath, PathDoc.Type.DIR, changeSet.getDateValue()));
            }
        }

        public int getSize() {
            return paths.size();
        }

        public boolean isEmpty() {
            return paths.isEmpty();
        }

        public void clear() {
            paths.clear();
            deduplicatedCount = 0;
        }

        @Override
        public Iterator<PathDocInfo> iterator() {
            // The transform is lazy: each call to next builds a PathDocInfo tagged with this
            // batch's repository name.
            return Iterators.transform(paths.values().iterator(), new Function<PathDoc, PathDocInfo>() {
                @Override
                public PathDocInfo apply(@Nullable PathDoc pathDoc) {
                    return PathDocInfo.fromPathDoc(pathDoc, repositoryName);
                }
            });
        }

        public int getDeduplicatedCount() {
            return deduplicatedCount;
        }

        private void addIfNewer(final PathDoc pathDoc) {
            final String pathStr = pathDoc.getPath();
            final PathDoc existing = paths.get(pathStr);

            if (null == existing) {
                paths.put(pathStr, pathDoc);
            } else {
                // Both PathDocs share the same path string here; the count goes up whether or not
                // the newer one replaces the existing entry.
                if (pathDoc.isNewerThan(existing)) {
                    paths.put(pathStr, pathDoc);
                }
                deduplicatedCount++;
            }
        }

        private Path extractLogicalPath(Path path) {
            Path logicalPath = logicalPathMatcher.getLogicalPath(path);
            if (logicalPath == null || StringUtils.isEmpty(logicalPath.getPath())) {
                if (Logs.APP_LOG.isDebugEnabled()) {
                    Logs.APP_LOG.debug("Can not find logical path for physical path: '" + path + "'. This may not appear correctly in search results.");
                }
                logicalPath = path;
            }
            return logicalPath;
        }


        private PathDoc fromLogicalPath(Path logicalPath, final PathDoc.Type type, Date lastModified) {
            return new PathDoc(logicalPath, type, lastModified);
        }

        private PathDoc fromFileRevision(FileRevision fileRevision, Date lastModified) {
            final Path physicalPath = fileRevision.getPath();
            final Path logicalPath = logicalPathMatcher.getLogicalPath(physicalPath);

            final Path effectiveLogicalPath = isPathEmpty(logicalPath) ? physicalPath : logicalPath;
            // A revision that is neither a directory nor a file is typed UNKNONWN.
            final PathDoc.Type type = fileRevision.isDir() ? PathDoc.Type.DIR : fileRevision.isFile() ? PathDoc.Type.FILE : PathDoc.Type.UNKNONWN;

            return fromLogicalPath(effectiveLogicalPath, type, lastModified);
        }

        private boolean isPathEmpty(Path path) {
            return null == path || (path.getNumComponents() == 0);
        }

        @Override
        public String toString() {
            return "PathDocBatch{" +
                    "paths=" + paths.values() +
                    '}';
        }
    }


}
