/*
 * XWork action for requesting a password reset. doDefault prepares a captcha id for the form.
 * validate checks the captcha, then the mail setup, then resolves and checks the target user.
 * execute mails a verification code and only then records it with the user manager. execute works
 * on the user that validateUser stored in the inherited user field. The email is rendered from a
 * Freemarker template, in HTML or plain text according to the user's profile preference.
 */
package com.evbevex.fisheye.web.login;

import com.atlassian.fecru.template.TemplateManager;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fisheye.spi.data.MailMessageData;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.util.FreemarkerUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.security.CaptchaManager;
import com.octo.captcha.service.CaptchaServiceException;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;

public class RequestPasswordResetAction extends BaseLoginAction {
    /**
     * Template name passed to the template manager by sendVerificationEmail.
     */
    private static final String VERIFY_TEMPLATE = "verify-password-reset.ftl";

    protected String usernameOrEmail;
    protected String captchaId;
    protected String captchaResponse;

    @Resource
    private TemplateManager templateManager;
    @Resource
    private UserProfileManager userProfileManager;
    @Resource
    private Mailer mailer;

    /**
     * Field key under which captcha errors are stored and later read back by getCaptchaErrors.
     */
    private static final String FIELD_CAPTCHA_RESPONSE = "captchaResponse";

    public String getUsernameOrEmail()
    {
        return usernameOrEmail;
    }

    public void setUsernameOrEmail(String usernameOrEmail)
    {
        this.usernameOrEmail = usernameOrEmail;
    }

    public String getCaptchaId()
    {
        return captchaId;
    }

    public void setCaptchaId(String captchaId)
    {
        this.captchaId = captchaId;
    }

    public String getCaptchaResponse()
    {
        return captchaResponse;
    }

    public void setCaptchaResponse(String captchaResponse)
    {
        this.captchaResponse = captchaResponse;
    }

