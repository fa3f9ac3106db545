package com.atlassian.crucible.actions;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.List;
import java.util.Set;

/**
 * A page that lets the user narrow a repository view (wayback constraints): the current
 * constraints and the users and branches that can be chosen.
 */
public interface ConstraintExplorer {
    WaybackSpec getWbSpec();

    String getRepoName();

    Set<User> getAvailableUsers() throws DbException;

    List<String> getAvailableBranches();
}
