package com.evbevex.fisheye.rep.impl;

import com.atlassian.fecru.util.ListIterable;
import com.atlassian.fisheye.db.FileRevisionDAO;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.Position;
import com.evbevex.fisheye.rep.Tag;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The capabilities required by providers to be able to read/write changesets from the
 * database.
 *
 * @param <F> The type of file revision supported
 * @param <C> The type of changeset supported
 */
public interface ChangeSetDAO<F extends FileRevision, C extends ChangeSetImpl<F>> extends ChangeSetService<C>
{
    C load(String csid) throws DbException;

    /**
     * Load a changeset without lazy lookups.
     */
    C loadNonLazy(String csid) throws DbException;

    String getComment(long changesetId) throws DbException;

    /**
     * Can fail with LicensePolicyException. storeWithoutLimits below declares only DbException.
     */
    void store(C changeSet) throws DbException, LicensePolicyException;

    void storeWithoutLimits(C changeSet) throws DbException;

    C createChangeSet(String csid);

    void addTag(Tag tag) throws DbException;

    void removeTag(Tag tag) throws DbException;

    Position getPositionForChangeset(long id) throws DbException;

    /**
     * returns all changesets that lie on ancestor paths of the given Branch.
     */
    ListIterable<C> getChangeSetsInAncestryOfBranch(String branch) throws DbException;
    /**
     * Marks or unmarks one object. The two methods that follow return sets of strings for the
     * whole branch.
     */
    void markAsAncestorOfBranch(String branch, String object) throws DbException;
    void unmarkAsAncestorOfBranch(String branch, String object) throws DbException;
    public Set<String> unmarkAllAsAncestorOfBranch(String branch) throws DbException;
    public Set<String> updateBranchAncestry(Branch branch, Branch parent) throws DbException;

    /**
     * load and the indexing-state methods take the changeset id string. getComment, getAuthor,
     * getBranches, getBranchesContributedTo and getDateValue take a long instead.
     */
    public long getDbId(String csid) throws DbException;

    public String getAuthor(long dbid);

    public List<String> getBranches(long dbid);

    public List<String> getBranchesContributedTo(long dbid);

    public Date getDateValue(long dbid);

    public ChangeSetIndexingState getIndexingState(String rev);

    public void setIndexingState(String rev, ChangeSetIndexingState state);

    /**
     * Unlike setIndexingState, this also carries a handler version. getChangesetHandlerVersion
     * returns a boxed Long keyed by revision and state.
     */
    public void updateIndexingState(String rev, long handlerVersion, ChangeSetIndexingState state);

    Long getChangesetHandlerVersion(String rev, ChangeSetIndexingState indexingState);

    /**
     * Returns the number of files changed.  For {@link com.evbevex.fisheye.rep.RepositoryType#isGitLike()} repositories this
     * is actually the number of file revisions, which means that files changed multiple times will be counted multiple
     * times.
     */
    public int getRevisionCount(String rev);

    /**
     * Sets the number of files changed by the changeset. See {@link #getRevisionCount(String)}.
     */
    public void setRevisionCount(String rev, int revisionCount);

    FileRevisionDAO<F> getFileRevDAO();

    public boolean supportsCreatedOnBranch();
}
