package com.atlassian.fisheye.hg.db;

import com.atlassian.fisheye.dvcs.db.DvcsRevInfoDAO;
import com.atlassian.fisheye.dvcs.db.DvcsSchema;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonStringTables;

/**
 * Stores Mercurial file revisions, each with the adjusted date of its changeset.
 */
public class HgRevInfoDAO extends DvcsRevInfoDAO<HgRevInfo, CommonStringTables> {

    public HgRevInfoDAO(String reposName, InfinityDbHandle dbh, CommonStringTables stringTables, LicenseEnforcer licenseEnforcer) {
        super(reposName, dbh, stringTables, licenseEnforcer);
    }

    @Override
    public int insertNew(HgRevInfo ri, AncestorLink al, boolean storeDetails) throws DbException, LicensePolicyException {
        int revid = super.insertNew(ri, al, storeDetails);
        commonDAO.addRevIdLongProperty(DvcsSchema.Hg.E_DATE_ADJUSTED, revid, ri.getAdjustedDate());
        // the path-to-commit index that DvcsRevInfoDAO.getLatestPathChange reads, keyed by the
        // adjusted date, which orders a child after its parents
        long commit = stringTables.changeSetIdDB.add(ri.getChangeSetId());
        commonDAO.addPathLongProperty(DvcsSchema.I_PATHID_COMMIT, ri.getPath(), ri.getAdjustedDate(), commit);
        return revid;
    }

    /**
     * Returns null when the revision does not exist or cannot be read.
     */
    @Override
    public HgRevInfo load(int revid) throws DbException {
        if (!commonDAO.exists(revid)) {
            Logs.APP_LOG.warn("Could not find revision " + revid);
            return null;
        }
        HgRevInfo ri = new HgRevInfo();
        commonDAO.load(revid, ri);
        ri.setAdjustedDate(commonDAO.getLongProperty(DvcsSchema.Hg.E_DATE_ADJUSTED, revid, ri.getDate()));
        return ri;
    }
}
