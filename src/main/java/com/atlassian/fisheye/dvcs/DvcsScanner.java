/*
 * Drives incremental indexing of a distributed-VCS repository into the cache and its Lucene
 * indexes, in three phases that hand off through the cache's indexing state. processRevisions
 * slurps new commits branch by branch and indexes their changesets, then sets INDEXING_METADATA.
 * processMetadata indexes path structures for revids past the META_REVID checkpoint and sets
 * INDEXING_CONTENT. processContent indexes head file contents past CONTENT_REVID and sets
 * PROCESSING_REVISIONS again. Subclasses supply the tool-specific parts: cloning and fetching,
 * listing unseen commits, slurping them, tags and content blocks, while progress is committed in
 * blocks with scan-property checkpoints so a stopped run can resume.
 */
package com.atlassian.fisheye.dvcs;

import com.atlassian.fecru.util.EggTimer;
import com.atlassian.fisheye.db.PersistentStringSet;
import com.atlassian.fisheye.dvcs.client.DvcsChangeParser;
import com.atlassian.fisheye.dvcs.client.DvcsContext;
import com.atlassian.fisheye.dvcs.db.DvcsChangeSetDAO;
import com.atlassian.fisheye.dvcs.db.DvcsRevInfo;
import com.atlassian.fisheye.dvcs.db.DvcsRevInfoDAO;
import com.atlassian.fisheye.dvcs.db.DvcsSchema;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.BaseRepositoryEngine;
import com.evbevex.fisheye.rep.BaseRepositoryScanner;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.BranchState;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingState;
import com.evbevex.fisheye.rep.LifecycleRepositoryScanner;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.util.FileUtils;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.util.bitset.BiDiBitSet;
import com.evbevex.fisheye.util.bitset.BitSetUtil;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.IndexWriter;

/**
 * F is the per-file revision type, CS the changeset type built from F, C the cache this scanner
 * fills and T its string tables; the cache is held by the lifecycle superclass and reached through
 * getCache() or the inherited cache field.
 */
