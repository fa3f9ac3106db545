/*
 * Declares review searches by a text term, optionally bounded by a limit, or by a start, a limit
 * and a project key passed as boxed values, plus a search by Jira key.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.ReviewData;
import java.util.List;

/**
 * Review searches.
 */
public interface SearchService {
    List<ReviewData> searchForReviews(String term);

    List<ReviewData> searchForReviews(String term, Integer limit);

    List<ReviewData> searchReviewForTerm(String term, Integer start, Integer limit, String projectKey);

    List<ReviewData> searchForReviewsByJiraKey(String key);
}
