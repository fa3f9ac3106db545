package com.atlassian.fisheye.dvcs.db;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonChangeSetDAO;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Changeset DAO for DVCS repositories. On top of the common attributes, it keeps the set of known
 * commit hashes under DvcsSchema.E_COMMITS, so that a short hash can be resolved to full hashes.
 */
public abstract class DvcsChangeSetDAO<F extends DvcsRevInfo, C extends ChangeSetImpl<F>, T extends CommonStringTables>
        extends CommonChangeSetDAO<F, C, T>
{

    public DvcsChangeSetDAO(RepositoryStatus repStatus, InfinityDbHandle dbh, T stringTables, DvcsRevInfoDAO<F, T> fileRevDAO, LicenseEnforcer licenseEnforcer)
    {
        super(repStatus, dbh, stringTables, fileRevDAO, licenseEnforcer);
    }

    @Override
    protected void storeAttributes(EavEntityCu eav, long csDbId, C changeset) throws DbException, IOException
    {
        super.storeAttributes(eav, csDbId, changeset);
        // Runs after the common attributes are stored. A failure here reaches the caller of
        // storeAttributes as a DbException.
        addCommitHash(changeset.getId());
    }

    /**
     * Records the existence of this commit hash, if not already present
     */
    private void addCommitHash(String commitHash) throws DbException
    {
        _Cu cu = _Cu.alloc();
        try
        {
            _ItemSpace db = dbh.get();
            cu.append(DvcsSchema.E_COMMITS).append(commitHash);
            // The hash is written only when it is absent, so storing the same changeset twice
            // leaves a single entry.
            if (!db.exists(cu))
            {
                db.update(cu, cu.length());
            }
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
        finally
        {
            _Cu.dispose(cu);
        }
    }

    /**
     * Returns the commit hashes that start with the given hash.
     */
    public List<String> resolveCommit(String commit) throws DbException
    {
        List<String> commits = new ArrayList<String>(1);
        if (commit != null)
        {
            _Cu cu = _Cu.alloc();
            try
            {
                _ItemSpace db = dbh.get();
                cu.append(DvcsSchema.E_COMMITS);
                // pl is the length of the E_COMMITS prefix alone. The scan below stays under it,
                // and candidate hashes are read starting at it.
                int pl = cu.length();
                cu.append(commit);
                // An exact match returns just that hash, without scanning.
                if (db.exists(cu))
                {
                    commits.add(commit);
                }
                else
                {
                    // not exact so look for matching commit IDs
                    boolean continueSearching = true;
                    // The scan stops at the first following entry that does not start with commit,
                    // or when none is left. Only an unbroken run of matches is collected.
                    while (continueSearching)
                    {
                        // only continue if we find a hit
                        continueSearching = false;
                        if (db.next(cu, pl))
                        {
                            String candidateCommit = cu.stringAt(pl);
                            if (candidateCommit.startsWith(commit))
                            {
                                // candidate merits inclusion
                                commits.add(candidateCommit);
                                // and we need to keep looking
                                continueSearching = true;
                            }
                        }
                    }
                }
            }
            catch (IOException e)
            {
                throw new DbException(e);
            }
            finally
            {
                // Disposed even when the lookup throws.
                _Cu.dispose(cu);
            }
        }
        // Empty when commit is null or nothing matches. A short hash that several commits share
        // gives several entries.
        return commits;
    }

    /**
     * Returns the long form of the first commit hash that matches the given short form. Returns null if no hash can be found
     *
     * @param commit the short form
     * @return the long form, or null
     */
    public String getLongCommitHash(String commit) throws DbException
    {
        List<String> commits = resolveCommit(commit);
        // If the short hash matches several commits, only the first match is returned.
        return commits.isEmpty() ? null : commits.get(0);
    }

}
