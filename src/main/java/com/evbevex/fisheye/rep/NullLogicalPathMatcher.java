package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;

/**
 * For repositories without logical paths: every path is its own logical path.
 */
public class NullLogicalPathMatcher implements LogicalPathMatcher {

    public Path getLogicalPath(Path physicalPath) {
        return physicalPath;
    }

    public boolean isTag(Path physicalPath) {
        return false;
    }
}
