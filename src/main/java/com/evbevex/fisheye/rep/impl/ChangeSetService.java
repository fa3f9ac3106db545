package com.evbevex.fisheye.rep.impl;

import com.atlassian.fecru.util.ListIterable;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.ChangeSetResolver;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.Tag;

import java.util.List;
import java.util.Set;

public interface ChangeSetService<C extends ChangeSet> extends ChangeSetResolver<C> {
    /**
     * Returns every id in a single list, unlike the ListIterable methods below.
     */
    public @Deprecated List<String> getChangeSetIds() throws DbException;

    boolean exists(String csid) throws DbException;

    Set<String> getAllAuthors() throws DbException;

    Set<Tag> getAllTags() throws DbException;

    Tag getTag(String name) throws DbException;

    /**
     * Takes both a branch and a changeset id. The boolean flag is passed as given.
     */
    public C getLatestChangesetOnBranchUpTo(String branch, String csid, boolean inclusive) throws DbException;

    public C getLatestChangesetOnBranch(String branch) throws DbException;

    /**
     * Returns all changesets ordered from most recent (first) to oldest (last)
     */
    ListIterable<C> getChangeSets() throws DbException;

    /**
     * <p>Returns a chunk of changesets starting with the supplied start changeset and going to the next latest commits
     * in relation to the start changeset. Changesets will be ordered from most recent (first) to oldest (last), so
     * the first changeset in the returned list will be the {@code startingChangeSet}.</p>
     *
     * <p><strong>Note</strong>: The returned list won't always contain a full page of changesets. The returned
     *  changesets contain the {@code startingChangeSet} but may also contain more changesets that have the same
     *  {@link ChangeSet#getDateValue()}</p>
     * @param startingChangeSet latest changeset to get newer ones from.
     * @return Returns all changesets ordered from most recent (first) to oldest (last)
     */
    ListIterable<C> getChangeSets(ChangeSet startingChangeSet) throws DbException;

    public ListIterable<C> getChangeSetsInState(ChangeSetIndexingState state) throws DbException;

    public ListIterable<C> getChangeSetsOnBranch(String branch, ChangeSet relativeTo) throws DbException;

    /**
     * Update list of indexing states in the cache
     */
    public void syncChangeSetCountsPerState();

    C getNextChangeSet(ChangeSet current);

    //will return null if there are no further changesets
    C getPreviousChangeSet(ChangeSet current);

    /**
     * Takes the set of supported branches as its only input.
     */
    C getTipChangeSet(Set<String> supportedBranches);
}
