package com.atlassian.fisheye.git.db;

import com.evbevex.fisheye.rep.ChangeSetImpl;

/**
 * A git commit as stored in the cache.
 */
public class GitChangeSet extends ChangeSetImpl<GitRevInfo> {

    public GitChangeSet(String id, GitChangeSetDAO changeSetDAO, GitRevInfoDAO revInfoDAO) {
        super(id, changeSetDAO, revInfoDAO);
    }
}
