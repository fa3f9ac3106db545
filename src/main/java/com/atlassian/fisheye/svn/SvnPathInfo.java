package com.atlassian.fisheye.svn;

import org.apache.subversion.javahl.types.Info;
import org.apache.subversion.javahl.types.NodeKind;

/**
 * What "svn info" said about a path that the indexing keeps: the kind of node and its size in the
 * repository. The client's Info itself is not kept, as a revision can list many paths.
 */
public class SvnPathInfo {

    private final NodeKind kind;
    private final long reposSize;

    public SvnPathInfo(NodeKind kind, long reposSize) {
        this.kind = kind;
        this.reposSize = reposSize;
    }

    public static SvnPathInfo fromInfo(Info info) {
        return new SvnPathInfo(info.getKind(), info.getReposSize());
    }

    public NodeKind getKind() {
        return kind;
    }

    /**
     * The file's size in bytes; -1 when not known (as for directories).
     */
    public long getReposSize() {
        return reposSize;
    }
}
