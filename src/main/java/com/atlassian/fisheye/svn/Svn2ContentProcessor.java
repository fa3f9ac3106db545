/*
 * Brings the content search index up to date for a batch of Subversion changesets and indexes each
 * changeset's cached diff text. processChangesets walks the batch, but only the changeset equal to
 * the cache's latest indexed csid starts a content pass. That pass collects the physical paths
 * touched since the CONTENT_LAST_INDEXED scan property, keeps trunk and optionally root paths,
 * deletes their existing content documents, and then exports and indexes each path's latest
 * revision through one shared temp file. If the pass fails, content documents for the paths not
 * yet handled are deleted. Afterwards, under a database write lock, each changeset's indexing
 * state is updated.
 */
package com.atlassian.fisheye.svn;

import com.atlassian.fisheye.StoppableVisitor;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.DbTask;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryIndexer;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.SvnThrottledClient;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.util.bitset.BitSetUtil;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import it.unimi.dsi.fastutil.longs.LongSortedSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.subversion.javahl.types.Depth;
import org.apache.subversion.javahl.types.Revision;

public class Svn2ContentProcessor extends Svn2ChangesetProcessor
{
    /**
     * Chunk limit for deletes: deleteContent flushes a subset once its cardinality exceeds this,
     * so each delete call covers at most 1001 paths.
     */
    private static final int MAX_DELETE_SIZE = 1000;
    /**
     * Number of paths indexUpdatedContent handles between clears of the finished bits, so cleanup
     * after a failure only deletes content for paths not yet cleared.
     */
    private static final int BATCH_SIZE = 200;

    @Override
    protected ChangeSetIndexingState getResultingState()
    {
        return ChangeSetIndexingState.CONTENT_INDEXED;
    }

    @Override
    protected long getVersion()
    {
        return 29L;
    }

    @Override
    protected int getDbLockPriority()
    {
        return 40;
    }

    /**
     * Returns false and does nothing when the cache has no indexed changeset yet (latest csid -1),
     * otherwise true. The client allocated here and the status message are released in finally,
     * even when an exception escapes.
     */
    @Override
    protected boolean processChangesets(final Svn2RepositoryEngine engine, final LongSortedSet csids) throws RepositoryClientException
    {
        Timer timer = new Timer("Indexing content for " + csids.firstLong() + " to " + csids.lastLong());
        SvnThrottledClient client = null;
        try
        {
            final Svn2ContentContext context = new Svn2ContentContext(engine);
            client = engine.getClientPool().allocateClient();
            final Svn2Cache cache = context.getCache();
            final SvnChangeSetDAO changesetDAO = cache.getChangeSetDAO();

            final long latestCsidIndexed = cache.getLatestIndexedCsid();
            if (latestCsidIndexed == -1L)
            {
                // nothing to do? We haven't even logcached yet.
                return false;
            }
            final AtomicBoolean contentIndexingDone = new AtomicBoolean(false);

            // A content pass runs at most once per batch, for the csid equal to the latest indexed
            // one; e.g. for csids 10..15 with latest indexed 15, only csid 15 triggers it, and it
            // covers everything since the last recorded content position. Diff text is handled for
            // every csid.
            for (long csid : csids)
            {
                if (latestCsidIndexed == csid)
                {
                    engine.getStatus().setMessage("Indexing content for changeset " + csid);
                    contentIndexChangeset(context, csid);
                    contentIndexingDone.set(true);
                }
                DiffTextCache diffTextCache = Svn2Utils.getDiffTextCache(engine, csid, false);
                if (!diffTextCache.isEmpty())
                {
                    indexDiffText(engine, diffTextCache, csid);
                }
                // The diff text cache is deleted whether or not it held anything, so each
                // changeset's cache is consumed by this single pass.
                diffTextCache.delete();
            }

            // States are written only after every changeset above has been processed, so an
            // exception earlier in the loop leaves all of them unchanged.
            cache.withDbWriteLock(getDbLockPriority(), new DbTask<Void>()
            {
                @Override
                public Void perform(_ItemSpace catalog)
                {
                    for (long csid : csids)
                    {
                        updateIndexingState(changesetDAO, csid);
                        // The flag is an AtomicBoolean because the anonymous task can only capture
                        // effectively final locals; each iteration writes the same
                        // latestCsidIndexed value.
                        if (contentIndexingDone.get())
                        {
                            cache.setScanProperty(CommonProperties.CONTENT_LAST_INDEXED.value, latestCsidIndexed);
                        }
                    }
                    return null;
                }
            });
            return true;
        }
        finally
        {
            engine.getStatus().setMessage("");
            engine.getClientPool().returnClient(client);
            timer.end();
        }
    }

