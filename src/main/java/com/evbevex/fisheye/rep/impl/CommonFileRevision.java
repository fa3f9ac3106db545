/*
 * Holds the mutable state of one file revision, filled in through setters: its identity (path,
 * revision string, numeric id), change-kind flags, line statistics, branch and tag membership,
 * copy and move links, and ancestry. Several readers derive values from that state: getParents
 * exposes the ancestors only for some ancestor links, getDiffRevision picks the revision to diff
 * against, and the create*Hunk methods build one synthetic hunk from the line counts. Because of
 * that, the line counts and the binary flag must be set before a create*Hunk call. Temporary diff
 * files are held by a DiffFileTracker, and equality and hashing use only path, revID and revision.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.FileRevisionImpl;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Common implementation for FileRevisions.
 */
public abstract class CommonFileRevision extends FileRevisionImpl {

    /**
     * Immutable shared empty list that getParents returns when the ancestor link does not qualify,
     * so callers must not add to what getParents hands back.
     */
    private static final List<RevInfoKey> NO_PARENTS = Collections.emptyList();
    private int revID;
    private AncestorLink ancestorLink;
    private RevInfoKey ancestorOnBranch;
    private Path path;
    private String revision;
    private String author;
    private String comment;
    private boolean trunkLike;
    private long date;
    private boolean isBinary;
    private boolean isAdded;
    private boolean isDead;
    private boolean isCopy;
    private boolean isMove;
    private boolean isModify;
    private RevInfoKey copySource;
    /**
     * Final and grown only through addCopyDestination, which appends in call order;
     * getCopyDestinations returns this live list rather than a copy.
     */
    private final List<RevInfoKey> copyDests = new LinkedList<RevInfoKey>();
    private RevInfoKey moveSource;
    private RevInfoKey moveDest;
    private int lineCount;
    private int linesAdded;
    private int linesRemoved;
    private LineCountState lineCountState = LineCountState.FULL;
    private int fileType = 1;
    /**
     * Tags, branch points and review ids start as immutable empty lists and are replaced whole by
     * their setters; branches and headOnBranches are mutable sets that grow through addBranch and
     * addHeadOnBranch.
     */
    private List<String> tags = Collections.emptyList();
    private List<String> branchPoints = Collections.emptyList();
    private Set<String> branches = new HashSet<String>();
    private Set<String> headOnBranches = new HashSet<String>();
    private List<Integer> reviewIds = Collections.emptyList();
    /**
     * Stays null until setHunks or one of the create*Hunk methods runs.
     */
    private List<Hunk> hunks;
    private RevInfoKey predecessor;
    /**
     * Must stay non-null because getDiffRevision calls isEmpty on it directly; setAncestors(null)
     * would make that call throw NullPointerException.
     */
    private List<RevInfoKey> ancestors = Collections.emptyList();

    private boolean isOversize;
    private DiffFileTracker diffTracker = new DiffFileTracker();

    protected CommonFileRevision() {
    }

    /**
     * Stores the caller's list reference as given, so later changes the caller makes to that list
     * show through getAncestors and getParents.
     */
    public void setAncestors(List<RevInfoKey> ancestors) {
        this.ancestors = ancestors;
    }

    public List<RevInfoKey> getAncestors() {
        return ancestors;
    }

    /**
     * Returns the ancestors only when an ancestor link is set and it is a branch point or direct.
     * For example, with a null link and ancestors [k1], the result is the empty NO_PARENTS list.
     */
    @Override
    public List<RevInfoKey> getParents() {
        if (ancestorLink != null && (ancestorLink.isBranchPoint() || ancestorLink.isDirect())) {
            return ancestors;
        } else {
            return NO_PARENTS;
        }
    }

    /**
     * Used by getDiffRevision as its second choice, after the predecessor.
     */
    public void setAncestorOnBranch(RevInfoKey ancestorKey) {
        ancestorOnBranch = ancestorKey;
    }

    public RevInfoKey getAncestorOnBranch() {
        return ancestorOnBranch;
    }

    /**
     * Gets a {@link RevInfoKey} that can be used as a key to this file revision.
     */
    @Override
    public RevInfoKey getRevInfoKey() {
        // Builds a new key on each call from path and revision only; revID is not part of the key.
        return new RevInfoKey(getPath(), getRevision());
    }

