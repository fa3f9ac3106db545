package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;

/**
 * Maps a physical path of a repository to its logical path (for example the same file on trunk
 * and on a branch share one logical path).
 */
public interface LogicalPathMatcher {

    /**
     * @return the logical path, or null when the path has none
     */
    Path getLogicalPath(Path physicalPath);

    /**
     * @return whether the path is in a tag
     */
    boolean isTag(Path physicalPath);
}
