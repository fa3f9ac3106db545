/*
 * Holds one user's display, upload and notification settings as a Hibernate-mapped bean. The field
 * initialisers are the defaults every new profile starts with. The copy constructor carries over
 * every setting to another user but leaves the id unset. Setters store values as given, without
 * any range checks.
 */
package com.atlassian.fecru.user;

import java.io.Serializable;

/**
 * A user's display and notification preferences. Shares its id with its {@link User}; a user
 * without a stored profile uses the values of {@link UserProfileManager#DEFAULT_PROFILE}.
 * <br>
 * Notification settings are Integers so a form that leaves one unset stores null.
 */
public class UserProfile implements Serializable {
    /**
     * {@link #getEmailFormat()} value for HTML email; 0 is plain text.
     */
    public static final int EMAIL_FORMAT_HTML = 1;
    /**
     * {@link #getWatchMode()} value for watches checked as commits arrive; any other value sends a
     * nightly summary.
     */
    public static final int WATCH_MODE_INSTANT = 0;

    /**
     * Neither public constructor sets this, so new profiles and copies start with a null id.
     */
    private Integer id;
    /**
     * Null for the default profile, which getUsername turns into a null name.
     */
    private User user;

    /**
     * Starts at 4.
     */
    private int tabwidth = 4;
    private String cookiePrefs;
    /**
     * Defaults to instant. isNightlyWatchMode is true for any other value.
     */
    private int watchMode = WATCH_MODE_INSTANT;
    /**
     * Defaults to HTML. isHtmlEmailFormat is true only for exactly 1, so 0 or any other number
     * means plain text.
     */
    private int emailFormat = EMAIL_FORMAT_HTML;
    private int changesetsPerPage = 30;
    private int maxFilesPerChangeset = 50;
    private int ideConnectorPort = 51235;
    private boolean enableIde = false;
    /**
     * Starts at 3 lines.
     */
    private int context = 3;
    /**
     * These three upload settings start null and are only copied, never derived.
     */
    private String uploadType;
    private String uploadMethod;
    private String uploadCharset;
    private boolean autoMarkFilesRead = true;

    /**
     * Defaults to true.
     */
    private boolean dontSendMeMyNotifications = true;
    /**
     * These notification settings are Integers and may be null once a form leaves them unset. All
     * start at 1, except autoUncompleteEmailNotification, which starts at 2.
     */
    private Integer stateChangeEmailNotification = 1;
    private Integer commentEmailNotification = 1;
    private Integer replyEmailNotification = 1;
    private Integer generalEmailNotification = 1;
    private Integer completeEmailNotification = 1;
    private Integer autoUncompleteEmailNotification = 2;
    /**
     * Both start true.
     */
    private boolean uncompleteOnDefect = true;
    private boolean uncompleteOnRevisionAdded = true;

    /**
     * For Hibernate.
     */
    protected UserProfile() {
    }

    /**
     * A profile with the default values for the given user.
     */
    public UserProfile(User user) {
        // Every other field keeps its initialiser default.
        this.user = user;
    }

    /**
     * A copy of the given profile's values for the given user.
     */
    public UserProfile(User user, UserProfile other) {
        // Copies every setting field by field. Strings and Integers are immutable and setters
        // replace references, so later changes to either profile never show in the other. A null
        // other throws NullPointerException.
        this.user = user;
        this.tabwidth = other.tabwidth;
        this.cookiePrefs = other.cookiePrefs;
        this.watchMode = other.watchMode;
        this.emailFormat = other.emailFormat;
        this.changesetsPerPage = other.changesetsPerPage;
        this.maxFilesPerChangeset = other.maxFilesPerChangeset;
        this.ideConnectorPort = other.ideConnectorPort;
        this.enableIde = other.enableIde;
        this.context = other.context;
        this.uploadType = other.uploadType;
        this.uploadMethod = other.uploadMethod;
        this.uploadCharset = other.uploadCharset;
        this.autoMarkFilesRead = other.autoMarkFilesRead;
        this.dontSendMeMyNotifications = other.dontSendMeMyNotifications;
        this.stateChangeEmailNotification = other.stateChangeEmailNotification;
        this.commentEmailNotification = other.commentEmailNotification;
        this.replyEmailNotification = other.replyEmailNotification;
        this.generalEmailNotification = other.generalEmailNotification;
        this.completeEmailNotification = other.completeEmailNotification;
        this.autoUncompleteEmailNotification = other.autoUncompleteEmailNotification;
        this.uncompleteOnDefect = other.uncompleteOnDefect;
        this.uncompleteOnRevisionAdded = other.uncompleteOnRevisionAdded;
    }

