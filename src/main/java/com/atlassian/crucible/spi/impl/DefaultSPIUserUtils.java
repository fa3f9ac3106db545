/*
 * Converts users, reviewers and repository access checks between internal model objects and the
 * SPI data types handed to plugins, acting for the effective user reported by
 * EffectiveUserProvider. Name lookups go through UserManager and throw IllegalArgumentException
 * for unknown names, which propagates through getUser and the UserData-to-User conversion.
 * Repository permission checks use UserManager but skip it for admins, and repository handles are
 * found through the global AppConfig rather than an injected manager. When a project has no
 * explicit reviewer list, the full Crucible user list is fetched through a private cache that
 * holds one entry and recomputes it two minutes after it was loaded.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.gravatar.AvatarTypeInfo;
import com.atlassian.fisheye.web.NavBuilder;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.MapMaker;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of {@link SPIUserUtils}
 *
 */
@Component
@AvailableToPlugins
public class DefaultSPIUserUtils implements SPIUserUtils
{
    private final UserManager userManager;
    private final EffectiveUserProvider effectiveUserProvider;
    private final AllowedReviewerCache allowedReviewerCache;

    @Autowired
    public DefaultSPIUserUtils(UserManager userManager, EffectiveUserProvider effectiveUserProvider)
    {
        this.userManager = userManager;
        this.effectiveUserProvider = effectiveUserProvider;
        this.allowedReviewerCache = new AllowedReviewerCache();
    }

    @Override
    public boolean hasPermissionToAccess(RepositoryHandle repositoryHandle)
    {
        // admins always have access, everyone else goes through the permission check
        return (effectiveUserProvider.isAdmin() || userManager.hasPermissionToAccess(effectiveUserProvider.getEffectivePrincipal(), repositoryHandle));
    }

    @Override
    public void requireUserHasPermissionToAccess(String repositoryName)
    {
        // Non-admins get the same NotPermittedException for a missing repository as for a
        // forbidden one, so they cannot tell whether the name exists; only admins see
        // NotFoundException.
        RepositoryHandle handle = getRepositoryHandle(repositoryName);
        if (handle == null)
        {
            if (effectiveUserProvider.isAdmin())
            {
                throw new NotFoundException("Repository '" + repositoryName + "' not found.");
            }
            else
            {
                throw new NotPermittedException("No permission to access repository '" + repositoryName + "'");
            }
        }
        else if (!hasPermissionToAccess(handle))
        {
            throw new NotPermittedException("No permission to access repository '" + repositoryName + "'");
        }
    }

    @Override
    public TimeZone getUserTimezone()
    {
        // Any failure in the user lookup is logged and treated like an anonymous user, so the
        // method always returns a time zone.
        try
        {
            if (!effectiveUserProvider.isAnonymous())
            {
                User user = userManager.getActiveUser(effectiveUserProvider.getEffectivePrincipal().getUserName());
                if (user != null && !StringUtil.nullOrEmpty(user.getTimezone()))
                {
                    // TimeZone.getTimeZone returns GMT for an unrecognised ID rather than failing,
                    // so a malformed stored value yields GMT, not the configured default.
                    return TimeZone.getTimeZone(user.getTimezone());
                }
            }
        }
        catch (Exception e)
        {
            // log and fall back to the configured timezone
            Logs.APP_LOG.warn("Could not retrieve timezone for user", e);
        }
        // Reached for anonymous users, unknown or inactive-lookup misses, empty stored time zones
        // and any exception above.
        return AppConfig.getsConfig().getTimezone();
    }

    @Override
    public List<String> getNamesFromUsers(Collection<User> users)
    {
        // Names come out in the input's iteration order, in an immutable list, so callers cannot
        // add to the result.
        return ImmutableList.copyOf(Collections2.transform(users, User.TO_USERNAME));
    }

    // abstract the way in which repositories are located
    private RepositoryHandle getRepositoryHandle(String repositoryName)
    {
        return AppConfig.getsConfig().getRepositoryManager().getRepository(repositoryName);
    }

    //-------------------------------------------------------------------------------------------------------- < Users >
    @Override
    public User getUserFromPrincipal(Principal principal)
    {
        if (!Principal.Anonymous.isAnon(principal) && !Principal.SuperUser.isSuperUser(principal))
        {
            // Anonymous and superuser principals return null instead; any other principal whose
            // name is unknown makes getUserByName throw.
            return getUserByName(principal.getUserName());
        }
        return null;
    }

    @Override
    public User getUserByName(String name)
    {
        User u = userManager.getUser(name);
        if (u == null)
            throw new IllegalArgumentException("No such user:" + name);
        return u;
    }

    @Override
    public Set<UserData> crucibleUsersToUserDataSet(Collection<User> users)
    {
        // A HashSet, so UserData values that compare equal collapse into one entry, and a null
        // user adds a null entry via createUserData.
        Set<UserData> names = new HashSet<UserData>();
        for (User u : users)
        {
            names.add(createUserData(u));
        }
        return names;
    }

