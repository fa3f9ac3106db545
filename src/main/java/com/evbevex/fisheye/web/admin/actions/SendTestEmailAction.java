/*
 * Sends one test mail with the current SMTP settings and captures that attempt's mail log output
 * for display. doDefault pre-fills the recipient with the logged-in user's address. execute checks
 * a recipient is given, raises the mail log to DEBUG, pushes a unique NDC value and attaches an
 * appender writing to a buffer, so the send's log lines collect in maillog. The finally block
 * undoes all three changes whatever the outcome.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.spi.data.MailMessageData;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.xwork.ActionSupport;

import java.io.StringWriter;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.NDC;

public class SendTestEmailAction extends ActionSupport implements ServletRequestAware {

    @Resource
    private UserManager userManager;

    @Resource
    private Mailer mailer;

    private String to;

    /**
     * Defaults used unless the form supplies its own subject and body text.
     */
    private String subject = "Test email from FishEye 3.5.2";
    private String message = "This is a test email from FishEye 3.5.2";
    private String from;

    /**
     * Text captured by the test appender during execute; it is filled even when sending fails.
     */
    private String maillog;
    private HttpServletRequest request;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMaillog() {
        return maillog;
    }

    public String execute() throws Exception {
        // Whitespace-only addresses count as empty through nullOrEmpty, so no send is attempted.
        if (nullOrEmpty(to)) {
            addFieldError("to", "Please enter a recipient address for the test email");
            return INPUT;
        }

        StringWriter logBuffer = new StringWriter();

        // craft a suitably unique NDC value:
        String ndc = "test-email-" + System.currentTimeMillis();
        Appender appender = Logs.makeTestAppender(logBuffer, ndc, null);

        // record the original level of the category:
        Level currentLevel = Logs.MAIL_LOG.getLevel();

        try {
            NDC.push(ndc);
            Logs.MAIL_LOG.setLevel(Level.DEBUG);
            Logs.MAIL_LOG.addAppender(appender);

            // reload our mailer instance, using the current config settings:
            mailer.reload(AppConfig.getsConfig().getConfig().getSmtp());

            MailMessageData msg = new MailMessageData();
            msg.setFrom(from);
            msg.addRecipient(to);
            msg.setSubject(subject);
            msg.setBodyText("text/plain; charset=UTF-8", message);
            // The success line is logged only when sendMessage returns true; a false result still
            // ends in SUCCESS, with the log showing no success line.
            if (mailer.sendMessage(msg))
                Logs.MAIL_LOG.info("Test mail sent successfully.");
        } catch (Exception e) {
            // The appender is still attached here, so the error and its stack trace land in the
            // captured buffer, and finally fills maillog before ERROR is returned.
            Logs.MAIL_LOG.error("Problem sending mail - " + e.getClass(), e);
            return ERROR;
        } finally {
            // detach the test appender and restore the logging state:
            Logs.MAIL_LOG.removeAppender(appender);
            Logs.MAIL_LOG.setLevel(currentLevel);
            // Pops the value pushed at the start of try, leaving the thread's NDC stack as it was.
            NDC.pop();

            this.maillog = logBuffer.toString();
        }

        return SUCCESS;
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        UserLogin user = userManager.getCurrentUser(request);
        if (user != null) {
            User feu = userManager.getActiveUser(user.getUsername());
            // Only a logged-in user gets the address pre-filled; for anonymous requests to stays
            // as bound.
            to = feu.getEmail();
        }
        return SUCCESS;
    }

    private static boolean nullOrEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public void setServletRequest(HttpServletRequest httpServletRequest) {
        request = httpServletRequest;
    }
}
