package com.atlassian.fecru.review;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.hibernate.CurrentSessionProvider;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.managers.ParticipantManager;

/**
 * Loads and creates review participants in the current session.
 */
public class ParticipantDAO {
    private final CurrentSessionProvider currentSessionProvider;

    public ParticipantDAO(CurrentSessionProvider currentSessionProvider) {
        this.currentSessionProvider = currentSessionProvider;
    }

    /**
     * @return the participant, or null for an unknown id
     */
    public ReviewParticipant getById(Integer id) {
        return (ReviewParticipant) currentSessionProvider.currentSession().get(ReviewParticipant.class, id);
    }

    /**
     * @return the user's participant record of the review, created (without roles) if the user
     * had none
     */
    public ReviewParticipant getOrCreateParticipant(Review review, User user) {
        return ParticipantManager.getOrCreateParticipant(review, user);
    }
}
