/*
 * Exposes user lookups as a Spring bean available to plugins: listing active users, fetching one
 * user, fetching a full profile, and resolving a repository committer to its mapped user. Each
 * public method first checks the effective principal supplied by the transaction template. It then
 * reads through the user manager or the committer mapping manager and converts the found user with
 * the shared user-data helper. Database failures are logged where shown and rethrown as
 * ServerException. Absent users, repositories or committers raise NotFoundException, and refused
 * access raises NotPermittedException. The profile path also gathers time zone, avatar URL,
 * committer mappings and stored preferences into one result.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.data.UserProfileData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.ServerException;
import com.atlassian.crucible.spi.services.UserService;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fisheye.gravatar.AvatarTypeInfo;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.csindex.ChangesetStatsCalculator;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.MultiMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of {@link UserService}.
 */
@Component("userService")
@AvailableToPlugins
public class DefaultUserService implements UserService
{

    private final SPIUserUtils spiUserUtils;
    /**
     * Source of the effective principal that every permission check in this class reads.
     */
    private TxTemplate txTemplate;
    private final UserManager userManager;
    private final UserProfileManager userProfileManager;
    /**
     * Maps between repository committers and users; used both for the single-committer lookup and
     * to list all committers of a user in a profile.
     */
    private final CommitterUserMappingManager committerMappingManager;
    private final ConfigDocument.Config config;
    private final RootConfig rootConfig;
    private final RepositoryManager repositoryManager;

    @Autowired
    public DefaultUserService(final TxTemplate txTemplate,
                              final UserManager userManager,
                              final CommitterUserMappingManager mappingManager,
                              final UserProfileManager userProfileManager,
                              final ConfigDocument.Config config,
                              final RootConfig rootConfig,
                              final RepositoryManager repositoryManager,
                              final SPIUserUtils spiUserUtils)
    {
        this.txTemplate = txTemplate;
        this.userManager = userManager;
        this.committerMappingManager = mappingManager;
        this.userProfileManager = userProfileManager;
        this.config = config;
        this.rootConfig = rootConfig;
        this.repositoryManager = repositoryManager;
        this.spiUserUtils = spiUserUtils;
    }

    @Override
    public List<UserData> getAllUsers() throws ServerException
    {
        // Anonymous callers are refused only when the security configuration disallows anonymous
        // access; see requireAuthentication.
        requireAuthentication();
        try
        {
            final List<UserData> result = new ArrayList<UserData>();
            // Only active users are listed, and each is converted in turn, so the result keeps the
            // manager's order and size; an empty list gives an empty result.
            final List<User> users = userManager.getActiveUsers();
            for (final User user : users)
            {
                result.add(spiUserUtils.createUserData(user));
            }
            return result;
        }
        catch (DbException e)
        {
            // Database errors reach callers as ServerException with the original cause attached.
            throw new ServerException("Error retrieving user list", e);
        }
    }

    @Override
    public UserData getUser(String userName) throws ServerException
    {
        requireAuthentication();
        try
        {
            final User user = userManager.getUser(userName);
            // A null lookup is reported as NotFoundException instead of returning null to the
            // caller.
            if (user == null)
            {
                throw new NotFoundException("No user named '" + userName + "'");
            }
            return spiUserUtils.createUserData(user);
        }
        catch (DbException e)
        {
            // The failure is logged here and then rethrown wrapped, so callers see
            // ServerException, not DbException.
            Logs.APP_LOG.error("Error finding user '" + userName + "'", e);
            throw new ServerException("Error retrieving user " + userName, e);
        }
    }

    @Override
    public UserProfileData getUserProfile(String userName) throws ServerException
    {
        // This method does not call requireAuthentication: anonymous callers are refused here
        // regardless of the anonymous-access setting.
        try
        {
            final Principal loggedInUser = txTemplate.getEffectivePrincipal();
            if (Principal.Anonymous.isAnon(loggedInUser))
            {
                throw new NotPermittedException("You must be logged in to access this resource.");
            }

            // Access is granted to the super user, to the user named in the request, or to anyone
            // with system admin rights. The checks short-circuit in that order, so the admin
            // lookup only runs when the first two fail; for example, 'alice' asking for 'alice'
            // passes without an admin check. The name comparison uses equals and is
            // case-sensitive.
            if (!(Principal.SuperUser.isSuperUser(loggedInUser) ||
                    loggedInUser.getUserName().equals(userName) ||
                    userManager.hasSysAdminPrivileges(loggedInUser.getUserName())))
            {
                throw new NotPermittedException("In order to get profile details for a user you must be logged in as that user or as an administrator");
            }

            // Permission is checked before existence, so a caller without rights gets
            // NotPermittedException even for a user name that does not exist.
            final User user = userManager.getUser(userName);
            if (user == null)
            {
                throw new NotFoundException("No user named '" + userName + "'");
            }
            return makeUserProfileData(user);
        }
        catch (DbException e)
        {
            Logs.APP_LOG.error("Error finding user '" + userName + "'", e);
            throw new ServerException("Error retrieving profile for user " + userName, e);
        }
    }

