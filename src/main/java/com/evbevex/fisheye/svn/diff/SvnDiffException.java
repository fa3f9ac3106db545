package com.evbevex.fisheye.svn.diff;

/**
 * The changes of a Subversion revision could not be worked out.
 */
public class SvnDiffException extends Exception {

    private final long revision;

    public SvnDiffException(String message) {
        super(message);
        this.revision = -1;
    }

    public SvnDiffException(long revision, Throwable cause) {
        super("Unable to process the diffs of revision " + revision + ": " + cause.getMessage(), cause);
        this.revision = revision;
    }

    /**
     * The revision that failed, -1 when not known.
     */
    public long getRevision() {
        return revision;
    }
}
