package com.atlassian.fisheye.dvcs;

import com.atlassian.fisheye.db.PersistentStringSet;
import com.atlassian.fisheye.dvcs.client.DvcsChangeParser;
import com.atlassian.fisheye.dvcs.client.DvcsContext;
import com.atlassian.fisheye.dvcs.db.DvcsChangeSetDAO;
import com.atlassian.fisheye.dvcs.db.DvcsRevInfo;
import com.atlassian.fisheye.dvcs.db.DvcsRevInfoDAO;
import com.atlassian.fisheye.dvcs.db.DvcsSchema;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.atlassian.fisheye.quicknav.QuickNavIndexer;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.BaseRepositoryScanner;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.BranchState;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.IndexingState;
import com.evbevex.fisheye.rep.LinecountCalculator;
import com.evbevex.fisheye.rep.LogicalPathMatcher;
import com.evbevex.fisheye.rep.Manifest;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.util.FileUtils;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.util.bitset.BiDiBitSet;
import com.evbevex.fisheye.util.bitset.BitSetUtil;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.IndexWriter;

public abstract class DvcsScanner<F extends DvcsRevInfo, CS extends ChangeSetImpl<F>, C extends DvcsCache<F, CS, T>, T extends CommonStringTables> extends BaseRepositoryScanner<C> {

    /**
     * Max number of paths to send to Lucene at a time in Delete requests
     */
    private static final int MAX_DELETE_SIZE = 1000;
    /**
     * Max number of Commits to send to Lucene at a time, when generating changeset documents
     */
    private static final int CHANGESET_INDEX_BATCH_SIZE = 100;
    
    /**
     * List of commits processed during this scanner run.
     * <p>
     * Will NOT be cleared if {@link #stop()} is called
     */
    protected PersistentStringSet commitsProcessed;

    /**
     * The last CommitRevision processed. 
     * 
     * May be the last on any branch that was processed, depending on the order in which branches are processed
     */
    private String lastCommitProcessed;

    /**
     * The most recent Commit processed for each branch in this repository
     *
     * This is used to update the head of each branch in the cache
     */
    private Map<String, String> lastCommitProcessedOnBranch = new HashMap<String, String>();

    protected DvcsScanner(RepositoryConfig repoConfig, IndexingContext indexingContext, CommonIndexer indexer, LogicalPathMatcher
            logicalPathMatcher, LinecountCalculator calc) {
        super(repoConfig, indexingContext, indexer, logicalPathMatcher, true, calc);
    }

    protected void validateRepository() throws ConfigException {
        //
    }

    protected long getPausePeriod() {
        return 0;
    }

    protected void slurpCleanup() {
    }
    
    public void start(C newCache) throws DbException, ConfigException {
        super.start(newCache);

        // The set is backed by the info database, so commits recorded in it survive a restart
        // until resetCommitsProcessed clears them.
        commitsProcessed = new PersistentStringSet(newCache.getInfDb(), DvcsSchema.E_CHANGESET_ADDED);
    }
    public void stop() {
    }



    protected Set<String> getCommitsProcessed() {
        return commitsProcessed;
    }

    protected void addProcessedCommit(String branch, String csid) {
        commitsProcessed.add(csid);

        // A null branch still marks the commit as processed but leaves every branch head
        // unchanged.
        lastCommitProcessed = csid;
        if (branch != null) {
            lastCommitProcessedOnBranch.put(branch, csid);
        }
    }


    protected abstract boolean slurpCommits(String currentIndexedHead, List<String> newCommits) throws DvcsProcessException, LicensePolicyException, DbException;

    protected abstract DvcsChangeParser getChangeParser();

    protected abstract String getRevisionContentKey(DvcsRevInfo revision);

    protected String obfuscate(String value) {
        return DvcsContext.OBFUSCATOR.obfuscate(value);
    }


    protected Set<String> getProcessedCommits() {
        return commitsProcessed;
    }
    // hook for subclasses to return updated commits
    protected Set<String> getUpdatedCommits() {
        return null;
    }

    protected void resetCommitsProcessed() {
        commitsProcessed.clear();
        lastCommitProcessedOnBranch.clear();
        lastCommitProcessed = null;
    }
    /**
     * Update the local repository cache (clone or fetch from the remote location) unless the repository is local.
     */
    protected void updateLocalRepoCache() throws ConfigException {
        if (!getContext().getScmConfig().isLocalRepo()) {
            updateClone();
        }
    }

