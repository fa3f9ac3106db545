/*
 * XWork action for self-service account signup. doDefault prepares a captcha id and the initial
 * crucibleEnabled value. validate checks that signup is enabled, then the username, email and
 * passwords, and the captcha last. It also rebuilds the inherited user from the submitted
 * username, email and display name. doUserAdd then saves that user with password1. A successful
 * invited signup returns the separate result "success.cru" instead of SUCCESS.
 */
package com.evbevex.fisheye.web.login;

import com.atlassian.extras.common.LicenseException;
import com.atlassian.fecru.license.LicenseManager;
import com.atlassian.fecru.user.User;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.managers.InviteManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.util.PasswordActionUtils;
import com.evbevex.fisheye.web.security.CaptchaManager;
import com.octo.captcha.service.CaptchaServiceException;

import java.util.List;

import javax.annotation.Resource;

public class SignupAction extends BaseLoginAction {
    @Resource
    private LicenseManager licenseManager;
    @Resource
    protected RootConfig rootConfig;

    private String username;
    private String password1;
    private String password2;
    private boolean crucibleEnabled;
    private String captchaid;
    private String captchaResponse;
    /**
     * Set from the request; it only changes which success result execute returns.
     */
    private boolean invited;
    private String email;
    private String displayName;


    private static final String FIELD_USERNAME = "username";
    private static final String FIELD_DISPLAYNAME = "displayName";
    private static final String FIELD_USEREMAIL = "email";
    private static final String FIELD_PASSWORD1 = "password1";
    private static final String FIELD_PASSWORD2 = "password2";
    /**
     * Key for captcha field errors; it matches the request parameter received by
     * setCaptchaResponse.
     */
    private static final String FIELD_CHAPTCHA = "captchaResponse";

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isInvited()
    {
        return invited;
    }

    public void setInvited(boolean invited)
    {
        this.invited = invited;
    }

    public String getCaptchaid()
    {
        return captchaid;
    }

    public void setCaptchaid(String captchaid)
    {
        this.captchaid = captchaid;
    }

