/*
 * Holds one user's legacy profile settings as plain mutable fields, with a username fixed at
 * construction. The field initializers act as defaults. FEUserEAV.loadProfile creates a profile
 * and passes each getter's current value as the fallback for a missing attribute, so these initial
 * values become the migrated values for users who never set them.
 */
package com.evbevex.crucible.hibernate.upgrade.user;

import com.atlassian.fecru.user.UserProfile;

/**
 * A user's profile as stored in data0.bin. Values never stored keep the profile defaults.
 */
@Deprecated
public class LegacyUserProfile {
    /**
     * The username has no setter, and the constructor stores whatever it is given, including null.
     */
    private final String username;
    /**
     * The string settings start null and stay null unless loadProfile finds a stored value.
     */
    private String timezone;
    /**
     * Changing any int or boolean initializer here changes the value migrated for every user who
     * lacks that stored attribute; for example, a user with no stored context gets 3.
     */
    private int tabwidth = 4;
    private String cookiePrefs;
    private int watchMode = UserProfile.WATCH_MODE_INSTANT;
    private int emailFormat = UserProfile.EMAIL_FORMAT_HTML;
    private int changesetsPerPage = 30;
    private int maxFilesPerChangeset = 50;
    private int ideConnectorPort = 51235;
    private boolean enableIde = false;
    private int context = 3;
    private String uploadType;
    private String uploadMethod;
    private String uploadCharset;
    private boolean autoMarkFilesRead = true;

    public LegacyUserProfile(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public int getTabwidth() {
        return tabwidth;
    }

    /**
     * Setters store what they are given without range checks, so a tab width of 0 or a negative
     * port is kept as is.
     */
    public void setTabwidth(int tabwidth) {
        this.tabwidth = tabwidth;
    }

    public String getCookiePrefs() {
        return cookiePrefs;
    }

    public void setCookiePrefs(String cookiePrefs) {
        this.cookiePrefs = cookiePrefs;
    }

    public int getWatchMode() {
        return watchMode;
    }

    public void setWatchMode(int watchMode) {
        this.watchMode = watchMode;
    }

    public int getEmailFormat() {
        return emailFormat;
    }

    public void setEmailFormat(int emailFormat) {
        this.emailFormat = emailFormat;
    }

    public int getChangesetsPerPage() {
        return changesetsPerPage;
    }

    public void setChangesetsPerPage(int changesetsPerPage) {
        this.changesetsPerPage = changesetsPerPage;
    }

    public int getMaxFilesPerChangeset() {
        return maxFilesPerChangeset;
    }

    public void setMaxFilesPerChangeset(int maxFilesPerChangeset) {
        this.maxFilesPerChangeset = maxFilesPerChangeset;
    }

    public int getIdeConnectorPort() {
        return ideConnectorPort;
    }

    public void setIdeConnectorPort(int ideConnectorPort) {
        this.ideConnectorPort = ideConnectorPort;
    }

    public boolean isEnableIde() {
        return enableIde;
    }

    public void setEnableIde(boolean enableIde) {
        this.enableIde = enableIde;
    }

    public int getContext() {
        return context;
    }

    public void setContext(int context) {
        this.context = context;
    }

    public String getUploadType() {
        return uploadType;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }

    public String getUploadMethod() {
        return uploadMethod;
    }

    public void setUploadMethod(String uploadMethod) {
        this.uploadMethod = uploadMethod;
    }

    public String getUploadCharset() {
        return uploadCharset;
    }

    public void setUploadCharset(String uploadCharset) {
        this.uploadCharset = uploadCharset;
    }

    public boolean isAutoMarkFilesRead() {
        return autoMarkFilesRead;
    }

    public void setAutoMarkFilesRead(boolean autoMarkFilesRead) {
        this.autoMarkFilesRead = autoMarkFilesRead;
    }
}
