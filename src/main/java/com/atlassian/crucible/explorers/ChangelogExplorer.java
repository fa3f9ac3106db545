package com.atlassian.crucible.explorers;

import com.evbevex.fisheye.rep.DbException;

import java.util.List;

/**
 * Pages through the changesets of a review source, newest first, for adding them to a review.
 * Set the bounds (and committers), call computeData, then read the page and the cursors to the
 * neighbouring pages.
 */
public interface ChangelogExplorer {
    /**
     * Lists only changesets by these committers; null or empty for all.
     */
    void setCommitters(List<String> committers);

    void setFromChangeSetId(String fromId);

    void setFromChangeSetIdInc(boolean inc);

    void setToChangeSetId(String toId);

    void setToChangeSetIdInc(boolean inc);

    void computeData(int perPage) throws DbException;

    List<ChangeSetDO> getChangesets() throws DbException;

    /**
     * @return the id the next older page starts from, or null if there is none
     */
    String getNextInPast();

    /**
     * @return the id the next newer page starts from, or null if there is none
     */
    String getNextInFuture();

    boolean isNextInFutureIsInc();

    boolean isNextInPastIsInc();

    /**
     * @return true for a repository indexed by this program, false for an SCM plugin repository
     */
    boolean isFisheyeExplorer();
}
