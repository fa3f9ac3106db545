/*
 * Activity item for one review moving into a new state, carrying the state's name, type and
 * verbage and the user who made the change. Its opaque id is built from the review id and the
 * state-change log id, so every logged change is distinct. equals and hashCode compare only review
 * perma id, state name, verbage and user. Two changes can therefore be equal even though their ids
 * and dates differ, which is what the provider's contains check sees.
 */
package com.atlassian.crucible.activity.review;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.StateManager;

import java.util.Date;

public class ReviewStateChangeActivityItem extends BaseReviewActivityItem {
    private final Review review;
    private final String primaryState;
    /**
     * The only non-final field. setVerbage changes it, and with it equals and hashCode, so
     * changing it while the item sits in a hash-based collection leaves the item filed under its
     * old hash.
     */
    private String verbage;
    private final StateManager.States stateType;
    public static final String TYPE = "review-stateChange";

    private final User user;

    private final String key;

    public ReviewStateChangeActivityItem(Review review, String primaryState, StateManager.States stateType, String verbage, Date date, User user, Integer stateChangeId) {
        super(date );
        this.review = review;
        this.primaryState = primaryState;
        this.verbage=verbage;
        this.stateType=stateType;
        this.user=user;
        // Example: review 42 with state-change id 900 gives "review-stateChange:42:900"; a null id
        // yields "review-stateChange:42:null".
        this.key = "review-stateChange:"+ review.getId()+":"+ stateChangeId;
    }

    public Review getReview() {
        return review;
    }

    public String getType() {
        return TYPE;
    }

    public String getOpaqueId() {
        return key;
    }


    public String getReviewPermaId() {
        return review.getPermaId();
    }

    public Integer getReviewId() {
        return review.getId();
    }

    public String getPrimaryState() {
        return primaryState;
    }


    public StateManager.States getStateType() {
        return stateType;
    }

    public String getVerbage() {
        return verbage;
    }

    public User getUser() {
        return user;
    }

    public String toString() {
        // getDate comes from the base class.
        return review.getPermaId()+" ->"+primaryState+" "+getDate().toString();
    }

    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }

        if( o == null || getClass() != o.getClass() )
        {
            return false;
        }

        ReviewStateChangeActivityItem that = (ReviewStateChangeActivityItem) o;

        // The review is compared by perma id through the getter rather than by Review identity.
        if( getReviewPermaId() != null ? !getReviewPermaId().equals( that.getReviewPermaId() ) : that.getReviewPermaId() != null )
        {
            return false;
        }
        if( primaryState != null ? !primaryState.equals( that.primaryState ) : that.primaryState != null )
        {
            return false;
        }
        // Verbage takes part in equality, so the same state reached with different verbage counts
        // as a different item.
        if( verbage != null ? !verbage.equals( that.verbage ) : that.verbage != null )
        {
            return false;
        }
        if( user != null ? !user.equals( that.user ) : that.user != null )
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // The hash combines the same four fields as equals with multiplier 31, so equal items
        // always hash alike. Null fields contribute 0.
        int result = getReviewPermaId() != null ? getReviewPermaId().hashCode() : 0;
        result = 31 * result + (primaryState != null ? primaryState.hashCode() : 0);
        result = 31 * result + (verbage != null ? verbage.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        return result;
    }

    /**
     * The new value immediately affects equals, hashCode and getVerbage.
     */
    public void setVerbage(String s) {
        verbage=s;
    }
}
