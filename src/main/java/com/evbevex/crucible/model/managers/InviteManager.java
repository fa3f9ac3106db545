/*
 * Records email invitations for addresses that have no user account yet and converts them into
 * reviewer membership once such an address registers. inviteReviewer parses a string into
 * addresses and checks each one. It refuses addresses already known to the user manager or already
 * invited, records the rest on the review, and mails them a Freemarker-rendered invitation. Mail
 * is held back while the review is in a draft meta-state, and processReviewStateChange sends it
 * when the review leaves draft. deleteCrucibleInviteUser finds the new user's invitations through
 * getReviewsByInvitee and swaps them for reviewer entries inside one Hibernate transaction. The
 * template manager, mailer and project manager are looked up from the Spring context on every
 * call.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.template.TemplateManager;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.spi.data.MailMessageData;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.StateTransition;
import com.evbevex.crucible.util.FreemarkerUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.rep.DbException;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.hibernate.Query;

public class InviteManager {
    private static TemplateManager getTemplateManager() {
        return SpringContext.getComponent(TemplateManager.class, "templateManager");
    }

    private static Mailer getMailer() {
        return SpringContext.getComponentByClass(Mailer.class);
    }

    private static ProjectManager getProjectManager() {
        return SpringContext.getComponent(ProjectManager.class, "projectManager");
    }

    /**
     * @param address the address of the newly-registered user
     * @param user    the newly-registered user
     * @throws com.evbevex.fisheye.rep.DbException
     */
    public static void deleteCrucibleInviteUser(String address, User user) throws DbException {
        // Null input makes the call a no-op: nothing is queried and no transaction is opened.
        if (address == null || user == null) {
            return;
        }
        // The lookup runs on the current session before the transaction begins, so the loop below
        // changes the very Review objects that query returned.
        Collection<Review> reviews = getReviewsByInvitee(address);

        HibernateUtil.beginTransaction();
        try {
            for (Review review : reviews) {
                // The invitation is removed whether or not permission is granted, so an invitee
                // without permission ends up neither invited nor a reviewer, with only a warning
                // logged.
                review.removeInviteReviewer(address);
                if (getProjectManager().isAllowedReviewer(review.getProject(), user)) {
                    review.addReviewer(user);
                } else {
                    Logs.APP_LOG.warn(String.format("Invited user %s has no permission to join review %s",
                            user, review.getPermaId()));
                }
            }
            HibernateUtil.commitTransaction();
        } finally {
            // This sits in finally so that an exception thrown before the commit still reaches the
            // rollback path.
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
    }

    /**
     * Invite a dude to a review. Will add them to the reviews invitees list and send email.
     *
     * @param addressString string representing the local part and domain part of the email address.
     *                      May include a representative string-
     * @param review        The review to invite them to.
     * @param inviter
     * @return The set of problems with attempting to invite these addresses to the review
     * @throws Exception if anything blows up with mail.
     */
    public static List<String> inviteReviewer(String addressString, Review review, User inviter) throws Exception {
        List<String> actionErrors = new ArrayList<String>();

        List<InternetAddress> addresses;
        try {
            addresses = Arrays.asList(InternetAddress.parse(addressString, false));
        } catch (AddressException e) {
            actionErrors.add(addressString + " is not a valid email address, and was not added.");
            return actionErrors;
        }
        // Addresses are handled one by one, so one bad address does not stop the others, and an
        // empty returned list means every address was invited.
        for (InternetAddress iAddress : addresses) {
            String error = inviteReviewer(iAddress, review, inviter);
            if (error != null) {
                actionErrors.add(error);
            }
        }
        return actionErrors;
    }

    public static String inviteReviewer(InternetAddress iAddress, Review review, User inviter) throws Exception {
        try {
            // Strict validation here catches syntax that the non-strict parse let through; the
            // AddressException is turned into an error message below.
            iAddress.validate();

            // all good, add it?
            if (AppConfig.getsConfig().getUserManager().getUsernameByEmail(iAddress.getAddress()) != null) {
                return iAddress.getAddress() + " is already in the user database.";
            } else if (!review.getInvitees().contains(iAddress.getAddress())) {
                // The invitation is recorded before the mail goes out, so if sending throws, the
                // exception reaches the caller while the review already lists the invitee.
                review.inviteReviewer(iAddress.getAddress());
                sendInviteEmail(iAddress.getAddress(), review, inviter);
            } else {
                return iAddress.getAddress() + " is already invited to this review.";
            }
        } catch (AddressException e) {
            return iAddress.getAddress() + " is not a valid email address, and was not added.";
        }
        // Null tells the list-based overload that this address produced no error.
        return null;
    }

    public static void sendInviteEmail(final String user, final Review review, final User inviter) throws IOException, TemplateException {
        // Draft reviews get no mail here; processReviewStateChange sends the invitation once the
        // review leaves draft.
        if (!review.getState().isDraftMetaState()) {
            Template csTmpl = getTemplateManager().getCrucibleTemplate("invite.ftl", true);
            Map<String, Object> root = FreemarkerUtil.init();
            root.put("link", AppConfig.getsConfig().getSiteURL() + "/login/acceptInvite.do?invited=true&address=" + URLEncoder.encode(user, "UTF-8"));
            root.put("inviter", inviter);
            root.put("review", review);
            StringWriter msg = new StringWriter();
            // The template renders into a buffer first, so a TemplateException is thrown before
            // any mail is built or sent.
            csTmpl.process(root, msg);
            msg.flush();

            MailMessageData mail = new MailMessageData();
            mail.addRecipient(user);
            mail.setSubject("You have been invited to review " + review.getPermaId());
            mail.setBodyText("text/html; charset=UTF-8", msg.toString());
            getMailer().sendMessage(mail);
        }
    }

    public static void sendUninviteEmail(final String address, final Review review) throws IOException, TemplateException {
        if (!review.getState().isDraftMetaState()) {
            MailMessageData mail = new MailMessageData();
            mail.addRecipient(address);
            mail.setSubject("You have been uninvited from review " + review.getPermaId());
            String body = "You are no longer required to participate in this review.";
            // The count is queried separately for this address, and the extra sentence is added
            // only when it is above zero.
            int reviewCount = getReviewsByInvitee(address).size();
            if (reviewCount > 0) {
                body += "\n\nYour invitations to " + reviewCount + " reviews still stand.";
            }
            mail.setBodyText("text/plain; charset=UTF-8", body);
            getMailer().sendMessage(mail);
        }
    }

    /**
     * When a review leaves the Draft state, send invite emails.
     *
     * @param st
     * @throws java.io.IOException
     * @throws freemarker.template.TemplateException
     *
     */
    public static void processReviewStateChange(StateTransition st, Review review, User inviter) throws IOException, TemplateException {
        // Mail goes out only on the step from a draft meta-state to a non-draft one, so each
        // current invitee gets one invitation, and later transitions send nothing again.
        if (st.getState().isDraftMetaState() && !st.getNextState().isDraftMetaState()) {
            for (String address : review.getInvitees()) {
                sendInviteEmail(address, review, inviter);
            }
        }
    }

    /**
     * Given an email address, find Reviews that they are invited to review. Return a handy Collection of Reviews.
     *
     * @param address the user's email address.
     * @return the identified Reviews.
     */
    public static List<Review> getReviewsByInvitee(final String address) {
        // A null address returns null rather than an empty list.
        if (address == null)
            return null;
        // The left join with the where filter keeps only reviews whose invitees collection holds
        // this exact address string.
        Query q = HibernateUtil.currentSession().createQuery("select review from Review review left join review.invitees as invites where invites = :address");
        q.setString("address", address);
        return q.list();
    }

}
