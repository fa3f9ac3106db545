package com.evbevex.fisheye.rep;

import com.atlassian.fecru.util.EggTimer;
import com.atlassian.fisheye.db.BaseFileRevisionDAO;
import com.atlassian.fisheye.quicknav.QuickNavIndexer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.BaseDirInfoCache;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.util.bitset.BitSetUtil;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

/**
 * Base class for all repository scanners.
 *
 * The repository indexes itself in the following phases:
 *
 *      A: PROCESSING REVISIONS
 *          Slurps the revisions from the repository and indexes the changesets
 *
 *      B: METADATA INDEXING
 *          Indexes all revision metadata
 *
 *      C: CONTENT INDEXING
 *          Indexes all content
 */
public abstract class RepositoryScanner<C extends BaseDirInfoCache, V> extends LifecycleRepositoryScanner<C> {


    /**
     * 2 minutes pause
     */
    private static final long PAUSE_PERIOD = 2 * 60 * 1000;

    /**
     * Revisions per slurp block and step size for reindexChangesets. processRevisions reads it
     * through getCommitBlockSize(), while reindexChangesets uses the field directly.
     */
    private long commitBlockSize = 100;
    private final RepositoryInfo repositoryInfo;
    private final RevListCache<V> revListCache = new RevListCache<V>();


    public static final String IMPORT_NONE = "none";
    public static final String IMPORT_WITHOUT_TAGS = "notags";

    /**
     * A delete batch is flushed once it holds more than this many path ids, so one batch holds at
     * most 1001.
     */
    private static final int MAX_DELETE_SIZE = 1000;


    public RepositoryScanner(BaseRepositoryEngine<? extends BaseRepositoryScanner<C>, C> engine, RepositoryInfo repInfo) {
        super(engine);
        this.repositoryInfo = repInfo;
    }


    @Override
    protected void resetScmMetaData() throws DbException {
        // Resets metadata and content progress so both start over. The phase 1 slurp marker is
        // kept, so revisions are not slurped again.
        setPhase2Revision(0);
        getCache().setScanProperty(CommonProperties.META_LASTCHANGESETID.value, -1);
        getCache().setScanProperty(CommonProperties.CONTENT_LASTPATHID.value, -1);
    }

    private void setPhase1Revision(long latestPhase1Revision) throws DbException {
        getCache().setScanProperty(CommonProperties.PHASE1_SLURP.value, latestPhase1Revision);
    }

    /**
     * The last revision slurped and committed. 0 means nothing yet, and processRevisions treats
     * that as the initial slurp.
     */
    public long getPhase1Revision() throws DbException {
        return getCache().getScanProperty(CommonProperties.PHASE1_SLURP.value, 0);
    }


    private void setPhase2Revision(long latestPhase2Revision) throws DbException {
        getCache().setScanProperty(CommonProperties.PHASE2_SLURP.value, latestPhase2Revision);
    }

    /**
     * The last revision whose content is indexed. It is advanced only after content indexing, and
     * both metadata and content start from it plus one.
     */
    public long getPhase2Revision() throws DbException {
        return getCache().getScanProperty(CommonProperties.PHASE2_SLURP.value, 0);
    }

