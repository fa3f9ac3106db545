package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.util.RevisionDateRange;

/**
 * What the cache knows about a directory.
 */
public interface DirInfo {

    Path getPath();

    /**
     * Dates of the oldest and the newest revision anywhere under the directory.
     */
    RevisionDateRange getSubTreeDateRange();
}
