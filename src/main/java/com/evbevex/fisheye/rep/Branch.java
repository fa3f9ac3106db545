/*
 * Holds a branch name, the latest changeset id it points at, an optional state and first and last
 * indexed commit timestamps, which start as UNKNOWN_TIMESTAMP. Both constructors that take a name
 * send it through setName, so they reject a null or empty name. equals compares all five fields
 * while hashCode uses only the name. The static functions and predicates let Guava collection
 * utilities map branches to names or changeset ids and filter them by state.
 */
package com.evbevex.fisheye.rep;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a Branch's local information. Because of the nature of the DVCS era, a given branch name can map to many
 * different commits across the lifetime of a commit graph.
 */
public class Branch implements Cloneable {

    /**
     * Marker for a timestamp that has not been recorded yet; the no-arg constructor sets both
     * timestamps to it.
     */
    public static final long UNKNOWN_TIMESTAMP = -1;

    private String name;
    private BranchState state; // may be null if we are constructed without a changesetid being available.
    private String latestChangeSetId;
    private long firstIndexedTimestamp;// this is the first indexed commit timestamp for the branch, -1 if not yet known 
    private long lastIndexedTimestamp;// this is the last indexed commit timestamp for the branch, -1 if not yet known


    /**
     * Leaves name null, which hashCode and equals both allow for.
     */
    public Branch() {
        this.firstIndexedTimestamp = UNKNOWN_TIMESTAMP; //unknown
        this.lastIndexedTimestamp = UNKNOWN_TIMESTAMP;
    }

    public Branch(String name) {
        this();
        setName(name);
    }

    public Branch(String name, String latestChangeset, BranchState state) {
        this();
        this.setName(name);
        this.latestChangeSetId = latestChangeset;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    /**
     * StringUtils.isNotEmpty rejects null and "" but accepts whitespace, so " " is a valid name.
     */
    public void setName(String name) {
        if (StringUtils.isNotEmpty(name))
            this.name = name;
        else
            throw new IllegalArgumentException("name cannot be empty");
    }

    public BranchState getState() {
        return state;
    }

    public void setState(BranchState state) {
        this.state = state;
    }

    public String getLatestChangeSetId() {
        return latestChangeSetId;
    }

    public void setLatestChangeSetId(String latestChangeSetId) {
        this.latestChangeSetId = latestChangeSetId;
    }

    public long getFirstIndexedTimestamp() {
        return firstIndexedTimestamp;
    }

    public long getLastIndexedTimestamp() {
        return lastIndexedTimestamp;
    }

    public void setFirstIndexedTimestamp(long ts) {
        firstIndexedTimestamp = ts;
    }

    public void setLastIndexedTimestamp(long ts) {
        lastIndexedTimestamp = ts;
    }
    
    /**
     * Only the name feeds the hash, so branches equal under equals always share a hash. Two
     * Branches named "main" that point at different changesets get the same hash but are not
     * equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
            
        Branch other = (Branch) obj;
        // The long timestamps are autoboxed to Long for Objects.equal, which then compares them by
        // value.
        return (Objects.equal(name, other.name) &&
                Objects.equal(state, other.state) &&
                Objects.equal(latestChangeSetId, other.latestChangeSetId) &&
                Objects.equal(firstIndexedTimestamp, other.firstIndexedTimestamp) &&
                Objects.equal(lastIndexedTimestamp, other.lastIndexedTimestamp)
        );
    }

    @Override
    public String toString() {
        // For example, name "main" with changeset "abc" gives "main@abc"; a null changeset id
        // prints as "main@null".
        return name + "@" + latestChangeSetId;
    }

    /**
     * Object.clone copies each field into a new Branch, so the state reference is shared with the
     * original. Because the class implements Cloneable, the checked exception is not expected and
     * is wrapped as an unchecked one.
     */
    @Override
    public Branch clone() {
        try {
            return (Branch) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public final static Function<Branch, String> TO_LATEST_CHANGESET_ID = new Function<Branch, String>() {
        public String apply(Branch input) {
            return input.getLatestChangeSetId();
        }
    };

    public final static Function<Branch, String> TO_NAME = new Function<Branch, String>() {
        public String apply(Branch input) {
            return input.getName();
        }
    };
    
    /**
     * Compares states with ==, so inState(null) matches branches whose state is null. A null input
     * never matches.
     */
    public static Predicate<Branch> inState(final BranchState state) {
        return new Predicate<Branch>() {
            public boolean apply(@Nullable Branch input) {
                return input != null && input.getState() == state;
            }
        };
    }
    /**
     * Because inState returns false for a null input, NOT_REMOVED returns true for it, and it also
     * accepts branches whose state is null.
     */
    public final static Predicate<Branch> NOT_REMOVED = Predicates.not(inState(BranchState.REMOVED));
    
}
