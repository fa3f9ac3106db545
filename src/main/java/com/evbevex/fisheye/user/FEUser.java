/*
 * Holds one user's stored record as a mutable serializable bean: the username is fixed when the
 * object is made, and every other field starts at its Java default and is filled in through the
 * setters. The auth type is the only field with a preset value. The failed-login count only has an
 * effect through hasExceededMaxFailedLoginAttempts, which also reads the application-wide security
 * config, so that config must be loaded before the check is called.
 */
package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.SecurityType;

import java.io.Serializable;

/**
 * A user as stored in the legacy embedded database, before users moved to the SQL database. Read
 * when migrating users.
 */
public class FEUser implements Serializable {
    private final String username;
    private String displayName;
    private String email;
    private String passwordHash;
    /**
     * Stays BUILTIN until setAuthType is called; the setter stores whatever it is given, null
     * included.
     */
    private User.AuthType authType = User.AuthType.BUILTIN;
    private boolean crucibleEnabled;
    private String passwordResetSRnd;
    private long passwordResetTimeStamp;
    /**
     * The setter neither checks nor caps this count; it is only read by
     * hasExceededMaxFailedLoginAttempts.
     */
    private long failedLoginAttempts;

    public FEUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public User.AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(User.AuthType authType) {
        this.authType = authType;
    }

    public boolean isCrucibleEnabled() {
        return crucibleEnabled;
    }

    public void setCrucibleEnabled(boolean crucibleEnabled) {
        this.crucibleEnabled = crucibleEnabled;
    }

    public String getPasswordResetSRnd() {
        return passwordResetSRnd;
    }

    public void setPasswordResetSRnd(String passwordResetSRnd) {
        this.passwordResetSRnd = passwordResetSRnd;
    }

    public long getPasswordResetTimeStamp() {
        return passwordResetTimeStamp;
    }

    public void setPasswordResetTimeStamp(long passwordResetTimeStamp) {
        this.passwordResetTimeStamp = passwordResetTimeStamp;
    }

    public long getFailedLoginAttempts() {
        return failedLoginAttempts;
    }

    public void setFailedLoginAttempts(long failedLoginAttempts) {
        this.failedLoginAttempts = failedLoginAttempts;
    }

    /**
     * Same rule as {@link User#hasExceededMaxFailedLoginAttempts()}: counts only while the login
     * captcha is enabled.
     */
    public boolean hasExceededMaxFailedLoginAttempts() {
        // The security section is looked up on every call, so a changed limit or captcha setting
        // takes effect without touching the stored user.
        final SecurityType security = AppConfig.getsConfig().getConfig().getSecurity();
        // The comparison is strict: with a limit of 3, a count of 3 has not exceeded it and 4 has.
        // With the captcha disabled the result is false whatever the count.
        return security.getEnableLoginCaptcha() && failedLoginAttempts > security.getMaxLoginFailures().longValue();
    }

    public String toString() {
        return "FEUser:" + username;
    }
}
