/*
 * Declares storage for Watch records. add returns the Long id that load and delete take, and
 * lookups go by watch key, repository, user, or user with repository, path and an optional wayback
 * constraint.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.Path;

import java.util.List;

/**
 * Storage of watches.
 */
public interface WatchDAO {
    Long add(Watch watch);

    boolean delete(Long watchId);

    boolean deleteByKey(String watchKey);

    List<Watch> getWatches();

    List<Watch> getWatchesForRep(String rep);

    List<Watch> getWatchesForUser(User user);

    Watch getWatchForUserRepPath(User user, String rep, Path path);

    Watch getWatchForUserRepPathConstraint(User user, String rep, Path path, WaybackSpec constraint);

    Watch getWatchForKey(String watchKey);

    void removeWatchesForUser(User user);

    Watch load(Long watchId);

    void update(Watch watch);
}
