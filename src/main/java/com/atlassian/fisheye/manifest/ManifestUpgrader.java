/*
 * Builds a stored manifest for every changeset that lacks one, by driving ManifestProcessor over
 * the changeset iteration. Root and single-parent commits go through saveSimpleManifest. Merges go
 * through saveMergeManifest with per-parent change details, taken from a git whatchanged run or
 * rebuilt from stored revisions when that yields nothing. Deletions that the processor reports
 * through its merge callback become dead file revisions, and those changesets are queued for
 * cross-repository path and changeset reindexing. Work is committed in batches cut by a path
 * count, a stop request or a time limit, and the upgrade timestamp property is written only when
 * there is nothing to upgrade or the iteration ran to its end.
 */
package com.atlassian.fisheye.manifest;

import com.atlassian.fecru.util.ListIterable;
import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.atlassian.fisheye.git.GitCache;
import com.atlassian.fisheye.git.client.GitAction;
import com.atlassian.fisheye.git.client.GitChangeParser;
import com.atlassian.fisheye.git.client.GitChangePath;
import com.atlassian.fisheye.git.client.GitCommandBuilder;
import com.atlassian.fisheye.git.client.GitCommitDetails;
import com.atlassian.fisheye.git.client.GitContext;
import com.atlassian.fisheye.git.db.GitChangeSet;
import com.atlassian.fisheye.git.db.GitRevInfo;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.crossrepo.PathIndexer;
import com.evbevex.fisheye.csindex.ChangesetIndexer;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.LogicalPathMatcher;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.google.common.collect.Iterables;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;

public class ManifestUpgrader
{

    private final String repoName;
    private final GitCache cache;
    private final RepositoryStatus status;
    private final CommonManifestDAO manifestDAO;
    private final ChangesetIndexer changesetIndexer;
    private final PathIndexer pathCrossRepoIndexer;
    private final LogicalPathMatcher pathMatcher;
    private final ManifestProcessor manifestProcessor;
    /**
     * Extra git arguments appended to the whatchanged command in getCommitDetails, ahead of the
     * commit id.
     */
    private final String[] renameOption;
    private final GitContext context;

    public ManifestUpgrader(String repoName,
                            GitCache cache,
                            RepositoryStatus status,
                            ChangesetIndexer changesetIndexer,
                            PathIndexer pathCrossRepoIndexer,
                            LogicalPathMatcher pathMatcher,
                            ManifestProcessor manifestProcessor,
                            String[] renameOption,
                            GitContext context)
    {
        this.repoName = repoName;
        this.cache = cache;
        this.status = status;
        this.changesetIndexer = changesetIndexer;
        this.pathCrossRepoIndexer = pathCrossRepoIndexer;
        this.pathMatcher = pathMatcher;
        this.manifestProcessor = manifestProcessor;
        // Taken from the processor so existence checks and parent manifest loads here read the
        // same DAO that the processor writes to.
        this.manifestDAO = manifestProcessor.getManifestDAO();
        this.renameOption = renameOption;
        this.context = context;
    }

    /**
     * timeLimit is an absolute epoch-millisecond deadline compared with
     * System.currentTimeMillis(); zero or a negative value disables it. When the run stops early
     * nothing is marked complete, and a later call resumes because changesets that already have
     * manifests are skipped.
     */
    public void doUpgrade(long timeLimit) throws DvcsProcessException
    {
        // Brings the main branch name up to date before createMergeDelete uses it as its fallback
        // branch and for the trunk-like flag.
        context.refreshMainBranchNameIfStale(false);

        ListIterable<GitChangeSet> changeSetsIterable = cache.getChangeSetDAO().getChangeSets();
        // A repository with no changesets has nothing to upgrade, so it is marked complete at
        // once.
        boolean upgradeRequired = !Iterables.isEmpty(changeSetsIterable);

        if (!upgradeRequired)
        {
            markUpgradeComplete();
            return;
        }

        if (upgradeChangesetIterable(changeSetsIterable, timeLimit))
        {
            markUpgradeComplete();

            status.setMessage("Manifest upgrade complete");
            Logs.APP_LOG.info("Manifest upgrade complete for repository " + repoName);
        }
    }

