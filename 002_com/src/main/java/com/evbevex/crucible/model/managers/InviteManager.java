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
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.hibernate.Query;

public class InviteManager {
    private static TemplateManager getTemplateManager() {
        return SpringContext.<TemplateManager>getComponent(TemplateManager.class, "templateManager");
    }

    private static Mailer getMailer() {
        return SpringContext.getComponentByClass(Mailer.class);
    }

    public static void deleteCrucibleInviteUser(String address, String username) throws DbException {
        // A name that resolves to no user falls into the null check below and does nothing.
        deleteCrucibleInviteUser(address, CrucibleUserManager.getUserByName(username));
    }

    public static void deleteCrucibleInviteUser(String address, User user) throws DbException {
        if (address == null || user == null) {
            return;
        }

        // Reviews are loaded before the transaction opens; all changes to them are then committed
        // together.
        final Collection<Review> reviews = getReviewsByInvitee(address);
        HibernateUtil.beginTransaction();
        try {
            for (Review review : reviews) {
                review.removeInviteReviewer(address);
                final Set<User> allowedReviewers = review.getProject().getAllowedReviewers();
                // An empty allowed-reviewers set means the project does not restrict who may join.
                // Otherwise a user outside the set keeps losing the invite but is not added as a
                // reviewer.
                if (allowedReviewers.isEmpty() || allowedReviewers.contains(user)) {
                    review.addReviewer(user);
                } else {
                    Logs.APP_LOG.warn(String.format("Invited user %s has no permission to join review %s",
                            user, review.getPermaId()));
                }
            }
            HibernateUtil.commitTransaction();
        } finally {
            // This runs only when the commit was not reached, so any exception undoes the changes
            // to every review.
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
    }

    /**
       * Invite one or more reviewers, by email address
       *
       * @param addressString email address string, can be a comma separated or space separated list
       * @param review parent review entity
       * @param inviter the user who inviting
       * @return list of errors, if any
       * @throws Exception if anything goes wrong sending/receiving emails
       */
      public static List<String> inviteReviewer(String addressString, Review review, User inviter) throws Exception {
          final List<String> actionErrors = new ArrayList<String>();
          final List<InternetAddress> addresses;
          try {
              // One unparseable entry rejects the whole string with a single error, and nobody is
              // invited.
              addresses = Arrays.asList(InternetAddress.parse(addressString, false));
          } catch (AddressException e) {
              actionErrors.add(addressString + " is not a valid email address, and was not added.");
              return actionErrors;
          }

          // Each address is handled independently, so a rejected address does not stop the rest.
          // An exception thrown while sending mail still propagates and ends the loop.
          for (InternetAddress iAddress : addresses) {
              String error = inviteReviewer(iAddress, review, inviter);
              if (error != null) {
                  actionErrors.add(error);
              }
          }

          return actionErrors;
      }

      /**
       * A single reviewer invitation
       *
       * @param iAddress the email address
       * @param review parent review entity
       * @param inviter the user who inviting
       * @return null indicates ok, otherwise user friendly message
       * @throws Exception if anything goes wrong sending/receiving emails
       */
      public static String inviteReviewer(InternetAddress iAddress, Review review, User inviter) throws Exception {
          try {
              // A malformed address throws AddressException and is reported by the catch below.
              iAddress.validate();
              // check that email is not associated with valid username
              if(AppConfig.getsConfig().getUserManager().getUsernameByEmail(iAddress.getAddress()) != null) {
                  return iAddress.getAddress() + " is already in the user database.";
              } else if(!review.getInvitees().contains(iAddress.getAddress())) {
                  // The invitee is recorded before the email goes out, so a sending failure leaves
                  // the invitation in place.
                  review.inviteReviewer(iAddress.getAddress());
                  sendInviteEmail(iAddress.getAddress(), review, inviter);
                  return null;
              } else {
                  return iAddress.getAddress() + " is already invited to this review.";
              }
          } catch (AddressException e) {
              return iAddress.getAddress() + " is not a valid email address, and was not added.";
          }
      }

      /**
       * Send invite email to simplecommenter
       *
       * @param user destination email address
       */
      public static void sendInviteEmail(String user, Review review, User inviter) throws IOException, TemplateException {
          // Draft reviews send no mail; processReviewStateChange sends these invites when the
          // review leaves the draft state.
          if (!review.getState().isDraftMetaState()) {
              final Template csTmpl = getTemplateManager().getCrucibleTemplate("invite.ftl", true);

              final Map<String, Object> root = FreemarkerUtil.init();
              // The address is URL-encoded because characters such as '@' and '+' would otherwise
              // be altered inside the query parameter.
              root.put("link", AppConfig.getsConfig().getSiteURL() + "/login/acceptInvite.do?invited=true&address="
                      + (user == null ? null : URLEncoder.encode(user, "UTF-8")));
              root.put("inviter", inviter);
              root.put("review", review);

              // process the freemarker template
              final StringWriter msg = new StringWriter();
              csTmpl.process(root, msg);
              msg.flush();

              // send out the email
              final MailMessageData mail = new MailMessageData();
              mail.addRecipient(user);
              mail.setSubject("You have been invited to review " + review.getPermaId());
              mail.setBodyText("text/html; charset=UTF-8", msg.toString());
              getMailer().sendMessage(mail);
          }
      }

    /**
     * Send email to simplecommenter informing them that they are no longer required to review, or they still
     * have reviews that require their attention.
     *
     * @param address destination email address
     * @param review review entity
     */
    public static void sendUninviteEmail(String address, Review review) throws IOException, TemplateException {
        if (!review.getState().isDraftMetaState()) {
            final MailMessageData mail = new MailMessageData();
            mail.addRecipient(address);
            mail.setSubject("You have been uninvited from review " + review.getPermaId());
            String body = "You are no longer required to participate in this review.";
            // Counts every review that still lists the address, including this one if the caller
            // has not yet removed the invitee.
            int reviewCount = getReviewsByInvitee(address).size();
            if (reviewCount > 0) {
                body += "\n\nYour invitations to " + reviewCount + " reviews still stand.";
            }
            mail.setBodyText("text/plain; charset=UTF-8", body);
            getMailer().sendMessage(mail);
        }
    }

    /**
     * Process a state change: when a review leaves the draft state, send invite emails to its invitees
     *
     * @param st the state transition
     */
    public static void processReviewStateChange(StateTransition st, Review review, User inviter) throws IOException, TemplateException {
          // Fires only on the transition from a draft to a non-draft meta-state, and mails
          // everyone invited while the review was a draft.
          if (st.getState().isDraftMetaState() && !st.getNextState().isDraftMetaState()) {
              for (String address : review.getInvitees()) {
                  sendInviteEmail(address, review, inviter);
              }
          }
      }

    /**
     * Fetch a list of reviews by reviewer invitee email address.
     */
    public static List<Review> getReviewsByInvitee(String address) {
        // A null address yields null, not an empty list.
        if( address == null ) return null;

        final Query q = HibernateUtil.currentSession().createQuery(
                "select review from Review review left join review.invitees as invites where invites = :address"
        );
        q.setString("address", address);

        return q.list();
    }
}