    protected void updateClone() throws ConfigException {
        // If no clone, use the repo as the source to clone from
        if (!getContext().getRepoLocation().exists()) {
            cloneRepo();
        } else {
            // Check existing clone
            String repoLocation = getContext().getCloneDetails();
            // The remote location is compared with the recorded clone details. A different source
            // means the clone is deleted and made again.
            if (!getContext().getScmConfig().getRemoteLocation().equals(repoLocation)) {
                // Clone from different location?  Delete existing and re-clone
                cloneRepo();
            } else {
                getStatus().setMessage("Getting updates from " + getContext().getScmConfig().getRemoteLocation());
                fetchLatest();

                getStatus().setMessage("Updated from " + getContext().getScmConfig().getRemoteLocation());
            }
        }
    }

    protected void cloneRepo() throws ConfigException {
        File cloneLocation = getContext().getRepoLocation();

        getStatus().setMessage("Cloning repository from " + getContext().getScmConfig().getRemoteLocation());

        // An existing clone directory is removed before cloning, and a missing parent directory is
        // created. A parent that cannot be created fails with ConfigException.
        if (cloneLocation.exists()) {
            FileUtils.deleteTree(cloneLocation);
        } else {
            if (!cloneLocation.getParentFile().exists()) {
                if (!cloneLocation.getParentFile().mkdirs()) {
                    throw new ConfigException("Unable to create directory for dvcs clone: " + cloneLocation.getParentFile());
                }
            }
        }

        performClone(cloneLocation);

        getStatus().setMessage("Repository cloned from " + getContext().getScmConfig().getRemoteLocation());
    }

    protected abstract void performClone(File cloneLocation) throws ConfigException;

    @Override
    protected void reindexChangesets() throws DbException {
        List<String> commits = getCache().getCommitList();
        int blocksize = getContext().getScmConfig().getBlockSize();
        // The block size must be positive for this loop to advance. For example, 250 commits with
        // block size 100 are indexed as 0 to 100, 100 to 200 and 200 to 250.
        for (int i = 0; i < commits.size(); i += blocksize) {
            int limit = Math.min(commits.size(), i + blocksize);

            getStatus().setMessage("Re-indexing changesets " + i + " to " + limit + " of " + commits.size());

            Set<String> subset = new HashSet<String>(commits.subList(i, limit));
            // A re-index treats every commit as new and passes no updated commits.
            indexChangesets(subset, null);
        }
    }

    protected void onBranchHeadUpdated(Branch oldBranch, Branch newBranch) {
        // default impl does nothing...
    }

    protected void updateBranchHead(final Branch oldBranch, final Branch newBranch) {
        // The hook runs when either side is null or the two differ, and equal branches are
        // ignored. With a null new branch, only the hook runs and nothing is stored.
        if (oldBranch == null || newBranch == null || !oldBranch.equals(newBranch)) {
            onBranchHeadUpdated(oldBranch, newBranch);

            // actually store the Branch at the latest revision
            if (newBranch != null) {
                getCache().storeBranch(newBranch);
            }
        }
    }

    protected Set<Branch> getBranchesToSlurp() throws DvcsProcessException, DbException {
        return getContext().getBranchesInRepo();
    }

    protected String getRemoteLocationWithCredentials() {
        return getContext().getScmConfig().getRemoteLocationWithCredentials();
    }

    protected Map<String,Branch> toBranchMap(Set<Branch> branches) {
        Map<String,Branch> branchMap = new HashMap<String,Branch>();
        for (Branch branch : branches) {
            branchMap.put(branch.getName(), branch);
        }
        return branchMap;
    }
    
