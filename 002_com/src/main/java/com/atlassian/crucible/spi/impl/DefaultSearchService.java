/*
 * Exposes review search to plugins in two ways: a free-text term search and a search by issue key.
 * Both turn the matching Review models into ReviewData through SPIUtils.applyToReviewBuilder. The
 * term search hands the effective principal from txTemplate to the review manager. The key search
 * instead fetches every match and then drops the reviews that principal may not view.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.SearchService;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.tags.ReviewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component ("searchService")
@AvailableToPlugins
public class DefaultSearchService implements SearchService
{
    private TxTemplate txTemplate;
    private final SPIUtils spiUtils;
    private final ReviewManager reviewManager;

    @Autowired
    public DefaultSearchService(final TxTemplate txTemplate, SPIUtils spiUtils, ReviewManager reviewManager)
    {
        this.txTemplate = txTemplate;
        this.spiUtils = spiUtils;
        this.reviewManager = reviewManager;
    }

    public List<ReviewData> searchForReviews(String term)
    {
        // The term is wrapped as a one-element list, and the results are copied into a new
        // LinkedList before conversion.
        List<Review> reviews = new LinkedList<Review>(reviewManager.searchReviewForTerms(txTemplate.getEffectivePrincipal(), Collections.singletonList(term),
                "review", null, null, null));
        return convertToReviewData(reviews);
    }

    public List<ReviewData> searchForReviewsByJiraKey(String key)
    {
        List<Review> jiraReviews = reviewManager.searchReviewJiraKey(key);

        // Filters the returned list in place through the iterator's remove, so that list must
        // support removal; reviews failing the view-action check are discarded.
        for ( Iterator<Review> i = jiraReviews.iterator(); i.hasNext(); )
        {
            Review review = i.next();
            if ( ! ReviewUtil.principalCanDoReviewAction(txTemplate.getEffectivePrincipal(), null, UserActionManager.ACTION_VIEW, review) )
                i.remove();
        }

        List<Review> reviews = jiraReviews;

        return convertToReviewData(reviews);
    }

    private List<ReviewData> convertToReviewData(List<Review> reviews)
    {
        List<ReviewData> reviewDataList = new ArrayList<ReviewData>();
        for (Review review : reviews)
        {
            // A fresh builder per review keeps the result in the same order as the input list.
            reviewDataList.add(spiUtils.applyToReviewBuilder(new ReviewData.Builder(), review).build());
        }
        return reviewDataList;
    }
}