    /**
     * This implements the top level processing for the SCM scanning.
     * As it samples from the repository it buffers the rev ids into an internal
     * buffer and periodically handles those rev ids.
     *
     * @return true if an update was done, false if not
     */
    @Override
    protected boolean processRevisions() throws RepositoryClientException, DbException, ConfigException {
        long latestRevision = getLatestRevision();
        C cache = getCache();

        long startRevision;
        boolean createOnDemand;
        boolean initialSlurp = getPhase1Revision() == 0;
        if (initialSlurp) {
            long firstRev = getFirstRevision();
            // unless the first rev is 1 and the latest is 0, the latest is at least the first rev.
            if ((firstRev != 1 || latestRevision != 0)) {
                // The latest revision is clamped up to the first, e.g. first 5 and latest 3 give
                // latest 5. The pair first 1, latest 0 is left as it is.
                if (latestRevision < firstRev) {
                    latestRevision = firstRev;
                }
            }
            createOnDemand = determineCreateOnDemand(firstRev);
            startRevision = firstRev;
            // A configured start-rev raises the start. For example, first 1 and start-rev 500 give
            // start 500, and createOnDemand is then true.
            if (startRevision < repositoryInfo.getStartRev()) {
                startRevision = repositoryInfo.getStartRev();
            }
        } else {
            // continue from the last rev processed
            startRevision = getPhase1Revision() + 1;
            if (cache.hasScanProperty(CommonProperties.CREATE_ON_DEMAND.value)) {
                createOnDemand = cache.getScanProperty(CommonProperties.CREATE_ON_DEMAND.value, 0) == 1;
            } else {
                long firstRev = getFirstRevision();
                createOnDemand = determineCreateOnDemand(firstRev);
            }
        }
        setCreateOnDemand(createOnDemand);

        // This runs after the clamp. An empty repository (latest 0) with any start-rev above 0
        // fails here.
        if (repositoryInfo.getStartRev() > latestRevision) {
            throw new ConfigException("The start-rev value [" + repositoryInfo.getStartRev() + "] is not in the repository range [" + latestRevision + "]");
        }

        // If the import is enabled, initial slurp, and on-demand slurp config: Attempt to do an import
        if (initialSlurp && createOnDemand && !repositoryInfo.getImportMode().equals(RepositoryScanner.IMPORT_NONE)) {

            // Caches the revision just before the start together with the start itself, e.g.
            // 499..500 for start 500, for createInitialImport. A start of 0 gives the range 1..0,
            // which fetches nothing.
            long start = startRevision - 1;
            if (start < 0) {
                start = 1;
            }
            updateRevList(start, startRevision);
            try {
                createInitialImport(revListCache, startRevision);
            } catch (LicensePolicyException e) {
                Logs.APP_LOG.error("Unable to import initial state of repository as it exceeds license limits", e);
                // A license limit during the import becomes a ConfigException, which ends this
                // scan run.
                throw new ConfigException(e);
            }
        }

        // incremental update
        updateRevList(startRevision, latestRevision);
        getStatus().setEngineError("");

        long commitBlockSize = getCommitBlockSize();

        // While there is some data left and we have not been asked to finish...
        boolean updateOccurred = false;
        while (!revListCache.isEmpty() && !getStatus().isStopRequested()) {
            long start = revListCache.getStartRevision();
            long end = revListCache.getBlockEnd(commitBlockSize);


            // slurpRevisionBlock returns the last revision it finished, or -1. On -1 or a stop
            // request the loop exits before anything is committed, so the phase 1 marker stays at
            // the previous block and the next run slurps this block again.
            long lastProcessed = slurpRevisionBlock(start, end);
            if (lastProcessed == -1 || getStatus().isStopRequested())
                break;
            getStatus().setMessage("Committing changes from " + start + " - " + lastProcessed);

            // We have a complete block.
            Logs.APP_LOG.debug("Committing changes up to revision " + lastProcessed);
            // The searchable index is made current before the slurp progress is committed.
            indexChangeSets(start, lastProcessed, false);
            // The phase 1 marker and the cache are committed only after the changeset index covers
            // the block. A failure before the commit leaves the marker unchanged, so the block is
            // slurped and indexed again.
            setPhase1Revision(lastProcessed);
            cache.commit();
            updateOccurred = true;

            // lastProcessed can fall short of the block end. Removing only up to lastProcessed + 1
            // keeps the unfinished revisions, and the next iteration starts with them.
            revListCache.removeUpto(lastProcessed + 1);
            if (revListCache.isEmpty()) {

                // go back for some more work (for new stuff)
                updateRevList(lastProcessed + 1, latestRevision);
            }
        }
        getStatus().setMessage("");
        // handle tags, even when no revisions were slurped
        if (!getStatus().isStopRequested() && processTags()) {
            cache.commit();
            updateOccurred = true;
        }

        if (!getStatus().isStopRequested() && updateOccurred) {
            // The phase moves to metadata only when something changed and no stop was requested.
            cache.setIndexingPhase(IndexingState.INDEXING_METADATA);
        }
        return updateOccurred;
    }