    /**
     * Index new commits on the main branch and on all other branches, remove branches that no longer exist,
     * index the new changesets, update branch manifests and process tags.
     *
     * @return true if an update occurred
     * @throws com.evbevex.fisheye.rep.DbException
     *          if we lose the db
     * @throws com.evbevex.fisheye.rep.RepositoryClientException
     *          if processing the repository fails
     */
    protected boolean processRevisions() throws DbException, RepositoryClientException {
        try {
            boolean updateOccurred = false;

            final Map<String,Branch> previousBranchHeads = toBranchMap(getCache().getBranches());
            final Map<String,Branch> branchesToSlurp = toBranchMap(getBranchesToSlurp());

            getStatus().setEngineError("");

            // INDEX THE MAIN BRANCH
            Branch mainBranch = branchesToSlurp.get(getContext().getMainBranchName());
            if (mainBranch != null) {
                updateOccurred = processBranch(mainBranch);
                if (updateOccurred) {
                    getCache().commit();
                }
            }

            // Now index all remaining attached branches that are not the main branch
            for (Branch nextBranch : branchesToSlurp.values()) {
                if (isStopRequested()) {
                    break;
                }

                // This skips the main branch, which was already processed above.
                if (!nextBranch.equals(mainBranch)) {
                    if (processBranch(nextBranch)) {
                        updateOccurred = true;
                        getCache().commit();
                    }
                }
            }

            // Remove any previous branches that no longer exist
            if (!isStopRequested()) {
                // Branches known before this run but not reported by the repository are passed to
                // updateBranchHead with a null new branch.
                for (Map.Entry<String, Branch> oldHead : previousBranchHeads.entrySet()) {
                    if (!branchesToSlurp.containsKey(oldHead.getKey())) {
                        // repo no longer has this branch - remove it
                        updateBranchHead(oldHead.getValue(), null);
                    }
                }
            }

            if (!isStopRequested()) {
                // resetCommitsProcessed is skipped when an exception propagates, so commits
                // slurped before the exception stay in the persisted set and are indexed by a
                // later run.
                final Set<String> newCommits = getProcessedCommits();
                final Set<String> modifiedCommits = getUpdatedCommits();

                // A commit that is both new and updated is indexed once, as new. The set returned
                // by getUpdatedCommits is modified in place.
                if (modifiedCommits != null && newCommits != null ) {
                    modifiedCommits.removeAll(newCommits);
                }

                indexChangesets(newCommits, modifiedCommits);
            }

            if (!isStopRequested()) {
                final Map<String,Branch> currentBranchHeads = toBranchMap(getCache().getBranches());
                
                if (updateOccurred && !AppConfig.Hacks.DISABLE_HEAD_DETECION) { // true if _any_ branch on the repo was slurped in.

                    updateManifestsForBranches(previousBranchHeads, currentBranchHeads);
                }
            }

            if (!isStopRequested() && !AppConfig.Hacks.DISABLE_TAGS) {
                if (processTags())  {
                    updateOccurred = true;
                }
            }

            // The phase only advances to metadata indexing when something changed and no stop was
            // requested.
            if (!isStopRequested() && updateOccurred) {
                getCache().setIndexingPhase(IndexingState.INDEXING_METADATA);
                getCache().commit();
            }

            // Make sure we reset the list of commits we processed so this does not intrude on future attempts
            resetCommitsProcessed();
            
            return updateOccurred;
        } catch (DvcsProcessException e) {
            throw new RepositoryClientException(e);
        }
    }

    /**
     * Update branch manifests - but simply by rebuilding them.
     * Only the manifest of the head of each branch whose head changed is rebuilt.
     * 
     * @param preSlurpBranches a map of branch names to the branch before the slurp
     * @param slurpedBranches a map of branch names to the updated branch after the slurp
     *
     * @return always true
     */
    protected boolean updateManifestsForBranches(Map<String,Branch> preSlurpBranches, Map<String,Branch> slurpedBranches) throws DvcsProcessException, DbException {
        for (Map.Entry<String, Branch> slurpedBranch : slurpedBranches.entrySet()) {
            Branch curBranch = getCache().getBranch(slurpedBranch.getKey());
            if (curBranch != null) {
                Branch prevBranch = preSlurpBranches.get(curBranch.getName());
                // The manifest is rebuilt only when the branch now has a head that is new or
                // differs from the head before the slurp.
                if (curBranch.getLatestChangeSetId() != null
                        && (prevBranch == null
                                || !curBranch.getLatestChangeSetId().equals(prevBranch.getLatestChangeSetId()))) {

                    getStatus().setMessage("Updating list of head file revisions on branch " + slurpedBranch.getKey());

                    Timer timer = new Timer("updating manifest for branch '" + slurpedBranch.getKey() + "'");

                    updateBranchManifest(prevBranch, curBranch);

                    timer.end();
                }
            }
        }

        return true;
    }

    protected void updateBranchManifest(Branch from, Branch to) throws DvcsProcessException {
        rebuildBranchManifest(to);
    }

    /**
     * Rebuild the manifest on a given branch from the last commit on that branch
     *
     * @param branch the branch whose heads are rebuilt
     */
    protected void rebuildBranchManifest(Branch branch) throws DvcsProcessException {
        if (branch == null || branch.getLatestChangeSetId() == null) {
            return;
        }

        // The stored head id is resolved to the full commit hash first. An unknown hash leaves the
        // existing manifest unchanged.
        String longToCommitHash = getChangeSetDAO().getLongCommitHash(branch.getLatestChangeSetId());
        if (longToCommitHash == null) {
            Logs.APP_LOG.warn("Unknown commit hash: " + branch.getLatestChangeSetId());
            return;
        }
        
        Manifest<F> mf = getCache().getManifest(longToCommitHash);
        getCache().rebuildHeadsOnBranch(branch, mf);
    }


