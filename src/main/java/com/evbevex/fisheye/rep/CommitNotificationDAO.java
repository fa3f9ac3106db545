package com.evbevex.fisheye.rep;

/**
 * Stores the commit notification state of the repositories.
 */
public interface CommitNotificationDAO {

    /**
     * @return the stored state of the repository, null when there is none
     */
    CommitNotification getCommitNotification(String repName);

    void saveOrUpdateCommitNotification(CommitNotification commitNotification);
}
