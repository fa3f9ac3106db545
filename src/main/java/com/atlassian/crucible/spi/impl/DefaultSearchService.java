/*
 * Searches reviews and returns them as ReviewData. A term search asks ReviewPermaIdSearcher for
 * one page of perma ids, then loads each review from ReviewManager in result order. A JIRA-key
 * search asks ReviewManager for linked reviews and keeps only those the effective user may view.
 * Both searches share one converter that copies the same review fields as
 * DefaultSPIUtils.applyToReviewBuilder, building user data here with a NavBuilder link and an
 * avatar URL.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.SearchService;
import com.atlassian.fecru.search.common.api.SearchResults;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.reviews.ReviewPermaIdResult;
import com.atlassian.fecru.search.reviews.ReviewPermaIdSearcher;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.gravatar.AvatarTypeInfo;
import com.atlassian.fisheye.web.NavBuilder;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * See {@link SearchService}
 */
@Component ("searchService")
@AvailableToPlugins
public class DefaultSearchService implements SearchService
{
    private final EffectiveUserProvider effectiveUserProvider;
    private final ReviewManager reviewManager;
    private final ReviewPermaIdSearcher reviewPermaIdSearcher;
    // Page size used when a caller passes no limit.
    private static final int MAX_REVIEWS = 200;

    @Autowired
    public DefaultSearchService(EffectiveUserProvider effectiveUserProvider,
                                ReviewManager reviewManager,
                                ReviewPermaIdSearcher reviewPermaIdSearcher)
    {
        this.effectiveUserProvider = effectiveUserProvider;
        this.reviewManager = reviewManager;
        this.reviewPermaIdSearcher = reviewPermaIdSearcher;
    }

    public List<ReviewData> searchForReviews(String term)
    {
        // No limit means at most MAX_REVIEWS results.
        return searchForReviews(term, null);
    }

    public List<ReviewData> searchForReviews(String term, Integer limit)
    {
        // Starts at offset 0 with no project filter.
        return searchReviewForTerm(term, 0, limit, null);
    }

    @Override
    public List<ReviewData> searchReviewForTerm(String term, Integer start, Integer limit, String projectKey)
    {
        // A null or empty term returns an empty list at once, without querying the searcher.
        if (StringUtil.nullOrEmpty(term))
        {
            return Collections.emptyList();
        }

        // Null start and limit default to 0 and MAX_REVIEWS.
        if (start == null)
        {
            start = 0;
        }
        if (limit == null)
        {
            limit = MAX_REVIEWS;
        }

        // The scope runs from start to start + limit; for example start 20 with no limit gives
        // from 20 to 220.
        final SearchScope scope = SearchScope.builder()
                .withFrom(start)
                .withTo(start + limit)
                .withProjectKey(projectKey)
                .build();
        SearchResults<ReviewPermaIdResult> results = reviewPermaIdSearcher.search(term, scope);
        List<Review> reviews = new ArrayList<Review>();
        for (ReviewPermaIdResult result : results)
        {
            // Each hit is loaded from ReviewManager one at a time, keeping the searcher's order.
            reviews.add(reviewManager.getReviewByPermaId(result.getPermaId()));
        }

        return convertToReviewData(reviews);
    }

    public List<ReviewData> searchForReviewsByJiraKey(String key)
    {
        // only reviews the effective user may view are returned
        return convertToReviewData(Iterables.filter(reviewManager.getReviewsWithLinkedJira(key), new Predicate<Review>() {
            @Override
            public boolean apply(Review review) {
                // The effective principal is fetched again for each review, and null is passed as
                // the second argument.
                return ReviewUtil.principalCanDoReviewAction(effectiveUserProvider.getEffectivePrincipal(),
                        null, UserActionManager.ACTION_VIEW, review);
            }
        }));
    }

    // Keeps input order; when given a lazily filtered iterable it runs the filter during this
    // single pass.
    private List<ReviewData> convertToReviewData(Iterable<Review> reviews)
    {
        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();
        for (Review review : reviews)
        {
            // A private copy of the review-to-data mapping, so any field change has to be made
            // here as well as in the SPI utility.
            ReviewData.Builder builder = new ReviewData.Builder()
                .setPermaId(review.getPermaId())
                .setPermaIdHistory(review.getPermaIdHistoryAsStrings())
                .setProjectKey(review.getProject().getProjKey())
                .setName(review.getName())
                .setDescription(review.getDescription())
                .setAuthor(createUserData(review.getAuthor()))
                .setModerator(createUserData(review.getModerator()))
                .setCreator(createUserData(review.getCreator()))
                .setSummary(review.getSummary())
                .setState(modelStateToDataState(review.getState()))
                .setType(review.getType().getApiReviewType())
                .setAllowReviewersToJoin(review.isAllowReviewerToJoin())
                .setParentReview(review.getParentReview() == null ? null : new PermId(review.getParentReview().getPermaId()))
                .setCreateDate(review.getCreateDate())
                .setCloseDate(review.getClosedDate())
                .setDueDate(review.getDueDate())
                .setReminderDate(review.getReminderDate())
                .setMetricsVersion(review.getMetricsVersion())
                .setJiraIssueKey(review.getJiraIssueKey());

            reviewDataList.add(builder.build());
        }

        return reviewDataList;
    }

    private UserData createUserData(com.atlassian.fecru.user.User user)
    {
        // A null user gives null; otherwise the username, display name, a profile link from
        // NavBuilder and the full avatar URL.
        return user == null ? null : new UserData(user.getUsername(), user.getDisplayName(),
                                                  NavBuilder.user(null, user.getUsername()), getAvatarUrl(user));
    }

    private String getAvatarUrl(User user)
    {
        // Passes null as the second argument to the avatar lookup.
        return AvatarTypeInfo.getFullAvatarUrl(user, null);
    }

    private ReviewData.State modelStateToDataState(State state)
    {
        // Unmapped states throw with the state's verbage, which aborts the whole conversion.
        ReviewData.State dataState =  state.getStateType().getReviewDataState();
        if (dataState == null)
        {
            throw new RuntimeException("Unknown state " + state.getVerbage());
        }
        return dataState;
    }

}