    protected abstract boolean processTags() throws DvcsProcessException, DbException;

    /**
     * This method fetched the Branch from the cache and if it does not exist,
     * it creates a new Branch object in the cache and returns it.
     */
    private Branch getOrCreateBranch(String branchName) throws DbException {
        // A new branch is stored with a null head, so processBranch treats it as never indexed.
        Branch branchInCache = getCache().getBranch(branchName);
        if (branchInCache == null) {
            // No Branch exists yet in the cache
            branchInCache = new Branch(branchName, null, BranchState.ACTIVE);
            getCache().storeBranch(branchInCache);
        }

        return branchInCache;
    }

    private void updateBranchHeads() throws DbException {
        // update the branches cache with the latest commits on each branch
        for (Map.Entry<String,String> entry : lastCommitProcessedOnBranch.entrySet()) {
            Branch oldBranch = getOrCreateBranch(entry.getKey()); // we re-fetch here so we don't have another branch pointer

            Branch newBranch = oldBranch.clone(); // avoid changing the Java object in the cache map, instead this is stored in updateBranchHead
            newBranch.setLatestChangeSetId(entry.getValue());

            updateBranchHead(oldBranch, newBranch);
        }
    }

    protected boolean processBranch(Branch branchInScm) throws DbException, DvcsProcessException {

        getChangeParser().setBranch(branchInScm.getName());

        Branch branchInCache = getOrCreateBranch(branchInScm.getName());

        String currentIndexedHead = branchInCache.getLatestChangeSetId();
        boolean updateOccurred = false;
        String branchHead = branchInScm.getLatestChangeSetId();

        // A null indexed head means the branch has never been indexed. A branch already at the SCM
        // head is skipped entirely and reports no update.
        if (currentIndexedHead == null || !DvcsUtils.hashEquals(currentIndexedHead, branchHead)) {
            Timer timer = new Timer("Processing Branch " + branchInScm.getName() + " of " + getContext().getName());
            getStatus().setMessage("Indexing changes on branch " + branchInScm.getName());

            Logs.APP_LOG.debug("[" + getContext().getName() + "] " + "Branch " + branchInScm.getName() + ": head in SCM is " + branchHead + ", head in FE cache is " + currentIndexedHead);

            List<String> commits = getUnseenBranchCommits(currentIndexedHead, branchHead, branchInScm.getName());
            // Each pass fetches the commits between the indexed head and the SCM head. The loop
            // stops on the license limit, an empty list or a stop request.
            while (!isLicenseLimitReached() && !commits.isEmpty() && !isStopRequested()) {
                try {
                    updateOccurred = slurpCommits(currentIndexedHead, commits);

                    // Only reenable scanner if checkout was successful
                    clearLicensePolicyReached();
                } catch (LicensePolicyException e) {
                    // On a license breach, the value returned by setLicensePolicyReached decides
                    // whether the commits slurped so far are committed or rolled back below.
                    updateOccurred = setLicensePolicyReached(e);
                }

                // Slurp, but don't bother commiting to cache if we've been asked to stop
                if (updateOccurred && !isStopRequested()) {
                    updateBranchHeads();

                    // This falls back to the last entry of the fetched list when slurpCommits
                    // recorded nothing for this branch, so that list is expected to end with its
                    // newest commit.
                    String lastCommit = lastCommitProcessedOnBranch.get(branchInScm.getName());
                    if (lastCommit == null) {
                        lastCommit = commits.get(commits.size()-1);
                    }
                    getStatus().setMessage("Committing changes " + (currentIndexedHead != null ? currentIndexedHead : "") + ".." + lastCommit + " on branch " + branchInScm.getName());

                    Logs.APP_LOG.debug("[" + getContext().getName() + "] " + "Committing changes up to revision " + lastCommit);

                    branchInCache.setLatestChangeSetId(lastCommit);

                    getCache().commit();

                    // If the last commit processed still starts with the previous indexed head,
                    // this pass made no progress past it. Breaking here stops the loop from
                    // fetching the same range again.
                    if (currentIndexedHead != null && lastCommit.startsWith(currentIndexedHead)) {
                        // we have reached the head of this branch
                        break;
                    } else {
                        // we have not reached the head of this branch yet
                        currentIndexedHead = lastCommit;
                        commits = getUnseenBranchCommits(currentIndexedHead, branchHead, branchInScm.getName());
                    }
                } else {
                    // Rollback because we have stopped OR we did not update anything
                    getCache().rollback();
                    break;
                }
            }

            if (!isStopRequested()) {
                // The cache is up to date if the indexed head matches the SCM head,
                // or if the SCM head is not stored in the cache.
                boolean cacheIsUpToDate = currentIndexedHead != null && DvcsUtils.hashEquals(currentIndexedHead, branchInScm.getLatestChangeSetId());

                // check that the latest hash exists in the DB
                cacheIsUpToDate = cacheIsUpToDate || !getCache().existsChangeSet(branchInScm.getLatestChangeSetId());

                if (cacheIsUpToDate) {
                    // Only the state differs here. The change is stored but not committed, and
                    // returning true makes processRevisions commit it.
                    if (!branchInScm.getState().equals(branchInCache.getState())) {
                        Branch newBranch = branchInCache.clone(); // clone to avoid changing the object held by the cache
                        newBranch.setState(branchInScm.getState());

                        updateBranchHead(branchInCache, newBranch);

                        updateOccurred = true;
                    }
                } else {
                    // the SCM head is known to the cache but the branch does not point to it yet; store it now
                    updateBranchHead(branchInCache, branchInScm);
                    getCache().commit();

                    updateOccurred = true;
                }
            }

            timer.end();
        }

        return updateOccurred;
    }

