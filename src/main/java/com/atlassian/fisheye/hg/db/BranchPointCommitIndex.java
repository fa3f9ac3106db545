/*
 * Records, for each commit written here, the branch it lies on and the commit just before the
 * branch, and keeps a per-branch index of commits on that branch. Branch names and commit hashes
 * become numeric ids through the shared string tables before writing, and are turned back into
 * strings when read. Each branch point is written twice: an ENTITY entry (commit, branch, prior
 * commit) and an INDEX entry (branch, commit). isBranchPointIndexed reads the INDEX side, while
 * getCommit and IndexEntry read the ENTITY side.
 */
package com.atlassian.fisheye.hg.db;

import com.atlassian.fisheye.dvcs.db.DvcsSchema;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;

/**
 * For each commit on a branch, we store the branch and the branch-point commit.
 * For each branch, we store in an index a commit on that branch.
 */
public class BranchPointCommitIndex {
    private InfinityDbHandle dbh;
    private CommonStringTables stringTables;

    private static final _EntityClass ENTITY = DvcsSchema.Hg.E_BRANCH_TAIL;
    private static final _EntityClass INDEX  = DvcsSchema.Hg.I_BRANCH_TAIL;


  public BranchPointCommitIndex(InfinityDbHandle dbh, CommonStringTables stringTables) {
    this.dbh = dbh;
    this.stringTables = stringTables;
  }

  /**
   * The part order of the ENTITY entry (commit on branch, branch, commit before branch) is what
   * IndexEntry reads back by position, so the two must change together.
   */
  private void addBranchPoint(long branchName, long hashCommitOnBranch, long hashCommitBeforeBranch) throws DbException {
    try {
        _Cu cu = _Cu.alloc();
        cu.append(ENTITY).append(hashCommitOnBranch).append(branchName).append(hashCommitBeforeBranch);
        dbh.get().insert(cu);

        cu.clear().append(INDEX).append(branchName).append(hashCommitOnBranch);
        dbh.get().insert(cu);
    } catch(IOException e) {
        throw new DbException(e);
    }
  }

    /**
     * All three strings go through add rather than find, so names and hashes not seen before get
     * new ids instead of failing the write.
     */
    public void addBranchPoint(String branchName, String hashCommitOnBranch, String hashCommitBeforeBranch) throws DbException {
        addBranchPoint(addBranchId(branchName), addCommitId(hashCommitOnBranch), addCommitId(hashCommitBeforeBranch));
    }

    /**
     * Uses find, not add, so asking about a branch does not register it; true means next located
     * an INDEX entry starting with this branch id.
     */
    public boolean isBranchPointIndexed(String branch) throws DbException {
        _Cu cu = _Cu.alloc();
        long branchId = getBranchId(branch);
        cu.append(INDEX).append(branchId);

        try {
            return dbh.get().next(cu, cu.length());
        } catch(IOException e) {
            throw new DbException(e);
        }
    }

    private long getBranchId(String branch) throws DbException {
        return stringTables.branchDB.find(branch);
    }

    private long addBranchId(String branch) throws DbException {
        return stringTables.branchDB.add(branch);
    }

    private String getBranchName(long id) throws DbException {
        return stringTables.branchDB.get(id);
    }

    private long addCommitId(String commitHash) throws DbException {
        return stringTables.changeSetIdDB.add(commitHash);
    }

    private String getCommitHash(long id) throws DbException {
        return stringTables.changeSetIdDB.get(id);
    }


    /**
     * The id is the commit-on-branch id; if that commit was written under more than one branch,
     * only the first entry next finds is returned, and null means there is none.
     */
    public IndexEntry getCommit(long id) throws DbException {
        _Cu cu = _Cu.alloc().append(ENTITY).append(id);
        _ItemSpace db = dbh.get();
        try {
            if (!db.next(cu, cu.length())) {
                return null;
            }

            return new IndexEntry(cu);

        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public interface Visitor {
      void visit(IndexEntry entry) throws DbException;
    }

    public class IndexEntry {
        public final long id;
        public final String branch;
        public final String commitHash;
        public final String parentCommitHash;

        public IndexEntry(_Cu cu) throws DbException {
          // Offset just past the ENTITY part, measured on a fresh sequence holding only ENTITY;
          // each skipLong then steps over one stored id.
          int len = _Cu.alloc().append(ENTITY).length();
          id = cu.longAt(len);
          commitHash = getCommitHash(id);
          len = cu.skipLong(len);
          branch = getBranchName(cu.longAt(len));
          len = cu.skipLong(len);
          parentCommitHash = getCommitHash(cu.longAt(len));
        }
    }

}
