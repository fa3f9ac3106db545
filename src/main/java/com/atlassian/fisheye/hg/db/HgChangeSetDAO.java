/*
 * Extends the shared DVCS changeset DAO so that changesets also persist a sub-branch id and an
 * adjusted date. Both loadAttributes and storeAttributes call the base version first and then
 * handle these two extra attributes.
 */
package com.atlassian.fisheye.hg.db;

import com.atlassian.fisheye.dvcs.db.DvcsChangeSetDAO;
import com.atlassian.fisheye.dvcs.db.DvcsSchema;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonStringTables;

import java.io.IOException;

public class HgChangeSetDAO extends DvcsChangeSetDAO<HgRevInfo, HgChangeSet, CommonStringTables> {
  public HgChangeSetDAO(RepositoryStatus status, InfinityDbHandle dbh, CommonStringTables stringTables, HgRevInfoDAO revDAO, LicenseEnforcer licenseEnforcer) {
    super(status, dbh, stringTables, revDAO, licenseEnforcer);
  }

  @Override
  public HgChangeSet createChangeSet(String csid) {
    // The cast relies on the revision DAO given to the constructor, which is typed HgRevInfoDAO.
    return new HgChangeSet(csid, this, (HgRevInfoDAO) fileRevDAO);
  }

  @Override
  protected void loadAttributes(EavEntityCu eav, HgChangeSet changeset) throws DbException, IOException {
    super.loadAttributes(eav, changeset);

    // An absent attribute yields 0. The id is resolved through the changeset-id table, not the
    // branch table, matching how storeAttributes writes it.
    long subBranchId = eav.getLong(DvcsSchema.Hg.HgChangeSetInfo.A_SUB_BRANCH, 0);
    String subBranch = stringTables.changeSetIdDB.get(subBranchId);
    changeset.setSubBranch(subBranch, subBranchId);

    long adjustedDate = eav.getLong(DvcsSchema.Hg.HgChangeSetInfo.A_DATE_ADJUSTED, 0);
    changeset.setAdjustedDate(adjustedDate);    
  }

  @Override
  protected void storeAttributes(EavEntityCu eav, long csDbId, HgChangeSet changeset) throws DbException, IOException {
    super.storeAttributes(eav, csDbId, changeset);
    // find is used here, so the sub-branch string must already be in the changeset-id table; it is
    // not added.
    eav.updateLong(DvcsSchema.Hg.HgChangeSetInfo.A_SUB_BRANCH, stringTables.changeSetIdDB.find(changeset.getSubBranch()));
    eav.updateLong(DvcsSchema.Hg.HgChangeSetInfo.A_DATE_ADJUSTED, changeset.getAdjustedDate());
  }

  /**
   * Returns the raw stored id, or 0 when the attribute was never written.
   */
  public long getSubBranchId(String changeSetId) throws DbException {
    EavEntityCu eav = makeEav(stringTables.changeSetIdDB.find(changeSetId));
       try {
           return eav.getLong(DvcsSchema.Hg.HgChangeSetInfo.A_SUB_BRANCH, 0);
       } catch (IOException e) {
           throw new DbException(e);
       }
  }

}