    @Override
    protected boolean setLicensePolicyReached(LicensePolicyException e) {
        boolean breached = super.setLicensePolicyReached(e);
        if (breached) {
            Logs.APP_LOG.warn("You may be able to adjust committer names if you have used multiple email addresses per committer. Please see http://help.example/committer-names");
        }
        return breached;
    }

    /**
     * Writes changeset documents for the given commits into the cross-repository changeset index.
     *
     * @param changesetIds the commits to index, may be null
     * @param isUpdate whether the changesets are already in the index
     * @return the ids of the changesets that were indexed
     * @throws com.evbevex.fisheye.rep.DbException
     *          if we lose the db
     */
    protected Set<String> updateChangesetIndex(Set<String> changesetIds, boolean isUpdate) throws DbException {
        final Set<String> indexedChangeSets = new HashSet<String>();
        
        if (changesetIds != null) {
            Timer t = new Timer("updating " + changesetIds.size() + " changesets: isUpdate=" + isUpdate);

            // Commits are written in batches of CHANGESET_INDEX_BATCH_SIZE. A commit whose
            // changeset cannot be found is logged and left out of the returned set.
            getCache().getCrossRepLuceneConnection().withWriter(CrossRepLuceneIndexes.CHANGESET, changesetIds.iterator(),
                    CHANGESET_INDEX_BATCH_SIZE, null, new LuceneConnection.BatchedWriterAction<String>() {
                @Override
                public void perform(IndexWriter writer, String commit) throws IOException, DbException {
                    final CS cs = getCache().getChangeSet(commit);
                    if (cs == null) {
                        Logs.APP_LOG.error("Could not find change set for commit " + commit);
                    } else {
                        getChangesetIndexer().indexChangeset(writer, cs, isUpdate);
                        indexedChangeSets.add(cs.getId());
                    }
                }
            });

            t.end();
        } // else just return, nothing to do

        return indexedChangeSets;
    }
    
    protected void indexChangesets(Set<String> newCommits, Set<String> updatedCommits) throws DbException {
        final Timer timer = new Timer("Indexing changesets of " + getContext().getName());

        // Only changesets that were actually indexed as new reach QuickNav indexing. Updated
        // changesets are re-indexed afterwards with isUpdate set and are not passed to QuickNav.
        Set<String> indexableChangesets = updateChangesetIndex(newCommits, false);

        QuickNavIndexer quickNavIndexer = new QuickNavIndexer(getCache().getCrossRepoIndex());
        quickNavIndexer.indexChangeSets(getCache(), getContext().getName(), indexableChangesets, getPathMatcher());
        
        updateChangesetIndex(updatedCommits, true);

        timer.end();
    }


