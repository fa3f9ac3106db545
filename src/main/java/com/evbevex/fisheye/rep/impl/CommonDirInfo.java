/*
 * Mutable bean for one directory entry: its path and the revision and date range covered by its
 * subtree. The range starts as a newly built RevisionDateRange, so the getter returns null only
 * after the setter is given null.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.util.RevisionDateRange;

/**
 * A directory as stored in the common DirInfo table.
 */
public class CommonDirInfo implements DirInfo {

    private Path path;
    private RevisionDateRange subTreeDateRange = new RevisionDateRange();

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public RevisionDateRange getSubTreeDateRange() {
        return subTreeDateRange;
    }

    public void setSubTreeDateRange(RevisionDateRange subTreeDateRange) {
        this.subTreeDateRange = subTreeDateRange;
    }
}
