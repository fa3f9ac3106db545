/*
 * Specializes the common changeset DAO for CVS. The constructor passes its arguments straight to
 * CommonChangeSetDAO, and createChangeSet supplies CvsChangeSet instances bound to this DAO and
 * its revision source.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.atlassian.fisheye.db.FileRevisionDAO;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonChangeSetDAO;
import com.evbevex.fisheye.rep.impl.CommonStringTables;

/**
 * CVS-specific Change set DAO
 */
public class CvsChangeSetDAO extends CommonChangeSetDAO<CvsRevInfo, CvsChangeSet, CommonStringTables> {
    public CvsChangeSetDAO(RepositoryStatus repositoryStatus, InfinityDbHandle dbh, CommonStringTables stringTables,
                           FileRevisionDAO<CvsRevInfo> fileRevDAO, LicenseEnforcer licenseEnforcer) {
        super(repositoryStatus, dbh, stringTables, fileRevDAO, licenseEnforcer);
    }

    @Override
    public CvsChangeSet createChangeSet(String csid) {
        // The cast requires fileRevDAO to be a RevisionInfoCache, as CvsCache supplies; any other
        // FileRevisionDAO fails here with a ClassCastException.
        return new CvsChangeSet(csid, this, (RevisionInfoCache) fileRevDAO);
    }
}
