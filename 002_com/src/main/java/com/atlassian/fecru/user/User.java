/*
 * Holds one application user: identity, contact details, FishEye and Crucible access flags,
 * authentication type, password-reset and failed-login state, timezone and an optional profile.
 * Equality, hashing and natural ordering all use the username alone and compare it
 * case-sensitively. A user is active when either access flag is set, and the login-lockout check
 * reads that state together with the global security configuration. The profile link is kept
 * two-way, because setting a profile points it back at this user.
 */
package com.atlassian.fecru.user;

import com.evbevex.crucible.model.ModelUtils;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.ConfigUtil;
import com.evbevex.fisheye.util.MD5;

import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a User in the application. When retrieving the display name,
 * the username is returned if the display name is blank.
 *
 */
public class User implements Comparable<User>, Cloneable
{

    /**
     * This stays null until it is assigned. The username-only constructors leave it unset, so
     * toString prints "null: name" for such users.
     */
    private Integer id;

    private String username;

    private UserProfile userProfile;
    
    private String email;

    private String displayName;

    private String passwordHash;

    public String getUsername()
    {
        return username;
    }

    private void setUsername(final String username)
    {
        // The name is validated before it is assigned. Every constructor except the deprecated
        // no-arg one goes through here, and so does rename.
        ModelUtils.ensureNotNullOrEmpty("User names", username);
        this.username = username;
    }

