/*
 * Declares the service that keeps users' watches on repository paths, each optionally narrowed by
 * a WaybackSpec constraint. Every lookup and change may fail with DbException. ChangeSetData is
 * the view of one changeset handed to the watch mail template, with the URLs and permissions
 * needed to comment on it or review it. stop ends the background watch checking, and isStopped
 * reports whether that has happened.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;

import java.util.Iterator;
import java.util.List;

/**
 * Keeps users' watches and mails them the changesets committed under the paths they watch.
 */
public interface WatchManager {
    /**
     * One changeset as the watch mail template sees it.
     */
    interface ChangeSetData {
        ChangeSet getCs();

        Iterator<? extends FileRevision> getRevisionsIterator();

        String getCommentUrl();

        boolean getCanComment();

        String getCreateReviewUrl();

        boolean getCanCreateReview();

        User getMappedUser();
    }

    /**
     * Takes a user name, whereas the overload below takes a User object.
     */
    List<Watch> getWatchesForUser(String username) throws DbException;

    List<Watch> getWatchesForUser(User user) throws DbException;

    List<Watch> getWatchesForRep(String rep) throws DbException;

    Watch getWatch(String username, String rep, Path path) throws DbException;

    /**
     * Matches the constraint as well as user, repository and path, so two watches on the same path
     * with different constraints stay apart.
     */
    Watch getWatch(String username, String rep, Path path, WaybackSpec constraint) throws DbException;

    Watch addWatch(String username, String rep, Path path) throws DbException;

    Watch addWatch(String username, String rep, Path path, WaybackSpec constraint) throws DbException;

    void updateWatch(Watch watch) throws DbException;

    boolean deleteWatch(long id) throws DbException;

    /**
     * Deletes by the same four values that select a watch in getWatch, as an alternative to
     * deleting by id.
     */
    boolean deleteWatch(String username, String rep, Path path, WaybackSpec constraint) throws DbException;

    /** stops the background watch checking */
    void stop();

    boolean isStopped();
}
