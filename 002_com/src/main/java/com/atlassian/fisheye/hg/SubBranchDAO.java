/*
 * Stores and reads sub-branch records in an entity-attribute-value table, keyed by the numeric id
 * that the change-set string table gives a commit hash. save turns each commit hash of an
 * HgSubBranch into that numeric id and writes the parent, merge, last-on-branch and
 * parent-sub-branch attributes. It then appends child ids without duplicates and also records the
 * sub-branch as a child of its parent. load reverses the mapping, turning stored ids back into
 * hashes through the same table. Both paths get their entity cursor from makeSubBranchEav, which
 * fetches the database from the handle on every call.
 */
package com.atlassian.fisheye.hg;

import com.atlassian.fisheye.dvcs.db.DvcsSchema;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;

import it.unimi.dsi.fastutil.longs.LongList;

import java.io.IOException;

public class SubBranchDAO
{
    private final CommonStringTables stringTables;
    private final InfinityDbHandle dbh;

    public SubBranchDAO(InfinityDbHandle dbh, CommonStringTables stringTables)
    {
        this.dbh = dbh;
        this.stringTables = stringTables;
    }


    public void save(HgSubBranch subBranch) throws DbException
    {
        // The sub-branch is keyed by the numeric id of its own commit hash, and that same id is
        // what gets added to the parent's child list further down.
        long subBranchKey = stringTables.changeSetIdDB.find(subBranch.getId());
        try
        {
            EavEntityCu eav = makeSubBranchEav(subBranchKey);
            eav.updateLong(DvcsSchema.SubBranchInfo.A_PARENT_ID, stringTables.changeSetIdDB.find(subBranch.getParentCommit()));
            eav.updateLong(DvcsSchema.SubBranchInfo.A_MERGE_ID, stringTables.changeSetIdDB.find(subBranch.getEndingMergeCommit()));
            eav.updateLong(DvcsSchema.SubBranchInfo.A_LAST_ON_BRANCH_ID, stringTables.changeSetIdDB.find(subBranch.getLastCommitOnBranch()));
            // The parent sub-branch id is already numeric, so it is stored without going through
            // the string table.
            eav.updateLong(DvcsSchema.SubBranchInfo.A_PARENT_SUBBRANCH_ID, subBranch.getParentSubBranchId());

            for (long childSubBranchId : subBranch.getChildSubBranchIds())
            {
                // addNoDupLong keeps repeated saves from adding the same child twice; children
                // already stored are not removed here.
                eav.addNoDupLong(DvcsSchema.SubBranchInfo.A_CHILD_SUBBRANCH_IDS, childSubBranchId);
            }

            // A second write goes to the parent's entity, so the parent-to-child link is kept even
            // when only the child is saved.
            eav = makeSubBranchEav(subBranch.getParentSubBranchId());
            eav.addNoDupLong(DvcsSchema.SubBranchInfo.A_CHILD_SUBBRANCH_IDS, subBranchKey);
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
    }

    public HgSubBranch load(long subBranch) throws DbException
    {
        // Maps the numeric key back to its hash and hands off to the string overload, which looks
        // the id up again before reading.
        return load(stringTables.changeSetIdDB.get(subBranch));
    }

    public HgSubBranch load(String id) throws DbException
    {
        if (StringUtil.nullOrEmpty(id))
            return null;
        long csid = stringTables.changeSetIdDB.find(id);
        if (csid == -1 || csid == 0)    // no csid or null csid
            return null;
        
        EavEntityCu eav = makeSubBranchEav(csid);
        try
        {
            if (!eav.exists())
                return null;
            // Missing attributes fall back to the id the table gives a null hash, so the get calls
            // below return whatever the table maps that id to instead of failing.
            long defaultId = stringTables.changeSetIdDB.find(null);
            long parentId = eav.getLong(DvcsSchema.SubBranchInfo.A_PARENT_ID, defaultId);
            long mergeId = eav.getLong(DvcsSchema.SubBranchInfo.A_MERGE_ID, defaultId);
            long lastOnBranchId = eav.getLong(DvcsSchema.SubBranchInfo.A_LAST_ON_BRANCH_ID, defaultId);
            long parentSubBranchId = eav.getLong(DvcsSchema.SubBranchInfo.A_PARENT_SUBBRANCH_ID, defaultId);

            LongList childSubBranchIds = eav.getLongs(DvcsSchema.SubBranchInfo.A_CHILD_SUBBRANCH_IDS);

            return new HgSubBranch(id,
                                stringTables.changeSetIdDB.get(parentId),
                                stringTables.changeSetIdDB.get(mergeId),
                                stringTables.changeSetIdDB.get(lastOnBranchId),
                                parentSubBranchId,
                                childSubBranchIds);
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
    }

    /**
     * Protected so subclasses can point the DAO at a different entity or database; a new cursor is
     * built on each call.
     */
    protected EavEntityCu makeSubBranchEav(long csid) throws DbException
    {
        _ItemSpace db = dbh.get();
        return new EavEntityCu(db, DvcsSchema.SubBranchInfo.ENTITY, csid);
    }
}
