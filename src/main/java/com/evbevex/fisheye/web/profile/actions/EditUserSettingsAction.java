/*
 * Backs the signed-in user's profile settings pages: viewing and saving preferences and time zone,
 * email and display name, favourites, watches and avatar uploads. Each public action method looks
 * up the current login, loads or updates the user through the user manager and the profile through
 * the profile manager, and returns SUCCESS, ERROR or "404" as the result name. Request parameters
 * reach the fields through the setters before an action method runs, and validate checks them
 * first. An ExternalUserHelper, built lazily for the logged-in user, decides whether email and
 * display name may be edited or are refreshed from an external authentication provider.
 */
package com.evbevex.fisheye.web.profile.actions;

import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fisheye.gravatar.AvatarManager;
import com.atlassian.fisheye.stars.tags.StarData;
import com.atlassian.fisheye.stars.tags.StarWebUtil;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.config.ConfigParameters;
import com.evbevex.fisheye.config.ConfigUtil;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class EditUserSettingsAction extends AbstractProfileAction {
    private CookiePreferences prefs;

    /**
     * Starts as an empty list so the page can read watches before loadWatches fills them.
     */
    private List watches = Collections.EMPTY_LIST;
    /**
     * Stays -1 until the request binds the watch to delete.
     */
    private int watchID = -1;

    private String email;
    private String displayName;
    private File avatar;
    private String avatarContentType;

    private static final int MAX_STAR_NUM = 20;
    private List<StarData> allStars;

    @Autowired
    private ConfigParameters configParameters;
    @Autowired
    private AvatarManager avatarManager;
    @Autowired
    private RootConfig rootConfig;
    @Autowired
    private UserManager userManager;
    /**
     * Created on first use by getExternalUserHelper and then reused for the rest of this action
     * instance.
     */
    private ExternalUserHelper externalUserHelper;

    /**
     * Needs a logged-in user, because it calls getUsername on the result of getUserLogin without a
     * null check.
     */
    public ExternalUserHelper getExternalUserHelper() {
        if (externalUserHelper == null) {
            externalUserHelper = new ExternalUserHelper(getUserLogin().getUsername(), userManager);
        }
        return externalUserHelper;
    }

    public int getWatchID() {
        return watchID;
    }

    public void setWatchID(int watchID) {
        this.watchID = watchID;
    }

    public List getWatches() {
        return watches;
    }

    public CookiePreferences getPrefs() {
        return prefs;
    }

    public Collection getTimezones() {
        return DateHelper.AVAILABLE_TIMEZONE_IDS;
    }

    public String getDefaultTimezone() {
        return ConfigUtil.getDefaultTimezone();
    }

    public String getEmail() {
        return email;
    }

    /**
     * Throws IllegalStateException for a user whose details are refreshed during synchronisation,
     * so a posted email never reaches the field for such users.
     */
    public void setEmail(String email) {
        getExternalUserHelper().checkUserNotExternal("email address");
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        getExternalUserHelper().checkUserNotExternal("display name");
        this.displayName = displayName;
    }

    public void setAvatar(File avatar) {
        this.avatar = avatar;
    }

    public File getAvatar() {
        return avatar;
    }

    /**
     * Lowercases with a fixed locale so that the permitted-type lookup is not affected by
     * locale-specific case rules, for example the Turkish dotless i.
     */
    public void setAvatarContentType(final String avatarContentType) {
        this.avatarContentType = avatarContentType != null ? avatarContentType.toLowerCase(Locale.US) : null;
    }

    private String timezone;

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @Override
    public String execute() throws Exception {
        // The cookie-based preferences are read from the request and stored in the profile as one
        // cookie value before it is saved.
        prefs = PreferenceManager.getPreferences(request);
        profile.setCookiePrefs(prefs.asCookieValue());
        UserLogin userLogin = getUserLogin();
        try {
            if (userLogin != null) {
                User user = userManager.getActiveUser(userLogin.getUsername());
                // configTimeZone changes the time zone only when a non-blank value was posted, so
                // an empty field keeps the stored one.
                configChangePasswordEnabled(user);
                configTimeZone(user);

                this.userManager.updateUser(user);
                UserProfile current = user.getUserProfile();
                // This form does not edit watch mode or email format, so they are copied from the
                // stored profile; otherwise saving the posted profile would overwrite them.
                profile.setWatchMode(current.getWatchMode());
                profile.setEmailFormat(current.getEmailFormat());
                this.userProfileManager.setProfile(user.getUsername(), profile);
                return "success";
            }

            addActionError("User not found");

        } catch (DbException e) {
            handleException("Database error loading user profile", e);
        }

        return "error";
    }

    private void configTimeZone(User user) {
        if (StringUtils.isNotBlank(timezone)) {
            user.setTimezone(timezone);
        }
    }

    /**
     * The uniqueness check is skipped if the helper already reported blank fields. An unchanged
     * email, one equal to the stored address, is not looked up, so the user's own address is never
     * reported as used by someone else.
     */
    public void validate() {
        getExternalUserHelper().validateUserFields(this, email, displayName);
        if (hasErrors()) {
            return;
        }
        UserLogin user = getUserLogin();

        try {
            User feu = this.userManager.getActiveUser(user.getUsername());

            // check for existing users with this email address...
            if (!StringUtil.nullOrEmpty(email) && !email.equals(feu.getEmail())) {
                String existingUser = this.userManager.getUsernameByEmail(email);
                if (existingUser != null) {
                    addFieldError("email", "Email address must be unique, currently used by " + existingUser);
                }
            }
        } catch (DbException e) {
            handleException(String.format("Problem editing profile for user '%s'", user.getUserName()), e);
        }
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        prefs = PreferenceManager.getPreferences(request);
        UserLogin userLogin = getUserLogin();
        try {
            if (userLogin != null) {
                User user = userManager.getActiveUser(userLogin.getUsername());
                configChangePasswordEnabled(user);
                timezone = user.getTimezone();
                profile = user.getUserProfile();
                return "success";
            }

            addActionError("User not found");

        } catch (DbException e) {
            handleException("Database error loading user profile", e);
        }
        return "error";
    }

    @RequireSecurityToken(false)
    public String loadEmail() {
        UserLogin user = getUserLogin();
        if (user != null) {
            try {
                User feu = userManager.getActiveUser(user.getUsername());
                configChangePasswordEnabled(feu);
                email = feu.getEmail();
                displayName = feu.getDisplayName();
                profile = userProfileManager.getProfile(user.getUsername());
                return SUCCESS;
            } catch (DbException e) {
                handleException("Database error loading user profile", e);
                return ERROR;
            }
        } else {
            addActionError("User not found");
            return ERROR;
        }
    }

    /**
     * Logs the exception with its message and also shows the message to the user as an action
     * error.
     */
    private void handleException(String msg, DbException e) {
        Logs.APP_LOG.warn(String.format("%s : ", msg), e);
        addActionError(msg);
    }

    /**
     * The user record and the profile are saved in separate steps, so if the profile save fails,
     * an email or display name already written stays changed. Email and display name are written
     * only when the user is not refreshed by synchronisation. From the posted profile, only the
     * email format is copied onto the stored profile, leaving its other settings untouched.
     */
    public String updateEmail() {
        UserLogin user = getUserLogin();
        if (user != null) {
            try {
                User local = userManager.getActiveUser(user.getUsername());
                configChangePasswordEnabled(local);
                if (!getExternalUserHelper().isRefreshedDuringSynchronisation()) {
                    local.setEmail(email);
                    local.setDisplayName(displayName);
                    this.userManager.updateUser(local);
                }
            } catch (DbException e) {
                handleException("Database error updating user settings", e);
                return ERROR;
            }

            try {
                UserProfile userProf = userProfileManager.getProfile(user.getUsername());
                userProf.setEmailFormat(this.profile.getEmailFormat());
                this.userProfileManager.setProfile(user.getUsername(), userProf);
                this.profile = userProf;
                return SUCCESS;
            } catch (DbException e) {
                handleException("Database error updating user profile", e);
                return ERROR;
            }
        } else {
            addActionError("User not found");
            return ERROR;
        }
    }

    // favorite management

    @RequireSecurityToken(false)
    public String loadFavourites() {
        UserLogin user = getUserLogin();
        if (user != null) {
            allStars = StarWebUtil.getLoggedInUsersStars(user);
            return SUCCESS;
        } else {
            addActionError("User not found");
            return ERROR;
        }
    }

    public List<StarData> getAllStars() {
        return allStars;
    }

    public int getNumStars() {
        return allStars.size();
    }

    public List<StarData> getTopStars() {
        // Caps the list at MAX_STAR_NUM: with 35 stars this is subList(0, 20), and with 5 stars it
        // is subList(0, 5).
        return allStars.subList(0, Math.min(allStars.size(), MAX_STAR_NUM));
    }

    // Watch Management

    @RequireSecurityToken(false)
    public String loadWatches() {
        // Watches exist only when running as FishEye. Otherwise the result "404" is returned.
        if (rootConfig.isFishEye()) {
            UserLogin user = getUserLogin();
            if (user != null) {
                try {
                    this.watches = rootConfig.getWatchManager().getWatchesForUser(user.getUsername());
                    // The guard avoids building the array string when debug logging is off.
                    if (Logs.APP_LOG.isDebugEnabled()) {
                        Logs.APP_LOG.debug(
                                String.format("Loaded watches for user[%s]: %s", user.getUsername(), Arrays.toString(this.watches.toArray())));
                    }
                } catch (DbException e) {
                    handleException("Database error loading user watches", e);
                    return ERROR;
                }

                try {
                    User feu = userManager.getActiveUser(user.getUsername());
                    configChangePasswordEnabled(feu);
                    this.email = feu.getEmail();
                } catch (DbException e) {
                    handleException("Database error loading user information", e);
                    return ERROR;
                }

                try {
                    this.profile = this.userProfileManager.getProfile(user.getUsername());
                    return SUCCESS;
                } catch (DbException e) {
                    handleException("Database error loading profile", e);
                    return ERROR;
                }

            } else {
                addActionError("User not found");
                return ERROR;
            }
        } else {
            // this is Crucible only
            return "404";
        }
    }

    public String updateWatchSettings() {
        if (rootConfig.isFishEye()) {
            UserLogin user = getUserLogin();
            if (user != null) {
                try {
                    configChangePasswordEnabled(user.getUsername());
                    UserProfile userProf = this.userProfileManager.getProfile(user.getUsername());
                    // Only the watch mode is taken from the posted profile. The rest of the stored
                    // profile is saved unchanged.
                    userProf.setWatchMode(this.profile.getWatchMode());
                    this.userProfileManager.setProfile(user.getUsername(), userProf);
                    this.profile = userProf;
                    return SUCCESS;
                } catch (DbException e) {
                    handleException("Database error updating profile", e);
                    return ERROR;
                }
            } else {
                addActionError("User not found");
                return ERROR;
            }
        } else {
            // this is Crucible only
            return "404";
        }
    }

    public String deleteWatch() {
        UserLogin user = getUserLogin();
        if (user != null) {
            try {
                User feu = userManager.getActiveUser(user.getUsername());
                configChangePasswordEnabled(feu);
                // A false result from the watch manager returns ERROR without adding any error
                // message.
                if (!rootConfig.getWatchManager().deleteWatch(watchID)) {
                    return ERROR;
                }

                Logs.APP_LOG.debug(String.format("Deleted watch[id:%d]", watchID));

                //We need to update the watch cookie.
                PreferenceManager.touchCookie(request, response);
                email = feu.getEmail();
                // Reloads the watch list, email and profile so the page shows the remaining
                // watches. Its result becomes this method's result, including "404" when the
                // instance is not FishEye.
                return loadWatches();
            } catch (DbException e) {
                handleException(String.format("Database error deleting watch '%d'", watchID), e);
                return ERROR;
            }
        } else {
            addActionError("User not found");
            return ERROR;
        }
    }

    // Avatar Upload

    private boolean hasCorrectAvatarContentType() {
        return avatarContentType != null && avatarManager.getPermittedContentTypes().contains(avatarContentType);
    }

    public String uploadAvatar() {
        if (avatar != null && hasCorrectAvatarContentType()) {
            try {
                avatarManager.saveAvatar(getExternalUserHelper().getUser(), avatar);
                return SUCCESS;
            } catch (IOException e) {
                // An IOException with exactly this message is reported with the GIF-specific
                // message key. Any other IOException gets the generic avatar error.
                if ("Unexpected block type 0!".equals(e.getMessage())) {
                    addFieldError("avatar", getText("avatar.ioe.gif.error.msg"));
                } else {
                    addFieldError("avatar", getText("avatar.unknown.error.msg"));
                }

                Logs.APP_LOG.debug("An error occurred while uploading an avatar", e);

                //This reloads the configuration for the page
                loadEmail();

                return ERROR;
            } catch (IllegalStateException e) {
                if ("Image file is corrupt".equals(e.getMessage())) {
                    addFieldError("avatar", getText("avatar.ise.corrupt.error.msg"));
                } else {
                    addFieldError("avatar", getText("avatar.unknown.error.msg"));
                }

                // Unlike the IOException branch, which logs at debug level, this failure is logged
                // at error level.
                Logs.APP_LOG.error("An error occurred while uploading an avatar", e);

                //This reloads the configuration for the page
                loadEmail();

                return ERROR;
            }
        } else {
            // The field errors are copied and the avatar entry is replaced with an empty list, so
            // the avatar field ends up with only the "input required" message while errors on
            // other fields are kept.
            Map errors = new HashMap(getFieldErrors());
            errors.put("avatar", new ArrayList());
            setFieldErrors(errors);
            addFieldError("avatar", getText("avatar.require.input.msg"));

            return ERROR;
        }
    }

    public User getUser() {
        return getExternalUserHelper().getUser();
    }
}
