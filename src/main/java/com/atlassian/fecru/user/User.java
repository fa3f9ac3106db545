package com.atlassian.fecru.user;

import com.evbevex.crucible.model.ModelUtils;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.ConfigUtil;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.util.MD5;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a user defined on the system.
 */
public class User implements Comparable<User>, Cloneable, Serializable {

    private Integer id;

    /**
     * Unique name of the user.
     */
    private String username;

    /**
     * Optional pointer to a UserProfile, which always contains a pointer to User.
     */
    private UserProfile userProfile;

    /**
     * Email of the user.
     */
    private String email;

    /**
     * Full name of the user.
     */
    private String displayName;

    /**
     * Hash of the user's password
     */
    private String passwordHash;

    /**
     * Each constant pairs a numeric key, which fromKey maps back, with a display name used by
     * toString and fromDisplayNameIgnoreCase. Keys run 1 to 6 and must stay unique, or fromKey
     * returns whichever constant is declared first.
     */
    public static enum  AuthType {
        BUILTIN(1, "built-in"),
        LDAP(2, "LDAP"),
        HOST(3, "host"),
        CUSTOM(4, "custom"),
        AJP(5, "ajp"),
        CROWD(6, "crowd");

        private final int key;
        private final String displayName;

        AuthType(int key, String displayName) {
            this.key = key;
            this.displayName = displayName;
        }

        public int getKey() {
            return key;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String toString() {
            return getDisplayName();
        }

        public static AuthType fromKey(int key) {

            for (AuthType type : values()) {
                if (type.getKey() == key) return type;
            }

            // Any key outside the declared set is rejected instead of mapping to a default.
            throw new IllegalArgumentException(key + "is an invalid key for AuthType");
        }

        /**
         * The match ignores case, so "ldap", "LDAP" and "Ldap" all give LDAP. A null argument
         * matches nothing and ends in the exception.
         */
        public static AuthType fromDisplayNameIgnoreCase(String displayName) {
            for (AuthType authType : values()) {
                if (authType.getDisplayName().equalsIgnoreCase(displayName)) {
                    return authType;
                }
            }

            throw new IllegalArgumentException(String.format(
                    "Type: %s not supported. Should be one of: %s",
                    displayName,
                    typesCsv()));
        }

        /**
         * Builds the list of accepted names for the error message, e.g. "[built-in, LDAP, host,
         * custom, ajp, crowd]".
         */
        private static String typesCsv() {
            final Iterable<String> displayNames = Iterables.transform(Arrays.asList(values()), new Function<AuthType, String>() {
                @Override
                public String apply(AuthType authType) {
                    return authType.getDisplayName();
                } });

            return Iterables.toString(displayNames);
        }
    }

    /**
     * True if the user has access to FishEye
     */
    private boolean fisheyeEnabled = false;

    /**
     * True if the user has access to Crucible
     */
    private boolean crucibleEnabled = false;

    /**
     * The salt random value which will be used for password reset process.
     */
    private String passwordResetSRnd;

    /**
     * The time stamp, when this user has tried to reset their password last time.
     */
    private long passwordResetTimeStamp;

    /**
     * Number of failed login attempts.
     */
    private long failedLoginAttempts;

    /**
     * The type of authentication.
     */
    private AuthType authType = AuthType.BUILTIN;

    /**
     * A user's timezone.
     */
    private String timezone = null;

    /**
     * Leaves username null; equals, hashCode, compareTo and toString-based lookups need it set
     * before use.
     */
    @Deprecated
    public User() {
    }

    /**
     * Creates a new user with the given attributes and everything else preset to defaults.
     * @param username username, must be non-null & non-empty
     */
    public User(String username) {
        setUsername(username);
    }

    /**
     * Creates a new user with the given attributes and everything else preset to defaults.
     * @param username must be not null & not empty
     * @param id  database id
     */
    public User(Integer id, String username) {
        this(username);
        setId(id);
    }

