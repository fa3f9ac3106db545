package com.atlassian.fisheye.spi.admin.services;

public interface CvsRepositoryIndexer extends RepositoryIndexer {
    /**
     * Scans every file of the repository instead of reading the history file.
     */
    void startFullScan();
}
