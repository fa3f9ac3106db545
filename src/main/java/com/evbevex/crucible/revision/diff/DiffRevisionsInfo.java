package com.evbevex.crucible.revision.diff;

import com.evbevex.crucible.revision.diff.unified.HashMatchType;
import com.evbevex.fisheye.Path;

/**
 * One file of a patch: its path, the revision the patch was made against (none for an added
 * file), the line counts of its first hunk and whether it was deleted. A file added with a from
 * path of its own is a copy.
 */
public class DiffRevisionsInfo {
    private int index;
    private Path path;
    private Path fromPath;
    private String fromRevisionName;
    private HashMatchType fromRevisionType;
    private int fromLines;
    private int toLines;
    private boolean deleted;

    /**
     * @param patchNumber 1 for the first patch of a review item, 2 for a patch appended to it, ...
     * @return the display name of the patched (to) side
     */
    public static String getToRevisionName(int patchNumber) {
        return "Patch " + patchNumber;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public Path getFromPath() {
        return fromPath;
    }

    public void setFromPath(Path fromPath) {
        this.fromPath = fromPath;
    }

    public String getFromRevisionName() {
        return fromRevisionName;
    }

    public void setFromRevisionName(String fromRevisionName) {
        this.fromRevisionName = fromRevisionName;
    }

    public HashMatchType getFromRevisionType() {
        return fromRevisionType;
    }

    public void setFromRevisionType(HashMatchType fromRevisionType) {
        this.fromRevisionType = fromRevisionType;
    }

    public int getFromLines() {
        return fromLines;
    }

    public void setFromLines(int fromLines) {
        this.fromLines = fromLines;
    }

    public int getToLines() {
        return toLines;
    }

    public void setToLines(int toLines) {
        this.toLines = toLines;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isAdded() {
        return !deleted && fromRevisionName == null && fromPath == null;
    }

    public boolean isCopied() {
        return !deleted && fromRevisionName == null && fromPath != null;
    }

    /**
     * A patch cannot tell a move from a copy, so no patched file counts as moved.
     */
    public boolean isMoved() {
        return false;
    }

    public boolean isChanged() {
        return !deleted && fromRevisionName != null;
    }

    public String toString() {
        return index + ":" + path + (fromRevisionName == null ? "" : "@" + fromRevisionName);
    }
}
