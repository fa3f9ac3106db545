/*
 * Declares user lookups: all users, one user or profile by name, and the UserData mapped from a
 * repository's committer name. Each method declares ServerException, an unchecked exception that
 * carries a message and an optional cause.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.data.UserProfileData;
import java.util.List;

/**
 * Users and their profiles.
 */
public interface UserService {
    List<UserData> getAllUsers() throws ServerException;

    UserData getUser(String userName) throws ServerException;

    UserProfileData getUserProfile(String userName) throws ServerException;

    UserData getMappedUser(String repository, String committer) throws ServerException;
}