    private void markUpgradeComplete()
    {
        // The property value is the completion time in milliseconds.
        cache.setScanProperty(CommonProperties.GIT_MANIFEST_UPGRADE.value, System.currentTimeMillis());
        cache.commit();
    }

    /**
     * Returns true only when the iteration reaches its end; a stop request or the time limit
     * returns false after committing the current batch.
     */
    private boolean upgradeChangesetIterable(ListIterable<GitChangeSet> iterable, long timeLimit) throws DvcsProcessException
    {
        int totalUpgradeCount = 0;
        int batchUpgradeCount = 0;
        int pathCount = 0;

        boolean oneUpgraded = false;
        final long changesetTotal = cache.countChangeSets(null, null);
        Set<String> requireCrossRepoIndexing = new HashSet();

        for (GitChangeSet changeset : iterable)
        {
            // Counts every visited changeset, including ones already upgraded, so the resume
            // message reports the position within the whole iteration.
            totalUpgradeCount++;
            // Skipping changesets that already have a manifest makes repeated runs resume where
            // the last one stopped.
            if (!manifestDAO.exists(changeset.getId()))
            {
                // The start or resume message is set only once per call, at the first changeset
                // that actually needs a manifest.
                if (!oneUpgraded)
                {
                    if (totalUpgradeCount == 1)
                    {
                        status.setMessage("Starting background manifest upgrade process for " + changesetTotal + " changesets");
                    }
                    else
                    {
                        status.setMessage("Resuming background manifest upgrade process at changeset " + totalUpgradeCount + " of " + changesetTotal);
                    }
                    oneUpgraded = true;
                }

                // Counts only changesets upgraded in this call and is never reset, unlike
                // pathCount.
                batchUpgradeCount++;
                //if a path is a merge delete then it needs to be indexed for xrepo so it shows up on the old path.
                pathCount += upgradeChangesetManifest(changeset, requireCrossRepoIndexing);

                //collecting advanced merge result information can consume a lot of memory so we must force a clean
                if (pathCount > FishEyeSysProps.maxManifestUpgradePaths)
                {
                    // pathCount sums the stored path ids returned per manifest; for example, with
                    // a threshold of 1000, changesets returning 600 and then 500 trigger a batch
                    // after the second (1100 > 1000), and the count restarts at zero.
                    completeBatch(requireCrossRepoIndexing);
                    status.setMessage("Upgraded " + totalUpgradeCount + " manifests of " + changesetTotal + " changesets");
                    pathCount = 0;
                }
                if (status.isStopRequested())
                {
                    completeBatch(requireCrossRepoIndexing);
                    return false;
                }
            }
            // The deadline is honoured only after at least manifestUpgradeBatchSize manifests have
            // been upgraded in this call, so each call makes some progress even when it starts
            // past the deadline.
            if (timeLimit > 0 && System.currentTimeMillis() > timeLimit && batchUpgradeCount >= FishEyeSysProps.manifestUpgradeBatchSize)
            {
                completeBatch(requireCrossRepoIndexing);
                return false;
            }
        }
        completeBatch(requireCrossRepoIndexing);
        return true;
    }

    /**
     * Indexes the queued merge-delete changesets for cross-repository path and changeset search,
     * then clears the set so they are not indexed again; the cache is committed either way.
     */
    private void completeBatch(Set<String> requireCrossRepoIndexing)
    {
        if (!requireCrossRepoIndexing.isEmpty())
        {
            pathCrossRepoIndexer.indexPathsForChangeSetIds(repoName, cache, requireCrossRepoIndexing, pathMatcher, status);
            changesetIndexer.indexChangesetsAndAuthors(cache.getCrossRepLuceneConnection(),
                                                       cache, requireCrossRepoIndexing, status,
                                                       true, null, false);
            requireCrossRepoIndexing.clear();
        }
        cache.commit();
    }

    private int upgradeChangesetManifest(GitChangeSet changeset, Set<String> requireCrossRepoIndexing) throws DvcsProcessException
    {
        // More than one parent means a merge; root commits with no parents take the simple path
        // too.
        if (changeset.getParents().size() > 1)
        {
            Logs.APP_LOG.debug("Upgrading merge manifest for " + changeset.getId());
            return upgradeMergeManifest(changeset, requireCrossRepoIndexing);

        }
        else
        {
            Logs.APP_LOG.debug("Upgrading simple manifest for " + changeset.getId());
            return upgradeSimpleManifest(changeset);
        }
    }


