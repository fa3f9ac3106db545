package com.evbevex.fisheye.rep;

/**
 * Base of the file revision classes: the answers that follow from the basic fields.
 */
public abstract class FileRevisionImpl implements FileRevision {

    /** File type of a plain file. */
    public static final int TYPE_FILE = 1;
    /** File type of a directory. */
    public static final int TYPE_DIR = 2;

    /**
     * The changeset of a revision is named by its revision, unless a repository type says
     * otherwise.
     */
    public String getChangeSetId() {
        return getRevision();
    }

    public String getDisplayRevision() {
        return getRevision();
    }

    public String getDisplayCSID() {
        return getChangeSetId();
    }

    public boolean isRevisionChangesetId() {
        String revision = getRevision();
        return revision != null && revision.equals(getChangeSetId());
    }

    public boolean isFile() {
        return getFileType() == TYPE_FILE;
    }

    public boolean isDir() {
        return getFileType() == TYPE_DIR;
    }

    public boolean isAnnotatable() {
        return isFile() && !isBinaryOrOversize();
    }

    public int compareTo(FileRevision other) {
        int result = OLDEST_FIRST_COMPARATOR.compare(this, other);
        if (result == 0) {
            String path = getPath() == null ? "" : getPath().getPath();
            String otherPath = other.getPath() == null ? "" : other.getPath().getPath();
            result = path.compareTo(otherPath);
        }
        if (result == 0) {
            result = getRevID() < other.getRevID() ? -1 : (getRevID() == other.getRevID() ? 0 : 1);
        }
        return result;
    }
}
