/*
 * Stores and reads Mercurial sub-branch records as EAV entities keyed by the string-table id of
 * each sub-branch's changeset. save converts the changeset hashes to ids before writing and load
 * converts them back, both through the same changeSetIdDB table. Every save also adds the
 * sub-branch to its parent's list of children, so the parent–child links can be followed from both
 * ends.
 */
package com.atlassian.fisheye.hg;

import com.atlassian.fisheye.dvcs.db.DvcsSchema.SubBranchInfo;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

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

    /**
     * Save the given sub-branch in the database.
     *
     * @param subBranch the subBranch information.
     * @throws DbException      in case of an error accessing the database.
     */
    public void save(HgSubBranch subBranch) throws DbException
    {
        // The id of the sub-branch's own changeset is the entity key; the parent, merge and
        // last-on-branch commits below are stored as ids from the same table.
        long csid = stringTables.changeSetIdDB.find(subBranch.getId());
        try
        {
            EavEntityCu eav = makeSubBranchEav(csid);
            eav.updateLong(SubBranchInfo.A_PARENT_ID, stringTables.changeSetIdDB.find(subBranch.getParentCommit()));
            eav.updateLong(SubBranchInfo.A_MERGE_ID, stringTables.changeSetIdDB.find(subBranch.getEndingMergeCommit()));
            eav.updateLong(SubBranchInfo.A_LAST_ON_BRANCH_ID, stringTables.changeSetIdDB.find(subBranch.getLastCommitOnBranch()));
            eav.updateLong(SubBranchInfo.A_PARENT_SUBBRANCH_ID, subBranch.getParentSubBranchId());
            for (long childSubBranchId : subBranch.getChildSubBranchIds())
            {
                // addNoDupLong keeps saving the same sub-branch twice from listing a child twice.
                eav.addNoDupLong(SubBranchInfo.A_CHILD_SUBBRANCH_IDS, childSubBranchId);
            }

            // Propagate this to the parent, by adding it to the parent's list of children.
            eav = makeSubBranchEav(subBranch.getParentSubBranchId());
            // The parent's entity may not have been saved yet; this only adds to its child list,
            // so a later save of the parent merges its own children with this one.
            eav.addNoDupLong(SubBranchInfo.A_CHILD_SUBBRANCH_IDS, csid);
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
    }

    /**
     * Load the sub-branch information corresponding to the given subBranch reference
     *
     * @param subBranch the sub-branch reference.
     * @return the subBranch corresponding to this reference.
     * @throws DbException in case of an error accessing the database.
     */
    public HgSubBranch load(long subBranch) throws DbException
    {
        // The numeric id is turned back into its changeset string and handled by the string
        // overload, so unknown ids also yield null.
        return load(stringTables.changeSetIdDB.get(subBranch));
    }

    public HgSubBranch load(String id) throws DbException
    {
        if (StringUtil.nullOrEmpty(id))
        {
            return null;
        }
        long csid = stringTables.changeSetIdDB.find(id);

        // Both -1 and 0 from find are treated as "no such changeset", and null is returned.
        if (csid == -1 || csid == 0)
        {
            return null;
        }

        EavEntityCu eav = makeSubBranchEav(csid);
        try
        {
            if (!eav.exists()) return null;
            // The table's id for null is used as the default, so an attribute that was never
            // written maps back through get to the same value a null commit was stored as.
            long defaultId = stringTables.changeSetIdDB.find(null);
            long parentId = eav.getLong(SubBranchInfo.A_PARENT_ID, defaultId);
            long mergeId = eav.getLong(SubBranchInfo.A_MERGE_ID, defaultId);
            long lastOnBranchId = eav.getLong(SubBranchInfo.A_LAST_ON_BRANCH_ID, defaultId);
            long parentSubBranchId = eav.getLong(SubBranchInfo.A_PARENT_SUBBRANCH_ID, defaultId);
            LongList childSubBranchIds = eav.getLongs(SubBranchInfo.A_CHILD_SUBBRANCH_IDS);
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

    protected EavEntityCu makeSubBranchEav(long csid) throws DbException
    {
        // A new entity accessor over the current database handle is built for every call.
        _ItemSpace db = dbh.get();
        return new EavEntityCu(db, SubBranchInfo.ENTITY, csid);
    }
}
