/*
 * Extends the common changeset storage with an index of commit hashes. Each time a changeset's
 * attributes are stored, its id is added under E_COMMITS if not yet present. resolveCommit and
 * getLongCommitHash read that index to expand an abbreviated hash into the full hashes it could
 * stand for.
 */
package com.atlassian.fisheye.dvcs.db;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonChangeSetDAO;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idbmbeb4c._Cu;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class DvcsChangeSetDAO<F extends DvcsRevInfo, C extends ChangeSetImpl<F>, T extends CommonStringTables>
        extends CommonChangeSetDAO<F, C, T>
{

    public DvcsChangeSetDAO(InfinityDbHandle dbh, T stringTables, DvcsRevInfoDAO<F, T> fileRevDAO, LicenseEnforcer licenseEnforcer)
    {
        super(dbh, stringTables, fileRevDAO, licenseEnforcer);
    }

    @Override
    protected void storeAttributes(EavEntityCu eav, long csid, C changeset) throws DbException, IOException
    {
        // The common attributes are written first; the hash entry is added afterwards from the
        // changeset id.
        super.storeAttributes(eav, csid, changeset);
        addCommitHash(changeset.getId());
    }

    private void addCommitHash(String commitHash) throws DbException
    {
        try
        {
            _ItemSpace db = dbh.get();
            _Cu cu = _Cu.alloc().append(DvcsSchema.E_COMMITS).append(commitHash);
            // The entry is only written when missing, so storing the same changeset again leaves
            // the index unchanged.
            if (!db.exists(cu))
            {
                db.update(cu, cu.length());
            }
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }

    }

    /**
     * Resolve full change set hash given prefix. Results in a list of changeset hashs that the supplied hash could be a prefix of
     */
    public List<String> resolveCommit(String commit) throws DbException
    {
        // A null commit yields an empty list, never null.
        List<String> commits = new ArrayList<String>(1);
        if (commit != null)
        {
            _Cu cu = _Cu.alloc();
            try
            {
                _ItemSpace db = dbh.get();
                cu.append(DvcsSchema.E_COMMITS);
                // pl marks the end of the E_COMMITS part of the key, so the string read at pl in
                // the loop is a stored hash.
                int pl = cu.length();
                cu.append(commit);

                // An exact match wins outright: only that hash is returned, even if longer stored
                // hashes also start with it.
                if (db.exists(cu))
                {
                    commits.add(commit);
                }
                else
                {
                    boolean continueSearching = true;
                    // Each step takes the next entry and keeps going only while its hash starts
                    // with the given text; for example "ab1" with stored "ab12…" and "ab1f…"
                    // collects both, and the first non-matching entry or the end of the entries
                    // stops the scan.
                    while (continueSearching)
                    {
                        continueSearching = false;
                        if (db.next(cu, pl))
                        {
                            String candidateCommit = cu.stringAt(pl);
                            if (candidateCommit.startsWith(commit))
                            {
                                commits.add(candidateCommit);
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
                _Cu.dispose(cu);
            }
        }
        return commits;
    }

    /**
     * Gets full commit hash for a commit. To disambiguate partial hashes use {@link #resolveCommit(String)}
     */
    public String getLongCommitHash(String commit) throws DbException
    {
        List<String> commits = resolveCommit(commit);
        // Returns the first match, or null when none is found, so an ambiguous prefix yields
        // whichever hash resolveCommit listed first.
        return !commits.isEmpty() ? commits.get(0) : null;
    }


}