    @Override
    public int getRevID() {
        return revID;
    }

    public void setRevID(int revID) {
        this.revID = revID;
    }

    public AncestorLink getAncestorLink() {
        return ancestorLink;
    }

    public void setAncestorLink(AncestorLink ancestorLink) {
        this.ancestorLink = ancestorLink;
    }

    @Override
    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    @Override
    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        // Trims surrounding whitespace before storing; a null author throws NullPointerException
        // here.
        this.author = author.trim();
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Returns the first element in HashSet iteration order. With several branches, which one comes
     * back depends on hashing, not on the order addBranch was called. Returns null when there are
     * no branches.
     */
    public String getBranch() {
        Set<String> branches = getBranches();
        if (branches != null && !branches.isEmpty()) {
            return branches.iterator().next();
        }
        return null;
    }

    public void addBranch(String branch) {
        this.branches.add(branch);
    }

    public Set<String> getBranches() {
        return branches;
    }

    @Override
    public boolean isTrunkLike() {
        return trunkLike;
    }

    public void setTrunkLike(boolean trunkLike) {
        this.trunkLike = trunkLike;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * gets a new Date() object representing the files date.
     */
    public Date getDateValue() {
        // The date field is epoch milliseconds; a new Date is built on each call, so changing the
        // result does not alter this revision.
        return new Date(getDate());
    }

    @Override
    public boolean isBinary() {
        return isBinary;
    }

    public void setBinary(boolean binary) {
        isBinary = binary;
    }

    public boolean isAdded() {
        return isAdded;
    }

    public void setAdded(boolean added) {
        isAdded = added;
    }

    public boolean isDead() {
        return isDead;
    }

    public void setDead(boolean deleted) {
        isDead = deleted;
    }

    @Override
    public boolean isCopy() {
        return isCopy;
    }

    public void setCopy(boolean copy) {
        isCopy = copy;
    }

    @Override
    public boolean isMove() {
        return isMove;
    }

    public void setMove(boolean move) {
        isMove = move;
    }

    public void setModify(boolean modify) {
        isModify = modify;
    }

    @Override
    public boolean isModify() {
        return isModify;
    }

    /**
     * True once at least one non-empty branch name has been recorded through addHeadOnBranch.
     */
    public boolean isHead() {
        return !headOnBranches.isEmpty();
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public int getLinesAdded() {
        return linesAdded;
    }

    public void setLinesAdded(int linesAdded) {
        this.linesAdded = linesAdded;
    }

    public int getLinesRemoved() {
        return linesRemoved;
    }

    public LineCountState getLineCountState() {
        return lineCountState;
    }

    public void setLineCountState(LineCountState lineCountState) {
        this.lineCountState = lineCountState;
    }

    public void setLinesRemoved(int linesRemoved) {
        this.linesRemoved = linesRemoved;
    }

    public List<String> getBranchPoints() {
        return branchPoints;
    }

    public void setBranchPoints(List<String> branches) {
        this.branchPoints = branches;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    @Override
    public RevInfoKey getCopySource() {
        return copySource;
    }

    public void setCopySource(RevInfoKey copySource) {
        this.copySource = copySource;
    }

    @Override
    public List<RevInfoKey> getCopyDestinations() throws DbException {
        return copyDests;
    }

    public void addCopyDestination(RevInfoKey key) {
        copyDests.add(key);
    }

    @Override
    public RevInfoKey getMoveSource() {
        return moveSource;
    }

    public void setMoveSource(RevInfoKey moveSource) {
        this.moveSource = moveSource;
    }

    @Override
    public RevInfoKey getMoveDestination() throws DbException {
        return moveDest;
    }

    public void setMoveDest(RevInfoKey moveDest) {
        this.moveDest = moveDest;
    }

    @Override
    public List<Integer> getReviewIds() {
        return reviewIds;
    }

    public void setReviewIds(List<Integer> reviewIds) {
        this.reviewIds = reviewIds;
    }

    public List<Hunk> getHunks() {
        return hunks;
    }

    public void createDeletedHunk() {
        // Sizes the hunk from getLinesRemoved, so linesRemoved must be set first; otherwise the
        // hunk covers zero lines.
        setHunks(Hunk.createUnifiedDeleteHunk(1, 1, getLinesRemoved()));
    }

    public void createAdditionHunk() {
        // For binary files the existing hunks are left untouched, whatever they were.
        if (!isBinary()) {
            setHunks(Hunk.createUnifiedAddHunk(1, 1, getLineCount()));
        }
    }

    public void createReplaceHunk(int previousCount) {
        // A binary file gets a delete hunk sized by linesRemoved and ignores previousCount. Text
        // files get a hunk built from previousCount and the current line count.
        if (isBinary()) {
            setHunks(Hunk.createUnifiedDeleteHunk(1, 1, getLinesRemoved()));
        } else {
            setHunks(new Hunk(1, 1, previousCount, getLineCount()));
        }
    }

    /**
     * Replaces any earlier hunk list with a new mutable list that holds just this one hunk.
     */
    private void setHunks(Hunk hunk) {
        this.hunks = new ArrayList<Hunk>();
        this.hunks.add(hunk);
    }

    public void setHunks(List<Hunk> hunks) {
        this.hunks = hunks;
    }

    public void setPredecessor(RevInfoKey predecessor) {
        this.predecessor = predecessor;
    }

    public RevInfoKey getPredecessor() {
        return predecessor;
    }

    /**
     * Picks the predecessor first, then the ancestor on the branch, then the first entry of
     * ancestors. For example, with no predecessor, no branch ancestor and ancestors [k1, k2], it
     * returns k1. It returns null when none of the three is set.
     */
    public RevInfoKey getDiffRevision() {
        RevInfoKey key = getPredecessor();
        if (key == null) {
            key = getAncestorOnBranch();
        }
        if (key == null && !ancestors.isEmpty()) {
            key = getAncestors().get(0);
        }
        return key;
    }

    /**
     * Set the file that contains the diff. The diffFile might exist or not.
     */
    public void setTmpDiffAddedFile(File diffFile) {
        diffTracker.setTmpDiffAddedFile(diffFile);
    }

    /**
     * Set the file that contains the diff. The diffFile might exist or not.
     */
    public void setTmpDiffRemovedFile(File diffFile) {
        diffTracker.setTmpDiffRemovedFile(diffFile);
    }

    /**
     * Uses the same three fields as equals. Since those fields have setters, changing them after
     * the object is placed in a hash-based collection leaves it under the wrong bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + revID;
        result = prime * result + ((revision == null) ? 0 : revision.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match is required, so two different subclasses with the same path, revision
        // and id are never equal.
        if (getClass() != obj.getClass())
            return false;
        CommonFileRevision other = (CommonFileRevision) obj;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        if (revID != other.revID)
            return false;
        if (revision == null) {
            if (other.revision != null)
                return false;
        } else if (!revision.equals(other.revision))
            return false;
        return true;
    }

    public File getTmpDiffAddedFile() {
        return diffTracker.getTmpDiffAddedFile();
    }

    public File getTmpDiffRemovedFile() {
        return diffTracker.getTmpDiffRemovedFile();
    }

    @Override
    public boolean isMetadataOnlyChange() {
        return isMetadataOnlyChange(this);
    }

    /**
     * Static so it can judge any FileRevision. It returns true only when the system property
     * switch is on and the revision is a modify that is not an add, delete or move. The file must
     * also be text and not oversize, with zero lines added and zero removed.
     */
    public static boolean isMetadataOnlyChange(FileRevision revision) {
        return
                CrucibleSysProps.DETECT_METADATA_REVISION_CHANGES
                        && revision.isModify() && !revision.isAdded()
                        && !revision.isDead() && !revision.isMove()
                        && !revision.isBinary() && !revision.isOversize()
                        && revision.getLinesAdded() == 0
                        && revision.getLinesRemoved() == 0;
    }

    public void addHeadOnBranch(String branch) {
        // Null or empty branch names are dropped, so they never make isHead true.
        if (!StringUtil.nullOrEmpty(branch)) {
            headOnBranches.add(branch);
        }
    }

    public Set<String> getHeadOnBranches() {
        return headOnBranches;
    }

    public void setOversize(boolean oversize) {
        isOversize = oversize;
    }

    @Override
    public boolean isOversize() {
        return isOversize;
    }

    @Override
    public boolean isBinaryOrOversize() {
        return isBinary() || isOversize();
    }
}
