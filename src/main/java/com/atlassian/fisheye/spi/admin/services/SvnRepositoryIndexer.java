package com.atlassian.fisheye.spi.admin.services;

public interface SvnRepositoryIndexer extends RepositoryIndexer {
    /**
     * Reads the revision properties (author, date, message) of the given revision range again.
     */
    void startRevisionPropertiesReindexing(long fromRevision, long toRevision);
}
