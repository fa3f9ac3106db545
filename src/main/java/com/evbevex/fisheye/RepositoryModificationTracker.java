package com.evbevex.fisheye;

/**
 * Keeps the time each repository last changed, so pages can answer conditional requests.
 */
public interface RepositoryModificationTracker {

    void setModified(String repoName, long timestamp);

    long getLastModified(String repoName);
}
