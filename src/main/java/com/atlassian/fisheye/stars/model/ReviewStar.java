/*
 * A review star shows as the review's permaid and links to its page. Existence, though, is checked
 * by the numeric review id in intKey1, not by the permaid.
 */
package com.atlassian.fisheye.stars.model;

import com.evbevex.crucible.model.managers.impl.DefaultReviewManager;
import com.evbevex.fisheye.user.UserLogin;

/**
 * A star on a review: intKey1 the review id, stringKey1 its permaid.
 */
public class ReviewStar extends BaseStarModel {

    protected ReviewStar() {
    }

    public ReviewStar(UserLogin user, StarKey key) {
        super(user, key);
    }

    public Integer getReviewId() {
        return getIntKey1();
    }

    public String getName() {
        return getStringKey1();
    }

    public String getLink() {
        return "/cru/" + getStringKey1();
    }

    /**
     * Looks the review up through the shared review manager, where null means no review has that
     * id; ReviewStars calls this before handing out a new star.
     */
    public boolean targetExists() {
        return DefaultReviewManager.get().getReviewById(getReviewId()) != null;
    }

}