    @Override
    public long reindexChangesets(Long startChangeset, EggTimer timer) throws DbException {
        // Blocks of commitBlockSize go down from startChangeset (from the last slurped revision
        // when null). Nothing is deleted first, and isUpdate is true. Returns the first changeset
        // of the last block done when the timer runs out, -1 once changeset 0 is done.
        for (long last = startChangeset == null ? getPhase1Revision() : startChangeset; last >= 0; last -= commitBlockSize) {
            getStatus().throwOnStopRequested();
            final long first = Math.max(last - commitBlockSize + 1, 0);
            setStatusReindexingChangesets(last, first);

            indexChangeSets(first, last, true);
            if (timer.isTimeExpired()) {
                return first == 0 ? -1 : first;
            }
        }
        return -1;
    }

    protected void reindexChangesets(final long first, final long last) throws DbException {
        deleteChangeSets(first, last);
        indexChangeSets(first, last, true);
    }

    private void deleteChangeSets(final long first, final long last) throws DbException {
        LuceneConnection<CrossRepLuceneIndexes> connection = getCache().getCrossRepLuceneConnection();
        connection.withWriter(CrossRepLuceneIndexes.METADATA, new LuceneConnection.WriterAction<Void>() {
            @Override
            public Void perform(IndexWriter writer) throws IOException, DbException {
                List<Term> terms = new ArrayList<Term>();
                // One term per id; a range of 1..1000 deletes through 1000 terms in one call. When
                // last < first the array is empty.
                for (long csid = first; csid <= last; csid++) {
                    terms.add(new Term("csid", Long.toString(csid)));
                }
                writer.deleteDocuments(terms.toArray(new Term[terms.size()]));
                return null;
            }
        });
    }

    /**
     * Update the changeset index from the given revisions.
     *
     * @param start          first revision to get
     * @param end            last revision to get
     * @param isUpdate       to indicate whether this is an update of an existing doc in the index (on reindexing), or a new change (initial indexing)
     */
    protected void indexChangeSets(long start, long end, final boolean isUpdate) throws DbException {
        final Timer timer = new Timer("Indexing changesets of " + repositoryInfo.getName());
        final List<String> indexableChangeSets = new ArrayList<String>();

        LongSet changesets = getChangesets(start, end);
        // Ids with no cached changeset are skipped and are also left out of the quick-nav update.
        getChangesetIndexer().indexChangesetsAndAuthors(getCache().getCrossRepLuceneConnection(), getCache(),
                Iterables.transform(changesets, Functions.toStringFunction()), null, isUpdate, indexableChangeSets, false);

        // Quick-nav gets only the ids actually written to the changeset index.
        QuickNavIndexer quickNavIndexer = new QuickNavIndexer(getCache().getCrossRepoIndex());
        quickNavIndexer.indexChangeSets(getCache(), repositoryInfo.getRepositoryName(), indexableChangeSets, getPathMatcher());

        timer.end();
    }

    protected abstract LongSet getChangesets(long start, long end) throws DbException;

    /**
     * Determine whether the given first revision id indicates that we'll be creating
     * a repo on demand or not.
     *
     * @param firstRev id for initial revision
     * @return as described
     */
    private boolean determineCreateOnDemand(long firstRev) throws DbException {
        // True when the repository begins before the configured start-rev, so history before
        // start-rev is not slurped. The flag is stored so later runs read it back instead of
        // recomputing it.
        boolean createOnDemand = firstRev < repositoryInfo.getStartRev();
        // Scan properties hold longs, so the flag is stored as 1 or 0 and read back as == 1.
        getCache().setScanProperty(CommonProperties.CREATE_ON_DEMAND.value, createOnDemand ? 1L : 0L);
        return createOnDemand;
    }

    @Override
    protected boolean processMetadata() throws DbException {
        boolean updateOccurred = false;
        if (!getStatus().isStopRequested()) {
            
            // The phase 2 marker only bounds the range; indexMetadata resumes from the finer
            // metadata marker.
            long startRevision = getPhase2Revision() + 1;
            long latestRevision = getPhase1Revision();
            if (startRevision <= latestRevision) {
                indexMetadata(startRevision, latestRevision);
                // The rollback drops only uncommitted work; batches already committed by
                // indexRevisions remain.
                if (isStopRequested()) {
                    getCache().rollback();
                } else {
                    getCache().commit();
                    updateOccurred = true;
                }
            }

        }
        // The phase moves on to content even when no metadata needed indexing.
        if (!getStatus().isStopRequested()) {

            // and update master phase counter to show we are processing content
            getCache().setIndexingPhase(IndexingState.INDEXING_CONTENT);
            // write changes
            getCache().commit();
        }
        return updateOccurred;
    }