    private int upgradeSimpleManifest(GitChangeSet changeset)
    {
        List<String> parents = changeset.getParents();
        // A root commit passes a null parent, which makes the processor write a fresh manifest
        // with no parent entries.
        String parent = parents.size() == 1 ? parents.get(0) : null;
        return manifestProcessor.saveSimpleManifest(changeset.getId(), parent);
    }

    private int upgradeMergeManifest(final GitChangeSet changeset,
                                     final Set<String> requireCrossRepoIndexing) throws DvcsProcessException
    {
        // Fetched first because the processor needs the paths changed relative to each parent to
        // find merge deletes and pick entries.
        final GitCommitDetails commitDetails = getCommitDetails(changeset);
        return manifestProcessor.saveMergeManifest(commitDetails, new ManifestProcessor.MergeDeleteCallback()
        {
            // Called by the processor for a DELETE path against one parent when the merge has no
            // stored revision for it and no parent manifest marks it deleted; the changeset is
            // then queued for reindexing.
            public void deleteInMerge(String deletedFromParent, final GitChangePath path)
            {
                createMergeDelete(changeset, commitDetails, deletedFromParent, path);
                requireCrossRepoIndexing.add(changeset.getId());
            }
        });
    }


    /**
     * Records a dead revision for the path at the merge commit, linked to the revision the
     * deleting parent's manifest pointed at.
     */
    private void createMergeDelete(GitChangeSet changeset, GitCommitDetails commitDetails, String deletedFromParent, GitChangePath changePath)
    {
        GitRevInfo revInfo = new GitRevInfo();
        revInfo.setComment(changeset.getComment());
        revInfo.setAuthor(changeset.getAuthor());
        revInfo.setEmail(commitDetails.getEmail());
        revInfo.setDate(changeset.getDate());
        revInfo.setPath(context.getLocalPath(changePath.getPath()));
        revInfo.setRevision(commitDetails.getCommitHash());
        revInfo.setFileType(1);


        //if for some lunatic reason we come up with a null branch we use our primary repo branch name
        final AtomicReference<String> branchRef = new AtomicReference(changeset.getBranch());
        if (branchRef.get() == null)
        {
            // Returning false stops the visit at the first revision that carries a branch name.
            changeset.visitRevisions(new StoppableVisitor<FileRevision>()
            {
                public boolean visit(FileRevision revision)
                {
                    if (revision.getBranch() != null)
                    {
                        branchRef.set(revision.getBranch());
                        return false;
                    }
                    else return true;
                }
            });
        }

        if (branchRef.get() == null)
        {
            branchRef.set(context.getMainBranchName());
        }

        String branch = branchRef.get();
        revInfo.addBranch(branch);
        // The revision is trunk-like only when its branch is the main branch.
        revInfo.setTrunkLike(branch.equals(context.getMainBranchName()));

        revInfo.setDestHash(changePath.getDestHash());
        revInfo.setDestMode(changePath.getDestMode());
        revInfo.setSrcHash(changePath.getSrcHash());
        revInfo.setDead(true);
        revInfo.setLineCount(0);
        revInfo.setLinesAdded(0);

        // The ancestor is found through the manifest of the parent the path was deleted from; if
        // that manifest or its entry for the path is missing, no revision is inserted.
        CommonManifest deletedFromParentManifest = manifestDAO.load(deletedFromParent);
        if (deletedFromParentManifest == null)
        {
            Logs.APP_LOG.warn("Unable to load manifest for parent " + deletedFromParent + " commit of " + commitDetails.getCommitHash());
        }
        else
        {
            String ancestorCommit = deletedFromParentManifest.getPathCommit(revInfo.getPath());
            if (ancestorCommit != null)
            {
                GitRevInfo ancestor = cache.getFileRevision(new RevInfoKey(revInfo.getPath(), ancestorCommit));
                // A deletion removes every line the ancestor had, so the line count is set to zero
                // and lines removed to the ancestor's count.
                revInfo.setLinesRemoved(ancestor.getLineCount());
                // A direct link to the single ancestor revision id ties the delete into that
                // path's history.
                AncestorLink ancestorLink = new AncestorLink(AncestorLink.Type.DIRECT, new int[]{ancestor.getRevID()});
                Logs.APP_LOG.debug("Creating delete for a merge delete: " + revInfo.getRevInfoKey());
                try
                {
                    cache.getFileRevisionDAO().insertNew(revInfo, ancestorLink, false);
                }
                catch (LicensePolicyException e)
                {
                    Logs.APP_LOG.debug("Ignoring license policy exception during manifest upgrade", e);
                }
            }
        }
    }

