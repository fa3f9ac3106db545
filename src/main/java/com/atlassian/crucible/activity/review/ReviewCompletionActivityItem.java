/*
 * Activity item for review participants changing their completion status on one review. The
 * constructor seeds the item with one participant, its date and a key. addAllParticipants can then
 * merge further participants into the same item, extending the key so that merged items get
 * distinct opaque ids. The completion flag reported for the whole item comes from the first
 * participant.
 */
package com.atlassian.crucible.activity.review;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.fisheye.logging.Logs;

import java.util.ArrayList;
import java.util.List;

public class ReviewCompletionActivityItem extends BaseReviewActivityItem {
    private final List<ReviewParticipant> participants = new ArrayList<ReviewParticipant>();
    private Review review;
    public static final String TYPE = "review-completion";
    private String key;

    public ReviewCompletionActivityItem(ReviewParticipant participant, Review review) {
        // The item's date is the participant's completion-status change date, not the review's own
        // dates.
        super(participant.getCompletionStatusChangeDate());
        addParticipant(participant);
        this.review = review;
        // Example: review 7, participant 12 all complete gives "review-completion:7:true:12".
        this.key = "review-completion:" + review.getId() + ":" + participant.isAllComplete() + ":" + participant.getId();
    }

    /**
     * Each merged id is appended in list order: adding participants 15 and 16 to the example key
     * gives "review-completion:7:true:12:15:16". Nothing checks for duplicates, so re-adding a
     * participant repeats both its id and its list entry.
     */
    public void addAllParticipants(List<ReviewParticipant> participants) {
        for (ReviewParticipant rp: participants){
            this.key += ":" + rp.getId();
        }
        this.participants.addAll(participants);
    }

    private void addParticipant(ReviewParticipant participant) {
        this.participants.add(participant);
    }

    public String getType() {
        return TYPE;
    }

    public String getOpaqueId() {
        return key;
    }


    public Review getReview() {
        return review;
    }


    public List<ReviewParticipant> getParticipants() {
        return participants;
    }


    /**
     * Users come back in the same order as participants, starting with the constructor's
     * participant.
     */
    public List<User> getParticipantUsers() {
        List<User> users = new ArrayList<User>();
        for (ReviewParticipant rp : participants) {
            users.add(rp.getUser());
        }
        return users;
    }

    public int getNumParticipants() {
        return participants.size();
    }

    /**
     * The constructor always adds one participant, so an empty list arises only if the live list
     * from getParticipants was cleared. In that case a warning is logged and false is returned.
     */
    public boolean isAllComplete() {
        if (participants.isEmpty()) {
            Logs.APP_LOG.warn("ReviewCompletionActivityItem constructed with no participants");
            return false;
        }
        // Only the first participant's flag is read; participants added later are not consulted.
        return participants.get(0).isAllComplete();
    }


    public String toString() {
        StringBuilder s = new StringBuilder("ReviewCompletion[id=" + review.getPermaId() + ", participants:");
        String seperator = "";
        for (ReviewParticipant p : participants) {
            s.append(seperator).append(p.getUser().getUsername());
            seperator = ", ";
        }
        s.append("]");
        return s.toString();
    }
}
