package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.ConfigDocument;

import java.util.Locale;

public final class UserUtils {

    /**
     * Sanitizes the username of the supplied user.
     * @param user The user whose username should be sanitized.
     * @return the result of renaming the user to the sanitized username.
     */
    public static User sanitize(User user) {
        // Only the username changes: it is trimmed and maybe lowercased, as in sanitize(String).
        return user.rename(sanitize(user.getUsername()));
    }

    /**
     * Sanitizes the supplied username.
     * @param username The username to be sanitized
     * @return the sanitized form of the username
     */
    public static String sanitize(String username) {
        if (username == null) {
            return null;
        }

        // Trim comes before lowercasing. With lowercasing forced, "  Bob " becomes "bob";
        // otherwise it becomes "Bob".
        username = username.trim();
        
        // Locale.US keeps the result independent of the server's default locale.
        return forceLowercase() ? username.toLowerCase(Locale.US) : username;
    }

    /**
     * Determines from the application configuration whether usernames should be forced to lowercase.
     * @return true if usernames should be forced to lowercase, false otherwise.
     */
    private static boolean forceLowercase() {
        // The configuration is read on every call, so a config change takes effect without a
        // restart.
        ConfigDocument.Config config = AppConfig.getsConfig().getConfig();

        // Defaults to false unless both the security and usernames elements are present and the
        // flag is true.
        return config.isSetSecurity() && config.getSecurity().isSetUsernames() && config.getSecurity().getUsernames().getForceLowercase();
    }
}
