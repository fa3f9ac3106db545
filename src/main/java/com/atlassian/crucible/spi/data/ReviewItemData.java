/*
 * Pairs a review item's id, wrapped from a string into a PermId (null stays null), with the set of
 * per-participant read statuses; both are fixed at construction.
 */
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import java.util.Set;

/**
 * An item (file) of a review, with the read status of each participant.
 */
public class ReviewItemData {
    /**
     * Whether one participant has read the item.
     */
    public static class ParticipantStatus {
        /**
         * ParticipantStatus keeps Object's equals and hashCode, so the set compares entries by
         * identity and can hold two statuses for the same user.
         */
        private final UserData user;
        private final boolean completed;

        public ParticipantStatus(UserData user, boolean completed) {
            this.user = user;
            this.completed = completed;
        }

        public UserData getUser() {
            return user;
        }

        public boolean isCompleted() {
            return completed;
        }
    }

    private final PermId<ReviewItemData> permId;
    private final Set<ParticipantStatus> participants;

    public ReviewItemData(String permId, Set<ParticipantStatus> participants) {
        this.permId = permId == null ? null : new PermId<ReviewItemData>(permId);
        this.participants = participants;
    }

    public PermId<ReviewItemData> getPermId() {
        return permId;
    }

    public Set<ParticipantStatus> getParticipants() {
        return participants;
    }
}
