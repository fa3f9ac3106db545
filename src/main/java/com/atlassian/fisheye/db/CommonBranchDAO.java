/*
 * Stores branch records as entity-attribute-value rows in an InfinityDB item space, keyed by a
 * numeric id that the branch string table gives to each branch name. Reads go from name to id
 * through that table, then through an EavEntityCu from makeEav, and loadAttributes copies the
 * state, head changeset id and two indexed timestamps into a Branch. storeAttributes writes the
 * same attributes back. store loads the previous record first so the first-indexed timestamp can
 * carry over between updates, and every IOException is rethrown wrapped in DbException.
 */
package com.atlassian.fisheye.db;

import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.BranchState;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CommonBranchDAO implements BranchDAO {
    /**
     * Asked for the item space on every makeEav call rather than holding one.
     */
    private InfinityDbHandle dbh;
    /**
     * branchDB maps branch names to entity ids, and changeSetIdDB encodes the head changeset
     * attribute.
     */
    private CommonStringTables stringTables;

    public CommonBranchDAO(InfinityDbHandle dbh, CommonStringTables stringTables) {
        this.dbh = dbh;
        this.stringTables = stringTables;
    }

    protected EavEntityCu makeEav(long branchId) throws DbException {
        _ItemSpace db = dbh.get();
        return new EavEntityCu(db, CommonSchema.BranchInfo.ENTITY, branchId);
    }

    public boolean exists(String branchName) throws DbException {
        if (branchName == null) throw new IllegalArgumentException("cannot call exists with null parameter");

        // -1 means the name has no id, so no entity can exist and the store is not read.
        long branchId = stringTables.branchDB.find(branchName);
        if (branchId != -1) {
            try {
                // delete removes only the entity and leaves the name in the string table, so a
                // found id still needs this check.
                return makeEav(branchId).exists();
            } catch (IOException e) {
                throw new DbException(e);
            }
        }
        return false;
    }

    public Branch load(String branchName) throws DbException {
        if (branchName == null) throw new IllegalArgumentException("cannot call load with null parameter");
        long id = stringTables.branchDB.find(branchName);
        EavEntityCu eav = makeEav(id);
        try {
            // Gives null both for an unknown name and for one whose entity was deleted.
            if (!eav.exists()) {
                return null;
            }

            Branch branch = new Branch(branchName);
            loadAttributes(eav, branch);
            return branch;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public Set<Branch> loadAll() throws DbException {
        Set<Branch> branches = new HashSet<Branch>();
        _Cu cu = _Cu.alloc();
        try {
            _ItemSpace db = dbh.get();
            cu.append(CommonSchema.BranchInfo.ENTITY);
            int pl = cu.length();
            // pl marks the end of the entity prefix, so next stays inside the branch entities and
            // the long at pl is the branch id.
            while (db.next(cu, pl)) {
                long branchId = cu.longAt(pl);
                EavEntityCu eav = makeEav(branchId);
                String branchName = stringTables.branchDB.get(branchId);
                // An id whose name is null or empty is logged with its head and left out of the
                // result.
                if (StringUtils.isEmpty(branchName)) {
                    Logs.APP_LOG.warn("Branch with empty name [" + branchName + "] - branch id is " + branchId);
                    Logs.APP_LOG.debug("Branch head is " + eav.getString(stringTables.changeSetIdDB, CommonSchema.BranchInfo.A_HEAD, null));
                } else {
                    Branch branch = new Branch(branchName);
                    loadAttributes(eav, branch);
                    branches.add(branch);
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            // Runs on both success and failure, so the cursor is always released.
            _Cu.dispose(cu);
        }
        return branches;
    }

    public void store(Branch branch, boolean updateTimestamps) throws DbException {
        if (branch == null) throw new IllegalArgumentException("cannot call store with null parameter");

        // previousBranch is null for a first store or after delete, and storeAttributes uses that
        // to decide the first-indexed timestamp.
        Branch previousBranch = load(branch.getName());

        long id = stringTables.branchDB.add(branch.getName());
        EavEntityCu eav = makeEav(id);
        try {
            storeAttributes(eav, branch, previousBranch, updateTimestamps);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean delete(String branchName) throws DbException {
        long branchId = stringTables.branchDB.find(branchName);
        if (branchId != -1) {
            EavEntityCu eav = makeEav(branchId);
            try {
                if (!eav.exists()) return false;
                eav.deleteEntity();
                return true;
            } catch (IOException e) {
                throw new DbException(e);
            }
        }
        return false;
    }

    private void loadAttributes(EavEntityCu eav, Branch branch) throws DbException, IOException {
        String state = eav.getString(CommonSchema.BranchInfo.A_STATE, null);
        // A missing state attribute gives a null state rather than a parsed value.
        branch.setState((state != null) ? BranchState.of(state) : null);
        branch.setLatestChangeSetId(eav.getString(stringTables.changeSetIdDB, CommonSchema.BranchInfo.A_HEAD, null));
        // -1 stands for a timestamp that was never written, for example when every store ran with
        // updateTimestamps false.
        branch.setFirstIndexedTimestamp(eav.getLong(CommonSchema.BranchInfo.A_FIRSTINDEXED, -1));
        branch.setLastIndexedTimestamp(eav.getLong(CommonSchema.BranchInfo.A_LASTINDEXED, -1));
    }

    private void storeAttributes(EavEntityCu eav, Branch branch, Branch previousBranch, boolean updateTimestamps) throws DbException, IOException {
        if (branch.getState() != null) {
            eav.updateString(CommonSchema.BranchInfo.A_STATE, branch.getState().getValue());
        } else {
            // Clearing the attribute makes a later load return a null state instead of a stale
            // one.
            eav.deleteValues(CommonSchema.BranchInfo.A_STATE);
        }
        eav.updateString(stringTables.changeSetIdDB, CommonSchema.BranchInfo.A_HEAD, branch.getLatestChangeSetId());
        if (updateTimestamps) {
            long now = System.currentTimeMillis();
            long createTimestamp = 0;
            // Keeps the first-indexed time of a branch that exists and is not REMOVED. For
            // example, with previous first 1000 and now 5000, first stays 1000 and last becomes
            // 5000. If the previous state was REMOVED, both become 5000.
            if (previousBranch != null && previousBranch.getState() != BranchState.REMOVED) {
                // The stored attribute is not rewritten here. If the previous value was -1, the
                // Branch is given -1.
                createTimestamp = previousBranch.getFirstIndexedTimestamp();
            } else {
                createTimestamp = now;
                eav.updateLong(CommonSchema.BranchInfo.A_FIRSTINDEXED, createTimestamp);
            }
            eav.updateLong(CommonSchema.BranchInfo.A_LASTINDEXED, now);
            // Keeps the caller's Branch in line with what was just written.
            branch.setFirstIndexedTimestamp(createTimestamp);
            branch.setLastIndexedTimestamp(now);
        }
    }

}
