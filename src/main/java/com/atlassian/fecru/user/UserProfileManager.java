package com.atlassian.fecru.user;

import com.evbevex.fisheye.rep.DbException;

/**
 * Loads and stores users' profiles.
 */
public interface UserProfileManager {
    /**
     * The profile of anonymous users and of users without a stored profile. Never stored.
     */
    UserProfile DEFAULT_PROFILE = new UserProfile(null);

    /**
     * @return the active user's profile, or a copy of the default profile if none is stored
     */
    UserProfile getProfile(String username) throws DbException;

    void setProfile(String username, UserProfile profile) throws DbException;

    UserProfile getDefaultProfile();
}
