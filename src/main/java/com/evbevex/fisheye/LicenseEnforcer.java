package com.evbevex.fisheye;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;

/**
 * Holds a repository to the committer limit of the installed licence.
 */
public interface LicenseEnforcer {

    /**
     * Counts the new committer (when not null) with those already in the repository's cache and
     * throws when the licence allows fewer.
     */
    void validateCommitterLimit(String newCommitter, InfinityDbHandle dbh) throws DbException, LicensePolicyException;

    boolean isCommitterLimitEnforced();

    int getCommitterCount(InfinityDbHandle dbh) throws DbException;

    /**
     * Forgets the committers counted so far, so the next check reads them from the cache again.
     */
    void reInitialize();
}
