/*
 * Declares user lookups and conversions between platform users and the SPI UserData and
 * ReviewerData classes, plus repository access checks and the allowed reviewers of a project.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.fisheye.rep.RepositoryHandle;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Converts users and reviewers to and from their SPI data classes.
 */
public interface SPIUserUtils {
    boolean hasPermissionToAccess(RepositoryHandle repositoryHandle);

    void requireUserHasPermissionToAccess(String repositoryName);

    TimeZone getUserTimezone();

    List<String> getNamesFromUsers(Collection<User> users);

    User getUserFromPrincipal(Principal principal);

    User getUserByName(String name);

    /**
     * Returns a Set, and UserData equality goes by user name only, so users sharing a user name
     * come out as one entry.
     */
    Set<UserData> crucibleUsersToUserDataSet(Collection<User> users);

    Set<User> userDataCollectionToCrucibleUserSet(Collection<UserData> userData);

    UserData createUserData(User user);

    ReviewerData createReviewerData(User user, boolean completed);

    /**
     * Only this overload of createReviewerData declares IllegalArgumentException; the other takes
     * the completed flag from the caller.
     */
    ReviewerData createReviewerData(ReviewParticipant reviewer) throws IllegalArgumentException;

    User getUser(UserData userData);

    Set<User> getAllowedReviewers(Project p);

    List<String> getUserNamesOfAllowedReviewers(Project p);
}
