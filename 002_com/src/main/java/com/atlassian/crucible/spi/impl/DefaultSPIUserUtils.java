/*
 * Converts between the user model and the plugin-facing UserData and ReviewerData objects, checks
 * repository access for the effective principal supplied by TxTemplate, and resolves a user's
 * timezone with the application default as fallback. Allowed reviewers come from the project
 * itself or, when it lists none, from a per-instance cache of the user manager's crucible users
 * that is refreshed after two minutes. Name lookups throw IllegalArgumentException for unknown
 * users, so any conversion from UserData stops at the first unknown name.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.gravatar.AvatarTypeInfo;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.web.NavBuilder;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserLogin;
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

@Component
@AvailableToPlugins
public class DefaultSPIUserUtils implements SPIUserUtils
{
    private final UserManager userManager;

    private final TxTemplate txTemplate;

    /**
     * Built once in the constructor and shared by every call on this instance, so all callers see
     * the same cached user list until it expires.
     */
    private final AllowedReviewerCache allowedReviewerCache;

    @Autowired
    public DefaultSPIUserUtils(UserManager userManager, TxTemplate txTemplate)
    {
        this.userManager = userManager;
        this.txTemplate = txTemplate;
        this.allowedReviewerCache = new AllowedReviewerCache();
    }

    public boolean hasPermissionToAccess(RepositoryHandle repositoryHandle)
    {
        if (repositoryHandle == null)
        {
            return false;
        }
        // The null check comes first, so an admin still gets false for a repository that has no
        // handle.
        if (txTemplate.isAdmin())
        {
            return true;
        }
        return userManager.hasPermissionToAccess(txTemplate.getEffectivePrincipal(), repositoryHandle);
    }

    public void requireUserHasPermissionToAccess(String repositoryName)
    {
        // A null handle counts as no access, so this path also throws NotPermittedException for
        // it.
        if (!hasPermissionToAccess(getRepositoryHandle(repositoryName)))
        {
            UserLogin login = txTemplate.getEffectiveUserLogin();
            // A null login is treated as the anonymous user, which only changes the wording of the
            // exception message.
            if (login == null)
            {
                throw new NotPermittedException("Anonymous user does not have permission to access repository " + repositoryName);
            }
            else
            {
                throw new NotPermittedException("User " + login.getUserName() + " does not have permission to access repository " + repositoryName);
            }
        }
    }

    public TimeZone getUserTimezone()
    {
        // Anonymous principals, missing users and blank timezone strings all fall through to the
        // application timezone, as does any exception, which is logged instead of thrown.
        try
        {
            final Principal principal = txTemplate.getEffectivePrincipal();
            if (principal != null && !Principal.Anonymous.isAnon(principal))
            {
                final User user = userManager.getUser(principal.getUserName());
                if (user != null && !StringUtil.nullOrEmpty(user.getTimezone()))
                {
                    return TimeZone.getTimeZone(user.getTimezone());
                }
            }
        }
        catch (Exception e)
        {
            // not going to let the failure propagate from this method
            Logs.APP_LOG.warn("Could not retrieve timezone for user", e);
        }

        return AppConfig.getsConfig().getTimezone();
    }

    public List<String> getNamesFromUsers(Collection<User> users)
    {
        // ImmutableList.copyOf takes a snapshot of the transformed view, so the result does not
        // follow later changes to the collection; Guava rejects null elements, so a null username
        // makes this throw.
        return ImmutableList.copyOf(Collections2.transform(users, new Function<User, String>()
        {
            public String apply(final User from)
            {
                return from.getUsername();
            }
        }));
    }

    private RepositoryHandle getRepositoryHandle(String repositoryName)
    {
        return AppConfig.getsConfig().getRepositoryManager().getRepository(repositoryName);
    }

    public User getUserFromPrincipal(Principal principal)
    {
        // Anonymous and super-user principals have no backing User, so null is returned instead of
        // a lookup that would throw.
        if (Principal.Anonymous.isAnon(principal) || Principal.SuperUser.isSuperUser(principal))
        {
            return null;
        }
        else
        {
            return getUserByName(principal.getUserName());
        }
    }

    public User getUserByName(String name)
    {
        User u = userManager.getUser(name);
        if (u == null)
        {
            throw new IllegalArgumentException("No such user:" + name);
        }
        return u;
    }

    public Set<UserData> crucibleUsersToUserDataSet(Collection<User> users)
    {
        Set<UserData> names = new HashSet<UserData>();
        // A null User becomes a null entry, because createUserData maps null to null.
        for (User u : users)
        {
            names.add(createUserData(u));
        }
        return names;
    }

    public Set<User> userDataCollectionToCrucibleUserSet(Collection<UserData> userData)
    {
        Set<User> users = new HashSet<User>();
        // A null collection gives an empty set; an unknown name throws from getUserByName and the
        // partly built set is discarded.
        if (userData != null)
        {
            for (UserData d : userData)
            {
                users.add(getUserByName(d.getUserName()));
            }
        }
        return users;
    }

    public UserData createUserData(User user)
    {
        // Null in gives null out; NavBuilder.user with a null first argument builds the profile
        // link from the username alone.
        return user == null ? null : new UserData(user.getUsername(), user.getDisplayName(), NavBuilder.user(null, user.getUsername()), getAvatarUrl(user));
    }

    public ReviewerData createReviewerData(User user, boolean completed)
    {
        return user == null ?  null : new ReviewerData(user.getUsername(), user.getDisplayName(), getAvatarUrl(user), completed);
    }

    private String getAvatarUrl(User user)
    {
        return AvatarTypeInfo.getFullAvatarUrl(user, null);
    }

    public ReviewerData createReviewerData(final ReviewParticipant reviewer) throws IllegalArgumentException
    {
        // Returns null for participants that are not reviewers or that have no user, so callers
        // must handle a null result.
        if (reviewer == null || reviewer.getUser() == null || !reviewer.isReviewer())
        {
            return null;
        }
        ReviewerData reviewerData = new ReviewerData(reviewer.getUser().getUsername(), reviewer.getUser().getDisplayName(),
                getAvatarUrl(reviewer.getUser()), reviewer.isAllComplete());
        reviewerData.setCompletionStatusChangeDate(reviewer.getCompletionStatusChangeDateTime());
        reviewerData.setTimeSpent(reviewer.getTimeSpent());
        return reviewerData;
    }

    public User getUser(UserData userData)
    {
        return getUserByName(userData.getUserName());
    }

    public Set<User> getAllowedReviewers(final Project p)
    {
        Set<User> crucibleUsers = p.getAllowedReviewers();

        // In this case the cached list is not checked with isActive, unlike the explicit list
        // below.
        if (crucibleUsers.isEmpty())
        {
            // no explicit allowed reviewers: every active user is allowed
            crucibleUsers.addAll(allowedReviewerCache.getActiveUsers());
            return crucibleUsers;
        }

        //filter out non active allowed reviewers
        Set<User> activeUsers = new HashSet<User>(crucibleUsers.size());
        // Only explicitly listed users are filtered; for example, three listed users with one
        // inactive give a set of two.
        for (User u : crucibleUsers)
        {
            if (u.isActive())
            {
                activeUsers.add(u);
            }
        }

        return activeUsers;
    }

    public List<String> getUserNamesOfAllowedReviewers(final Project p)
    {
        final Set<User> users = getAllowedReviewers(p);
        // Checks the project's own list again to decide where names come from, so for a project
        // with no listed reviewers the names are taken from the cached user list.
        if (p.getAllowedReviewers().isEmpty())
        {
            // We used the cache to get all active users, so take the names from it
            return allowedReviewerCache.getActiveUsersNames();
        }
        else
        {
            return getNamesFromUsers(users);
        }
    }

    // This class serves as a holder for all the caches we need to keep for the Allowed Reviewer feature
    private final class AllowedReviewerCache
    {
        // Map key
        private final Object CACHE_KEY = new Object();
        // Map vars
        private Map<Object, List<User>> crucibleUserCache;

        AllowedReviewerCache()
        {
            // A computing map with a single constant key: the first get calls
            // userManager.getCrucibleUsers(), the entry expires two minutes after it was written,
            // and the next get loads the list again. The soft key is still strongly held by the
            // CACHE_KEY field, so it is not collected while this cache lives.
            crucibleUserCache = new MapMaker().initialCapacity(1).softKeys().expiration(2, TimeUnit.MINUTES).makeComputingMap(new Function<Object, List<User>>()
            {
                public List<User> apply(final Object from)
                {
                    return userManager.getCrucibleUsers();
                }
            });
        }

        /**
         * Returns the crucible users, reloaded at most every two minutes.
         *
         * @return a list of users.
         */
        public List<User> getActiveUsers()
        {
            // On a miss this call waits for getCrucibleUsers to finish, so the first call after
            // expiry pays for the full user load.
            return crucibleUserCache.get(CACHE_KEY);
        }

        public List<String> getActiveUsersNames()
        {
            // Converts the cached list on each call, giving a new immutable snapshot of names
            // every time.
            return getNamesFromUsers(getActiveUsers());
        }
    }


}
