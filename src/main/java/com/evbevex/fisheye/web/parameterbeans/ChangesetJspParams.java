/*
 * Holds the single changeset page's data: the changeset reference and user fixed at construction,
 * the changeset found, its next and previous neighbours, and partial or similar matches. Unlike
 * the beans that copy a dispatcher instance, it is built from just a repository name and
 * preferences. As a result path, fpath, wayback spec and the auth flag start null or false, and
 * the watch state is a new object.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.activity.ActivityItemSearchParams.ChangeSetRef;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.web.ChangeSetHolder;
import com.evbevex.fisheye.web.CookiePreferences;

import java.util.List;

/**
 * What the single changeset page shows.
 */
public class ChangesetJspParams extends BaseActionParams {
    private List<ChangeSet> partialChangeSetMatches;
    private ChangeSetHolder changeset;
    private ChangeSet nextChangeSet;
    private ChangeSet previousChangeSet;
    /**
     * A separate flag: nothing in this class ties it to whether partialChangeSetMatches has been
     * set.
     */
    private boolean partialMatch;
    private boolean pathConstrained;
    private List<String> similarChangeSetIds;
    private String streamQueryString;

    /**
     * Final and assigned only in the constructor, so the reference and the user stay the ones the
     * page was built for.
     */
    private final ChangeSetRef csRef;
    private final User user;

    public ChangesetJspParams(String repname, CookiePreferences userPrefs, ChangeSetRef csRef, User user) {
        super(repname, userPrefs);
        this.csRef = csRef;
        this.user = user;
    }

    public ChangeSetRef getCsRef() {
        return csRef;
    }

    public User getUser() {
        return user;
    }

    /**
     * Returns the list reference exactly as it was given to the setter, or null if the setter was
     * never called.
     */
    public List<ChangeSet> getPartialChangeSetMatches() {
        return partialChangeSetMatches;
    }

    public void setPartialChangeSetMatches(List<ChangeSet> partialChangeSetMatches) {
        this.partialChangeSetMatches = partialChangeSetMatches;
    }

    public ChangeSetHolder getChangeset() {
        return changeset;
    }

    public void setChangeset(ChangeSetHolder changeset) {
        this.changeset = changeset;
    }

    public ChangeSet getNextChangeSet() {
        return nextChangeSet;
    }

    public void setNextChangeSet(ChangeSet nextChangeSet) {
        this.nextChangeSet = nextChangeSet;
    }

    public ChangeSet getPreviousChangeSet() {
        return previousChangeSet;
    }

    public void setPreviousChangeSet(ChangeSet previousChangeSet) {
        this.previousChangeSet = previousChangeSet;
    }

    public boolean isPartialMatch() {
        return partialMatch;
    }

    public void setPartialMatch(boolean partialMatch) {
        this.partialMatch = partialMatch;
    }

    public boolean isPathConstrained() {
        return pathConstrained;
    }

    public void setPathConstrained(boolean pathConstrained) {
        this.pathConstrained = pathConstrained;
    }

    public List<String> getSimilarChangeSetIds() {
        return similarChangeSetIds;
    }

    public void setSimilarChangeSetIds(List<String> similarChangeSetIds) {
        this.similarChangeSetIds = similarChangeSetIds;
    }

    public String getStreamQueryString() {
        return streamQueryString;
    }

    public void setStreamQueryString(String streamQueryString) {
        this.streamQueryString = streamQueryString;
    }
}
