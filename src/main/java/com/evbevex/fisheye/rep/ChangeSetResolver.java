package com.evbevex.fisheye.rep;

/**
 * Finds a changeset of a repository by its id.
 */
public interface ChangeSetResolver<C extends ChangeSet> {

    /**
     * @return the changeset, null when there is none with that id
     */
    C getChangeSet(String csid) throws DbException;
}
