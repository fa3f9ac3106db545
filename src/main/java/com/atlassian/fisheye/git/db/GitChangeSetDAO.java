/*
 * Git-specific change set DAO. It builds `GitChangeSet` objects tied to this DAO and to the Git
 * revision DAO. It reports that Git change sets do not record the branch they were created on.
 */
package com.atlassian.fisheye.git.db;

import com.atlassian.fisheye.dvcs.db.DvcsChangeSetDAO;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.RepositoryStatus;

public class GitChangeSetDAO extends DvcsChangeSetDAO<GitRevInfo, GitChangeSet, GitStringTables>
{
    public GitChangeSetDAO(RepositoryStatus repStat, InfinityDbHandle dbh, GitStringTables sd, GitRevInfoDAO revInfoDAO, LicenseEnforcer licenseEnforcer)
    {
        super(repStat, dbh, sd, revInfoDAO, licenseEnforcer);
    }

    @Override
    public GitChangeSet createChangeSet(String changesetid)
    {
        // `fileRevDAO` comes from the superclass and is cast to `GitRevInfoDAO`, because
        // `GitChangeSet` needs the Git revision DAO for its revisions.
        return new GitChangeSet(changesetid, this, (GitRevInfoDAO) fileRevDAO);
    }

    @Override
    public boolean supportsCreatedOnBranch()
    {
        return false;
    }
}
