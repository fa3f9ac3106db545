package com.evbevex.fisheye.config;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RepositoryStatus;

/**
 * What a repository's indexers need to know of its configuration.
 */
public interface IndexingConfig {

    RepositoryStatus getStatus();

    boolean isContentIndexingEnabled();

    /**
     * False when the file revision is too large to index its content.
     */
    boolean isOfIndexableSize(Path path, long size, String revision);
}
