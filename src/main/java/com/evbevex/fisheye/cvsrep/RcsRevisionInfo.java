package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.fisheye.rep.impl.CommonFileRevisionInput;

/**
 * One revision of a file as its RCS file describes it.
 */
public class RcsRevisionInfo extends CommonFileRevision implements CommonFileRevisionInput {

    private final RcsFileHistory file;
    private boolean newlyAdded;

    public RcsRevisionInfo(RcsFileHistory file) {
        this.file = file;
    }

    /**
     * The history of the file this revision belongs to.
     */
    public RcsFileHistory getFile() {
        return file;
    }

    /**
     * The revision was not in the cache before this scan.
     */
    public boolean isNewlyAdded() {
        return newlyAdded;
    }

    public void setNewlyAdded(boolean newlyAdded) {
        this.newlyAdded = newlyAdded;
    }
}