    /**
     * Process all metadata.
     * First, look for any latest unindexed revisions in file db - if there are none, done.
     * If there are some, group these revisions into changesets, and index writing the metadata into lucene.
     */
    protected boolean processMetadata() throws DbException {
        final Timer timer = new Timer("Processing Metadata of " + getContext().getName());

        long start = System.currentTimeMillis();
        boolean updateOccurred = false;

        if (!isStopRequested()) {
            // The property holds the last revid already indexed, and +1 gives the first unindexed
            // one. With no stored value it defaults to 0, so scanning starts at revid 1.
            int startRevid = (int) getCache().getScanProperty(CommonProperties.META_REVID.toString(), 0) + 1;
            int latestRevid = getCache().getCommonRevInfoDAO().getLatestRevid();
            // A latest revid of -1 is treated as no revisions at all, just like an empty range.
            if (latestRevid == -1 || startRevid > latestRevid) {
                // nothing to do
            } else {
                indexMetadata(startRevid, latestRevid);
                if (!isStopRequested()) {
                    updateOccurred = true;
                    Logs.APP_LOG.debug("[" + getRepoName() + "]   metadata index took: " + ((System.currentTimeMillis() - start) / 1000) + "s. " + (latestRevid - startRevid) + " changesets");
                } else {
                    getCache().rollback();
                }
            }
        }

        // A stopped run leaves the phase unchanged, so metadata indexing is repeated next time.
        if (!isStopRequested()) {
            getCache().setIndexingPhase(IndexingState.INDEXING_CONTENT);
            getCache().commit();
        }

        timer.end();
        return updateOccurred;
    }
    
    /**
     * Called when the scanner is asked to re-initialise. During a clean it should wipe any
     * SCM-specific meta-data from the cache.
     *
     * @throws DbException if there is a problem
     */
    protected void resetScmMetaData() throws DbException {
        // Resetting both markers to 0 makes the next metadata and content runs start again from
        // revid 1.
        getCache().setScanProperty(CommonProperties.META_REVID.toString(), 0);
        getCache().setScanProperty(CommonProperties.CONTENT_REVID.toString(), 0);
    }

    protected void indexMetadata(int startRevid, int latestRevid) throws DbException {
        Timer timer = new Timer("Indexing metadata of " + getContext().getName());
        // walk the revids, collecting the commit of each and clearing all revids belonging to that commit

        BiDiBitSet revidSet = new BiDiBitSet();
        // The upper bound is passed as latestRevid + 1 so that latestRevid itself is included. For
        // example, start 5 and latest 9 marks 5, 6, 7, 8 and 9.
        revidSet.set(startRevid, latestRevid + 1);

        CommonRevInfoDAO commonDAO = getCache().getCommonRevInfoDAO();

        Set<String> commits = new HashSet<String>();

        // Each pass takes the lowest pending revid and clears every revid of its commit, so each
        // commit is collected once even when it touches many revids.
        while (revidSet.cardinality() != 0) {
            int revid = revidSet.nextSetBit(0);

            RevInfoKey key = commonDAO.getKey(revid);

            commits.add(key.getRev());

            IntList commitRevids = commonDAO.getChangeSetRevids(key.getRev());
            for (Integer commitRevid : commitRevids) {
                revidSet.clear((int) commitRevid);
            }

            // Revids of one commit need not be contiguous. META_REVID is stored as one less than
            // the lowest revid still pending, not as the highest revid cleared. For example, with
            // 10 to 20 pending and 10 to 14 and 17 cleared, 14 is stored, and the commit owning 17
            // is indexed again on a resumed run.
            if (commits.size() >= getContext().getScmConfig().getBlockSize()) {
                indexMetadataBatch(commits);
                

                // record the last revid covered by the indexed batch
                int uptoRevid = revidSet.nextSetBit(0) - 1;
                getCache().setScanProperty(CommonProperties.META_REVID.toString(), uptoRevid);
                getCache().commit();

                commits.clear();
            }
        }

        indexMetadataBatch(commits);
        getCache().setScanProperty(CommonProperties.META_REVID.toString(), latestRevid);
        getCache().commit();

        timer.end();
    }

    private void indexMetadataBatch(Set<String> commits) throws DbException {
        if (commits.isEmpty()) {
            return;
        }

        final List<CS> changesets = new ArrayList<CS>();
        for (String commit : commits) {
            // All changesets of the batch are loaded before the metadata index writer is opened.
            changesets.add(getChangeSetDAO().load(commit));
        }

        LuceneConnection<LuceneIndexes> indexConnection = getCache().getLuceneConnection();
        indexConnection.withWriter(LuceneIndexes.METADATA, new LuceneConnection.WriterAction<Void>() {
            public Void perform(IndexWriter writer) throws IOException, DbException {
                for (CS changeset : changesets) {
                    getIndexer().insertNewChangeset(writer, changeset, getPathMatcher());
                }

                return null;
            }
        });
    }