    /**
     * Runs git whatchanged for this one commit; -m makes a merge report its changes against each
     * parent separately. If the command fails or parses nothing, details are rebuilt from the
     * stored changeset.
     */
    private GitCommitDetails getCommitDetails(GitChangeSet changeset)
    {
        GitCommandBuilder command = new GitCommandBuilder("whatchanged", "--always", "-m", "-1", "--no-abbrev");
        command.append(renameOption);

        command.append(changeset.getId());
        // Each field goes on its own labelled line, with an end marker after the body, which the
        // GitChangeParser subclass reads.
        command.append("--pretty=format:C:%H%nP:%P%nA:%aN%nE:%aE%nR:%cN%nF:%cE%nD:%at%nS:%s%nB:%b%n@@fe_body_end@@");

        //to ensure paths restrict the full diff comparison
        if (StringUtils.isNotBlank(context.getPath()))
        {
            command.append("--", context.getPath());
        }

        final AtomicReference<GitCommitDetails> commitDetailsRef = new AtomicReference();

        Charset encoding = context.getScmConfig().getEncoding();
        try
        {
            context.executeCommand(command, new GitChangeParser(encoding, status)
            {

                protected boolean processCommit(GitCommitDetails details) throws DbException
                {
                    // Keeps the most recently parsed details; only one commit is expected from -1.
                    commitDetailsRef.set(details);
                    return true;
                }
            });
        }
        catch (DvcsProcessException e)
        {
            Logs.APP_LOG.debug("Unable to get commit details for " + changeset.getId() + ", synthesizing details", e);
        }

        if (commitDetailsRef.get() != null)
        {
            return commitDetailsRef.get();
        }


        // Rebuilt details use the stored author for the committer too, and take their change paths
        // from the changeset's stored file revisions.
        GitCommitDetails synthDetails = new GitCommitDetails(changeset.getBranch(), changeset.getId());
        synthDetails.setCommitter(changeset.getAuthor());
        synthDetails.setAuthor(changeset.getAuthor());
        synthDetails.setDate(changeset.getDateValue());
        synthDetails.setParents(changeset.getParents());

        for (GitRevInfo revInfo : changeset.getFileRevisions())
        {
            synthDetails.addPath(synthesizeChangePath(revInfo));
        }

        // Parents with no path set get an empty one, so per-parent path lookups work even for
        // parents with no stored changes.
        if (!synthDetails.hasAllPathSets())
        {
            synthDetails.addEmptyParents();
        }

        return synthDetails;
    }

    /**
     * Converts a stored revision back to a change path with a server path and a git action. The
     * checks run in order and the first flag that matches wins, so a revision flagged both added
     * and dead becomes ADD.
     */
    private GitChangePath synthesizeChangePath(GitRevInfo revInfo)
    {
        GitChangePath changePath = new GitChangePath(context.getServerPath(revInfo.getPath()));
        changePath.setDestHash(revInfo.getDestHash());
        changePath.setSrcHash(revInfo.getSrcHash());
        changePath.setDestMode(revInfo.getDestMode());

        GitAction action;
        if (revInfo.isAdded())
        {
            action = GitAction.ADD;
        }
        else if (revInfo.isCopy())
        {
            action = GitAction.COPY;
        }
        else if (revInfo.isDead())
        {
            action = GitAction.DELETE;
        }
        else if (revInfo.isModify())
        {
            action = GitAction.MODIFY;
        }
        else if (revInfo.isMove())
        {
            action = GitAction.RENAME;
        }
        else
        {
            action = GitAction.UNKNOWN;
        }
        changePath.setAction(action);

        return changePath;
    }
}
