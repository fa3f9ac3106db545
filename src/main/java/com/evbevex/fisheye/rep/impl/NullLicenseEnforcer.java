package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;

/**
 * Enforcer for repository configurations that are only checked, never indexed (such as the
 * configuration built to test a connection). It allows no committers at all, so such a
 * configuration can never be used to index a repository.
 */
public class NullLicenseEnforcer implements LicenseEnforcer {

    public void validateCommitterLimit(String newCommitter, InfinityDbHandle dbh) throws LicensePolicyException {
        throw new LicensePolicyException("This repository configuration is not licensed for indexing");
    }

    public boolean isCommitterLimitEnforced() {
        return true;
    }

    public int getCommitterCount(InfinityDbHandle dbh) {
        return 0;
    }

    public void reInitialize() {
    }
}
