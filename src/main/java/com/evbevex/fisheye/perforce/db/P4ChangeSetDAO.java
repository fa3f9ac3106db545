/*
 * Stores and rebuilds Perforce changesets through the common changeset DAO, turning each changeset
 * id string into a changelist number.
 */
package com.evbevex.fisheye.perforce.db;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.perforce.P4ChangeSet;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonChangeSetDAO;

/**
 * Stores Perforce changelists; a changeset's id is its changelist number.
 */
public class P4ChangeSetDAO extends CommonChangeSetDAO<P4RevInfo, P4ChangeSet, P4StringTables> {

    public P4ChangeSetDAO(RepositoryStatus status, InfinityDbHandle dbh, P4StringTables stringTables, P4RevInfoDAO revInfoDAO,
                          LicenseEnforcer licenseEnforcer) {
        super(status, dbh, stringTables, revInfoDAO, licenseEnforcer);
    }

    /**
     * csid must be a decimal changelist number, e.g. "1234" gives 1234; anything else throws
     * NumberFormatException. fileRevDAO is cast back to the P4RevInfoDAO type that the constructor
     * requires.
     */
    public P4ChangeSet createChangeSet(String csid) {
        return new P4ChangeSet(Long.parseLong(csid), this, (P4RevInfoDAO) fileRevDAO);
    }
}
