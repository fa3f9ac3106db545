package com.evbevex.fisheye.cvsrep.cache.infdb;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.RcsFileHistory;
import com.evbevex.fisheye.cvsrep.RcsRevisionInfo;
import com.evbevex.fisheye.cvsrep.Revision;
import com.evbevex.fisheye.cvsrep.cache.CvsCSID;
import com.evbevex.fisheye.cvsrep.cache.CvsRevInfo;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonDirInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.Collection;

/**
 * Stores the revisions of a CVS repository's files. A revision read from an RCS file for the
 * first time waits, filed under its date in E_CSTODO_TO_REVID, until the changeset updater puts
 * it into a changeset; the first revision of each changeset is marked in E_ISCSMARKER_TO_REVID.
 */
public class RevInfoEAV {

    /** (date, A_REVID, revid): revisions not yet in a changeset, oldest first */
    public static final _EntityClass E_CSTODO_TO_REVID = EAV.E_CSTODO_TO_REVID;
    /** (true, A_REVID, revid): the revisions that started a changeset */
    public static final _EntityClass E_ISCSMARKER_TO_REVID = EAV.E_ISCSMARKER_TO_REVID;
    public static final _Attribute A_REVID = new _Attribute(1000);

    private final String repositoryName;
    private final InfinityDbHandle dbh;
    private final CommonStringTables stringTables;
    private final CommonRevInfoDAO commonDAO;
    private final CommonDirInfoDAO dirDAO;

    public RevInfoEAV(String repositoryName, InfinityDbHandle dbh, CommonStringTables stringTables, boolean caseSensitive,
                      LicenseEnforcer licenseEnforcer) {
        this.repositoryName = repositoryName;
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.commonDAO = new CommonRevInfoDAO(dbh, stringTables, caseSensitive, licenseEnforcer);
        this.dirDAO = new CommonDirInfoDAO(dbh, stringTables, caseSensitive);
    }

    public CommonRevInfoDAO getCommonRevInfoDAO() {
        return commonDAO;
    }

    /**
     * Stores the revisions of the file that are not stored yet, each linked to the revision before
     * it on its line of development, and gives every revision of the history its revid.
     */
    public void update(RcsFileHistory history) throws IOException, DbException {
        dirDAO.addFileToParent(history.getPath());
        for (RcsRevisionInfo revision : history.getRevisions()) {
            insert(history, revision);
        }
    }

    private int insert(RcsFileHistory history, RcsRevisionInfo revision) throws IOException, DbException {
        int revid = commonDAO.getRevId(revision.getRevInfoKey());
        if (revid != -1) {
            revision.setRevID(revid);
            return revid;
        }
        AncestorLink link = null;
        RcsRevisionInfo previous = history.getRevision(previousRevision(history, revision.getRevision()));
        if (previous != null) {
            int previousRevid = insert(history, previous);
            Revision rev = new Revision(revision.getRevision());
            AncestorLink.Type type = new Revision(previous.getRevision()).isOnSameBranch(rev) ? AncestorLink.Type.DIRECT : AncestorLink.Type.BRANCHPOINT;
            link = new AncestorLink(type, new int[] {previousRevid});
        }
        try {
            revid = commonDAO.insertNew(revision, link, false);
            commonDAO.updateBranchHead(revid, revision);
        } catch (LicensePolicyException e) {
            throw new DbException(e);
        }
        revision.setRevID(revid);
        revision.setNewlyAdded(true);
        dbh.get().insert(_Cu.alloc().append(E_CSTODO_TO_REVID).append(revision.getDate()).append(A_REVID).append(revid));
        return revid;
    }

    /**
     * The revision before this one: the previous one on its branch, the branch point for the
     * first revision of a branch, the next lower trunk revision on the trunk; null for 1.1.
     */
    private static String previousRevision(RcsFileHistory history, String revision) {
        Revision rev = new Revision(revision);
        String best = null;
        Revision bestRev = null;
        for (RcsRevisionInfo other : history.getRevisions()) {
            Revision o = new Revision(other.getRevision());
            if (o.isOnSameBranch(rev) && o.compareTo(rev) < 0 && (bestRev == null || o.compareTo(bestRev) > 0)) {
                best = other.getRevision();
                bestRev = o;
            }
        }
        if (best == null && rev.getBranchPoint() != null) {
            best = rev.getBranchPoint().toString();
        }
        return best;
    }

    /**
     * Null when the revision does not exist.
     */
    public CvsRevInfo load(int revid, String repositoryName) throws IOException, DbException {
        CvsRevInfo revision = new CvsRevInfo();
        if (!commonDAO.load(revid, revision)) {
            return null;
        }
        CvsCSID csid = getChangeSet(revid);
        if (csid != null) {
            revision.setChangeSetId(csid.toString());
        }
        return revision;
    }

    public CvsRevInfo load(RevInfoKey key) throws IOException, DbException {
        int revid = findRevID(key);
        return revid == -1 ? null : load(revid, repositoryName);
    }

    public int findRevID(RevInfoKey key) throws IOException, DbException {
        return commonDAO.getRevId(key);
    }

    /**
     * The changeset the revision was put into; null while it waits for one.
     */
    public CvsCSID getChangeSet(int revid) throws IOException, DbException {
        String id = commonDAO.makeEav(revid).getString(CommonSchema.RevInfo.A_CSID, null);
        return id == null ? null : CvsCSID.parse(id);
    }

    /**
     * Puts the revision into the changeset; it no longer waits for one.
     */
    public void updateChangeset(com.evbevex.fisheye.rep.FileRevision revision, CvsCSID csid) throws DbException {
        try {
            int revid = revision.getRevID();
            commonDAO.makeEav(revid).updateStringIndex(CommonSchema.RevInfoIndexes.I_CSID, csid.toString());
            dbh.get().delete(_Cu.alloc().append(E_CSTODO_TO_REVID).append(revision.getDate()).append(A_REVID).append(revid));
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void setAsChangesetMarker(CvsRevInfo marker) throws IOException, DbException {
        dbh.get().insert(_Cu.alloc().append(E_ISCSMARKER_TO_REVID).append(true).append(A_REVID).append(marker.getRevID()));
    }

    public IntList getChangeSetRevids(CvsCSID csid) throws IOException, DbException {
        return commonDAO.getChangeSetRevids(csid.toString());
    }

    public boolean changesetContainsPath(CvsCSID csid, Path path) throws IOException, DbException {
        IntList revids = getChangeSetRevids(csid);
        for (int i = 0; i < revids.size(); i++) {
            if (path.equals(commonDAO.getKey(revids.getInt(i)).getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The folders under the folder that hold stored files.
     */
    public Path[] listDirs(Path dir) throws DbException {
        Collection<Path> dirs = dirDAO.listDirs(dir);
        return dirs.toArray(new Path[dirs.size()]);
    }

    /**
     * The stored files of the folder.
     */
    public Path[] listFiles(Path dir) throws DbException {
        Collection<Path> files = dirDAO.listFiles(dir);
        return files.toArray(new Path[files.size()]);
    }
}
