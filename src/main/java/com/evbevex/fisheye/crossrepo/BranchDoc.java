package com.evbevex.fisheye.crossrepo;

import com.evbevex.fisheye.rep.BranchState;

/**
 * A branch of a repository, as it goes into the cross-repository index.
 */
public class BranchDoc {

    private final String repName;
    private final String lastChangeSetId;
    private final long date;
    private final String name;
    private final BranchState state;
    private final long lastIndexedTimestamp;
    private final long firstIndexedTimestamp;

    public BranchDoc(String repName, String lastChangeSetId, long date, String name, BranchState state,
                     long lastIndexedTimestamp, long firstIndexedTimestamp) {
        this.repName = repName;
        this.lastChangeSetId = lastChangeSetId;
        this.date = date;
        this.name = name;
        this.state = state;
        this.lastIndexedTimestamp = lastIndexedTimestamp;
        this.firstIndexedTimestamp = firstIndexedTimestamp;
    }

    public String getRepName() {
        return repName;
    }

    public String getLastChangeSetId() {
        return lastChangeSetId;
    }

    /**
     * @return the date of the branch's latest changeset, 0 when unknown
     */
    public long getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the branch qualified by its repository, unique across repositories
     */
    public String getGlobalName() {
        return repName + ":" + name;
    }

    public BranchState getState() {
        return state;
    }

    public long getLastIndexedTimestamp() {
        return lastIndexedTimestamp;
    }

    public long getFirstIndexedTimestamp() {
        return firstIndexedTimestamp;
    }
}
