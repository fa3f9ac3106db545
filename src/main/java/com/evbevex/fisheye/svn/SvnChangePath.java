/*
 * Immutable value holding the fields of a changed path, built either from a client-library
 * ChangePath or from its parts. equals, hashCode and toString are defined on those fields.
 */
package com.evbevex.fisheye.svn;

import org.apache.subversion.javahl.types.ChangePath;
import org.apache.subversion.javahl.types.NodeKind;

/**
 * A path changed by a Subversion revision: its server path, the action, the kind of node and,
 * for a copy, where it was copied from (revision -1 and a null path otherwise).
 */
public class SvnChangePath {

    private final String path;
    private final long copySrcRevision;
    private final String copySrcPath;
    private final ChangePath.Action action;
    private final NodeKind nodeKind;

    public SvnChangePath(ChangePath changePath) {
        this(changePath.getPath(), changePath.getCopySrcRevision(), changePath.getCopySrcPath(),
             changePath.getAction(), changePath.getNodeKind());
    }

    public SvnChangePath(String path, long copySrcRevision, String copySrcPath, ChangePath.Action action, NodeKind nodeKind) {
        this.path = path;
        this.copySrcRevision = copySrcRevision;
        this.copySrcPath = copySrcPath;
        this.action = action;
        this.nodeKind = nodeKind;
    }

    public String getPath() {
        return path;
    }

    public long getCopySrcRevision() {
        return copySrcRevision;
    }

    public String getCopySrcPath() {
        return copySrcPath;
    }

    public ChangePath.Action getAction() {
        return action;
    }

    public NodeKind getNodeKind() {
        return nodeKind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SvnChangePath)) {
            return false;
        }
        SvnChangePath that = (SvnChangePath) o;
        // Equality compares the path, the action, the copy revision and the copy path, but not
        // nodeKind, so entries differing only in node kind are equal. path must be non-null here.
        return copySrcRevision == that.copySrcRevision && path.equals(that.path) && action == that.action
                && (copySrcPath == null ? that.copySrcPath == null : copySrcPath.equals(that.copySrcPath));
    }

    @Override
    public int hashCode() {
        // The hash uses only the path and the action, both of which equals compares, so equal
        // objects hash alike. Leaving out the copy source only adds collisions.
        return path.hashCode() * 31 + (action == null ? 0 : action.hashCode());
    }

    @Override
    public String toString() {
        // The copy source is appended only when copySrcPath is set. For example, an add of /b
        // copied from /a at revision 5 prints "add /b (from /a@5)".
        return action + " " + path + (copySrcPath != null ? " (from " + copySrcPath + "@" + copySrcRevision + ")" : "");
    }
}
