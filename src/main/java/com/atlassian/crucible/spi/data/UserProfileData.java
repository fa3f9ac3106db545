/*
 * Holds a user's profile in two steps. The constructor fixes the identity fields (user, e-mail,
 * time zone, avatar URL and committer mapping), and setPreferences then sets all eleven display
 * and upload preferences in one call. Until setPreferences runs, the int preferences read 0, the
 * booleans false and the strings null. Nothing is validated, and the map is kept as passed.
 */
package com.atlassian.crucible.spi.data;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A user's profile: the user, e-mail, time zone, avatar, the committer names mapped to the user
 * per repository, and display preferences.
 */
public class UserProfileData {
    private final UserData userData;
    private final String email;
    private final TimeZone timeZone;
    /**
     * Separate from the avatar URL inside userData; the two can differ, and getAvatarUrl here
     * returns only this one.
     */
    private final String avatarUrl;
    /**
     * Each key leads to a list of committer names. The class keeps the caller's map itself, so
     * changes made to that map later show through getMappedCommitters.
     */
    private final Map<String, List<String>> mappedCommitters;
    private int changesetsPerPage;
    private int ideConnectorPort;
    private int maxFilesPerChangeset;
    private int tabWidth;
    private boolean enableIde;
    private boolean htmlEmail;
    private boolean nightlyWatchMode;
    private int context;
    private String uploadType;
    private String uploadMethod;
    private String uploadCharset;

    public UserProfileData(UserData userData, String email, TimeZone timeZone, String avatarUrl,
                           Map<String, List<String>> mappedCommitters) {
        this.userData = userData;
        this.email = email;
        this.timeZone = timeZone;
        this.avatarUrl = avatarUrl;
        this.mappedCommitters = mappedCommitters;
    }

    /**
     * Replaces every preference at once. No setter exists for a single preference, so to change
     * tabWidth alone, for example, a caller must pass the other ten current values back in.
     */
    public void setPreferences(int changesetsPerPage, int ideConnectorPort, int maxFilesPerChangeset, int tabWidth,
                               boolean enableIde, boolean htmlEmail, boolean nightlyWatchMode, int context,
                               String uploadType, String uploadMethod, String uploadCharset) {
        this.changesetsPerPage = changesetsPerPage;
        this.ideConnectorPort = ideConnectorPort;
        this.maxFilesPerChangeset = maxFilesPerChangeset;
        this.tabWidth = tabWidth;
        this.enableIde = enableIde;
        this.htmlEmail = htmlEmail;
        this.nightlyWatchMode = nightlyWatchMode;
        this.context = context;
        this.uploadType = uploadType;
        this.uploadMethod = uploadMethod;
        this.uploadCharset = uploadCharset;
    }

    public UserData getUserData() {
        return userData;
    }

    public String getEmail() {
        return email;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public Map<String, List<String>> getMappedCommitters() {
        return mappedCommitters;
    }

    public int getChangesetsPerPage() {
        return changesetsPerPage;
    }

    public int getIdeConnectorPort() {
        return ideConnectorPort;
    }

    public int getMaxFilesPerChangeset() {
        return maxFilesPerChangeset;
    }

    public int getTabWidth() {
        return tabWidth;
    }

    public boolean isEnableIde() {
        return enableIde;
    }

    public boolean isHtmlEmail() {
        return htmlEmail;
    }

    public boolean isNightlyWatchMode() {
        return nightlyWatchMode;
    }

    public int getContext() {
        return context;
    }

    public String getUploadType() {
        return uploadType;
    }

    public String getUploadMethod() {
        return uploadMethod;
    }

    public String getUploadCharset() {
        return uploadCharset;
    }
}
