package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;

/**
 * The path and branch that line-count data is written for or read from. Directories are walked
 * from the root (depth 0) down to the path, whose last component is at depth numComponents.
 */
public abstract class ParameterSet {
    /** The branch name under which the data of trunk-like branches is also kept. */
    public static final String TRUNKLIKE_BRANCH = "__TRUNKLIKE__";

    /** Where a directory at some depth lies relative to the path. */
    enum Position {
        BeforeLast,
        AtLast,
        AfterLast
    }

    private Path path;
    private String branch;

    protected ParameterSet(Path path, String branch) {
        this.path = path == null ? Path.ROOT : path;
        this.branch = branch == null ? TRUNKLIKE_BRANCH : branch;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path == null ? Path.ROOT : path;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch == null ? TRUNKLIKE_BRANCH : branch;
    }

    Position getPosition(int depth) {
        int last = path.numComponents();
        return depth < last ? Position.BeforeLast : depth == last ? Position.AtLast : Position.AfterLast;
    }

    /** @return the directory on the path one level below dir, which is at the given depth */
    Dir loadSubdir(Dir dir, int depth) throws DbException {
        Path sub = Path.ROOT;
        for (int i = 0; i <= depth; i++) {
            sub = new Path(sub, path.getComponent(i));
        }
        return dir.loadSubdir(sub);
    }
}
