/*
 * Finds, creates and removes a review's participant records in the current Hibernate session.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.FileReadStatus;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;

import org.hibernate.Session;

@SuppressWarnings("unchecked")
public class ParticipantManager {

    private static Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * Returns the existing participant if there is one; otherwise it saves a new participant and
     * adds it to the review's participant collection, keeping the in-memory review in step with
     * the saved row.
     */
    public static ReviewParticipant getOrCreateParticipant(Review r, User u) {
        ReviewParticipant p = r.getParticipant(u);
        if (p != null) return p;
        p = new ReviewParticipant();
        p.setReview(r);
        p.setUser(u);
        session().save(p);
        r.getParticipants().add(p);
        return p;
    }

    public static void deleteParticipant(ReviewParticipant p) {
        // File read statuses are deleted and the collection cleared before the participant itself
        // is deleted.
        for (FileReadStatus status : p.getFileReadStatus()) {
            session().delete(status);
        }
        p.getFileReadStatus().clear();
        session().delete(p);
    }

}
