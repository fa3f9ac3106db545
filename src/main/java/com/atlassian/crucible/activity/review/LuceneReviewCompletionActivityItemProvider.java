/*
 * Supplies review completion activity to the activity search through
 * CoalescingActivityItemProviderBase. findActivityItems checks applicability and then hands over
 * to the base class. getMoreActivityItems, the hook this class overrides, builds a completion
 * query from the search parameters. searchIndex reads the matching ids from the index as review
 * participant ids and keeps one item per completion whose review the user may view. Results go
 * into a ReviewCompletionActivityItemList built with the search's time zone.
 */
package com.atlassian.crucible.activity.review;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fecru.review.ParticipantDAO;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.annotation.ActivityProvider;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.DbException;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.TimeZone;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Sort;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ActivityProvider
@Component("reviewCompletionActivityItemProvider")
public class LuceneReviewCompletionActivityItemProvider extends CoalescingActivityItemProviderBase<ReviewCompletionActivityItem, ReviewCompletionActivityItemList>
{
    private ReviewItemIndexer reviewActivityItemIndexer;
    private final ReviewManager reviewManager;
    private final ParticipantDAO participantDAO;


	@Autowired
    public LuceneReviewCompletionActivityItemProvider(ReviewItemIndexer reviewActivityItemIndexer,
                                                      ReviewManager reviewManager, ParticipantDAO participantDAO)
    {
        this.reviewActivityItemIndexer = reviewActivityItemIndexer;
        this.reviewManager = reviewManager;
        this.participantDAO = participantDAO;
    }

	@Override
    public boolean isApplicable(ActivityItemSearchParams params)
    {
        // The same Crucible-only condition as the comment provider.
        return AppConfig.isCrucible() && params.isApplicableForCrucibleSearch();
    }

	@Override
    public int getQueryOrder()
    {
        // The comment provider returns 1 here.
        return 2;
    }

	@Override
	public ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor)
	{
		// Returns empty before the base class does any work for a search that is not a Crucible
		// search.
		if (!isApplicable(params)) return ActivityItemList.EMPTY;        
        return super.findActivityItems(params, user, activitySearchMonitor);
    }

    private ReviewCompletionActivityItem createActivityItem(ReviewParticipant entity, Review r)
    {
        return new ReviewCompletionActivityItem(entity, r);
    }

    private boolean hasViewPermission(Principal currentUser, ReviewUtil.ActionAllowedCache cache, Review r) {
        return ReviewUtil.principalCanDoReviewAction(currentUser, UserActionManager.ACTION_VIEW, r, cache);
    }


    @Override
    protected ReviewCompletionActivityItemList getMoreActivityItems(ActivityItemSearchParams params, Principal user,
                                                                    ActivitySearchMonitor activitySearchMonitor)
    throws Exception
    {
        // These are the same filters as for comments, on COMPLETION documents; the user filter
        // matches completionAuthor.
        final CrucibleQueryBuilder queryBuilder = CrucibleQueryBuilder.create(ReviewItemIndexer.DocumentType.COMPLETION)
                .dateRange(params.getMinDate(), params.getMaxDate())
                .userName(params.getUserFilter())
                .repoAndPath(params.getRepFilter(), params.getPaths())
                .projectId(params.getProjectId())
                .reviewIds(params.getReviewIds());
        return searchIndex(user, queryBuilder.build(), params.getMaxItems(),
                params.getSearchDirection().getLuceneSort(), params.getTz());
    }

    private ReviewCompletionActivityItemList searchIndex(Principal user, final BooleanQuery query, final int maxItems,
                                                         final Sort sort, final TimeZone timeZone)
    throws DbException
    {
        // CompletionItem.ID values are read as ReviewParticipant ids, not review ids.
        final IntList ids = reviewActivityItemIndexer.findIds(query, ReviewItemIndexer.CompletionItem.ID, maxItems, sort);
        // The time zone comes from the search parameters and is handed to the list.
        ReviewCompletionActivityItemList items = new ReviewCompletionActivityItemList(timeZone);

        // Shared by the permission checks for every id in this search.
        final ReviewUtil.ActionAllowedCache cache = new ReviewUtil.ActionAllowedCache();

        for (int id : ids) {
            final ReviewParticipant rp = participantDAO.getById(id);
            // Participants that no longer load are skipped.
            if (rp != null) {
                final Review r = rp.getReview();
                if (hasViewPermission(user, cache, r)) {
                    final ReviewCompletionActivityItem item = createActivityItem(rp, r);
                    // Skips an item equal to one already in the list, so two index hits that
                    // produce equal items appear once.
                    if (!items.contains(item)) {
                        items.add(item);
                    }
                }
            }
        }

        return items;
    }
}