    /**
     * Visits each file revision of the changeset, indexes its diff text from the cache and removes
     * its temporary removed and added diff files, then clears the stored diff text for the
     * changeset. A stop request throws during the visit, so that final clear is not reached.
     */
    private void indexDiffText(final Svn2RepositoryEngine engine, DiffTextCache diffTextCache, long csid)
    {
        Svn2Cache cache = engine.getInternalRevisionCache();
        final SvnRevInfoDAO fileRevisionDAO = cache.getFileRevisionDAO();
        final RepositoryIndexer repositoryIndexer = new RepositoryIndexer(engine.getIndexer(), cache.getLuceneConnection(), engine.getCfg());
        fileRevisionDAO.visitChangeSetRevisions(Long.toString(csid), new StoppableVisitor<FileRevision>()
        {
            @Override
            public boolean visit(FileRevision revInfo)
            {
                engine.getStatus().throwOnStopRequested();
                repositoryIndexer.indexDiffText(revInfo, revInfo.getRevID(), diffTextCache, fileRevisionDAO.getCommonRevInfoDAO());
                IOHelper.deleteFile(revInfo.getTmpDiffRemovedFile());
                IOHelper.deleteFile(revInfo.getTmpDiffAddedFile());
                return true;
            }
        });
        Svn2Utils.clearDiffText(engine, csid);
    }