    public boolean isCaptchaEnabled()
    {
        // Read from the global configuration on every call, so a configuration change applies to
        // the next request.
        return AppConfig.getsConfig().getConfig().getSecurity().getBuiltIn().getUseCaptcha();
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception
    {
        // A fresh id is generated each time the form is shown; the form must submit it back as
        // captchaId for validateCaptcha to check the answer.
        assignCaptchaId();
        return super.doDefault();
    }

    @RequireSecurityToken(false)
    public String execute() throws Exception
    {
        // assign code
        String secRnd = generateSecureRnd();

        // send email
        if (!sendVerificationEmail(user, secRnd))
        {
            // Returning INPUT here skips requestPasswordReset, so no code is recorded when the
            // email could not be sent.
            addActionError("Failed to send verfication email");
            return INPUT;
        }

        // save changes
        getUserManager().requestPasswordReset(user, secRnd);

        return super.execute();
    }

    public void validate()
    {
        validateCaptcha();
        // A captcha error stops validation early, so there is no mail check or user lookup for a
        // failed captcha.
        if (hasErrors()) return;

        if (!isMailServerConfigured())
        {
            addActionError("No SMTP server configured");
            return;
        }

        // The user lookup runs last, only once the captcha and SMTP checks have passed.
        validateUser();
    }

    protected void validateUser()
    {
        if (StringUtil.nullOrEmpty(this.usernameOrEmail))
        {
            addActionError("You must specify a username or email");
            return;
        }

        try
        {
            // try username first
            this.user = getUserFromUsername(this.usernameOrEmail);

            // if it fails try email
            if (user == null)
            {
                // Fallback: the input is treated as an email, mapped to a username, and that name
                // is then loaded as an active user; a null username skips the second lookup.
                String username = getUsernameFromEmail(this.usernameOrEmail);
                if(username != null)
                    this.user = getUserFromUsername(username);

                if (user == null)
                {
                    addActionError("Could not find user '" + this.usernameOrEmail + "'");
                    return;
                }
            }
        }
        catch (DbException e)
        {
            Logs.APP_LOG.warn("error getting user", e);
            addActionError("Internal DB problem (see logs)");
        }

        // A DbException leaves an error, so these checks are skipped; otherwise user is non-null
        // here because the not-found case has already returned.
        if (!hasErrors())
        {
            // check user
            if (this.user.getAuthType() != User.AuthType.BUILTIN)
            {
                // Only BUILTIN users have a password this action can reset.
                addActionError("Cannot update password for specified user");
                return;
            }

            if (StringUtil.nullOrEmpty(user.getEmail()))
            {
                addActionError("User does not have an email address specified");
            }
        }

    }

    /**
     * A null result is what validateUser takes as the cue to try the input as an email.
     */
    protected User getUserFromUsername(String username) throws DbException
    {
        return getUserManager().getActiveUser(username);
    }

    protected String getUsernameFromEmail(String email) throws DbException
    {
        return getUserManager().getUsernameByEmail(email);
    }

    // VALIDATE CAPTCHA

    public List<String> getCaptchaErrors()
    {
        return getFieldErrors(FIELD_CAPTCHA_RESPONSE);
    }

    protected void validateCaptcha()
    {
        // With captcha disabled, neither the id nor the answer is checked.
        if (!isCaptchaEnabled()) return;

        // A missing id is reported as an internal action error, while a missing answer below
        // becomes a field error shown next to the input.
        if (StringUtil.nullOrEmpty(captchaId))
        {
            Logs.APP_LOG.error("captchaId was null or zero-length");
            addActionError("Internal problem with CAPTCHA, please try again.");
            return;
        }

        if (StringUtil.nullOrEmpty(captchaResponse))
        {
            addFieldError(FIELD_CAPTCHA_RESPONSE, "Please enter the word in the image.");
            return;
        }

        try
        {
            if (!validateCaptchaResponse())
            {
                addFieldError(FIELD_CAPTCHA_RESPONSE, "Incorrect, try again.");
            }
        }
        catch (CaptchaServiceException e)
        {
            Logs.APP_LOG.error("problem validating captcha", e);
            addActionError("Internal problem with CAPTCHA, please try again.");
        }
    }

    protected boolean sendEmail(User user, Map<String, Object> fMParams, String templateName, String subject)
            throws IOException, TemplateException, DbException
    {
        // The content type string doubles as the HTML switch: only the exact HTML value selects
        // the HTML variant of the template.
        String contentType = resolvePreferredMailFormat(user);
        boolean isHtml = contentType.equals("text/html; charset=UTF-8");

        Template csTmpl = templateManager.getFishEyeTemplate(templateName, isHtml);
        // These keys are put after the caller's entries, so they overwrite any entries with the
        // same names.
        fMParams.put("siteurl", AppConfig.getsConfig().getSiteURL());
        fMParams.put("appnametag", AppConfig.getProductName());
        fMParams.put("displayName", user.getDisplayName());
        fMParams.put("username", user.getUsername());

        StringWriter msg = new StringWriter();
        // The whole body is rendered into memory before the message is built.
        csTmpl.process(fMParams, msg);
        msg.flush();

        MailMessageData mailMessage = new MailMessageData();
        mailMessage.addRecipient(user.getEmail());
        mailMessage.setSubject(subject);
        mailMessage.setBodyText(contentType, msg.toString());
        // The mailer's success flag is returned to execute, which uses it to choose between INPUT
        // and recording the code.
        return mailer.sendMessage(mailMessage);
    }

    // EMAIL
    protected boolean sendVerificationEmail(User user, String code) throws IOException, TemplateException, DbException
    {
        // freemarker data
        Map<String, Object> fMParams = FreemarkerUtil.init();
        // This is the same value that execute stores through requestPasswordReset after a
        // successful send.
        fMParams.put("code", code);

        fMParams.put("email", user.getEmail());

        return sendEmail(user, fMParams, VERIFY_TEMPLATE, AppConfig.getProductName() + " Password Reset");
    }

    protected String resolvePreferredMailFormat(User user) throws DbException
    {
        // get the user's email format preference (1 = HTML)
        UserProfile profile = userProfileManager.getProfile(user.getUsername());
        // Any value other than 1 falls back to plain text; for example 0 or 2 give text/plain.
        if (profile.getEmailFormat() == 1)
            return "text/html; charset=UTF-8";
        else
            return "text/plain; charset=UTF-8";
    }

    protected boolean isMailServerConfigured()
    {
        return mailer.isConfigured();
    }

    protected void assignCaptchaId()
    {
        this.captchaId = CaptchaManager.getInstance().makeCaptchaId();
    }

    protected Boolean validateCaptchaResponse()
    {
        return CaptchaManager.getInstance().validateResponseForID(captchaId, captchaResponse);
    }

    protected String generateSecureRnd()
    {
        return this.getUserManager().makeSecureRnd();
    }

    @Autowired
    public void setTemplateManager(TemplateManager templateManager)
    {
        this.templateManager = templateManager;
    }

    @Autowired
    public void setMailer(Mailer mailer)
    {
        this.mailer = mailer;
    }

}