    /**
     * Creates a copy of the given user with the given id.
     * If you want to create a user from scratch, use one of the other constructors.
     * @param id ID to use for the new object
     * @param user original object
     */
    public User(Integer id, User user) {
        // Delegating to the username constructor applies the same non-empty check to the copy.
        this(user.getUsername());
        setId(id);
        this.setDisplayName(user.getDisplayName());
        this.setEmail(user.getEmail());
        this.setFisheyeEnabled(user.isFisheyeEnabled());
        this.setCrucibleEnabled((user.isCrucibleEnabled()));
        this.setPasswordHash(user.getPasswordHash());
        this.setAuthType(user.getAuthType());
        this.setPasswordResetSRnd(user.getPasswordResetSRnd());
        this.setPasswordResetTimeStamp(user.getPasswordResetTimeStamp());
        this.setFailedLoginAttempts(user.getFailedLoginAttempts());
        this.setTimezone(user.getTimezone());
        // The profile is shared, not copied; setUserProfile hands it this copy via setUser, so the
        // original and its profile no longer point at each other.
        this.setUserProfile(user.getUserProfile());
    }

    /**
     * Unique identifier for the user.
     * @return unique username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Unique identifier for the user.
     * @param username unique username
     */
    private void setUsername(String username) {
        // Every path that sets the name goes through here, so username is non-empty for all
        // instances except those made by the no-arg constructor.
        ModelUtils.ensureNotNullOrEmpty("User names", username);
        this.username = username;
    }

    public User rename(String username) {
        try {
            // Shallow copy: the id is kept, so persisting the result updates the same row. The
            // profile is shared, and its user link still refers to the original instance.
            User user = (User) super.clone();
            user.setUsername(username);
            return user;
        } catch (CloneNotSupportedException cnse) {
            // Unreachable because User implements Cloneable.
            return null;  // will never happen
        }
    }

    /**
     * Unique database identifier for the user.
     * @return unique ID, or null if not set yet (e.g. will be set by the DB)
     */
    public Integer getId() {
        return id;
    }

    /**
     * Alias for getId().
     */
    public Integer getKey() {
        return id;
    }


    private void setId(Integer id) {
        this.id = id;
    }

    /**
     * Full name of the user, falling back to the username when blank
     * @return full name
     */
    public String getDisplayName() {
        // Blank includes whitespace-only names. While username is set this never returns null,
        // which DISPLAYNAME_COMPARATOR relies on.
        return StringUtils.isBlank(displayName) ? username : displayName;
    }

    /**
     * E-mail address of the user.
     * @return e-mail address
     */
    public String getEmail() {
        return email;
    }


    /**
     * Return a boolean indicating if the user active (has FishEye or Crucible rights).
     *
     * @return true if the user is fisheye or crucible enabled.
     */
    public boolean isActive() {
        return isFisheyeEnabled() || isCrucibleEnabled();
    }

