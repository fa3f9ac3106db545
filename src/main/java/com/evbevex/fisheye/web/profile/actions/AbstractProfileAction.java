package com.evbevex.fisheye.web.profile.actions;

import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fecru.user.UserProfileManager;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;
import com.opensymphony.xwork.ActionSupport;
import com.opensymphony.xwork.Preparable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the pages where a logged-in user edits their own profile. The form binds its fields onto
 * {@link #getProfile()}: the logged-in user's stored profile (see {@link #prepare()}), else the
 * default values.
 */
public abstract class AbstractProfileAction extends ActionSupport implements ServletRequestAware, ServletResponseAware, Preparable {
    protected HttpServletRequest request;
    protected HttpServletResponse response;

    @Autowired
    protected UserProfileManager userProfileManager;
    @Autowired
    private UserManager profileUserManager;

    protected UserProfile profile = new UserProfile(null, UserProfileManager.DEFAULT_PROFILE);

    private boolean changePasswordEnabled;

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public void setServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    public UserProfile getProfile() {
        return profile;
    }

    /**
     * Runs before the form's fields are bound, so that saving the profile updates the stored one.
     */
    public void prepare() throws Exception {
        UserLogin login = getUserLogin();
        if (login != null) {
            profile = userProfileManager.getProfile(login.getUsername());
        }
    }

    /**
     * @return the logged-in user, or null
     */
    public UserLogin getUserLogin() {
        return profileUserManager.getCurrentUser(request);
    }

    /**
     * @return true if the page may offer a password change: only built-in users have a password
     * here
     */
    public boolean isChangePasswordEnabled() {
        return changePasswordEnabled;
    }

    protected void configChangePasswordEnabled(User user) {
        changePasswordEnabled = user != null && user.getAuthType() == User.AuthType.BUILTIN;
    }

    protected void configChangePasswordEnabled(String username) {
        configChangePasswordEnabled(profileUserManager.getActiveUser(username));
    }
}
