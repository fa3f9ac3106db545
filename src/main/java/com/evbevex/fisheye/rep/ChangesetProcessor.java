package com.evbevex.fisheye.rep;

/**
 * A step run on each new changeset while it is still being built.
 */
public interface ChangesetProcessor {

    /**
     * @return true when the changeset was changed
     */
    boolean process(MutableChangeSet changeset) throws DbException;
}
