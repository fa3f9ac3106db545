package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;

/**
 * What the content indexer needs to know about a file revision.
 */
public interface IndexableFileRevision {

    Path getPath();

    String getRevision();

    String getChangeSetId();

    long getDate();
}