    public void setCaptchaResponse(String captchaResponse)
    {
        this.captchaResponse = captchaResponse;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword1()
    {
        return password1;
    }

    public void setPassword1(String password1)
    {
        this.password1 = password1;
    }

    public String getPassword2()
    {
        return password2;
    }

    public void setPassword2(String password2)
    {
        this.password2 = password2;
    }


    public boolean isCrucibleUserAllowed()
    {
        // Both the configuration switch and the license must allow another user; doDefault uses
        // this as the form's initial crucibleEnabled value.
        return rootConfig.isCrucible() && licenseManager.isFurtherCrucibleUserAllowed();
    }

    public void validate() {
        boolean signupEnabled = AppConfig.getsConfig().getConfig().getSecurity().getBuiltIn().getSignup().getEnabled();
        // When signup is disabled, nothing else is validated.
        if (!signupEnabled) {
            addActionError("Signup disabled.");
            return;
        }

        // always set the auth type for now.
        user.setAuthType(User.AuthType.BUILTIN);
        // At this point only the signup check above could have added an error.
        if (hasErrors()) return;

        UserManager um = getUserManager();
        // The result of rename replaces user, and surrounding whitespace is stripped, so " bob "
        // is registered as "bob".
        user = user.rename(username.trim());
        user.setEmail(email);
        user.setDisplayName(displayName);
        try {
            // The checks in this block run independently, so one submission can collect several
            // field errors at once.
            if (um.userExists(user.getUsername())) {
                addFieldError(FIELD_USERNAME, "An user with that name already exists");
            }
            // Email uniqueness is only checked when an email is given, so a blank email is
            // allowed.
            if (!StringUtil.nullOrEmpty(user.getEmail())) {
            	 String existingUser = um.getUsernameByEmail(user.getEmail());
                if (existingUser != null) {
                    addFieldError(FIELD_USEREMAIL, "The user's email address must be unique, but it is currently used by " + existingUser);
                }
            }
            if (!um.isUserNameValid(user.getUsername())) {
                addFieldError(FIELD_USERNAME, "Username can only contain alphanumeric, underscore, at ('@'), dot, dash or backslash");
            }

        }
        catch (DbException e) {
            Logs.APP_LOG.warn("problem adding user", e);
            addActionError("The user could not be created because of an internal error (please check the logs for more information).");
        }

        if (user.getAuthType() == null) {
            addFieldError("authTypeKey", "Authentication type must be set");
        }

        // The type was set to BUILTIN above, so the passwords are checked here;
        // PasswordActionUtils is given this action so that it can record errors, which the
        // hasErrors check below sees.
        if (user.getAuthType() == User.AuthType.BUILTIN) {
            PasswordActionUtils.checkPassword(this, password1, password2);
        } else {
            this.password1 = null;
            this.password2 = null;
        }

        // The captcha is checked last, only on a form whose other fields are all valid.
        if (hasErrors()) return;

        // validate captcha if enabled
        {
            if (!isCaptchaEnabled()) return;

            if (StringUtil.nullOrEmpty(captchaid))
            {
                addActionError("Internal problem with CAPTCHA.");
                return;
            }

            if (StringUtil.nullOrEmpty(captchaResponse))
            {
                addFieldError(FIELD_CHAPTCHA, "Please enter the word in the image.");
                return;
            }

            // valid stays null when the service throws, and the check below treats null like a
            // wrong answer.
            Boolean valid = null;
            try
            {
                valid = CaptchaManager.getInstance().validateResponseForID(captchaid, captchaResponse);
            }
            catch (CaptchaServiceException e)
            {
                Logs.APP_LOG.info("problem validating captcha", e);
                addActionError("Internal problem with CAPTCHA.");
            }

            if(valid == null || !valid)
            {
                addFieldError(FIELD_CHAPTCHA, "Incorrect, try again.");
            }
        }
    }

    public boolean isCrucibleEnabled()
    {
        return crucibleEnabled;
    }

    public void setCrucibleEnabled(boolean crucibleEnabled)
    {
        this.crucibleEnabled = crucibleEnabled;
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception
    {
        // The id must come back through setCaptchaid for validate to check the answer.
        this.captchaid = CaptchaManager.getInstance().makeCaptchaId();

        this.crucibleEnabled = isCrucibleUserAllowed();

        return super.doDefault();
    }

    private String doUserAdd()
    {
        try {
            UserManager um = getUserManager();

            // The user returned by addUser replaces the validated one, so later calls use the
            // stored user.
            this.user = um.addUser(user, password1);

            // A failure in this block is reported as a message, not an error; the account already
            // exists and SUCCESS is still returned.
            try
            {
                um.setCrucibleEnabled(user.getUsername(), crucibleEnabled);
                // remove any pending Crucible invitation for the new user's email address
                InviteManager.deleteCrucibleInviteUser(user.getEmail(), user);
            }
		    catch (LicenseException e)
		    {
                addActionMessage("The user could not be enabled in Crucible: " + e.getMessage());
		    }
        }
        catch (DbException e)
        {
            Logs.APP_LOG.warn("problem adding user", e);
            addActionError("The user could not be created because of an internal error (please check the logs for more information).");
            // A database failure keeps the user on the form, with the action error explaining why.
            return INPUT;
        }
        catch (LicensePolicyException e) {
            Logs.APP_LOG.warn("problem adding user", e);
            addActionError("The user could not be created: "+e.getMessage());
            return INPUT;
        }
        return SUCCESS;
    }

    public String execute() {
        String response = doUserAdd();
        // For example, invited=true with SUCCESS gives "success.cru", while an INPUT result is
        // returned unchanged whether the signup was invited or not.
        if(invited && SUCCESS.equals(response))
        {
            return "success.cru";
        }
        else
        {
            return response;
        }
    }

    public boolean isCaptchaEnabled()
    {
        return AppConfig.getsConfig().getConfig().getSecurity().getBuiltIn().getUseCaptcha();
    }

    /**
     * Each of these getters returns the errors under one field key for the view, or null when that
     * field has none.
     */
    public List getUserNameFieldErrors() {
        return getFieldErrors(FIELD_USERNAME);
    }

    public List getDisplayNameFieldErrors() {
            return getFieldErrors(FIELD_DISPLAYNAME);
    }

    public List getUserEmailFieldErrors() {
            return getFieldErrors(FIELD_USEREMAIL);
    }

    public List getPassword1FieldErrors() {
        return getFieldErrors(FIELD_PASSWORD1);
    }

    public List getPassword2FieldErrors() {
        return getFieldErrors(FIELD_PASSWORD2);
    }

    public List getCaptchaFieldErrors() {
        return getFieldErrors(FIELD_CHAPTCHA);
    }

    /**
     * Exposes the action itself to the view.
     */
    public SignupAction getAction() {
        return this;
    }
}
