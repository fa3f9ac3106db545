package com.atlassian.fisheye.scm;

/**
 * A file listed by a repository explorer.
 */
public interface FileExplorerInfo {

    /**
     * @return the id of the review revision of the file's latest revision
     */
    Integer getLatestRevisionCrucibleId();
}