public abstract class DvcsScanner<F extends DvcsRevInfo, CS extends ChangeSetImpl<F>, C extends DvcsCache<F, CS, T>, T extends CommonStringTables>
        extends LifecycleRepositoryScanner<C>
{

    /**
     * Path ids are deleted from the content index in subsets that are flushed once they exceed
     * this count, so each Lucene delete call sees at most 1001 paths.
     */
    private static final int MAX_DELETE_SIZE = 1000;
    /**
     * Ids of commits slurped during the current revision pass, stored in the cache's info database
     * under E_CHANGESET_ADDED; created in start(), so it is null until start() has run.
     */
    protected PersistentStringSet commitsProcessed;
    // map from branch name to last commit processed during indexing
    private Map<String, String> lastCommitProcessedOnBranch = new HashMap<String, String>();

    /**
     * The engine is passed straight to the superclass, which owns the scanner lifecycle.
     */
    protected DvcsScanner(BaseRepositoryEngine<? extends BaseRepositoryScanner<C>, C> engine)
    {
        super(engine);
    }

    /**
     * No checks by default; subclasses may override to reject a bad configuration with a
     * ConfigException.
     */
    protected void validateRepository() throws ConfigException
    {
    }

    public void start(C newCache) throws DbException, ConfigException
    {
        // The superclass must install the new cache first, because the processed-commit set below
        // is opened on that cache's info database.
        super.start(newCache);
        commitsProcessed = new PersistentStringSet(newCache.getInfDb(), DvcsSchema.E_CHANGESET_ADDED);
    }

    public void stop()
    {
        // Stopping only asks the context to cancel the external processes it is running; the
        // indexing loops notice the stop through isStopRequested().
        getContext().cancelRunningProcesses();
    }

    protected Set<String> getCommitsProcessed()
    {
        return commitsProcessed;
    }

    /**
     * Called by subclasses as each commit is slurped; a null branch records the commit as
     * processed without moving any branch head. For a branch, only the latest call is kept, and
     * updateBranchHeads later uses it as that branch's new head.
     */
    protected void addProcessedCommit(String branch, String csid)
    {
        commitsProcessed.add(csid);
        if (branch != null)
        {
            lastCommitProcessedOnBranch.put(branch, csid);
        }
    }


    protected abstract boolean slurpCommits(String currentHead, List<String> commits) throws DvcsProcessException, LicensePolicyException, DbException;
    
    protected abstract DvcsChangeParser getChangeParser();
    
    protected abstract String getRevisionContentKey(DvcsRevInfo revision);
    
    protected String obfuscate(String str)
    {
        return DvcsContext.OBFUSCATOR.obfuscate(str);
    }

    protected Set<String> getProcessedCommits()
    {
        return commitsProcessed;
    }

    /**
     * Returns null by default, meaning no commits need re-indexing; processRevisions and
     * updateChangesetIndex both treat null as empty.
     */
    protected Set<String> getUpdatedCommits()
    {
        return null;
    }

    /**
     * Clears the persistent set and the in-memory head map together so the next revision pass
     * starts from nothing.
     */
    protected void resetCommitsProcessed()
    {
        commitsProcessed.clear();
        lastCommitProcessedOnBranch.clear();
    }

    /**
     * Returns true whenever a fresh clone was made; otherwise the result is whatever fetchLatest()
     * reports.
     */
    protected boolean updateLocalRepoClone() throws ConfigException
    {
        boolean updateOccurred;
        if (!getContext().getRepoLocation().exists())
        {
            cloneRepo();
            updateOccurred = true;
        }
        else
        {
            // if the configs have changed, blow away the existing clone.
            String repoLocation = getContext().getCloneDetails();
            // The clone details kept in the context are compared with the configured remote; any
            // difference means the clone points at an old remote and is rebuilt from scratch.
            if (!getContext().getScmConfig().getRemoteLocation().equals(repoLocation))
            {
                cloneRepo();
                updateOccurred = true;
            }
            else
            {
                getStatus().setMessage("Getting updates from " + getContext().getScmConfig().getRemoteLocation());
                updateOccurred = fetchLatest();
                getStatus().setMessage("Updated from " + getContext().getScmConfig().getRemoteLocation());
            }
        }
        return updateOccurred;
    }

    protected void cloneRepo() throws ConfigException
    {
        File cloneLocation = getContext().getRepoLocation();
        getStatus().setMessage("Cloning repository from " + getContext().getScmConfig().getRemoteLocation());
        // An existing clone is deleted before cloning; if there is none, only the parent directory
        // has to exist, and a ConfigException is thrown when it cannot be created.
        if (cloneLocation.exists())
        {
            FileUtils.deleteTree(cloneLocation);
        }
        else if (!cloneLocation.getParentFile().exists() && !cloneLocation.getParentFile().mkdirs())
        {
            throw new ConfigException("Unable to create directory for dvcs clone: " + cloneLocation.getParentFile());
        }

        performClone(cloneLocation);
        getStatus().setMessage("Repository cloned from " + getContext().getScmConfig().getRemoteLocation());
    }
    
    protected abstract void performClone(File cloneLocation) throws ConfigException;

    /**
     * Rebuilds the changeset, branch and path indexes from the stored commit list, walking it
     * backwards in blocks of 1000 until done or until the egg timer runs out. endChangesetIndex is
     * treated as inclusive, hence the + 1; null means the whole list. Returns the start index of
     * the last block finished when time runs out, or -1 when index 0 has been reached.
     */
    public long reindexChangesets(Long endChangesetIndex, EggTimer eggTimer) throws DbException
    {
        List<String> commits = getCache().getCommitList();
        endChangesetIndex = endChangesetIndex == null ? (long) commits.size() : endChangesetIndex + 1;

        int blockSize = 1000;

        Set<Branch> branches = getCache().getBranches();
        // Branches already marked REMOVED are indexed once up front, since the per-batch call
        // below only covers branches seen in each batch.
        getBranchCrossRepoIndexer()
                .indexBranches(Sets.filter(branches, Branch.inState(BranchState.REMOVED)), cache, getStatus());

        // Example with 2500 commits and a null end: the batches are [1500,2500), [500,1500) and
        // [0,500), then endBatchIndex becomes -500 and the loop ends.
        for (int endBatchIndex = Ints.checkedCast(endChangesetIndex); endBatchIndex > -1; endBatchIndex -= blockSize)
        {
            getStatus().throwOnStopRequested();
            int startBatchIndex = Math.max(endBatchIndex - blockSize, 0);
            setStatusReindexingChangesets(endBatchIndex, startBatchIndex);
            Timer timer = startIndexingTimer(startBatchIndex, endBatchIndex);

            List<String> csidBatch = commits.subList(startBatchIndex, endBatchIndex);
            // The sublist is reversed so each batch is handed over from its highest index down, in
            // step with the outer loop walking from the end of the list toward 0.
            csidBatch = Lists.reverse(csidBatch);

            Set<String> indexableChangesets = indexChangesets(null, csidBatch);
            getBranchCrossRepoIndexer().indexBranchesForChangeSetIds(csidBatch, branches, cache, status);
            // Only path data for the cross-repository index is refreshed here (isCrossRepoOnly
            // true), and only for changesets the indexer reported as indexed.
            indexMetadataBatch(indexableChangesets, true);

            stopIndexingTimer(timer, csidBatch.size());

            if (eggTimer.isTimeExpired())
            {
                // A time-out on the block starting at 0 means everything is done, so -1 is
                // returned just as when the loop ends normally.
                return startBatchIndex == 0 ? -1 : Integer.valueOf(startBatchIndex).longValue();
            }
        }
        return -1;
    }

    /**
     * Hook called before a changed branch is stored; does nothing by default.
     */
    protected void onBranchHeadUpdated(Branch oldBranch, Branch newBranch)
    {
    }

    /**
     * Returns false only when both branches are present and equal; every other case, a removal
     * included, returns true, and callers then commit. A removal (newBranch null) is only logged
     * and leaves the cached branch untouched.
     */
    protected boolean updateBranchHead(Branch oldBranch, Branch newBranch)
    {
        Logs.APP_LOG.debug("oldBranch: " + oldBranch + ", newBranch: " + newBranch);

        if (oldBranch != null && newBranch != null && oldBranch.equals(newBranch)) {
            return false;
        }
        
        onBranchHeadUpdated(oldBranch, newBranch);

        if (newBranch != null)
        {
            getCache().storeBranch(newBranch);
            getBranchCrossRepoIndexer().indexBranches(Collections.singleton(newBranch), getCache(), getStatus());
        }
        else if (oldBranch != null)
        {
            Logs.APP_LOG.warn("Unexpected branch removal: oldBranch=" + oldBranch + ", newBranch=" + newBranch + ". Ignoring.");
        }
        
        return true;
    }

    protected abstract Set<Branch> getBranchesToSlurp() throws DvcsProcessException, DbException;
    
    protected String getRemoteLocationWithCredentials()
    {
        return getContext().getScmConfig().getRemoteLocationWithCredentials();
    }

    /**
     * Keys branches by name; if two share a name the later one in iteration order wins.
     */
    protected Map<String, Branch> toBranchMap(Set<Branch> branches)
    {
        Map<String, Branch> branchMap = new HashMap<String, Branch>();
        for (Branch branch : branches)
        {
            branchMap.put(branch.getName(), branch);
        }
        return branchMap;
    }

    protected boolean processRevisions() throws DbException, RepositoryClientException
    {
        try
        {
            boolean updateOccurred = false;
            // Heads are snapshotted before any slurping so that, after the pass, the branches
            // whose heads moved can be found and those that vanished can be detected.
            Map<String, Branch> previousBranchHeads =
                    toBranchMap(Sets.filter(getCache().getBranches(), Branch.NOT_REMOVED));
            Map<String, Branch> branchesToSlurp = toBranchMap(getBranchesToSlurp());

            if (branchesToSlurp.isEmpty())
            {
                Logs.APP_LOG.debug("No branches found in '" + getContext().getName() + "'.");
            }

            // Clears any engine error left from an earlier pass before work starts.
            getStatus().setEngineError("");
            // Process main branch first
            Branch mainBranch = branchesToSlurp.get(getContext().getMainBranchName());
            // The main branch is processed and committed before all others; the loop below skips
            // it by equality.
            if (mainBranch != null)
            {
                updateOccurred = processBranch(mainBranch);
                if (updateOccurred)
                {
                    cache.commit();
                }
            }

            // Each other branch that reports an update is committed on its own, so a stop request
            // part way through keeps the branches already done.
            for (Branch branch : branchesToSlurp.values())
            {
                if (isStopRequested())
                {
                    break;
                }
                if (!branch.equals(mainBranch))
                {
                    if (processBranch(branch))
                    {
                        updateOccurred = true;
                        cache.commit();
                    }
                }
            }

            if (!isStopRequested())
            {
                // A branch that was live before but is not offered by the SCM now goes through
                // updateBranchHead with a null new branch, which only logs a warning yet still
                // counts as an update.
                for (Map.Entry<String, Branch> oldHead : previousBranchHeads.entrySet())
                {
                    if (!branchesToSlurp.containsKey(oldHead.getKey()))
                    {
                        if (updateBranchHead(oldHead.getValue(), null))
                        {
                            updateOccurred = true;
                            cache.commit();
                        }
                    }
                }
            }

            if (!isStopRequested())
            {
                Set<String> newCommits = getProcessedCommits();
                Set<String> modifiedCommits = getUpdatedCommits();
                // New commits are taken out of the updated set so no changeset is indexed both as
                // new and as updated; this changes the set that getUpdatedCommits returned.
                if (modifiedCommits != null && newCommits != null)
                {
                    modifiedCommits.removeAll(newCommits);
                }
                indexChangesets(newCommits, modifiedCommits);
            }
            if (!isStopRequested())
            {
                Map<String, Branch> currentBranchHeads = toBranchMap(cache.getBranches());
                if (updateOccurred && !AppConfig.Hacks.DISABLE_HEAD_DETECION)
                {
                    // Manifests are rebuilt only when something changed, comparing the pre-pass
                    // snapshot with the branches now in the cache.
                    updateManifestsForBranches(previousBranchHeads, currentBranchHeads);
                }
            }
            if (!isStopRequested() && !AppConfig.Hacks.DISABLE_TAGS)
            {
                if (processTags())
                {
                    updateOccurred = true;
                }
            }
            // Moving to INDEXING_METADATA is what lets processMetadata run next; it happens only
            // after an update and without a stop request.
            if (!isStopRequested() && updateOccurred)
            {
                cache.setIndexingPhase(IndexingState.INDEXING_METADATA);
                cache.commit();
            }
            // Runs on every normal return, including a stopped pass; a thrown exception skips it.
            resetCommitsProcessed();
            return updateOccurred;
        }
        catch (DvcsProcessException e)
        {
            // Tool-level failures are rethrown as the client exception that callers of this
            // scanner expect.
            throw new RepositoryClientException(e);
        }
    }


    /**
     *
     * @return true if update occurred.
     */
    protected boolean updateManifestsForBranches(Map<String, Branch> preSlurpBranches,
                                              Map<String, Branch> slurpedBranches)
            throws DvcsProcessException, DbException
    {
        // For each branch still live in the cache, the manifest is rebuilt when the branch is new
        // since the snapshot or its latest changeset id changed; branches whose head is unchanged
        // or null are skipped. The method always returns true.
        for (Map.Entry<String, Branch> slurpedBranch : slurpedBranches.entrySet())
        {
            Branch curBranch = getCache().getBranch(slurpedBranch.getKey());
            if (curBranch == null || curBranch.getState() == BranchState.REMOVED)
            {
                continue;
            }
            Branch prevBranch = preSlurpBranches.get(curBranch.getName());
            if (curBranch.getLatestChangeSetId() != null && (prevBranch == null
                    || !curBranch.getLatestChangeSetId().equals(prevBranch.getLatestChangeSetId())))
            {
                getStatus().setMessage("Updating list of head file revisions on branch " + slurpedBranch.getKey());
                Timer timer = new Timer("updating manifest for branch '" + slurpedBranch.getKey() + "'");
                updateBranchManifest(prevBranch, curBranch);
                timer.end();
            }
        }
        return true;
    }

    /** update the manifest specifying the latest versions from a branch */
    protected void updateBranchManifest(Branch from, Branch to) throws DvcsProcessException
    {
        // Only the target branch matters: the heads on it are rebuilt from scratch in the cache,
        // and the from branch is not read.
        if (to != null && to.getLatestChangeSetId() != null)
            ((DvcsCache) getCache()).rebuildHeadsOnBranch(to);
    }

    /**
     * Process the tags of the repository
     *
     * @return true if update occurred.
     */
    protected abstract boolean processTags() throws DvcsProcessException, DbException;


    /**
     * A branch missing from the cache is created ACTIVE with no head and stored at once, so later
     * code can always clone and compare it.
     */
    private Branch getOrCreateBranch(String branchName) throws DbException {
        Branch branchInCache = getCache().getBranch(branchName);
        if (branchInCache == null)
        {
            Logs.APP_LOG.debug("Created " + branchName);
            branchInCache = new Branch(branchName, null, BranchState.ACTIVE);
            cache.storeBranch(branchInCache);
        }
        return branchInCache;
    }
    
    /**
     * Applies the last commit recorded per branch by addProcessedCommit as that branch's new head,
     * going through updateBranchHead so the hook and branch indexing run.
     */
    private void updateBranchHeads() throws DbException {
        for (Map.Entry<String, String> entry : lastCommitProcessedOnBranch.entrySet()) {
            Branch oldBranch = getOrCreateBranch(entry.getKey());
            Branch newBranch = oldBranch.clone();
            newBranch.setLatestChangeSetId(entry.getValue());
            updateBranchHead(oldBranch, newBranch);
        }
    }
    
    /**
     * Prefers the last commit recorded for this branch during slurping; otherwise falls back to
     * the last element of the list, so the list must not be empty, which processBranch's loop
     * condition ensures.
     */
    protected String getLastCommitProcessedDuringBranchIndexing(String branchName, List<String> processedCommits) {
        String lastCommit = lastCommitProcessedOnBranch.get(branchName);
        if (lastCommit == null) {
            lastCommit = processedCommits.get(processedCommits.size() - 1);
        }
        return lastCommit;
    }


    /**
     * Brings one branch up to its SCM head: asks the subclass for unseen commits, slurps them in
     * rounds, commits after each successful round and advances the cached head, then finally syncs
     * the head or state with the SCM view. Returns true if anything was stored.
     */
    protected boolean processBranch(Branch branchInScm) throws DbException, DvcsProcessException {
        getChangeParser().setBranch(branchInScm.getName());
        Branch branchInCache = getOrCreateBranch(branchInScm.getName());

        String currentIndexedHead = branchInCache.getLatestChangeSetId();
        boolean updateOccurred = false;
        String branchHead = branchInScm.getLatestChangeSetId();
        // Hashes are compared with DvcsUtils.hashEquals, not equals; a branch with no indexed head
        // is always processed.
        if (currentIndexedHead == null || !DvcsUtils.hashEquals(currentIndexedHead, branchHead))
        {
            Timer timer = new Timer("Processing Branch " + branchInScm.getName() + " of " + getContext().getName());
            getStatus().setMessage("Indexing changes on branch " + branchInScm.getName());
            Logs.APP_LOG.debug("["+ getContext().getName()+ "] " + "Branch " + branchInScm.getName() + ": head in SCM is " + branchHead + ", head in FE cache is " + currentIndexedHead);
            List<String> commits = getUnseenBranchCommits(currentIndexedHead, branchHead, branchInScm.getName());
            // Each round re-fetches the unseen commits from the new head, so the loop ends when
            // none remain, the license limit is hit or a stop is requested.
            while (!isLicenseLimitReached() && !commits.isEmpty() && !isStopRequested())
            {
                try
                {
                    updateOccurred = slurpCommits(currentIndexedHead, commits);
                    clearLicensePolicyReached();
                }
                catch (LicensePolicyException e)
                {
                    // A license breach ends the round; the superclass decides whether this still
                    // counts as an update, and the outcome also feeds the loop condition through
                    // isLicenseLimitReached().
                    updateOccurred = setLicensePolicyReached(e);
                }
                if (updateOccurred && !isStopRequested())
                {
                    updateBranchHeads();

                    String lastCommit = getLastCommitProcessedDuringBranchIndexing(branchInScm.getName(), commits);
                    getStatus().setMessage("Committing changes " + (currentIndexedHead != null ? currentIndexedHead : "") + ".." + lastCommit + " on branch " + branchInScm.getName());
                    Logs.APP_LOG.debug("["+ getContext().getName()+ "] " + "Committing changes up to revision " + lastCommit);

                    // The cached branch head moves to the last slurped commit before the commit,
                    // so a later run resumes from here.
                    branchInCache.setLatestChangeSetId(lastCommit);
                    cache.commit();
                    // Stop when the last processed commit is still the previous head
                    if (currentIndexedHead != null && lastCommit.startsWith(currentIndexedHead))
                    {
                        break;
                    }
                    currentIndexedHead = lastCommit;
                    commits = getUnseenBranchCommits(currentIndexedHead, branchHead, branchInScm.getName());
                }
                else
                {
                    // A round that stored nothing, or was stopped, is rolled back so no partial
                    // slurp remains in the cache.
                    cache.rollback();
                }
            }
            timer.end();
        }
        if (!isStopRequested())
        {
            // If the head still differs from the SCM but its changeset is already in the cache,
            // for example one slurped through another branch, the SCM branch is stored as is.
            // Otherwise, only a changed state such as REMOVED is copied onto a clone of the cached
            // branch.
            if ((currentIndexedHead == null || !DvcsUtils.hashEquals(currentIndexedHead, (branchInScm.getLatestChangeSetId())))
                    && getCache().existsChangeSet(branchInScm.getLatestChangeSetId()))
            {
                updateBranchHead(branchInCache, branchInScm);
                cache.commit();
                updateOccurred = true;
            }
            else if (!branchInScm.getState().equals(branchInCache.getState()))
            {
                Branch newBranch = branchInCache.clone();
                newBranch.setState(branchInScm.getState());
                updateBranchHead(branchInCache, newBranch);
                updateOccurred = true;
            }
        }
        return updateOccurred;
    }
    
    protected boolean setLicensePolicyReached(LicensePolicyException e)
    {
        // The warning is logged only when the superclass reports the policy as breached; the
        // result is passed back unchanged.
        boolean breached = super.setLicensePolicyReached(e);
        if (breached)
        {
            Logs.APP_LOG.warn("You may be able to adjust committer names if you have used multiple email addresses per committer. Please see http://docs.example/x/MgJRDg");
        }
        return breached;
    }

    /**
     * Index structures relating to changesets
     *
     * @param changesetIds ids of the changesets to index
     * @param isUpdate all changesets already exist and this is an update
     * @return Set of changesets ids added to the index
     * @exception DbException possible database error during indexing
     */
    protected Set<String> updateChangesetIndex(Collection<String> changesetIds, boolean isUpdate) throws DbException
    {
        // A LinkedHashSet keeps the order in which the indexer adds ids; it is empty for null or
        // empty input, which skips indexing entirely.
        Set<String> indexedChangeSets = new LinkedHashSet<String>();
        if (changesetIds != null && !changesetIds.isEmpty())
        {
            Timer t = new Timer("updating " + changesetIds.size() + " changesets: isUpdate=" + isUpdate);
            // Pre-2.4 changeset handling is only considered for updates, and only when the
            // cross-repository index's rescan status asks for it.
            boolean hasPre24Changesets = isUpdate && indexingContext.getCrossRepLuceneIndex().
                getRescanStatus(getCache()).needsPre24ChangesetHandling();

            getChangesetIndexer().indexChangesetsAndAuthors(getCache().getCrossRepLuceneConnection(), getCache(),
                changesetIds, getStatus(), isUpdate, indexedChangeSets, hasPre24Changesets);

            t.end();
        }
        return indexedChangeSets;
    }

    /**
     * Index changesets and authors of a collection of changesets.
     *
     * @param newCommits ids of the new changesets to be indexed
     * @param updatedCommits ids of the updated changesets to be indexed
     * @return changesets affected by the update
     * @exception DbException possible database error during indexing
     */
    protected Set<String> indexChangesets(Collection<String> newCommits, Collection<String> updatedCommits) throws DbException
    {
        Timer timer = new Timer("Indexing changesets of " + getContext().getName());
        // New and updated commits take separate passes because the indexer treats existing
        // changesets differently.
        Set<String> indexableChangesets = updateChangesetIndex(newCommits, false);
        Set<String> updatedChangesets = updateChangesetIndex(updatedCommits, true);
        timer.end();
        // Returns a live union view of the two sets, not a copy.
        return Sets.union(indexableChangesets, updatedChangesets);
    }
        
    protected boolean processMetadata() throws DbException {
        Timer timer = new Timer("Processing Metadata of " + getContext().getName());
        final long start = System.currentTimeMillis();
        boolean updateOccurred = false;
        if (!isStopRequested())
        {
            // Resumes one past the stored META_REVID checkpoint; a latest revid of -1 means no
            // revisions. Example: checkpoint 40 and latest 55 index revids 41 to 55.
            int startRevid = (int) cache.getScanProperty(CommonProperties.META_REVID.toString(), 0L) + 1;
            int latestRevid = getCache().getCommonRevInfoDAO().getLatestRevid();
            if (latestRevid != -1 && startRevid <= latestRevid)
            {
                indexMetadata(startRevid, latestRevid);

                if (!isStopRequested())
                {
                    updateOccurred = true;
                    Logs.APP_LOG.debug("[" + getRepoName() + "]   metadata index took: " + ((System.currentTimeMillis() - start)
                            / 1000) + "s. " + (latestRevid - startRevid) + " changesets");
                }
                else
                {
                    // A stop during indexing rolls back the uncommitted tail; blocks already
                    // committed inside indexMetadata keep their checkpoint.
                    cache.rollback();
                }
            }
        }

        // The phase moves to INDEXING_CONTENT whenever no stop was requested, even when there was
        // nothing to index.
        if (!isStopRequested())
        {
            cache.setIndexingPhase(IndexingState.INDEXING_CONTENT);
            cache.commit();
        }
    
        timer.end();

        return updateOccurred;
    }

    /**
     * Zeroing both checkpoints makes the next metadata and content phases start from revid 1.
     */
    protected void resetScmMetaData()
    {
        cache.setScanProperty(CommonProperties.META_REVID.toString(), 0L);
        cache.setScanProperty(CommonProperties.CONTENT_REVID.toString(), 0L);
    }

    /**
     * Collects the changesets owning the revids in [startRevid, latestRevid] and indexes their
     * path data in blocks of the configured size. Each pass takes the lowest remaining revid,
     * finds its changeset and clears all of that changeset's revids, so each changeset is added
     * once. Example: if changeset A owns 41 and 43 and B owns 42, the first pass takes A and
     * clears 41 and 43, and the next takes B.
     */
    protected void indexMetadata(int startRevid, int latestRevid) throws DbException
    {
        Timer timer = new Timer("Indexing metadata of " + getContext().getName());
        BiDiBitSet revidSet = new BiDiBitSet();
        // The end bound of set is exclusive, hence latestRevid + 1.
        revidSet.set(startRevid, latestRevid + 1);
        CommonRevInfoDAO commonDAO = getCache().getCommonRevInfoDAO();
        Set<String> commits = new HashSet<String>();
        while (revidSet.cardinality() != 0)
        {
            int revid = revidSet.nextSetBit(0);
            RevInfoKey key = commonDAO.getKey(revid);
            commits.add(key.getRev());
            IntList commitRevids = commonDAO.getChangeSetRevids(key.getRev());
            for (Integer commitRevid : commitRevids)
            {
                revidSet.clear(commitRevid);
            }
            if (commits.size() >= getContext().getScmConfig().getBlockSize()) {
                indexMetadataBatch(commits, false);
                // Everything below the lowest revid still set is done, so one less than it is
                // saved as the resume point before committing.
                int uptoRevid = revidSet.nextSetBit(0) - 1;
                cache.setScanProperty(CommonProperties.META_REVID.toString(), uptoRevid);
                cache.commit();
                commits.clear();
            }
        }
        // Indexes the final partial block; indexMetadataBatch returns at once when it is empty.
        indexMetadataBatch(commits, false);
        
        // We've just indexed up to latestRevid, so set this revid as metarevid
        cache.setScanProperty(CommonProperties.META_REVID.toString(), latestRevid);
        cache.commit();
        
        timer.end();
    }

    /**
     * Indexes path-based structures for the given changeset ids; isCrossRepoOnly is not read here.
     */
    private void indexMetadataBatch(Set<String> commits, boolean isCrossRepoOnly) throws DbException
    {
        if (commits.isEmpty())
        {
            return;
        }
        // index the path-based data structures of these changesets
        getPathCrossRepoIndexer().indexPathsForChangeSetIds(getRepoName(), getCache(), commits, getPathMatcher(), getStatus());
    }

    protected boolean processContent() throws DbException, RepositoryClientException {
        try
        {
            boolean updateOccurred = false;
            if (!isStopRequested())
            {
                // Resumes one past the CONTENT_REVID checkpoint, with -1 from the DAO meaning no
                // revisions, as in processMetadata.
                int startRevid = (int) cache.getScanProperty(CommonProperties.CONTENT_REVID.toString(), 0L) + 1;
                int latestRevid = getCache().getCommonRevInfoDAO().getLatestRevid();
                Logs.APP_LOG.info("["+ getRepoName() + "] " + "Indexing content from: " + startRevid + " to " + latestRevid);
                if (latestRevid != -1 && startRevid <= latestRevid)
                {
                    indexContent(startRevid, latestRevid);
                    if (isStopRequested())
                    {
                        cache.rollback();
                    }
                    else
                    {
                        updateOccurred = true;
                    }
                }
            }
            // Returning to PROCESSING_REVISIONS closes the cycle of phases, so the next run slurps
            // commits again.
            if (!isStopRequested())
            {
                cache.setIndexingPhase(IndexingState.PROCESSING_REVISIONS);
                cache.commit();
            }
            
            return updateOccurred;
        }
        catch (DvcsProcessException e)
        {
            throw new RepositoryClientException(e);
        }
    }

    /**
     * Reindexes the head content of every path touched by revids in [startRevid, latestRevid]: old
     * documents for those paths are deleted, then current contents are indexed in blocks.
     */
    protected void indexContent(int startRevid, int latestRevid) throws DbException, DvcsProcessException
    {
        Logs.APP_LOG.info("[" + getRepoName() + "] Indexing content from: " + startRevid + " to " + latestRevid);

        Timer timer = new Timer("Indexing Content of " + getContext().getName());
        BiDiBitSet revidSet = new BiDiBitSet();
        revidSet.set(startRevid, latestRevid + 1);
        SortedIntSet paths = getCache().getCommonRevInfoDAO().getLongProperySet(DvcsSchema.I_REVID_PATHID, revidSet);
        // A stored last path id means an earlier run was interrupted mid-way; path ids up to it
        // were already indexed and are dropped from the set.
        long lastPathId = cache.getScanProperty(CommonProperties.CONTENT_LASTPATHID.value, -1L);
        if (lastPathId != -1)
        {
            BitSetUtil.clearSetUpto(paths, lastPathId);
        }
        boolean indexedOk = false;
        try
        {
            // indexUpdatedContent clears path ids from the set as blocks commit, so the delete in
            // finally only reaches paths not yet committed.
            deleteContent(paths);
            indexUpdatedContent(paths);
            if (!isStopRequested())
            {
                indexedOk = true;
            }

        }
        finally
        {
            // On an exception or a stop, documents for the still-pending paths are deleted so no
            // partial content stays for them.
            if (!indexedOk)
            {
                deleteContent(paths);
            }
        }
        if (indexedOk)
        {
            // CONTENT_REVID advances only when the whole range finished, so a stopped run repeats
            // the range, minus paths skipped through CONTENT_LASTPATHID.
            cache.setScanProperty(CommonProperties.CONTENT_REVID.toString(), latestRevid);
            cache.commit();
        }
        timer.end();
    }

    /**
     * For each path, loads the revision at its latest change and queues it by content key; dead,
     * missing, binary and non-file revisions (file type other than 1) are skipped. When the queue
     * reaches the configured block size it is indexed, the path id is saved as CONTENT_LASTPATHID
     * and committed, and ids up to it are cleared.
     */
    private void indexUpdatedContent(SortedIntSet paths) throws DbException, DvcsProcessException
    {
        Timer timer = new Timer("Indexing Updated Content of " + getContext().getName());
        int pathIndex = 0;
        int count = paths.cardinality();
        // A HashMultimap groups revisions that share a content key; its size counts key-value
        // entries, not keys, and a repeated identical pair is stored once.
        Multimap<String, DvcsRevInfo> revisions = HashMultimap.create();
        for (int pathId = paths.nextSetBit(0); pathId >= 0 && !isStopRequested(); pathId =
                paths.nextSetBit(pathId + 1))
        {
            pathIndex++;
            Path path = cache.getCommonRevInfoDAO().getPath(pathId);
            String commit = getDvcsRevInfoDAO().getLatestPathChange(path);
            int revid = cache.getCommonRevInfoDAO().getRevId(path, commit);
            DvcsRevInfo revision = (DvcsRevInfo) getDvcsRevInfoDAO().load(revid);
            if (revision == null || revision.isDead())
            {
                continue;
            }
            if (revision.isBinary())
            {
                Logs.APP_LOG.debug("[" + getContext().getName() + "] "
                    + "Not indexing HEAD contents of " + path + " as file is binary");
                continue;
            }
            if (revision.getFileType() != 1)
            {
                Logs.APP_LOG.debug("[" + getContext().getName() + "] "
                    + "Not indexing contents of HEAD of " + path + " as this is not a file");
                continue;
            }

            getStatus().setMessageForIndexingContent(path, pathIndex, count);
            
            revisions.put(getRevisionContentKey(revision), revision);
            if (revisions.size() >= getContext().getScmConfig().getBlockSize()) {
                indexContentBlock(revisions);
                revisions.clear();
                cache.setScanProperty(CommonProperties.CONTENT_LASTPATHID.value, pathId);
                cache.commit();
                BitSetUtil.clearSetUpto(paths, pathId);
            }
        }
        // Flushes the final partial block, resets the resume marker to -1 and clears every
        // remaining bit in the set.
        indexContentBlock(revisions);
        cache.setScanProperty(CommonProperties.CONTENT_LASTPATHID.value, -1L);
        cache.commit();
        BitSetUtil.clearSetUpto(paths, paths.length() + 1);

        timer.end();
    }

    protected abstract void indexContentBlock(Multimap<String, DvcsRevInfo> revisions) throws DbException, DvcsProcessException;

    /**
     * Walks the path ids until done or stopped, deleting their content documents in subsets of
     * MAX_DELETE_SIZE + 1; the last call may get an empty subset.
     */
    private void deleteContent(SortedIntSet paths) throws DbException
    {
        SortedIntSet subset = new SegmentedIntSet();
        for (int pathId = paths.nextSetBit(0); pathId >= 0 && !isStopRequested(); pathId =
                paths.nextSetBit(pathId + 1))
        {
            subset.set(pathId);
            if (subset.cardinality() > MAX_DELETE_SIZE)
            {
                deleteContentSubSet(subset);
                subset = new SegmentedIntSet();
            }
        }
        deleteContentSubSet(subset);
    }

    /**
     * Path ids are resolved to paths before the writer is opened; the deletion runs inside the
     * connection's writer action on the CONTENT index.
     */
    private void deleteContentSubSet(SortedIntSet physicalPaths) throws DbException
    {
        final Collection<Path> paths = getPaths(physicalPaths);
        LuceneConnection<LuceneIndexes> indexConnection = getCache().getLuceneConnection();
        indexConnection.withWriter(LuceneIndexes.CONTENT, new LuceneConnection.WriterAction<Void>()
        {
            public Void perform(IndexWriter writer) throws IOException
            {
                getIndexer().deleteDocumentsForPaths(writer, paths);
                return null;
            }
        });
    }

    /**
     * The list is presized to the set's cardinality and filled in ascending path id order.
     */
    private Collection<Path> getPaths(SortedIntSet physicalPaths)
    {
        Collection<Path> paths = new ArrayList<Path>(physicalPaths.cardinality());
        CommonRevInfoDAO dao = getCache().getCommonRevInfoDAO();
        for (int physicalPathId = physicalPaths.nextSetBit(0); physicalPathId >= 0; physicalPathId =
                physicalPaths.nextSetBit(physicalPathId + 1))
        {
            paths.add(dao.getPath(physicalPathId));
        }
        return paths;
    }

    /**
     * Returns commits reachable from branchHead but not yet indexed past currentHead, which is
     * null for a new branch; processBranch expects an empty list once the branch is caught up.
     */
    protected abstract List<String> getUnseenBranchCommits(String currentHead, String branchHead, String branchName) throws DvcsProcessException;

    protected abstract DvcsContext getContext();
    
    protected abstract DvcsRevInfoDAO<F, T> getDvcsRevInfoDAO();

    protected abstract DvcsChangeSetDAO<F, CS, T> getChangeSetDAO();
    
    /**
     * Returns true if the fetch brought anything new from the remote.
     */
    protected abstract boolean fetchLatest() throws ConfigException;

    protected long getPollPeriod()
    {
        return getContext().getScmConfig().getPollPeriod();
    }
    
    protected Charset getEncoding()
    {
        return getContext().getScmConfig().getEncoding();
    }
    
    protected String getEncodingName()
    {
        // Gives null when no encoding is configured, instead of calling name() on a null charset.
        return getEncoding() == null ? null : getEncoding().name();
    }
}
