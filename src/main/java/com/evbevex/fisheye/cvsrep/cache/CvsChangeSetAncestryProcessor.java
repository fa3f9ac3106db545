/*
 * Sets a change set's parents in two passes and reports whether it changed the change set. First,
 * for each of the change set's branches, it takes the latest earlier change set on that branch, or
 * failing that the branch's latest change set if it is a different one and not newer. If that
 * leaves no parents, it looks at the revisions at the branch point of the change set's branch. It
 * picks the latest one dated no later than the change set, skipping revisions that are deleted and
 * have no ancestor link, and adds that revision's change set as the parent.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.db.FileRevisionDAO;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.MutableChangeSet;
import com.evbevex.fisheye.rep.impl.ChangeSetAncestryProcessor;
import com.evbevex.fisheye.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Links up a changeset's parents, falling back to the revisions at its branch point
 * when it has no parent on its own branches.
 */
public class CvsChangeSetAncestryProcessor extends ChangeSetAncestryProcessor {

    /**
     * Supplies the file revision DAO and the branch-point revision walk used in the second pass.
     */
    private final InternalRevisionCache<?> revCache;

    public CvsChangeSetAncestryProcessor(CvsCache revCache) {
        // The change set DAO given to the superclass is the one queried as csDAO in process.
        super(revCache.getChangeSetDAO());
        this.revCache = revCache;
    }

    public boolean process(final MutableChangeSet changeset) throws DbException {
        boolean changed = false;
        // Parents
        Set<String> parentIds = new HashSet<String>();
        for (String branch : changeset.getBranches()) {
            ChangeSet parent = csDAO.getLatestChangesetOnBranchUpTo(branch, changeset.getId(), false);
            if (parent == null) {
                // Fallback for when no earlier change set is found. The branch's latest change set
                // becomes the parent only if it is another change set and is not dated after this
                // one: for a change set at t=100, a latest one at t=90 qualifies, while one at
                // t=120 does not.
                ChangeSet latestChange = csDAO.getLatestChangesetOnBranch(branch);
                if (latestChange != null && !changeset.getId().equals(latestChange.getId())
                        && latestChange.getDate() <= changeset.getDate()) {
                    parent = latestChange;
                }
            }
            if (parent != null) {
                parentIds.add(parent.getId());
            }
        }
        // An empty result never clears existing parents; the parents are replaced only when
        // something was found and it differs from the current set.
        if (!parentIds.isEmpty() && !parentIds.equals(new HashSet<String>(changeset.getParents()))) {
            changeset.setParents(new ArrayList<String>(parentIds));
            changed = true;
        }
        // Ancestor : applies to CVS changesets that are the first on that branch
        final String branch = changeset.getBranch();
        // Only reached when the change set still has no parents, which is typically the first
        // change set on a branch.
        if (changeset.getParents().isEmpty()) {
            final Map<String, Pair<Long, FileRevision>> branchAncestorMap = new HashMap<String, Pair<Long, FileRevision>>();
            final FileRevisionDAO<?> dao = revCache.getFileRevisionDAO();
            revCache.visitRevisionsAtBranchPoint(changeset.getBranch(), new Visitor<FileRevision>() {
                public void visit(FileRevision fr) {
                    final AncestorLink ancestorlink = dao.getCommonRevInfoDAO().getAncestorOf(fr.getRevID());
                    final boolean isDead = dao.getCommonRevInfoDAO().isDeleted(fr.getRevID());
                    // A deleted revision with no ancestor link carries no content into the branch,
                    // so it cannot serve as an ancestor.
                    if (ancestorlink == null && isDead) {
                        return;
                    }
                    final long date = dao.getCommonRevInfoDAO().getDate(fr.getRevID());
                    if (date <= changeset.getDate()) {
                        // All entries share the same branch key, so at most one survives: the
                        // latest dated revision at or before the change set. On equal dates the
                        // first one visited is kept, because the comparison is strict.
                        if (!branchAncestorMap.containsKey(branch) || branchAncestorMap.get(branch).getFirst() < date) {
                            branchAncestorMap.put(branch, Pair.newInstance(date,fr));
                        }
                    }
                }
            });
            if (!branchAncestorMap.isEmpty()) {
                Set<String> ancestorParentIds = new HashSet<String>();
                for (Pair<Long,FileRevision> ancestor: branchAncestorMap.values()) {
                    ancestorParentIds.add(ancestor.getSecond().getChangeSetId());
                }
                Set<String> currentParents = new HashSet<String>(changeset.getParents());
                // The parents were empty on entry to this branch, so addAll reports true whenever
                // an ancestor change set id was found.
                if (currentParents.addAll(ancestorParentIds)) {
                    changeset.setParents(new ArrayList<String>(currentParents));
                    changed = true;
                }
            }
        }
        return changed;
    }
}
