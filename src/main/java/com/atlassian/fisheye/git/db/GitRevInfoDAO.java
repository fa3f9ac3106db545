/*
 * Stores and reads Git file revisions in InfinityDb, adding Git properties to the generic revision
 * record the superclass writes: destination and source content hashes, file mode, author email and
 * a per-path commit entry. Hash strings are interned into `contentHashDB`, and each revision keeps
 * only the returned long ids, which `getContentHash` turns back into strings on load. A reverse
 * index from destination hash to revision id lets `getFileRevisionsForContentHash` find revisions
 * with the same content, optionally restricted to one path. `load` attaches a change set only
 * after `setChangeSetDAO` has supplied one.
 */
package com.atlassian.fisheye.git.db;

import com.atlassian.fisheye.dvcs.db.DvcsRevInfoDAO;
import com.atlassian.fisheye.dvcs.db.DvcsSchema;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfDbIterable;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GitRevInfoDAO extends DvcsRevInfoDAO<GitRevInfo, GitStringTables>
{
    /**
     * Stays null until `setChangeSetDAO` runs; while null, `load` returns revisions with no change
     * set attached.
     */
    private GitChangeSetDAO csDAO;

    public GitRevInfoDAO(String reposName, InfinityDbHandle dbh, GitStringTables st, LicenseEnforcer licenseEnforcer)
    {
        super(reposName, dbh, st, licenseEnforcer);
    }

    public void setChangeSetDAO(GitChangeSetDAO csDAO)
    {
        this.csDAO = csDAO;
    }

    /**
     * Inserts new revisions. The <code>destHash</code> of the revision is stored as the file content hash in the index.
     * @param ri          revinfo to add
     * @param al          ancestral links
     * @param storeDetails passed on to the superclass insert
     * @return the new revision id
     */
    @Override
    public int insertNew(GitRevInfo ri, AncestorLink al, boolean storeDetails) throws DbException, LicensePolicyException
    {
        // The superclass insert runs first because every property written below is keyed by the
        // revid it returns.
        int revid = super.insertNew(ri, al, storeDetails);

        // The change set id is interned, so the commit entry stores a long id rather than the
        // string.
        long csℓ = stringTables.changeSetIdDB.add(ri.getChangeSetId());

        // Records the commit for this path at the revision date, pointing at the interned change
        // set id.
        commonDAO.addPathLongProperty(DvcsSchema.I_PATHID_COMMIT, ri.getPath(), ri.getDate(), csℓ);

        // A missing hash is only logged; the insert carries on and the value is still passed to
        // `contentHashDB.add` below.
        if (ri.getDestHash() == null)
        {
            Logs.APP_LOG.warn("Storing revision without a content hash: " + ri.getRevInfoKey());
        }

        long ℓHashDest = stringTables.contentHashDB.add(ri.getDestHash());
        commonDAO.addRevIdLongProperty(DvcsSchema.Git.I_REVID_DESTHASH, revid, ℓHashDest);

        // index the revision by its dest hash, unless the content is the all-zero hash
        if (ri.getDestHash() != null && !ri.getDestHash().equals("0000000000000000000000000000000000000000"))
        {
            commonDAO.addRevidLongIndex(DvcsSchema.Git.I_DESTHASH_REVID, ℓHashDest, revid);
        }

        // `load` reads the mode back with a default of 0 and narrows it to int.
        commonDAO.addRevIdLongProperty(DvcsSchema.Git.I_REVID_DESTMODE, revid,  ri.getDestMode());

        long ℓHashSrc = stringTables.contentHashDB.add(ri.getSrcHash());
        commonDAO.addRevIdLongProperty(DvcsSchema.Git.I_REVID_SRCHASH, revid, ℓHashSrc);

        // Storing the path id lets `getFileRevisionsForContentHash` filter index hits by path
        // without loading each revision.
        long ℓPathId = commonDAO.getPathId(ri.getPath());
        commonDAO.addRevIdLongProperty(DvcsSchema.I_REVID_PATHID, revid, ℓPathId);        

        // Email goes into the entity-attribute store as a string, not as an indexed long property;
        // an IOException from it is rethrown as `DbException`.
        EavEntityCu eav = commonDAO.makeEav(revid);

        try
        {
            eav.addString(DvcsSchema.Git.A_EMAIL, ri.getEmail());
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }

        return revid;
    }

    /**
     * Builds a key from `E_HEAD_IN_BRANCH_TO_REVID` followed by the branch name. It passes that
     * key with its length `pl` to `InfDbIterable`, and each element is lazily loaded from the
     * revid read out of the stored value.
     */
    public Iterable<GitRevInfo> getRevisionsAtBranchHead(String branchName) throws DbException
    {
        _Cu key = _Cu.alloc(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID).append(branchName);
        int pl = key.length();
        return new InfDbIterable<GitRevInfo>(dbh, key, pl)
        {
            @Override
            public GitRevInfo getElement(_Cu singleValueCu, int byteOffset) throws IOException, DbException {
                // Revids are stored as longs and narrowed back to int here.
                int revid = (int) singleValueCu.longAt(byteOffset);
                return loadLazy(revid);
            }
        };
    }

    /**
     * Searches the index for all the file revisions for a particular content hash.
     */
    public List<GitRevInfo> getFileRevisionsForContentHash(String destHash, Path path) throws DbException
    {
        // A null hash, or one never interned (`find` returns -1), yields an empty list without
        // reading the index.
        if (destHash == null)
        {
            return Collections.emptyList();
        }
        long ℓHashDest = stringTables.contentHashDB.find(destHash);
        if (ℓHashDest == -1)
        {
            return Collections.emptyList();
        }
        IntList l = commonDAO.getIndexedRevIds(DvcsSchema.Git.I_DESTHASH_REVID, ℓHashDest);
        List<GitRevInfo> revs = new ArrayList<GitRevInfo>();
        // When `path` is null, the -1 placeholder is never compared, because the test below
        // short-circuits on `path == null`.
        long pathIdForPath = path == null ? -1 : commonDAO.getPathId(path);
        for (int i = 0; i < l.size(); i++)
        {
            // Hits with no stored path id (default -1) are dropped even when no path filter is
            // given.
            long ℓPathId = commonDAO.getLongProperty(DvcsSchema.I_REVID_PATHID, l.getInt(i), -1);
            if (ℓPathId != -1 && (path == null || ℓPathId == pathIdForPath))
            {
                revs.add(loadLazy(l.getInt(i)));
            }
        }
        return revs;
    }

    /**
     * Returns every stored content hash that starts with `shortContent`, by scanning the whole
     * hash table. For example, "ab1" returns all stored hashes beginning "ab1", so more than one
     * result means the prefix is ambiguous; null input gives an empty list.
     */
    public List<String> resolveContentHash(final String shortContent) throws DbException
    {
        final List<String> l = new ArrayList<String>(1);
        if (shortContent != null)
        {
            stringTables.contentHashDB.visit(new UniqueStringTable.Visitor()
            {
                public boolean visit(long id, CharSequence str)
                {
                    // The length test keeps `subSequence` in range for stored strings shorter than
                    // the prefix; the visitor returns true after every entry, matched or not.
                    if (str != null && str.length() >= shortContent.length() && (str.subSequence(0, shortContent.length()).equals(shortContent)))
                    {
                        l.add(str.toString());
                    }
                    return true;
                }
            }, 0);
        }

        return l;
    }

    /**
     * Full (non-lazy) load. It returns null, after logging, when the revid does not exist or when
     * any DbException or IOException occurs while filling in properties; these are not propagated.
     */
    @Override
    public GitRevInfo load(int revid) throws DbException
    {
        GitRevInfo ri = null;
        if (commonDAO.exists(revid))
        {
            try
            {
                ri = new GitRevInfo();
                commonDAO.load(revid, ri);
                // Either hash is null when its property was never written (see `getContentHash`).
                ri.setDestHash(getDestHash(revid));
                ri.setSrcHash(getSrcHash(revid));
                // A missing mode property reads as 0.
                ri.setDestMode((int) commonDAO.getLongProperty(DvcsSchema.Git.I_REVID_DESTMODE, revid, 0));
                EavEntityCu eav = commonDAO.makeEav(revid);
                ri.setEmail(eav.getString(DvcsSchema.Git.A_EMAIL, null));
                if (csDAO != null)
                {
                    // Each loaded revision triggers a separate change set load by its change set
                    // id.
                    GitChangeSet cs = csDAO.load(ri.getChangeSetId());
                    ri.setChangeSet(cs);
                }
            }
            catch (DbException e)
            {
                Logs.APP_LOG.warn("Exception", e);
                ri = null;
            }
            catch (IOException e)
            {
                Logs.APP_LOG.warn("Exception", e);
                ri = null;
            }
        }
        else
        {
            Logs.APP_LOG.warn("Could not find revision " + revid);
        }
        return ri;
    }

    public String getDestHash(int revid) throws DbException
    {
        return getContentHash(DvcsSchema.Git.I_REVID_DESTHASH, revid);
    }

    private String getContentHash(_EntityClass hashIndex, int revid) throws DbException
    {
        // -1 is the "property absent" default. In that case the method returns null instead of
        // looking up the string table.
        long ℓHashId = commonDAO.getLongProperty(hashIndex, revid, -1);
        String hash = null;
        if (ℓHashId != -1)
        {
            hash = stringTables.contentHashDB.get(ℓHashId);
        }
        return hash;
    }

    public String getSrcHash(int revid) throws DbException
    {
        return getContentHash(DvcsSchema.Git.I_REVID_SRCHASH, revid);
    }
}