    @Override
    protected boolean processContent() throws DbException, IOException {
        boolean updateOccurred = false;
        if (!getStatus().isStopRequested()) {
            long startRevision = getPhase2Revision() + 1;
            long latestRevision = getPhase1Revision();

            if (startRevision <= latestRevision) {
                indexContent(startRevision, latestRevision);
                if (!getStatus().isStopRequested()) {
                    setPhase2Revision(latestRevision);
                    getCache().commit();
                    updateOccurred = true;
                } else {
                    getCache().rollback();
                }
            }

        }

        // Returning to PROCESSING_REVISIONS closes the cycle for the next scan.
        if (!getStatus().isStopRequested()) {

            // and update master phase counter to show we are now on the top level again
            getCache().setIndexingPhase(IndexingState.PROCESSING_REVISIONS);
            // write changes
            getCache().commit();
        }

        return updateOccurred;
    }

    /**
     * Update the cached entries needed for the '<endRevision>' value given checking the repository
     * to see if the actual end revision has changed or not.
     *
     * @param startRevision is the first non-cached changeset id to required.
     * @param endRevision   is the repository's most recent changeset id.
     * @throws RepositoryClientException
     *
     */
    private void updateRevList(long startRevision, long endRevision) throws RepositoryClientException {

        // remove everything upto the start revision
        revListCache.removeUpto(startRevision);

        // Now if our cache revision end value is not equal to the one passed in
        // then we go and get more revisions from the repository up to end
        long lastCached = revListCache.getEndRevision();
        // The cache already reaches the end revision, so nothing is fetched.
        if (lastCached == endRevision) {
            return;
        }

        long searchStart;
        // -1 means the cache is empty, so fetching starts at the requested start.
        if (lastCached == -1) {
            searchStart = startRevision;
        } else {
            searchStart = lastCached + 1;
        }

        // fetch the revisions not cached yet
        if (searchStart <= endRevision) {
            Long2ObjectMap<V> newEntries = getRevList(searchStart, endRevision);
            if (newEntries != null) {
                revListCache.add(newEntries);
            }
        }
    }


    public RepositoryInfo getRepositoryInfo() {
        return repositoryInfo;
    }


    //=================================================================================================================
    // METADATA INDEXING
    //=================================================================================================================


    /**
     * Add the metadata for the changesets in the given range to the index.
     *
     * @param startChangeset
     * @param endChangeset
     * @throws DbException
     */
    public void indexMetadata(long startChangeset, long endChangeset) throws DbException {
        Timer timer = new Timer("Indexing revision metadata from changeset " + startChangeset + ":" + endChangeset);
        getStatus().setMessage("Indexing revision metadata from changeset " + startChangeset + " to " + endChangeset);
        long lastChangeset = getCache().getScanProperty(CommonProperties.META_LASTCHANGESETID.value, -1);
        long start = System.currentTimeMillis();

        // Indexing resumes at whichever is later, the phase start or the stored marker. For
        // example, with start 101 and marker 150 it runs 150..end, so the marker changeset itself
        // is included again.
        indexRevisions(Math.max(startChangeset, lastChangeset), endChangeset);

        // a little profiling action
        long numChangesets = endChangeset - Math.max(startChangeset, lastChangeset);
        Logs.APP_LOG.debug("[" + getRepoName() + "]   metadata index took: " + ((System.currentTimeMillis() - start) / 1000) + "s. " + numChangesets + " changesets");
        timer.end();
    }

    /**
     * Re-add the metadata for the changesets in the given range to the index,
     * keeping the last indexed changeset marker unchanged.
     *
     * @param startChangeset
     * @param endChangeset
     * @throws DbException
     */
    public void reindexMetadata(long startChangeset, long endChangeset) throws DbException {
        // restore the last indexed changeset marker after re-adding
        long lastChangeset = getCache().getScanProperty(CommonProperties.META_LASTCHANGESETID.value, -1);
        // indexRevisions moves the metadata marker batch by batch. Restoring it afterwards means a
        // later indexMetadata resumes where it would have without this re-index.
        indexRevisions(startChangeset, endChangeset);
        getCache().setScanProperty(CommonProperties.META_LASTCHANGESETID.value, lastChangeset);
        getCache().commit();

    }