    /**
     * Starts from the stored content position, or 0 when none is stored, and ends at csid; any
     * IOException is rethrown wrapped in DbException.
     */
    private void contentIndexChangeset(Svn2ContentContext context, long csid)
    {
        long lastContentIndexed = context.getCache().
                getScanProperty(com.evbevex.fisheye.rep.CommonProperties.CONTENT_LAST_INDEXED.value, 0L);
        try
        {
            indexContentChanges(context, lastContentIndexed, csid);
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
    }

    /**
     * When content indexing is disabled for the repository, only the timer runs.
     */
    private void indexContentChanges(Svn2ContentContext context, long startRevision, long endRevision) 
            throws DbException, IOException
    {
        Timer timer = new Timer("Indexing content " + startRevision + ":" + endRevision);
        if (context.getRepositoryInfo().isContentIndexingEnabled())
        {
            context.getStatus().setMessage("Indexing diff content from changeset " +
                startRevision + " to " + endRevision);

            SortedIntSet physicalPaths = getPhysicalPaths(context, startRevision, endRevision);

            // A stored path id marks where an interrupted earlier pass stopped; -1 means no such
            // marker.
            final long lastPathId = context.getCache().getScanProperty(com.evbevex.fisheye.rep.CommonProperties.CONTENT_LASTPATHID.value, -1L);

            if (lastPathId != -1L) // then the indexer has been restarted mid-stream
            {
                // skip the paths up to the last one indexed
                BitSetUtil.clearSetUpto(physicalPaths, lastPathId);
            }

            // keep only trunk paths (and root paths unless trunk-only indexing is configured).
            filterPhysicalContentPaths(context, physicalPaths);
            // indexedOk becomes true only after the final stop check, so a stop request raised at
            // the very end still triggers the cleanup.
            boolean indexedOk = false;
            try
            {
                // clear the pre-existing content index documents.
                deleteContent(context, physicalPaths, true);
                indexUpdatedContent(context, physicalPaths);
                context.getStatus().throwOnStopRequested();
                indexedOk = true;
            }
            finally
            {
                // Cleanup runs with stoppable false so the same pending stop request cannot abort
                // the delete of partial documents.
                if (!indexedOk)
                {
                    deleteContent(context, physicalPaths, false); // need to remove partial content indexes
                }
            }
        }
        timer.end();
    }

    /**
     * Collects the revision ids in the changeset range, then maps them to the set of physical path
     * ids they touch.
     */
    private SortedIntSet getPhysicalPaths(Svn2ContentContext context, long startRevision, long endRevision) throws DbException
    {
        final SvnRevInfoDAO fileRevisionDAO = context.getCache().getFileRevisionDAO();
        SortedIntSet revids = fileRevisionDAO.getRevidsInChangeSetRange(startRevision, endRevision);
        return fileRevisionDAO.getPhysicalPaths(revids);
    }

    /**
     * Only paths for which isPathInRepo is true can be removed; others stay in the set. A "trunk:"
     * container is always kept, a "root:" container only when trunk-only indexing is off, and any
     * other prefix is cleared. Clearing the current bit is harmless because the next lookup starts
     * at id + 1.
     */
    protected void filterPhysicalContentPaths(Svn2ContentContext context, SortedIntSet physicalPaths)
    {
        final SvnLogicalPathMatcher pathMatcher = context.getRepositoryInfo().getPathMatcher();

        for (int physicalPathId = physicalPaths.nextSetBit(0); physicalPathId >= 0; physicalPathId = physicalPaths.nextSetBit(physicalPathId + 1))
        {
            context.getStatus().throwOnStopRequested();

            Path physicalPath = context.getCache().getFileRevisionDAO().getPhysicalPath(physicalPathId);
            if (context.getRepositoryInfo().isPathInRepo(physicalPath))
            {
                String containerId = pathMatcher.getContainerId(physicalPath);
                boolean indexRoot = !FishEyeSysProps.SVN_INDEX_TRUNK_CONTENT_ONLY;
                boolean isRootPath = containerId.startsWith("root:");
                boolean isTrunkPath = containerId.startsWith("trunk:");

                boolean indexible = isTrunkPath || (isRootPath  && indexRoot);

                if (!indexible)
                    physicalPaths.clear(physicalPathId);
            }
        }
    }

    /**
     * Exports and indexes each remaining path through one temp file in the repository temp
     * directory, deleted in finally. On normal completion every bit is cleared, so the caller's
     * failure cleanup sees nothing left.
     */
    protected void indexUpdatedContent(Svn2ContentContext context, SortedIntSet physicalPaths)
        throws DbException, IOException
    {
        File contentFile = File.createTempFile("content", null, context.getRepositoryInfo().getRepoTempDir());
        final SvnRevInfoDAO fileRevisionDAO = context.getCache().getFileRevisionDAO();
        try
        {
            int pathIndex = 0;
            final int count = physicalPaths.cardinality();

            for (int physicalPathId = physicalPaths.nextSetBit(0); physicalPathId >= 0; physicalPathId = physicalPaths.nextSetBit(physicalPathId + 1))
            {
                context.getStatus().throwOnStopRequested();

                pathIndex++;
                Path physicalPath = fileRevisionDAO.getPhysicalPath(physicalPathId);
                // The revision comes from the path's newest change, not from the changeset being
                // indexed, so the indexed content reflects the path's latest state.
                long csid = fileRevisionDAO.getLatestPathChange(physicalPath);
                int revid = fileRevisionDAO.getRevId(physicalPath, csid);

                SvnRevInfoDAO.SvnRevisionSummary revision = fileRevisionDAO.loadSummary(revid);

                boolean doExport = true;

                // Export needs a summary that is present, not binary or oversize, not dead, of
                // file type 1, and without the svn:special property; failing any one of these
                // skips the path.
                if (revision != null && !revision.isBinaryOrOversize() && !revision.isDead())
                {
                    if (revision.getFileType() != 1)
                    {
                        // if this isn't a regular file, we don't care about it.
                        doExport = false;
                    }
                    else
                    {
                        // special 'file' in SVN - currently only symlinks. Don't need to export content
                        if (revision.getProperties().containsKey("svn:special"))
                        {
                            doExport = false;
                        }
                    }

                }
                else
                {
                    doExport = false;
                }

                if (doExport)
                {
                    context.getStatus().setMessage("Indexing content: " + physicalPath + " (" + pathIndex + " of " + count + ")");
                    indexFileContent(context, contentFile, physicalPath, revision);
                }

                // periodically drop the paths already handled
                if (pathIndex % BATCH_SIZE == 0)
                {
                    // With 450 paths, bits are cleared after the 200th and 400th path; the last 50
                    // are cleared only by the final clear after the loop.
                    BitSetUtil.clearSetUpto(physicalPaths, physicalPathId);
                }
            }
        }
        finally
        {
            contentFile.delete();
        }

        // clear out all remaining entries
        BitSetUtil.clearSetUpto(physicalPaths, physicalPaths.length() + 1);
    }

    /**
     * Returns early when the index holds no content documents. Otherwise ids build up in a fresh
     * SegmentedIntSet that is flushed whenever it passes MAX_DELETE_SIZE, and the remainder, which
     * may be empty, is flushed after the loop.
     */
    private void deleteContent(Svn2ContentContext context, SortedIntSet paths, boolean stoppable)
        throws DbException
    {
        RepositoryIndexer repositoryIndexer = context.getRepositoryIndexer();
        if (!repositoryIndexer.hasContentDocuments())
            return;
        SortedIntSet subset = new SegmentedIntSet();

        for (int pathId = paths.nextSetBit(0); pathId >= 0; pathId = paths.nextSetBit(pathId + 1))
        {
            if (stoppable)
                context.getStatus().throwOnStopRequested();
            subset.set(pathId);
            if (subset.cardinality() > MAX_DELETE_SIZE)
            {
                deleteContentSubSet(context, subset);
                subset = new SegmentedIntSet();
            }
        }

        deleteContentSubSet(context, subset);
    }

    /**
     * Resolves the ids to paths and removes their content documents in one indexer call.
     */
    private void deleteContentSubSet(Svn2ContentContext context, SortedIntSet physicalPaths) throws DbException
    {
        Collection<Path> outdatedRevids = getPaths(context, physicalPaths);
        context.getRepositoryIndexer().deleteContent(outdatedRevids);
    }

    /**
     * Keeps ascending id order; an empty set gives an empty list.
     */
    protected Collection<Path> getPaths(Svn2ContentContext context, SortedIntSet physicalPaths) throws DbException
    {
        final Collection<Path> paths = new ArrayList<Path>();
        for (int physicalPathId = physicalPaths.nextSetBit(0); physicalPathId >= 0; physicalPathId = physicalPaths.nextSetBit(physicalPathId + 1))
        {
            Path physicalPath = context.getCache().getFileRevisionDAO().getPath(physicalPathId);
            paths.add(physicalPath);
        }
        return paths;
    }

    /**
     * An export client error is logged and the path skipped, so one failing file doesn't abort the
     * whole pass; indexing uses the text encoding recorded for the revision.
     */
    private void indexFileContent(Svn2ContentContext context, File contentFile, Path physicalPath, SvnRevInfoDAO.SvnRevisionSummary revision) throws IOException, DbException
    {
        // The shared file is cleared first so an export left from the previous path cannot be
        // indexed under this one.
        contentFile.delete();
        boolean exported = false;
        try
        {
             exported = exportContent(context, physicalPath, contentFile, revision.getSvnRevision());
        }
        catch (RepositoryClientException e)
        {
            Logs.APP_LOG.warn("Error exporting content for indexing", e);
        }

        if (!exported)
        {
            // problem getting content at revision for some reason
            Logs.APP_LOG.warn("Skipping " + physicalPath + " as content is not available");
        }
        else if (!contentFile.exists())
        {
            Logs.APP_LOG.error("Not indexing contents of HEAD of " + physicalPath + " because content was not exported");
        }
        else
        {
            Charset encoding = context.getCache().getTextEncoding(revision.getRevInfoKey());
            context.getRepositoryIndexer().indexContent(revision, contentFile, encoding);
        }
    }

    /**
     * Exports one file at the given revision through a separate pooled client, returned in
     * finally, with the URL built from the path and revision. Exceptions from the export
     * propagate; otherwise the result is true.
     */
    private boolean exportContent(Svn2ContentContext context, Path physicalPath, File contentFile, long revision)
            throws IOException, DbException, RepositoryClientException
    {
        SvnThrottledClient client = context.getEngine().getClientPool().allocateClient();
        try
        {
            // export with LF line endings
            Revision rev = new Revision.Number(revision);
            String url = context.getRepositoryInfo().getPathURL(physicalPath, revision);
            client.doExport(url, contentFile.getAbsolutePath(), rev, rev, true, true,
                    Depth.empty, "LF");
        }
        finally
        {
            context.getEngine().getClientPool().returnClient(client);
        }
        return true;
    }


}