    /**
     * Index the head contents of all files changed since the last content scan.
     *
     * @throws com.evbevex.fisheye.rep.DbException
     *          if we lose the db
     */
    protected boolean processContent() throws DbException, RepositoryClientException {
        try {
            boolean updateOccurred = false;

            if (!isStopRequested()) {
                int startRevid = (int) getCache().getScanProperty(CommonProperties.CONTENT_REVID.toString(), 0) + 1;
                int latestRevid = getCache().getCommonRevInfoDAO().getLatestRevid();

                Logs.APP_LOG.info("[" + getRepoName() + "] Indexing content from: " + startRevid + " to " + latestRevid);

                if (latestRevid == -1 || startRevid > latestRevid) {
                    // nothing to do
                } else {
                    indexContent(startRevid, latestRevid);

                    if (isStopRequested()) {
                        getCache().rollback();
                    } else {
                        updateOccurred = true;
                    }
                }
            }
            
            // Content indexing moves the cycle back to revision processing only when not stopped.
            if (!isStopRequested()) {
                getCache().setIndexingPhase(IndexingState.PROCESSING_REVISIONS);

                getCache().commit();
            }

            return updateOccurred;
        } catch (DvcsProcessException e) {
            throw new RepositoryClientException(e);
        }
    }

    /**
     * Retrieves the latest contents for each file that changed within the given revid range
     *
     * @param startRevid start of the range of revids to include
     * @param latestRevid end of the range of revids to include
     *
     * @throws com.evbevex.fisheye.rep.DbException if the db broke
     */
    protected void indexContent(int startRevid, int latestRevid) throws DbException, DvcsProcessException {
        Logs.APP_LOG.info("[" + getRepoName() + "] Indexing content from: " + startRevid + " to " + latestRevid);

        Timer timer = new Timer("Indexing Content of " + getContext().getName());
        BiDiBitSet revidSet = new BiDiBitSet();
        revidSet.set(startRevid, latestRevid + 1);

        SortedIntSet paths = getCache().getCommonRevInfoDAO().getLongProperySet(DvcsSchema.I_REVID_PATHID, revidSet);

        // CONTENT_LASTPATHID holds the last path id whose content block was committed, or -1 once
        // a run has finished its final block. On a resumed run, paths up to that id are dropped so
        // they are not deleted and indexed a second time.
        long lastPathId = getCache().getScanProperty(CommonProperties.CONTENT_LASTPATHID.value, -1);
        if (lastPathId != -1) {
            BitSetUtil.clearSetUpto(paths, lastPathId);
        }

        // indexedOk becomes true only when both steps finish without a stop request. Otherwise the
        // finally block deletes content documents again for every path still in the set, which
        // removes whatever a partial run wrote. Paths whose blocks were already committed have
        // been cleared from the set by indexUpdatedContent, so their new documents survive.
        boolean indexedOk = false;
        try {
            // Existing content documents are removed for every changed path first. Paths whose
            // head turns out to be missing, dead, binary or not a regular file are skipped below,
            // so they end up with no content document.
            deleteContent(paths);
            indexUpdatedContent(paths);
            if (!isStopRequested()) {
                indexedOk = true;
            }
        } finally {
            if (!indexedOk) {
                // clean up partially indexed documents
                deleteContent(paths);
            }
        }

        if (indexedOk) {
            getCache().setScanProperty(CommonProperties.CONTENT_REVID.toString(), latestRevid);
            getCache().commit();
        }

        timer.end();
    }

