/*
 * Serves the changelog view used while editing a review's revisions: execute renders the view, and
 * both getExplorer and getRecentChanges call initChangesets. initChangesets builds a changelog
 * explorer once per action from the request's fromid, toid, inc and jumptoid values and caches the
 * changeset list it produces. When a jump target is given, it also records whether that changeset
 * exists, whether the active filter may have hidden it, and whether the repository is still
 * indexing; the isJumpToChangeSet getters report these. doSetRepo separately changes the review's
 * default source inside a transaction and logs the change only when the value actually differs.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.explorers.ChangeSetDO;
import com.atlassian.crucible.explorers.ChangelogExplorer;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.StringUtil;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;

public class EditChangelogAction extends com.atlassian.crucible.actions.create.EditRevisionsAction
{
    @Resource
    private RepositoryManager repositoryManager;

    /**
     * Stays null until initChangesets has fully run; because it becomes non-null, later calls skip
     * the work.
     */
    private RecentChangesDO recentChanges;
    private ChangelogExplorer explorer;
    private String fromid;
    private String toid;
    /**
     * Whether the fromid or toid bound itself is part of the range; forced to true when a jump
     * target is given.
     */
    private boolean inc;

    private String jumptoid;
    /**
     * These three flags are only set when jumptoid is non-null; otherwise they keep their default
     * false.
     */
    private boolean jumpToChangeSetRepositoryIndexing;
    private boolean jumpToChangeSetExists;
    private boolean jumpToChangeSetPossiblyFiltered;

//
// DO Classes
//==========================================================================================================
    public static class RecentChangesDO
    {
        private final List<ChangeSetDO> changesetInfos;

        public RecentChangesDO(List<ChangeSetDO> changesets)
        {
            this.changesetInfos = changesets;
        }
        public List<ChangeSetDO> getChangeSetInfos()
        {
            return changesetInfos;
        }
    }

//
// Actions
//==========================================================================================================

    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception
    {
        return doView();
    }

    @Override
    public String getEditMode()
    {
        return "changelog";
    }

    public void setFromid(String fromid)
    {
        this.fromid = fromid;
    }

    public void setToid(String toid)
    {
        this.toid = toid;
    }

    public String getJumptoid()
    {
        return jumptoid;
    }

    public void setJumptoid(String jumptoid)
    {
        this.jumptoid = jumptoid;
    }

    /**
     * getExplorer and getRecentChanges run the same one-time initialisation, so a view may call
     * them in either order.
     */
    public ChangelogExplorer getExplorer() throws Exception
    {
        initChangesets();
        return explorer;
    }

    public RecentChangesDO getRecentChanges() throws Exception
    {
        initChangesets();
        return recentChanges;
    }

    public void setInc(boolean inc)
    {
        this.inc = inc;
    }

    private void initChangesets() throws DbException, SourceException
    {
        // If the repository is unavailable or the source cannot list changesets, nothing is built
        // and recentChanges stays null, so both getters return null and each later call checks
        // again.
        if (recentChanges==null && isRepositoryAvailable() && getSource().isChangesetCapable()) {
            explorer = this.getSource().getChangelogExplorer(getPathInfo().getLocalPath(), wbSpec, getReview());
            // A jump target replaces any submitted toid and forces inclusion, so the requested
            // changeset itself falls inside the range.
            if (jumptoid!=null)
            {
                toid = jumptoid;
                inc = true;
            }
            if (!StringUtil.nullOrEmpty(wbSpec.getUser()))
            {
                explorer.setCommitters(this.committerMappingManager.getAllCommittersForUserInRep(getRepoName(), wbSpec.getUser()));
            }
            // fromid wins over toid: with fromid "a1" and toid "b2" both set, only the from bound
            // is applied and toid is ignored.
            if (!StringUtil.nullOrEmpty(fromid)) {
                explorer.setFromChangeSetId(fromid);
                explorer.setFromChangeSetIdInc(inc);
            } else if (!StringUtil.nullOrEmpty(toid)) {
                explorer.setToChangeSetId(toid);
                explorer.setToChangeSetIdInc(inc);
            }

            explorer.computeData(10);

            List<ChangeSetDO> changesets = explorer.getChangesets();

            if (jumptoid != null)
            {
                jumpToChangeSetExists = getSource().existsChangeSet(jumptoid);

                if (jumpToChangeSetExists)
                {
                    // A missing changeset counts as possibly filtered only when a non-no-op filter
                    // is active and the first listed id does not start with jumptoid, so a short
                    // prefix such as "1a2b" matches an id "1a2b3c".
                    jumpToChangeSetPossiblyFiltered = !getWbSpec().isNoOp()
                                && (changesets.size() == 0 || !changesets.get(0).getId().startsWith(jumptoid));
                }

                RepositoryHandle repHandle = repositoryManager.getRepository(getSourceName());
                // A null repository handle is reported as not indexing.
                jumpToChangeSetRepositoryIndexing = repHandle != null && !repHandle.getStatus().isInitialCrucibleIndexingComplete();
            }

            recentChanges = new RecentChangesDO(changesets);
        }
    }

    /**
     * Also returns true when no jump target was given or initialisation never ran, because the
     * flag it negates defaults to false.
     */
    public boolean isJumpToChangeSetNonexistent()
    {
        return !jumpToChangeSetExists;
    }

    public boolean isJumpToChangeSetRepositoryIndexing()
    {
        return jumpToChangeSetRepositoryIndexing;
    }

    public boolean isJumpToChangeSetPossiblyFiltered()
    {
        return jumpToChangeSetPossiblyFiltered;
    }

    public String doSetRepo() throws Exception
    {
        // The permission check runs before any transaction is opened.
        if (!canModFiles())
        {
            return "AccessError";
        }

        try
        {
            beginTx();
            // StringUtils.equals compares nulls safely; when the name already matches, nothing is
            // logged but the redirect result is still returned.
            if (!StringUtils.equals(getRepoName(), getReview().getDefaultSource()))
            {
                LogManager.logReviewPropertyChanged(LogManager.ReviewMutableProperties.REPOSITORY, getReview(),
                    getCurrentUser(), getReview().getDefaultSource(), getRepoName());
                getReview().setDefaultSource(getRepoName());
            }
            command = "successRedirect";
            commitTx();
            return command;
        }
        finally
        {
            // Runs on every exit, including exceptions from logging or setDefaultSource after
            // beginTx.
            rollbackTxIfNotCommited();
        }
    }
}