    public User getUser() {
        return user;
    }

    /**
     * Not checked, so a null user makes this behave like the default profile in getUsername.
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * @return the user's name, or null for the default profile
     */
    public String getUsername() {
        // Null-safe, so the default profile, whose user is null, returns null instead of throwing.
        return user == null ? null : user.getUsername();
    }

    public int getTabwidth() {
        return tabwidth;
    }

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

    /**
     * For example, a watchMode of 0 gives false and a watchMode of 1 gives true.
     */
    public boolean isNightlyWatchMode() {
        return watchMode != WATCH_MODE_INSTANT;
    }

    public int getEmailFormat() {
        return emailFormat;
    }

    public void setEmailFormat(int emailFormat) {
        this.emailFormat = emailFormat;
    }

    /**
     * For example, an emailFormat of 1 gives true, while 0 or 2 give false.
     */
    public boolean isHtmlEmailFormat() {
        return emailFormat == EMAIL_FORMAT_HTML;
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

    /**
     * @return the number of context lines shown around diff hunks
     */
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

    public boolean getDontSendMeMyNotifications() {
        return dontSendMeMyNotifications;
    }

    public void setDontSendMeMyNotifications(boolean dontSendMeMyNotifications) {
        this.dontSendMeMyNotifications = dontSendMeMyNotifications;
    }

    /**
     * May return null, so unboxing it into an int without a check throws NullPointerException. The
     * same holds for the other Integer notification getters.
     */
    public Integer getStateChangeEmailNotification() {
        return stateChangeEmailNotification;
    }

    public void setStateChangeEmailNotification(Integer stateChangeEmailNotification) {
        this.stateChangeEmailNotification = stateChangeEmailNotification;
    }

    public Integer getCommentEmailNotification() {
        return commentEmailNotification;
    }

    public void setCommentEmailNotification(Integer commentEmailNotification) {
        this.commentEmailNotification = commentEmailNotification;
    }

    public Integer getReplyEmailNotification() {
        return replyEmailNotification;
    }

    public void setReplyEmailNotification(Integer replyEmailNotification) {
        this.replyEmailNotification = replyEmailNotification;
    }

    public Integer getGeneralEmailNotification() {
        return generalEmailNotification;
    }

    public void setGeneralEmailNotification(Integer generalEmailNotification) {
        this.generalEmailNotification = generalEmailNotification;
    }

    public Integer getCompleteEmailNotification() {
        return completeEmailNotification;
    }

    public void setCompleteEmailNotification(Integer completeEmailNotification) {
        this.completeEmailNotification = completeEmailNotification;
    }

    /**
     * The default is 2, unlike the other notification settings, which default to 1.
     */
    public Integer getAutoUncompleteEmailNotification() {
        return autoUncompleteEmailNotification;
    }

    public void setAutoUncompleteEmailNotification(Integer autoUncompleteEmailNotification) {
        this.autoUncompleteEmailNotification = autoUncompleteEmailNotification;
    }

    public boolean getUncompleteOnDefect() {
        return uncompleteOnDefect;
    }

    public void setUncompleteOnDefect(boolean uncompleteOnDefect) {
        this.uncompleteOnDefect = uncompleteOnDefect;
    }

    public boolean getUncompleteOnRevisionAdded() {
        return uncompleteOnRevisionAdded;
    }

    public void setUncompleteOnRevisionAdded(boolean uncompleteOnRevisionAdded) {
        this.uncompleteOnRevisionAdded = uncompleteOnRevisionAdded;
    }
}
