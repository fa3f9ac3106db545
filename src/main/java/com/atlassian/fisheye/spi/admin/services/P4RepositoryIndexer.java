package com.atlassian.fisheye.spi.admin.services;

public interface P4RepositoryIndexer extends RepositoryIndexer {
    /**
     * Reads the changelists of the given range again.
     */
    void startChangelistReindexing(long fromChangelist, long toChangelist);
}
