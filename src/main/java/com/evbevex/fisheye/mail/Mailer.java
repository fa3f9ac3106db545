package com.evbevex.fisheye.mail;

import com.atlassian.fisheye.spi.data.MailMessageData;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.SmtpType;
import com.evbevex.fisheye.logging.Logs;

import javax.annotation.PostConstruct;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * Sends e-mail through JavaMail to the SMTP server of the configuration (config.xml, smtp
 * element). With no SMTP server configured nothing is sent.
 * <p/>
 * A fixed sender address may be given with the system property {@value #FROM_PROPERTY}; messages
 * are then always sent from it ({@link #getUseFrom()}). Otherwise a message is sent from its own
 * sender address when it has one, else from JavaMail's local address.
 */
public class Mailer {
    public static final String FROM_PROPERTY = "fisheye.mail.from";

    private volatile Session session;

    @PostConstruct
    public void init() {
        reload(AppConfig.isMailServerConfigured() ? AppConfig.getsConfig().getConfig().getSmtp() : null);
    }

    /**
     * Takes new SMTP settings; null means no SMTP server is configured.
     */
    public synchronized void reload(SmtpType smtp) {
        if (smtp == null) {
            session = null;
            return;
        }
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", smtp.getHost());
        if (smtp.isSetPort()) {
            props.setProperty("mail.smtp.port", String.valueOf(smtp.getPort()));
        }
        String from = System.getProperty(FROM_PROPERTY);
        if (from != null) {
            props.setProperty("mail.from", from);
        }
        Authenticator authenticator = null;
        if (smtp.isSetUsername()) {
            final String username = smtp.getUsername();
            final String password = smtp.isSetPassword() ? smtp.getPassword() : "";
            props.setProperty("mail.smtp.auth", "true");
            authenticator = new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            };
        }
        Session newSession = Session.getInstance(props, authenticator);
        boolean debug = smtp.isSetDebug() && smtp.getDebug();
        newSession.setDebug(debug);
        if (debug) {
            newSession.setDebugOut(new PrintStream(new MailLogStream(), true));
        }
        session = newSession;
    }

    public boolean isConfigured() {
        return session != null;
    }

    /**
     * @return true when every message goes out from the fixed sender address, so the senders
     * the callers give are not used
     */
    public boolean getUseFrom() {
        return System.getProperty(FROM_PROPERTY) != null;
    }

    /**
     * @return true when the SMTP server accepted the message; failures are logged to the mail log
     */
    public boolean sendMessage(MailMessageData data) {
        Session current = session;
        if (current == null) {
            Logs.MAIL_LOG.warn("No SMTP server configured, mail '" + data.getSubject() + "' not sent.");
            return false;
        }
        try {
            MimeMessage message = new MimeMessage(current);
            String fixedFrom = System.getProperty(FROM_PROPERTY);
            String from = fixedFrom != null ? fixedFrom : data.getFrom();
            InternetAddress sender = from != null && from.length() > 0 ? new InternetAddress(from)
                    : InternetAddress.getLocalAddress(current);
            if (sender != null) {
                if (data.getFromDisplayName() != null && data.getFromDisplayName().length() > 0) {
                    sender.setPersonal(data.getFromDisplayName(), "UTF-8");
                }
                message.setFrom(sender);
            }
            for (String recipient : data.getRecipients()) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
            }
            message.setSubject(data.getSubject(), "UTF-8");
            message.setSentDate(new Date());
            for (Map.Entry<String, String> header : data.getHeaders().entrySet()) {
                message.addHeader(header.getKey(), header.getValue());
            }
            message.setContent(data.getBodyText(),
                    data.getContentType() != null ? data.getContentType() : "text/plain; charset=UTF-8");
            Transport.send(message);
            Logs.MAIL_LOG.debug("Sent mail '" + data.getSubject() + "' to " + data.getRecipients());
            return true;
        } catch (MessagingException e) {
            Logs.MAIL_LOG.error("Problem sending mail '" + data.getSubject() + "' to " + data.getRecipients(), e);
            return false;
        } catch (UnsupportedEncodingException e) {
            Logs.MAIL_LOG.error("Problem sending mail '" + data.getSubject() + "' to " + data.getRecipients(), e);
            return false;
        }
    }

    /**
     * Passes JavaMail's debug output to the mail log, one line at a time.
     */
    private static class MailLogStream extends ByteArrayOutputStream {
        @Override
        public synchronized void flush() {
            String text = toString().trim();
            reset();
            if (text.length() > 0) {
                Logs.MAIL_LOG.debug(text);
            }
        }
    }
}
