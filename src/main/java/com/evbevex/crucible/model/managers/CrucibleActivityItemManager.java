package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.CrucibleActivityItem;

import java.util.List;

/**
 * Finds the activity items (log records) of reviews and users that match all the given
 * parameters.
 */
public interface CrucibleActivityItemManager {
    List<CrucibleActivityItem> getActivityForReviewsAndUsers(Iterable<CrucibleActivityItemParameter> parameters, Order order);

    List<CrucibleActivityItem> getActivityForReviewsAndUsers(Iterable<CrucibleActivityItemParameter> parameters, Integer maxResults, Order order);
}
