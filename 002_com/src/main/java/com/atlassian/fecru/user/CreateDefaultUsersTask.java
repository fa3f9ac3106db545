/*
 * Seeds a development instance with a fixed set of built-in users and three groups once the Spring
 * bean has been constructed. The post-construct hook writes only in dev mode, only when no active
 * usernames are found, and only when a FishEye license is present; otherwise it returns without
 * changes. All users are added first and group memberships second, and each group is created on
 * first use. The current Hibernate session is closed on every exit path.
 */
package com.atlassian.fecru.user;

import com.atlassian.fisheye.util.DevMode;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
final class CreateDefaultUsersTask
{
    private final UserManager userManager;

    @Autowired
    CreateDefaultUsersTask(UserManager userManager)
    {
        this.userManager = userManager;
    }

    @PostConstruct
    private void createUsers() throws Exception
    {
        // The finally block closes the session on every exit, including the early returns below
        // and any exception from the inserts, so the session used by this startup call does not
        // outlive it.
        try
        {
            // Only in dev mode are we allowed to do this, and even then only in the empty database case
            if (!DevMode.isDevMode() || !noUsersInDb())
            {
                return;
            }

            // If we don't have a license yet, don't go creating users.
            if (noLicense())
            {
                Logs.CONSOLE.info("[dev] Can not create default users as no license is present...");
                return;
            }

            Logs.CONSOLE.info("[dev] Creating default users ...");

            // The fourth argument sets Crucible access only; FishEye access is enabled for every
            // user. The set includes three usernames that differ only in letter case and two
            // display names that contain HTML markup.
            addUser("aturner", "Alice Turner", "aturner@dev.example", false);
            addUser("bob", "Bob Jensen", "bob@dev.example", true);
            addUser("carl", "Carl Hughes", "carl@dev.example", false);
            addUser("dave", "Dave Norris", "dave@dev.example", true);
            addUser("erin", "Erin Walsh", "erin@dev.example", true);
            addUser("frank", "Frank Ortega", "frank@dev.example", true);
            addUser("gkowal", "Greta Kowal", "gkowal@dev.example", false);
            addUser("joe", "joe lowercase", "joe.lowercase@dev.example", false);
            addUser("JOE", "Joe uppercase", "JOE.uppercase@dev.example", true);
            addUser("Joe", "Joe camelcase", "Joe.camelcase@dev.example", true);
            addUser("xss", "a <font color=\"red\">red</font> person", "xss@dev.example", true);
            addUser("xss2", "\"<!--<img src=\"--><img src=x onerror=AJS.$('body').addClass('xss-detected')//\">", "xss2@dev.example", true);
            addUser("hbrandt", "Hana Brandt", "hbrandt@dev.example", false);

            // Each call creates its group if it does not exist yet. The first team-1 membership
            // creates team-1, and the next two calls only add members. The users must already
            // exist, which is why these calls come after all addUser calls.
            addtoGroup("team-1", "aturner");
            addtoGroup("team-1", "bob");
            addtoGroup("team-1", "carl");

            addtoGroup("team-2", "aturner");
            addtoGroup("team-2", "dave");
            addtoGroup("team-2", "erin");

            addtoGroup("team-3", "dave");
            addtoGroup("team-3", "bob");

            Logs.CONSOLE.info("[dev] Done");
        }
        finally
        {
            HibernateUtil.closeSession();
        }
    }

    private boolean noLicense()
    {
        LicenseInfo license = AppConfig.getsConfig().getLicense();
        return license == null || license.getFisheyeLicense() == null;
    }

    /**
     * Only active usernames are counted, so a database that holds nothing but deactivated users
     * still counts as empty and gets seeded.
     */
    private boolean noUsersInDb()
    {
        return userManager.getAllActiveUsernames().isEmpty();
    }

    /**
     * Because FishEye access is always enabled here, every created user is active even when
     * crucibleEnabled is false.
     */
    private void addUser(final String username, final String displayName, final String email, final boolean crucibleEnabled) throws Exception
    {
        final User user = new User(username);
        user.setPasswordHash(username);
        user.setDisplayName(displayName);
        user.setEmail(email);
        user.setFisheyeEnabled(true);
        user.setCrucibleEnabled(crucibleEnabled);
        userManager.addUser(user, username);
    }

    private void addtoGroup(final String group, final String username) throws DbException
    {
        if (!userManager.builtInGroupExists(group))
        {
            userManager.addBuiltInGroup(group);
        }

        userManager.addUserToBuiltInGroup(group, username);
    }
}