    @Override
    public Set<User> userDataCollectionToCrucibleUserSet(Collection<UserData> userData)
    {
        Set<User> users = new HashSet<User>();
        // A null collection yields an empty set, but an entry naming an unknown user throws
        // IllegalArgumentException from getUserByName.
        if (userData != null)
        {
            for (UserData d : userData)
            {
                users.add(getUser(d));
            }
        }
        return users;
    }

    @Override
    public UserData createUserData(User user)
    {
        return user == null
                ? null
                : new UserData(user.getUsername(), user.getDisplayName(), NavBuilder.user(null, user.getUsername()),
                getAvatarUrl(user));
    }

    @Override
    public ReviewerData createReviewerData(User user, boolean completed)
    {
        return user == null
                ? null
                : new ReviewerData(user.getUsername(), user.getDisplayName(), getAvatarUrl(user), completed);
    }

    private String getAvatarUrl(User user)
    {
        return AvatarTypeInfo.getFullAvatarUrl(user, null);
    }

    /**
     * Create a reviewer data from the reviewer. Returns null if the reviewer or its user does not exist or it is not a reviewer
     *
     * @param reviewer
     * @return the ReviewerData to return or null if reviewer is null or is not a reviewer
     *
     * @throws IllegalArgumentException If an exception occurs building the reviewer data.
     */
    @Override
    public ReviewerData createReviewerData(ReviewParticipant reviewer) throws IllegalArgumentException
    {
        // All three conditions must hold; a participant that exists but is not a reviewer also
        // gives null.
        if (reviewer != null && reviewer.getUser() != null && reviewer.isReviewer())
        {
            ReviewerData reviewerData = new ReviewerData(reviewer.getUser().getUsername(), reviewer.getUser().getDisplayName(),
                                                            getAvatarUrl(reviewer.getUser()), reviewer.isAllComplete());
            // The completion date and time spent are only available from the participant, so the
            // user-based overload cannot fill them.
            reviewerData.setCompletionStatusChangeDate(reviewer.getCompletionStatusChangeDateTime());
            reviewerData.setTimeSpent(reviewer.getTimeSpent());
            return reviewerData;
        }
        else
        {
            return null;
        }
    }

    @Override
    public User getUser(UserData userData)
    {
        return getUserByName(userData.getUserName());
    }

    @Override
    public Set<User> getAllowedReviewers(Project p)
    {
        Set<User> crucibleUsers = p.getAllowedReviewers();
        // An empty explicit list means every Crucible user may review: the cached users are added
        // into the set the project returned and that same set is returned, without the isActive
        // filter applied below.
        if (crucibleUsers.isEmpty())
        {
            crucibleUsers.addAll(allowedReviewerCache.getActiveUsers());
            return crucibleUsers;
        }
        // A non-empty explicit list is copied and filtered, keeping only users whose isActive is
        // true.
        Set<User> activeUsers = new HashSet<User>(crucibleUsers.size());
        for (User u: crucibleUsers)
        {
            if (u.isActive())
            {
                activeUsers.add(u);
            }
        }
        return activeUsers;
    }

    @Override
    public List<String> getUserNamesOfAllowedReviewers(Project p)
    {
        Set<User> users = getAllowedReviewers(p);
        // With no explicit list, names are taken straight from the cache rather than from the set
        // computed above.
        if (p.getAllowedReviewers().isEmpty())
        {
            return allowedReviewerCache.getActiveUsersNames();
        }
        return getNamesFromUsers(users);
    }

    /**
     * Holds a single cached list of all Crucible users so that repeated reviewer queries avoid
     * calling UserManager each time.
     */
    private final class AllowedReviewerCache
    {
        /**
         * The only key ever used; because this field holds it strongly, the soft key is not
         * reclaimed while the cache exists.
         */
        private final Object CACHE_KEY = new Object();

        /**
         * A computing map loads the value on a get miss, so an empty or expired entry is refilled
         * from UserManager on the next request, two minutes after the previous load.
         */
        private Map<Object, List<User>> crucibleUserCache = new MapMaker()
                .initialCapacity(1)
                .softKeys()
                .expiration(2, TimeUnit.MINUTES)
                .makeComputingMap(new Function<Object, List<User>>() {
                    @Override
                    public List<User> apply(Object from) {
                        return userManager.getCrucibleUsers();
                    }
                });

        /**
         * Get all crucible users. Note that this is potentially an expensive operation, so cached
         * results may be returned up to 2 minutes out of date.
         *
         * @return the cached list of crucible users
         */
        public List<User> getActiveUsers()
        {
            return crucibleUserCache.get(CACHE_KEY);
        }

        public List<String> getActiveUsersNames()
        {
            // Delegates to the outer class, so names follow the cached list's order.
            return getNamesFromUsers(getActiveUsers());
        }
    }
}