    private void indexUpdatedContent(SortedIntSet paths) throws DbException, DvcsProcessException {
        Timer timer = new Timer("Indexing Updated Content of " + getContext().getName());
        int pathIndex = 0;
        int count = paths.cardinality();

        Map<String,DvcsRevInfo> revisions = new HashMap<String,DvcsRevInfo>();

        for (int pathId = paths.nextSetBit(0); pathId >= 0 && !isStopRequested(); pathId = paths.nextSetBit(pathId + 1)) {
            pathIndex++;
            Path path = getCache().getCommonRevInfoDAO().getPath(pathId);

            // - get most recent changeset for path
            String commit = getDvcsRevInfoDAO().getLatestPathChange(path);
            // Only the revision at the latest commit touching the path is indexed, whatever
            // revision in the range caused the path to be listed.
            int revid = getCache().getCommonRevInfoDAO().getRevId(path, commit);
            DvcsRevInfo revision = getDvcsRevInfoDAO().load(revid);

            if (revision == null || revision.isDead()) {
                continue;
            }

            if (revision.isBinary()) {
                Logs.APP_LOG.debug("[" + getContext().getName() + "] " + "Not indexing HEAD contents of " + path + " as file is binary");
            } else if (revision.getFileType() != 1) { // 1 is a regular file
                Logs.APP_LOG.debug("[" + getContext().getName() + "] " + "Not indexing contents of HEAD of " + path + " as this is not a file");
            } else {
                getStatus().setMessageForIndexingContent(path, pathIndex, count);

                // Revisions are keyed by getRevisionContentKey, so two paths whose revisions give
                // the same key are sent once, and the later one replaces the earlier.
                revisions.put(getRevisionContentKey(revision), revision);

                // we've reached the maximum size block, index it now
                if (revisions.size() >= getContext().getScmConfig().getBlockSize()) {
                    indexContentBlock(revisions);
                    revisions.clear();

                    // record the last path indexed
                    getCache().setScanProperty(CommonProperties.CONTENT_LASTPATHID.value, pathId);
                    getCache().commit();
                    // Clearing up to pathId keeps the finally cleanup in indexContent away from
                    // documents that were just committed. Only paths after this block remain
                    // eligible for deletion.
                    BitSetUtil.clearSetUpto(paths, pathId);
                }
            }
        }

        // do final set of content to index
        indexContentBlock(revisions);
        // The -1 tells the next run to start again from the first changed path.
        getCache().setScanProperty(CommonProperties.CONTENT_LASTPATHID.value, -1); // must record we finished that last set
        getCache().commit();

        // and ensure we empty the old set
        BitSetUtil.clearSetUpto(paths, paths.length()+1);

        timer.end();
    }

    protected abstract void indexContentBlock(Map<String,DvcsRevInfo> revisions) throws DbException, DvcsProcessException;


    private void deleteContent(SortedIntSet paths) throws DbException {
        SortedIntSet subset = new SegmentedIntSet();
        for (int pathId = paths.nextSetBit(0); pathId >= 0 && !isStopRequested(); pathId = paths.nextSetBit(pathId + 1)) {
            subset.set(pathId);

            // A batch is flushed once it exceeds MAX_DELETE_SIZE, so full batches hold 1001 paths.
            // For example, 2500 paths are deleted as 1001, 1001 and 498.
            if (subset.cardinality() > MAX_DELETE_SIZE) {
                deleteContentSubSet(subset);

                subset = new SegmentedIntSet();
            }
        }

        // The remaining paths are flushed here. This may be an empty set when the count was an
        // exact multiple or no paths were given.
        deleteContentSubSet(subset);
    }


    private void deleteContentSubSet(SortedIntSet physicalPaths) throws DbException {
        final Collection<Path> paths = getPaths(physicalPaths);

        LuceneConnection<LuceneIndexes> indexConnection = getCache().getLuceneConnection();
        indexConnection.withWriter(LuceneIndexes.CONTENT, new LuceneConnection.WriterAction<Void>() {
            public Void perform(IndexWriter writer) throws IOException {
                getIndexer().deleteDocumentsForPaths(writer, paths);
                return null;
            }
        });
    }

    private Collection<Path> getPaths(SortedIntSet physicalPaths) {
        Collection<Path> paths = new ArrayList<Path>(physicalPaths.cardinality());
        CommonRevInfoDAO dao = getCache().getCommonRevInfoDAO();
        for (int physicalPathId = physicalPaths.nextSetBit(0); physicalPathId >= 0; physicalPathId = physicalPaths.nextSetBit(physicalPathId + 1)) {
            paths.add(dao.getPath(physicalPathId));
        }
        return paths;
    }
    
    // Subclasses must implement these to return the commit log between 2 heads
    protected abstract List<String> getUnseenBranchCommits(String currentIndexedHead, String branchHead, String branchName) throws DvcsProcessException;

    protected abstract DvcsContext getContext();

    protected abstract DvcsRevInfoDAO<F,T> getDvcsRevInfoDAO();

    protected abstract DvcsChangeSetDAO<F, CS, T> getChangeSetDAO();

    // Subclasses must implement this to fetch information from their remote location
    protected abstract void fetchLatest() throws ConfigException;

    protected long getPollPeriod() {
        return getContext().getScmConfig().getPollPeriod();
    }

    protected String getEncoding() {
        return getContext().getScmConfig().getEncoding();
    }

}