    protected void indexRevisions(long startChangeset, long endChangeset) throws DbException {
        int count = 0;
        int totalPending = 0;
        // Missing changesets are subtracted so the progress total counts only existing ones.
        long total = (endChangeset - startChangeset) + 1;
        List<RevidChangeSet> changesets = new LinkedList<RevidChangeSet>();
        final int batchSize = getBatchSize();
        long i;
        for (i = startChangeset; i <= endChangeset && !getStatus().isStopRequested(); i++) {
            RevidChangeSet cs = getChangeSet(i);
            if (cs != null) {
                changesets.add(cs);
                // Batch weight is one per changeset plus one per revision info. A changeset with 4
                // revision infos adds 5, and the batch is flushed once the weight reaches
                // getBatchSize().
                totalPending += (1 + cs.getRevisionInfosCount());
                count++;
            } else {
                --total;
            }

            // The last changeset also forces a flush so the tail is written. If a stop request
            // ends the loop early, the pending changesets are neither indexed nor covered by the
            // marker.
            if (totalPending >= batchSize || i == endChangeset) {
                getStatus().setMessage("Indexing revision metadata item " + count + " of " + total);
                indexBatch(changesets, getCache());   // index what we have
                totalPending = 0;
                // The marker is inclusive and is committed with every batch, so rolling back
                // afterwards does not undo the batches already written.
                getCache().setScanProperty(CommonProperties.META_LASTCHANGESETID.value, i); // update last changeset we have hit
                getCache().commit();
            }
        }
        // update what we indexed
        getCache().commit();
        Logs.APP_LOG.info(getRepoName() + " finished indexing revisions: " + startChangeset + " - " + endChangeset);
    }

    //=================================================================================================================
    // CONTENT INDEXING
    //=================================================================================================================


    /**
     * Add the files between startRevision and endRevision to the content index.
     *
     * @param startRevision first revision to index
     * @param endRevision   last revision to index
     */
    public void indexContent(long startRevision, long endRevision) throws DbException, IOException {
        Timer timer = new Timer("Indexing content " + startRevision + ":" + endRevision);
        if (repositoryInfo.isContentIndexingEnabled()) {
            getStatus().setMessage("Indexing content from changeset " + startRevision + " to " + endRevision);
            // get up to date physical path ids to scan
            SortedIntSet physicalPaths = getPhysicalPaths(startRevision, endRevision);

            long lastPathId = getCache().getScanProperty(CommonProperties.CONTENT_LASTPATHID.value, -1);
            // trim off the paths up to lastPathId (which is still indexed)
            if (lastPathId != -1) {
                BitSetUtil.clearSetUpto(physicalPaths, lastPathId);
            }

            // let the scanner filter the physical paths to index
            filterPhysicalContentPaths(physicalPaths);

            // Attempt to update the Lucene index
            // Guarantees that if the index is not updated ok then it will be removed.
            boolean indexedOk = false;
            // Old documents for these paths are deleted before re-adding so no path ends up with
            // two sets of documents. A stop request counts as failure, and the finally block
            // deletes the paths again.
            try {
                deleteContent(physicalPaths);
                indexUpdatedContent(physicalPaths);
                if (!getStatus().isStopRequested()) {
                    indexedOk = true;
                }
            } finally {
                if (!indexedOk) {
                    deleteContent(physicalPaths);
                }
            }
        }
        timer.end();
    }

    private void indexBatch(final List<RevidChangeSet> changesets, final BaseRevisionCache cache) throws DbException {
        try {
            Timer timer = new Timer("Indexing metadata batch sized " + changesets.size());
            // Entries are removed as they are indexed, so the caller's list is empty
            // afterwards and is reused for the next batch.
            List<String> csids = new ArrayList<String>();
            while (!changesets.isEmpty()) {
                csids.add(changesets.remove(0).getId());
            }
            getPathCrossRepoIndexer().indexPathsForChangeSetIds(getRepoName(), getCache(), csids, getPathMatcher(), getStatus());
            // and the branches whose latest changeset is among them
            getBranchCrossRepoIndexer().indexBranchesForChangeSetIds(csids, cache.getBranches(), getCache(), getStatus());
            timer.end();
        } catch (Exception e) {
            Logs.APP_LOG.error("error in metadata scanning", e);
            if (e instanceof DbException) {
                throw (DbException) e;
            }
            throw new RuntimeException(e);
        }


    }

