/*
 * Extends the generic ancestry step for Subversion changesets by adding parent links that the base
 * processor does not derive. System properties can turn ancestry off entirely or limit it to the
 * base processing. Otherwise process finds the directory revisions that sit at a physical root in
 * this changeset. For each such root it takes the newest changeset its copied or branched files
 * descend from, and it adds the changeset behind each tag that has no changesets of its own. All
 * parent ids are merged in a set and written back to the changeset.
 */
package com.evbevex.fisheye.svn;

import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.MutableChangeSet;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.rep.impl.ChangeSetAncestryProcessor;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SvnChangeSetAncestryProcessor extends ChangeSetAncestryProcessor {
    private SvnRevInfoDAO fileRevDAO;
    private final SvnLogicalPathMatcher pathMatcher;

    public SvnChangeSetAncestryProcessor(SvnCache cache) {
        super(cache.getChangeSetDAO());
        this.fileRevDAO = cache.getFileRevisionDAO();
        this.pathMatcher = cache.getPathMatcher();
    }

    /**
     * Maps each physical root to the highest changeset id reached through the first ancestor of a
     * branch-point or copy link. For example, two files under one root whose ancestors lie in
     * changesets 40 and 42 map that root to 42.
     */
    private Map<Path, Integer> findPhysicalRootsToBranchOrTagParentChangesets(MutableChangeSet changeset, final List<SvnRevInfo> rootRevs) throws DbException {
        final Map<Path, Integer> physicalRootToBranchOrTagPointId = new HashMap<Path, Integer>();
        if (rootRevs == null || rootRevs.isEmpty()) {
            return physicalRootToBranchOrTagPointId;
        }

        changeset.visitRevisions(new Visitor<FileRevision>() {
            public void visit(FileRevision rev) {
                SvnRevInfo svnRev = (SvnRevInfo) rev;

                boolean skip = true;
                for (SvnRevInfo rootRev : rootRevs) {
                    // The revision must be the root itself or lie beneath it in the path hierarchy.
                    if ((rootRev.isCopy() || rootRev.isAdded() || rootRev.isMove()) && isUnderRoot(svnRev.getPath().getPath(), rootRev.getPath().getPath())) {
                        skip = false;
                        break;
                    }
                }
                if (skip) return;

                Path logicalPath = svnRev.getLogicalPath();
                if (logicalPath == null) { return; }
                // check if a branch or tag is rooted here.
                AncestorLink ancestorLink = svnRev.getAncestorLink();
                if (ancestorLink != null && (ancestorLink.isBranchPoint() || ancestorLink.isCopy())) {

                    Path physicalRoot = pathMatcher.getPhysicalRoot(svnRev.getPath());
                    // Only the first ancestor id of the link is followed, and an ancestor missing
                    // from the DAO is skipped.
                    FileRevision ancestorRev = fileRevDAO.load(ancestorLink.getRevids().getInt(0));
                    if (ancestorRev == null) { return; }
                    Integer csId = Integer.valueOf(ancestorRev.getChangeSetId());

                    // see that we have the most recent one for a given root.
                    Integer branchOrTagPointId = physicalRootToBranchOrTagPointId.get(physicalRoot);
                    if (branchOrTagPointId == null || branchOrTagPointId < csId) {
                        physicalRootToBranchOrTagPointId.put(physicalRoot, csId);
                    }
                }
                }
        });
        return physicalRootToBranchOrTagPointId;
    }

    private static boolean isUnderRoot(String path, String root) {
        if (path.equals(root)) return true;
        // The slash is appended so that siblings sharing a prefix do not match. For root
        // "branches/b1", "branches/b1/x" is under it and "branches/b10" is not, while an empty
        // root matches every path.
        String prefix = (root.isEmpty() || root.endsWith("/")) ? root : root + "/";
        return path.startsWith(prefix);
    }

    protected List<SvnRevInfo> findLogicalRootInChangeset(MutableChangeSet changeset) {
        final List<SvnRevInfo> result = new ArrayList<SvnRevInfo>();
        changeset.visitRevisions(new Visitor<FileRevision>() {
            public void visit(FileRevision rev) {
                if (rev.isDir()) {
                    // A root revision is a directory whose own path equals its physical root,
                    // meaning the directory that starts a trunk, branch or tag.
                    if (rev.getPath().equals(pathMatcher.getPhysicalRoot(rev.getPath()))) {
                        result.add(((SvnRevInfo) rev));
                    }
                }
            }
        });
        return result;
    }


    public boolean process(MutableChangeSet changeset) throws DbException {
        if (FishEyeSysProps.SVN_ANCESTRY_PROCESSING.calculateNoAncestry()) return false;

        // The base processing always runs first, and its result is kept as the initial change
        // flag.
        boolean changed = super.process(changeset);

        if (!FishEyeSysProps.SVN_ANCESTRY_PROCESSING.calculateBranchAndTagRootAncestry())
            return changed;

        // Find branches and tag points in this change set
        Set<String> parentIds = new HashSet<String>(changeset.getParents());
        List<SvnRevInfo> rootRevs = findLogicalRootInChangeset(changeset);
        Map<Path, Integer> physicalRootToBranchOrTagPointId = findPhysicalRootsToBranchOrTagParentChangesets(changeset, rootRevs);
        for (Map.Entry<Path, Integer> entry : physicalRootToBranchOrTagPointId.entrySet()) {
            boolean isBranch = true;
            if (pathMatcher.isTag(entry.getKey())) {
                String tag = pathMatcher.getTag(entry.getKey());
                // A tag root adds a parent only when this changeset is recorded on that tag's
                // "tag:" branch.
                isBranch = changeset.getBranches().contains("tag:" + tag);
            }
            if (!isBranch) {
                continue;
            }
            SvnChangeSet parentCs = (SvnChangeSet) csDAO.load(entry.getValue().toString());
            if (parentCs != null) {
                // When the parent changeset has tag parents, those are linked instead of the
                // changeset itself, so the link points to what the tag was made from.
                if (parentCs.getTagParents().isEmpty()) {
                    parentIds.add(entry.getValue().toString());
                } else {
                    parentIds.addAll(parentCs.getTagParents());
                }
                changed = true;
            }
        }

        // Find tag modifications.

        // For every "tag:" branch of this changeset that has no changesets of its own,
        // make the tagged changeset a parent of this changeset.

        List<String> tagParentIds = processTagModifications(changeset);
        if (!tagParentIds.isEmpty()) {
            parentIds.addAll(tagParentIds);
            changed = true;
        }

        // Parents are written back even when nothing changed. Passing them through a set removes
        // duplicates but does not keep their order.
        changeset.setParents(new ArrayList<String>(parentIds));
        return changed;
    }

    private List<String> processTagModifications(ChangeSet changeset) throws DbException {
        List<String> parentIds = new ArrayList<String>();
        for (String branch : changeset.getBranches()) {
            if (branch.startsWith("tag:")) {
                String tagName = branch.substring("tag:".length());
                // Only tags whose branch has no changesets yet are considered, and the tag's own
                // changeset is never made a parent of itself.
                if (csDAO.getLatestChangesetOnBranch(branch) == null) {
                    Tag tag = csDAO.getTag(tagName);
                    if (tag != null && !tag.getChangesetId().equals(changeset.getId())) {
                        parentIds.add(tag.getChangesetId());
                    }
                }
            }
        }
        return parentIds;
    }

}
