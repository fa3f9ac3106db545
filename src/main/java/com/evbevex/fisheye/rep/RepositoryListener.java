package com.evbevex.fisheye.rep;

/**
 * Told when a repository's cache has been updated by a scan.
 */
public interface RepositoryListener {

    void onRepositoryUpdate(String repoName);
}