    /**
     * Hashed email address for gravatar lookups
     *
     * @return a hash of an email address
     */
    public String getGravatarHash() {

        // Lower-casing uses Locale.US so the hash does not change with the server locale. The
        // username fallback is trimmed but keeps its case.
        String email = getEmail() != null
                ? getEmail().toLowerCase(Locale.US).trim()
                : getUsername().trim();

        return MD5.hash(email);
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public AuthType getAuthType() {
        return authType;
    }

    /**
     * Return true if the user is enabled on FishEye, as set by the admin
     *
     * @return whether the user is enabled
     */
    public boolean isFisheyeEnabled() {
        return fisheyeEnabled;
    }

    /**
     * Return true if the user is enabled on Crucible, as set by the admin
     *
     * @return whether the user is enabled
     */
    public boolean isCrucibleEnabled() {
        return crucibleEnabled;
    }


    /**
     * Return the unique salt random value used for the password reset process
     *
     * @return the unique salt random value used in the password reset process
     */
    public String getPasswordResetSRnd() {
        return passwordResetSRnd;
    }

    /**
     * Return the time of the last reset password process
     *
     * @return the time of the last reset password process
     */
    public long getPasswordResetTimeStamp() {
        return passwordResetTimeStamp;
    }

    public long getFailedLoginAttempts() {
        return failedLoginAttempts;
    }

    /**
     * This method checks if max login attempts have been exceeded.
     * We check both the security config - if login attempts are meant to be
     * checked at all - and if the number of failed login attempts has exceeded the max allowed.
     */
    public boolean hasExceededMaxFailedLoginAttempts() {
        final SecurityType security = AppConfig.getsConfig().getConfig().getSecurity();
        // Counts only when the login captcha is enabled. The comparison is strict: with a maximum
        // of 3, the fourth failure is the first that returns true.
        return security.getEnableLoginCaptcha() && failedLoginAttempts > security.getMaxLoginFailures().longValue();
    }

    /**
     * Set the user's email address.
     *
     * @param email the email address
     */
    public void setEmail(String email) {
        this.email = email == null ? null : email.trim();
    }

    /**
     * Set the user's full name
     *
     * @param displayName the full name
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Sets the password hash
     * @param passwordHash a hashed password
     */
    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    /**
     * Set the authentication type for this user
     *
     * @param authType see {@link User.AuthType} for what is available
     */
    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    /**
     * Set whether Crucible is enabled for this user.
     *
     * @param crucibleEnabled whether Crucible is enabled for this user
     */
    public void setCrucibleEnabled(boolean crucibleEnabled) {
        this.crucibleEnabled = crucibleEnabled;
    }

    /**
     * Set whether FishEye is enabled for this user.
     *
     * @param fisheyeEnabled whether FishEye is enabled for this user
     */
    public void setFisheyeEnabled(boolean fisheyeEnabled) {
        this.fisheyeEnabled = fisheyeEnabled;
    }

    /**
     * Set the password reset salt random value.
     *
     * @param passwordResetSRnd the password reset salt random value
     */
    public void setPasswordResetSRnd(String passwordResetSRnd) {
        this.passwordResetSRnd = passwordResetSRnd;
    }

    /**
     * Set the time stamp of the current process to reset a user's password.
     *
     * @param passwordResetTimeStamp the time stamp of the current reset password process
     */
    public void setPasswordResetTimeStamp(long passwordResetTimeStamp) {
        this.passwordResetTimeStamp = passwordResetTimeStamp;
    }

    public void setFailedLoginAttempts(long failedLoginAttempts) {
        this.failedLoginAttempts = failedLoginAttempts;
    }

    public long incrementAndGetFailedLoginAttempts() {
        // Pre-increment returns the new value, e.g. 2 becomes 3 and 3 is returned.
        return ++this.failedLoginAttempts;
    }

    /**
     * Get the timezone that is defined for the user
     *
     * @return user's timezone, or null if none is set
     */
    public String getTimezone() {
        return timezone;
    }

    /**
     * Set the timezone that is defined for the user; an empty string clears it
     *
     * @param timezone users configured timezone
     */
    public void setTimezone(String timezone) {
        // Maps "" to null so getEffectiveTimezone falls back to the default; whitespace-only
        // values are kept as given.
        this.timezone = "".equals(timezone) ? null : timezone;
    }

    @Deprecated
    /**
     * This method returns the timezone with a fallback on the application default
     */
    public String getEffectiveTimezone() {
        return getTimezone() == null ? ConfigUtil.getDefaultTimezone() : getTimezone();
    }

    @Deprecated
    public User getUser() {
        return this;
    }

    /**
     * Return the user profile.
     * This entity is optional, i.e. may be null.
     *
     * @return user profile
     */
    public UserProfile getUserProfile() {
        return userProfile;
    }

    /**
     * Set the user profile.
     * This entity is optional, i.e. can be null.
     *
     * @param up user profile
     */
    public void setUserProfile(UserProfile up) {
        // The back link is set before the field so both sides agree. Passing null leaves the old
        // profile's link untouched.
        if (up != null) {
            up.setUser(this);
        }
        userProfile = up;
    }

    @Override
    public String toString() {
        // Shows "null: name" for a user not yet given an id.
        return getId() + ": " + getUsername();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null || !(obj instanceof User))
            return false;

        // users are compared by their usernames
        User other = (User) obj;
        // Usernames are compared case-sensitively, so "Bob" and "bob" are different users.
        return getUsername().equals(other.getUsername());
    }

    @Override
    public int hashCode() {
        return getUsername().hashCode();
    }

    //Implementing Comparable

    /**
     * Returns the same result as comparing their usernames.
     */
    public int compareTo(User other) {
        // Consistent with equals, since both use only the username.
        return USERNAME_COMPARATOR.compare(this, other);
    }

    /**
     * Compares users by username
     */
    private static final Comparator<User> USERNAME_COMPARATOR = new Comparator<User>() {

        public int compare(User user1, User user2) {
            return user1.getUsername().compareTo(user2.getUsername());
        }
    };

    /**
     * Compares users by display name
     */
    public static final Comparator<User> DISPLAYNAME_COMPARATOR = new Comparator<User>() {

        public int compare(User c1, User c2) {
            // Order ignores case and uses the username for users without a display name.
            return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());
        }
    };

    public static final Function<User, String> TO_USERNAME = new Function<User, String>() {
        @Override
        public String apply(@Nullable User user) {
            // Null-tolerant, so it can be applied to lists holding nulls.
            return user == null ? null : user.getUsername();
        }
    };
}
