package com.atlassian.fisheye.db;

import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.DbException;

import java.util.Set;

/**
 * Stores the branches of a repository: name, state, latest changeset and indexing timestamps.
 */
public interface BranchDAO {

    boolean exists(String branchName) throws DbException;

    /**
     * @return the branch, null when there is none of that name
     */
    Branch load(String branchName) throws DbException;

    Set<Branch> loadAll() throws DbException;

    /**
     * @param updateTimestamps whether to record the branch's indexing timestamps too
     */
    void store(Branch branch, boolean updateTimestamps) throws DbException;

    /**
     * @return whether there was such a branch
     */
    boolean delete(String branchName) throws DbException;
}
