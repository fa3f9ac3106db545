package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.crucible.hibernate.upgrade.user.LegacyUserProfile;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.FEUser;

/**
 * Checks a user read from data0.bin before it is migrated to SQL.
 */
public class UserValidatorUtils {
    private UserValidatorUtils() {
    }

    /**
     * A user can be migrated only when it has a name and both its record and its profile were
     * read. Anything else is logged and the user skipped.
     */
    public static boolean validate(FEUser user, LegacyUserProfile userProfile, String username) {
        if (username == null || username.trim().length() == 0) {
            Logs.APP_LOG.warn("Skipping migration of a user with an empty username");
            return false;
        }
        if (user == null || userProfile == null) {
            Logs.APP_LOG.warn("Skipping migration of user '" + username + "': no user record or profile found");
            return false;
        }
        return true;
    }
}