    /**
     * Returns a field-by-field copy made by Object.clone with only the username replaced. The id,
     * flags, password state and profile reference are shared with the original, and the original
     * is left unchanged. User implements Cloneable, so the catch branch is not expected to run.
     */
    public User rename(final String username)
    {
        try
        {
            User u = (User) super.clone();
            u.setUsername(username);
            return u;
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    public Integer getId()
    {
        return id;
    }

    private void setId(final Integer id)
    {
        this.id = id;
    }

    public String getDisplayName()
    {
        // A blank name such as "" or "  " falls back to the username.
        return StringUtils.isBlank(displayName) ? username : displayName;
    }

    /**
     * @return the email address. May be null
     */
    public String getEmail()
    {
        return email;
    }
    
    public boolean isActive() {
    	return isFisheyeEnabled() || isCrucibleEnabled();
    }

    /**
     * @return the MD5 hash of the users email address, if set, otherwise uses username to calculate hash.
     */
    public String getGravatarHash()
    {
        // The email is lower-cased with Locale.US and trimmed. Without an email, the username is
        // trimmed but keeps its case, so users "joe" and "JOE" with no email get different hashes.
        String email = getEmail() != null ? getEmail().toLowerCase(Locale.US).trim() : getUsername().trim();
        return MD5.hash(email);
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public static enum AuthType {
        BUILTIN(1, "built-in"), LDAP(2, "LDAP"), HOST(3, "host"), CUSTOM(4, "custom"), AJP(5, "ajp"), CROWD(6, "crowd");

        private final int key;
        private final String displayName;

        private AuthType(int key, String displayName)
        {
            this.key = key;
            this.displayName = displayName;
        }

        public int getKey()
        {
            return key;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public String toString()
        {
            return getDisplayName();
        }

        public static AuthType fromKey(int key)
        {
            // Scans all six constants in turn. For example, fromKey(2) returns LDAP, and any key
            // outside 1 to 6 throws IllegalArgumentException.
            final AuthType[] auths = AuthType.values();
            for (AuthType auth : auths)
            {
                if (auth.getKey() == key)
                    return auth;
            }
            throw new IllegalArgumentException(key + "is an invalid key for AuthType");
        }
    }
    private boolean fisheyeEnabled = false;
    private boolean crucibleEnabled = false;

    /*
     * the scrambling random
     */
    private String passwordResetSRnd;

    /**
     * the time stamp
     */
    private long passwordResetTimeStamp;

    private long failedLoginAttempts;
    
    public AuthType getAuthType() {
        return authType;
    }

    private AuthType authType = AuthType.BUILTIN;

    public boolean isFisheyeEnabled() {
        return fisheyeEnabled;
    }

    public boolean isCrucibleEnabled() {
        return crucibleEnabled;
    }
    
    public String getPasswordResetSRnd() {
    	return passwordResetSRnd;
    }

    public long getPasswordResetTimeStamp() {
    	return passwordResetTimeStamp;
    }

    public long getFailedLoginAttempts() {
    	return failedLoginAttempts;
    }
    
    /**
     * Inactive users are always treated as over the limit. For active users the limit applies only
     * while login captcha is enabled, and the count must strictly exceed it: with a maximum of 3,
     * three failures give false and the fourth gives true. With captcha disabled, the method
     * returns false whatever the count.
     */
    public boolean hasExceededMaxFailedLoginAttempts() {
        if (!isActive()) {
            return true;
        }
        
        if (AppConfig.getsConfig().getConfig().getSecurity().getEnableLoginCaptcha()) {
            return failedLoginAttempts > AppConfig.getsConfig().getConfig().getSecurity().getMaxLoginFailures().longValue();
        }

        return false;
    }

	public void setEmail(final String email) {
        // Surrounding whitespace is removed; null stays null.
        this.email = email == null ? null : email.trim();
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public void setPasswordHash(final String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public void setAuthType(final AuthType authType) {
        this.authType = authType;
    }

    public void setCrucibleEnabled(final boolean crucibleEnabled) {
        this.crucibleEnabled = crucibleEnabled;
    }
    
    public void setFisheyeEnabled(final boolean fisheyeEnabled) {
        this.fisheyeEnabled = fisheyeEnabled;
    }
    
    public void setPasswordResetSRnd(String passwordResetSRnd) {
    	this.passwordResetSRnd = passwordResetSRnd;
    }
    
    public void setPasswordResetTimeStamp(long passwordResetTimeStamp) {
		this.passwordResetTimeStamp = passwordResetTimeStamp;
    }

    public void setFailedLoginAttempts(long failedLoginAttempts) {
		this.failedLoginAttempts = failedLoginAttempts;
    }

    public long incrementAndGetFailedLoginAttempts() {
		// Adds one and returns the new value, so the first failure on a fresh user returns 1.
		this.failedLoginAttempts += 1;
		return this.failedLoginAttempts;
    }

    private String timezone = null;

    public String getTimezone()
    {
        return timezone;
    }

    public void setTimezone(final String timezone)
    {
        // An empty string is stored as null so that getEffectiveTimezone falls back to the
        // configured default. Whitespace-only values are kept as given.
        this.timezone = "".equals(timezone) ? null : timezone;
    }

    public String getEffectiveTimezone()
    {
        return getTimezone() == null ? ConfigUtil.getDefaultTimezone() : getTimezone();
    }

    @Deprecated
    public User()
    {
    }
    
    public User(final String username)
    {
        setUsername(username);
    }

    public User(final Integer id, final String username)
    {
        this(username);
        setId(id);
    }

    /**
     * Copies through the getters, so a blank display name is stored as the username, and setEmail
     * and setTimezone normalise their values again. setUserProfile points the shared profile at
     * the new copy, so the source user's profile no longer points back at the source user.
     */
    public User(final Integer id, final User user)
    {
        this(user.getUsername());
        setId(id);
        setDisplayName(user.getDisplayName());
        setEmail(user.getEmail());
        setFisheyeEnabled(user.isFisheyeEnabled());
        setCrucibleEnabled(user.isCrucibleEnabled());
        setPasswordHash(user.getPasswordHash());
        setAuthType(user.getAuthType());
        setPasswordResetSRnd(user.getPasswordResetSRnd());
        setPasswordResetTimeStamp(user.getPasswordResetTimeStamp());
        setFailedLoginAttempts(user.getFailedLoginAttempts());
        setTimezone(user.getTimezone());
        setUserProfile(user.getUserProfile());
    }

    @Deprecated
    public User getUser()
    {
        return this;
    }

    public UserProfile getUserProfile()
    {
        return userProfile;
    }

    public void setUserProfile(final UserProfile userProfile)
    {
        // Points the profile back at this user before storing it, which keeps the link two-way.
        // Passing null clears the field and leaves the old profile untouched.
        if (userProfile != null)
            userProfile.setUser(this);
        this.userProfile = userProfile;
    }

    //
    // java core
    //

    public String toString()
    {
        return getId() + ": " + getUsername();
    }

    /**
     * Compares usernames case-sensitively, so "joe" and "JOE" are different users. All other
     * fields, including id, are ignored, which keeps this consistent with hashCode.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null || !(obj instanceof User))
            return false;

        User lhs = this;
        User rhs = (User) obj;

        // just use username to determine equality
        return lhs.getUsername().equals(rhs.getUsername());
    }

    public int hashCode()
    {
        return this.getUsername().hashCode();
    }

    //
    // implements Comparable
    //

    // compares by username
    public int compareTo(final User otherObj)
    {
        // Uses String.compareTo, so the order follows UTF-16 code units and upper case sorts
        // first: "JOE" < "Joe" < "joe".
        return USERNAME_COMPARATOR.compare(this, otherObj);
    }

    private static final Comparator<User> USERNAME_COMPARATOR = new Comparator<User>()
    {
        public int compare(User user1, User user2)
        {
            return user1.getUsername().compareTo(user2.getUsername());
        }
    };

    //
    // Comparators
    //

    public static class DisplayNameComparator implements Comparator<User>
    {
        public int compare(final User c1, final User c2)
        {
            // Orders by getDisplayName ignoring case, so users without a display name sort by
            // their username.
            return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());
        }
    }
}