    private void deleteContent(SortedIntSet paths) throws DbException {
        // remove any old paths we are rescanning
        if (getRepositoryIndexer().hasContentDocuments()) {
            SortedIntSet subset = new SegmentedIntSet();
            // A stop request ends the scan, but the subset collected so far is still deleted.
            for (int i = paths.nextSetBit(0); i >= 0 && !getStatus().isStopRequested(); i = paths.nextSetBit(i + 1)) {
                subset.set(i);
                if (subset.cardinality() > MAX_DELETE_SIZE) {
                    deleteContentSubSet(subset);
                    subset = new SegmentedIntSet();
                }
            }
            // Deletes the final partial subset, which may be empty.
            deleteContentSubSet(subset);
        }
    }

    private void deleteContentSubSet(SortedIntSet physicalPaths) throws DbException {
        Collection<Path> outdatedRevids = getPaths(physicalPaths);
        getRepositoryIndexer().deleteContent(outdatedRevids);
    }

    protected long getCommitBlockSize() {
        return commitBlockSize;
    }

    public void setCommitBlockSize(long commitBlockSize) {
        this.commitBlockSize = commitBlockSize;
    }

    protected long getPausePeriod() {
        return PAUSE_PERIOD;
    }

    protected Collection<Path> getPaths(SortedIntSet physicalPaths) throws DbException {
        Collection<Path> paths = new ArrayList<Path>();
        for (int i = physicalPaths.nextSetBit(0); i >= 0; i = physicalPaths.nextSetBit(i + 1)) {
            // One DAO lookup per set bit.
            paths.add(getBaseFileRevDao().getPath(i));
        }
        return paths;
    }


    /**
     * Update the contents of the given revisions.
     *
     * @param rev1          the first changeset id to update
     * @param rev2          the last changeset id to update
     */
    @Override
    public synchronized String updateRevisions(String rev1, String rev2) throws RepositoryClientException, DbException, LicensePolicyException {
        // Both ids must parse as longs, or NumberFormatException is thrown.
        return updateChangesets(Long.parseLong(rev1), Long.parseLong(rev2));
    }

    /**
     * The repository is read from its server: there is no local clone to update.
     */
    @Override
    protected boolean updateLocalRepoClone() throws ConfigException {
        updateLocalRepoCache();
        return false;
    }

    //=================================================================================================================
    // SCM DEPENDENT METHODS (these need to be overriden)
    //=================================================================================================================

    protected abstract void updateLocalRepoCache() throws ConfigException;

    protected abstract String updateChangesets(long changeset1, long changeset2) throws DbException, RepositoryClientException, LicensePolicyException;

    protected abstract long slurpRevisionBlock(long rev1, long rev2) throws DbException, RepositoryClientException;

    protected abstract long getFirstRevision() throws RepositoryClientException;

    /**
     * Return identifier for the most recent revision in the repository.
     *
     * @return latest revision
     * @throws com.evbevex.fisheye.config.ConfigException
     *          identifier could not be obtained
     */
    protected abstract long getLatestRevision() throws RepositoryClientException, ConfigException;

    protected abstract boolean processTags() throws RepositoryClientException, DbException;

    protected abstract void setCreateOnDemand(boolean createOnDemand);

    protected abstract void createInitialImport(RevListCache<V> revListCache, long startRevision) throws DbException, LicensePolicyException;
    
    protected abstract void validateAccess() throws ConfigException;

    protected abstract Long2ObjectMap<V> getRevList(long searchStart, long latestChangeset) throws RepositoryClientException;

    protected abstract BaseFileRevisionDAO getBaseFileRevDao();

    protected abstract SortedIntSet getPhysicalPaths(long startRevision, long endRevision) throws DbException;

    protected abstract void filterPhysicalContentPaths(SortedIntSet physicalPaths);

    protected abstract void indexUpdatedContent(SortedIntSet physicalPaths) throws DbException, IOException;
    
    protected abstract RevidChangeSet getChangeSet(long cs) throws DbException;

    protected abstract int getBatchSize();
}
