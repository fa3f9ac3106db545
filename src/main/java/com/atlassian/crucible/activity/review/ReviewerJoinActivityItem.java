package com.atlassian.crucible.activity.review;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.util.DateHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * One reviewer add or remove on a review. It can absorb others for the same review, direction and
 * calendar day.
 */
public class ReviewerJoinActivityItem extends BaseReviewActivityItem {
	private final SortedSet<User> reviewers;
    private Review review;
    public static final String TYPE = "reviewer-join";
    private String key;
    private final boolean isJoin;
    private final User actor;
    
    /**
     * NONE is unmerged, or a merge that ended with a single reviewer. SAME_ACTOR is one actor
     * changing several reviewers. ALL_SELF is several users each adding or removing only
     * themselves.
     */
    private enum ConsolidateType{ NONE, SAME_ACTOR, ALL_SELF };    
    private ConsolidateType consolidateType = ConsolidateType.NONE;
    
    
    /**
     * Sorts by display name, case-insensitive under Locale.US so the order does not depend on the
     * default locale, with ties broken by username. The TreeSet treats users that compare equal
     * here as one reviewer.
     */
    private Comparator<User> REVIEWER_SORT = new Comparator<User>() {
        public int compare(User o1, User o2) {
            int comp = o1.getDisplayName().toLowerCase(Locale.US).compareTo(o2.getDisplayName().toLowerCase(Locale.US));
            if (comp != 0){
                return comp;
            }else{//in here, display names must be equal, so we use the user name (login)
                return o1.getUsername().compareTo(o2.getUsername());
            }
        }
    };

    public ReviewerJoinActivityItem(User actor, User reviewer, Review review, Date date, boolean isJoin) {
        super(date);
        this.review = review;
        this.isJoin = isJoin;
        this.actor = actor;
        // Field initialisers run before the constructor body, so REVIEWER_SORT is already set
        // here.
        this.reviewers = new TreeSet<User>(REVIEWER_SORT);
        this.reviewers.add(reviewer);
        // For example, review 12, join, actor 3, reviewer 5 gives "reviewer-join:12:true:3:5".
        this.key = "reviewer-join:" + review.getId() + ":" + isJoin + ":" + actor.getId() + ":" + reviewer.getId();
    }

    public void addAllReviewers(Set<User> reviewers) {
        for (User rp: reviewers){
            // Ids are appended even for reviewers already in the set, so the key grows with every
            // merge while the set ignores duplicates.
            this.key += ":" + rp.getId();
        }
        this.reviewers.addAll(reviewers);
    }

    /**
     * Merges item into this one. The precondition is canConsolidate(item, tz); otherwise it throws
     * IllegalArgumentException.
     */
    public void consolidate(ReviewerJoinActivityItem item, TimeZone tz) {
        //If the two items are not consolidatable, then this is an error.
        if (!canConsolidate(item, tz)){
            throw new IllegalArgumentException("Item " + this.getOpaqueId() + " cannot consolidate " + item.getOpaqueId());
        }

        //if both items are all self consolidations, that's all we need
        if (this.isAllSelf() && item.isAllSelf()){
            consolidateType = ConsolidateType.ALL_SELF;
        }else {//if there is a mixture of self and not-self operations
            //we only allow self and not-self operations with the same actor
            //the case where it's all self is covered by the clause above
            if (!this.actor.getId().equals(item.getActor().getId())){
                throw new IllegalArgumentException("Item " + this.getOpaqueId() + " cannot consolidate " + item.getOpaqueId());
            }

            consolidateType = ConsolidateType.SAME_ACTOR;
        }

        this.addAllReviewers(item.reviewers);


        //special case where the actor did a self add or remove (potentially with other self ops)
        //so that this and item actually did the exact same thing, and we can
        //eliminate the "Foo added bar to review" because "foo added foo to review" covers it
        if (this.reviewers.size() == 1){
            consolidateType = ConsolidateType.NONE;
        }
        
    }
    
    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getOpaqueId() {
        return key;
    }

    public Review getReview() {
        return review;
    }


    public Set<User> getReviewers() {
        return reviewers;
    }
    
    
    public List<User> getReviewerUsers() {
        List<User> users = new ArrayList<User>();
        for (User rp : reviewers) {
            users.add(rp);
        }
        return users;
    }