    @Override
    public UserData getMappedUser(final String repository, final String committer) throws ServerException
    {
        requireAuthentication();
        // The principal is read once and used for the repository access check below.
        final Principal loggedInUser = txTemplate.getEffectivePrincipal();

        // make sure that the repository exists
        final RepositoryHandle repo = repositoryManager.getRepository(repository);
        // Existence is checked before permission, so an unknown repository yields
        // NotFoundException even for a caller who could not access it.
        if(repo == null)
        {
            throw new NotFoundException("The repository '" + repository + "' does not exist.");
        }

        // make sure that the logged in user can see the repository
        if(!userManager.hasPermissionToAccess(loggedInUser, repo))
        {
            throw new NotPermittedException("You do not have authorization to access this resource.");
        }

        // The cross-repository index is queried to confirm the committer appears in the named
        // repository.
        final CrossRepLuceneIndex crossRepLuceneIndex = rootConfig.getCrossRepLuceneIndex();
        try
        {
            // make sure that the committer exists in the repository.
            if(!ChangesetStatsCalculator.committerExists(crossRepLuceneIndex.getConnection(), repository, committer))
            {
                // A committer never seen in the repository fails here, separately from a known
                // committer who has no user mapping below.
                throw new NotFoundException("Committer '" + committer + "' does not exist in repository '" + repository + "'");
            }

            final User user = committerMappingManager.getUserForCommitter(repository, committer);
            if(user == null)
            {
                throw new NotFoundException("No mapping found for committer '" + committer + " in repository '" + repository + "'");
            }
            return spiUserUtils.createUserData(user);
        }
        catch (DbException e)
        {
            Logs.APP_LOG.error("DbException whilst getting user mapping", e);
            // The exception is wrapped without a message; the log line above carries the context.
            throw new ServerException(e);
        }
    }

    /**
     * Assembles a profile from several stores: the user record, the configured time zone, the
     * avatar URL, committer mappings and stored preferences. DbException propagates to
     * getUserProfile, which logs and wraps it.
     */
    private UserProfileData makeUserProfileData(final User user) throws DbException
    {
        final UserData userData = spiUserUtils.createUserData(user);
        final TimeZone timeZone = AppConfig.getUserTimeZone(user.getUsername());
        final String email = user.getEmail();
        final String avatarUrl = AvatarTypeInfo.getFullAvatarUrl(user, null);
        // Entries are regrouped so each key collects all its values; two entries with the same key
        // become one key mapped to a two-element list.
        final MultiMap<String, String> committers = MultiMap.newInstance();
        for (Map.Entry<String, String> committer : committerMappingManager.getAllCommittersForUser(user.getUsername()).entries()) {
            committers.add(committer.getKey(), committer.getValue());
        }
        final Map<String, List<String>> mappedCommitters = committers.map();
        final UserProfile profile = userProfileManager.getProfile(user.getUsername());

        final UserProfileData userProfileData = new UserProfileData(userData, email, timeZone, avatarUrl, mappedCommitters);
        // Preferences are passed separately from the constructor, copied field by field from the
        // stored profile.
        userProfileData.setPreferences(
            profile.getChangesetsPerPage(),
            profile.getIdeConnectorPort(),
            profile.getMaxFilesPerChangeset(),
            profile.getTabwidth(),
            profile.isEnableIde(),
            profile.isHtmlEmailFormat(),
            profile.isNightlyWatchMode(),
            profile.getContext(),
            profile.getUploadType(),
            profile.getUploadMethod(),
            profile.getUploadCharset()
        );
        return userProfileData;
    }

    /**
     * The Crucible-specific anonymous flag overrides the general one only when it is explicitly
     * set; otherwise the general allow-anon setting decides. Example: general allow-anon true with
     * the Crucible flag set to false refuses anonymous callers.
     */
    private void requireAuthentication() throws NotPermittedException
    {
        final SecurityType security = config.getSecurity();
        final boolean anonymousAllowed = security.isSetAllowCruAnon() ? security.getAllowCruAnon() : security.getAllowAnon();
        if (!anonymousAllowed && Principal.Anonymous.isAnon(txTemplate.getEffectivePrincipal()))
        {
            throw new NotPermittedException("You must be logged in to access this resource.");
        }
    }
}
