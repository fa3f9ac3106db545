/*
 * Seeds a development database with sample users, groups and admin entries once the Spring bean
 * has been built. The post-construct method runs only in dev mode and only when the active user
 * count is zero. It stops early when no license is present. Otherwise it adds users, puts them
 * into groups that it creates on demand, and grants admin rights through the application config.
 * It closes the Hibernate session in every case.
 */
package com.atlassian.fecru.user;

import com.atlassian.fecru.license.LicenseManager;
import com.atlassian.fisheye.util.DevMode;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.AdminUserConfig;
import com.evbevex.fisheye.user.UserManager;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Quick and dirty way to create some default users
 */
@Component
final class CreateDefaultUsersTask {

    private final UserManager userManager;
    private final LicenseManager licenseManager;

    @Autowired
    CreateDefaultUsersTask(UserManager userManager, LicenseManager licenseManager) {
        this.userManager = userManager;
        this.licenseManager = licenseManager;
    }

    /**
     * Runs once after construction; the finally block closes the Hibernate session even after an
     * early return or when a user, group or config call throws.
     */
    @PostConstruct
    private void createUsers() throws Exception {
        try {
            // The && short-circuits, so the user count is queried only in dev mode; the license
            // check comes after it, so the license message is logged only when the database holds
            // no active users.
            if (DevMode.isDevMode() && noUsersInDb()) {
                if (noLicense()) {
                    Logs.APP_LOG.info("[dev] Can not create default users as no license is present...");
                    return;
                }
                Logs.APP_LOG.info("[dev] Creating default users ...");
                // Each call is skipped when an active user with that name already exists, so a
                // partial earlier run does not cause duplicates. The last argument sets the
                // Crucible flag, and the Fisheye flag is always on. Three of the usernames below
                // differ only in letter case, and two display names carry HTML markup.
                addUser("admin", "System Administrator", "admin@devteam.example", true);
                addUser("amorgan", "Alice Morgan", "amorgan@devteam.example", false);
                addUser("bob", "Bob Turner", "bob@devteam.example", true);
                addUser("carl", "Carl Jensen", "carl@devteam.example", false);
                addUser("dave", "Dave Ortiz", "dave@devteam.example", true);
                addUser("erin", "Erin Walsh", "erin@devteam.example", true);
                addUser("frank", "Frank Hill", "frank@devteam.example", true);
                addUser("gkowal", "Greta Kowal", "gkowal@devteam.example", false);
                addUser("joe", "joe lowercase", "joe.lowercase@devteam.example", false);
                addUser("JOE", "Joe uppercase", "JOE.uppercase@devteam.example", true);
                addUser("Joe", "Joe camelcase", "Joe.camelcase@devteam.example", true);
                addUser("henry", "Henry Stone", "hstone@devteam.example", true);
                addUser("ivan", "Ivan Price", "iprice@devteam.example", true);
                addUser("jack", "Jack Reed", "jreed@devteam.example", true);
                addUser("kate", "Kate Lane", "klane@devteam.example", true);
                addUser("liam", "Liam Fox", "lfox@devteam.example", true);
                addUser("xss", "a <font color=\"red\">red</font> person", "xss@devteam.example", true);
                addUser("xss2", "\"<!--<img src=\"--><img src=x onerror=AJS.$('body').addClass('xss-detected')//\">", "xss2@devteam.example", true);
                addUser("mnorth", "Mia North", "mnorth@devteam.example", false);
                addUser("nwest", "Nina West", "nwest@devteam.example", false);
                addUser("abraham", "Abraham Son of Terah", "abraham@devteam.example", true);
                addUser("judas", "Judas Iscariot", "judas@devteam.example", true);

                // Users must exist before this step. Each group is created with its first member,
                // and several users belong to two teams; for example, the first member of team-1
                // also appears in team-2.
                addtoGroup("team-1", "amorgan");
                addtoGroup("team-1", "bob");
                addtoGroup("team-1", "carl");
                addtoGroup("team-2", "amorgan");
                addtoGroup("team-2", "dave");
                addtoGroup("team-2", "erin");
                addtoGroup("team-3", "dave");
                addtoGroup("team-3", "bob");
                addtoGroup("team-3", "henry");
                addtoGroup("team-4", "ivan");
                addtoGroup("team-4", "kate");
                addtoGroup("team-4", "liam");
                addtoGroup("team-blue", "abraham");
                addtoGroup("team-blue", "judas");

                // Admin rights are kept in the application config rather than in a group, and each
                // call saves that config.
                addUserToAdmins("admin");
                addUserToAdmins("nwest");
                Logs.APP_LOG.info("[dev] Done");
            }
        } finally {
            HibernateUtil.closeSession();
        }
    }

    private boolean noLicense() {
        final LicenseInfo license = AppConfig.getsConfig().getLicense();
        return license == null || license.getFisheyeLicense() == null;
    }

    private boolean noUsersInDb() {
        // Reads the active count through the license manager, so a database that holds only
        // inactive users still counts as empty.
        return licenseManager.getActiveUsersCount() == 0;
    }

    /**
     * The username serves both as the stored password hash value and as the second argument to
     * addUser.
     */
    private void addUser(String username, String displayName, String email, boolean crucibleEnabled) throws Exception {
        User existingUser = userManager.getActiveUser(username);
        if (existingUser != null) {
            return;
        }

        User user = new User(username);
        user.setPasswordHash(username);
        user.setDisplayName(displayName);
        user.setEmail(email);
        user.setFisheyeEnabled(true);
        user.setCrucibleEnabled(crucibleEnabled);
        userManager.addUser(user, username);
    }

    /**
     * Checks for the group first so that a group shared by several calls is created once; the
     * membership is then added by group name and username.
     */
    private void addtoGroup(String group, String username) throws DbException {
        if (!userManager.builtInGroupExists(group))
            userManager.addBuiltInGroup(group);
        userManager.addUserToBuiltInGroup(group, username);
    }

    /**
     * Saves the whole config after each addition, so an IOException can come from either admin
     * call and ends the setup with the exception propagating.
     */
    private static void addUserToAdmins(String username) throws IOException {
        AdminUserConfig aum = getAdminUserManager();
        aum.addUser(username);
        AppConfig.getsConfig().saveConfig();
    }

    private static AdminUserConfig getAdminUserManager() {
        return AppConfig.getsConfig().getAdminUserManager();
    }
}