    public int getNumReviewers() {
        return reviewers.size();
    }

    public boolean isJoin(){
        return this.isJoin;
    }

    public boolean isConsolidateTypeNone(){
        return this.consolidateType == ConsolidateType.NONE;
    }

    public boolean isConsolidateTypeSameActor(){
        return this.consolidateType == ConsolidateType.SAME_ACTOR;
    }

    public boolean isConsolidateTypeAllSelf(){
        return this.consolidateType == ConsolidateType.ALL_SELF;
    }
    

    
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(this.consolidateType).append("\t");
        s.append(isJoin ? " added " :  " removed " );

        s.append(this.getDate().toString());

        s.append(" ").append(this.review.getPermaId());

        s.append(" \tactor: ").append(this.actor.getUsername());


        s.append(", [").append(reviewers.size()).append(" participants: ");
        String seperator = "";
        for (User p : reviewers) {
            s.append(seperator).append(p.getUsername());
            seperator = ", ";
        }
        s.append("] ");
        return s.toString();
    }


    public User getActor() {
        return actor;
    }
    
    public User getActorUser() {
        return actor;
    }

    /**
     * Checks whether two items can be consolidated
     * @param that the other item
     * @param tz used for the day stuff
     * @return true if they can be consolidated.
     */
    public boolean canConsolidate(ReviewerJoinActivityItem that, TimeZone tz){
        // Items without a date never merge.
        if (this.getDate() == null || that.getDate() == null){
            return false;
        }
        
        if (!this.review.getId().equals(that.review.getId())){
            return false;
        }
        if (this.isJoin != that.isJoin){
            return false;
        }
        if (!DateHelper.isSameDay(this.getDate(), that.getDate(), tz)){
            return false;
        }

        // Each inner switch covers every enum value and returns, so no outer case falls through. A
        // new ConsolidateType would fall through and can reach the throw below.
        switch (this.consolidateType){
            case NONE:
                switch (that.consolidateType){
                    case NONE:
                        // Two unmerged items merge when both are self actions or when they share
                        // an actor.
                        return this.isAllSelf() && that.isAllSelf() || this.haveSameActor(that);
                    case SAME_ACTOR: //same actor, consolidate together
                        return this.haveSameActor(that);
                    case ALL_SELF: //join the other who made the all self
                        return this.isAllSelf();
                }
            case SAME_ACTOR: //the actors are the same, so we can consolidate
                switch (that.consolidateType){
                    case NONE:
                    case SAME_ACTOR:
                        return this.haveSameActor(that);
                    case ALL_SELF://don't join an existing all self with a same actor one
                        return false;
                }
            case ALL_SELF: //we are all self; only consolidate with another all self.
                    switch (that.consolidateType){
                        case NONE:
                            return that.isAllSelf();
                        case SAME_ACTOR://don't join an existing same actor with an all self one
                            return false;
                        case ALL_SELF:
                            return true;
                    }
        }
        throw new IllegalStateException("Unknown consolidation type(s) " + this.consolidateType + " " + that.consolidateType);
    }

    private boolean haveSameActor(ReviewerJoinActivityItem that) {
        return this.actor.getId().equals(that.actor.getId());
    }

    //true when the actor only added or removed themselves
    public boolean isAllSelf() {
        // An unmerged item is a self action when its one reviewer is the actor. first() cannot
        // fail because the constructor always adds a reviewer. SAME_ACTOR never counts as self.
        return this.isConsolidateTypeAllSelf() || this.isConsolidateTypeNone() && this.actor.getId().equals(this.reviewers.first().getId());

    }

    /**
     * Combines review id, start of day in tz, direction, consolidation type and actor. All-self
     * items by different actors can merge but still hash differently. Overflow simply wraps.
     */
    public int getConsolidateHashCode(TimeZone tz) {
        int result = 31 * this.review.getId();
        result = 31 * result + (this.getDate() != null ? DateHelper.getStartOfDay(this.getDate(), tz).hashCode() : 0);
        result = 31 * result + (this.isJoin ? 1 : 0);
        result = 31 * result + this.consolidateType.ordinal();
        result = 31 * result + this.actor.getId();
        return result;
    }
}
