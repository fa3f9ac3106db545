/*
 * Supplies review state-change activity items to Crucible activity searches. findActivityItems
 * checks that the search applies, gets coalesced results through the inherited
 * findActivityItemsAndCoalesce, trims them to the requested maximum, and returns any exception
 * inside the list instead of throwing it. getMoreActivityItems turns the search parameters into a
 * Lucene query over STATE_CHANGE documents. searchIndex then maps each matching id to a
 * StateChangeLog and its Review from the database, keeping only reviews the user may view. One
 * ActionAllowedCache is shared by all permission checks within a single searchIndex call.
 */
package com.atlassian.crucible.activity.review;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.annotation.ActivityProvider;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.DbException;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.Date;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Sort;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ActivityProvider
@Component ("reviewStateChangeActivityItemProvider")
public class LuceneReviewStateChangeActivityItemProvider extends CoalescingActivityItemProviderBase<ReviewStateChangeActivityItem, ReviewStateChangeActivityItemList> {
    private final ReviewItemIndexer reviewActivityItemIndexer;
    private final ReviewManager reviewManager;

    @Autowired
    public LuceneReviewStateChangeActivityItemProvider(ReviewItemIndexer reviewActivityItemIndexer,
                                                       ReviewManager reviewManager) {
        this.reviewActivityItemIndexer = reviewActivityItemIndexer;
        this.reviewManager = reviewManager;
    }

    @Override
    public boolean isApplicable(ActivityItemSearchParams params) {
        return AppConfig.isCrucible() && params.isApplicableForCrucibleSearch();
    }

    @Override
    public int getQueryOrder() {
        // Fixed rank this provider reports; the reviewer-join provider reports 2.
        return 3;
    }

    @Override
    public ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        // Checked again here so a direct call outside Crucible returns an empty list without
        // touching the index.
        if (!isApplicable(params)) {
            return ActivityItemList.EMPTY;
        }

        try {
            // The coalesced list can hold more than the caller asked for, so getItems cuts it to
            // params.getMaxItems().
            return new ActivityItemList(findActivityItemsAndCoalesce(params, user, activitySearchMonitor).getItems(params.getMaxItems()));
        } catch (Exception e) {
            // Failures, including a DbException from searchIndex, are carried in the returned list
            // rather than propagated to the caller.
            return new ActivityItemList(e);
        }
    }

    @Override
    protected ReviewStateChangeActivityItemList getMoreActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) throws Exception {
        // A missing lower bound becomes one millisecond after the epoch, which leaves the range
        // effectively open. A missing upper bound becomes the current time. The reviewer-join
        // provider passes these dates through unchanged.
        final Date minDate = params.getMinDate() != null ? params.getMinDate() : new Date(1);
        final Date maxDate = params.getMaxDate() != null ? params.getMaxDate() : new Date();

        CrucibleQueryBuilder queryBuilder = CrucibleQueryBuilder.create(ReviewItemIndexer.DocumentType.STATE_CHANGE)
                .dateRange(minDate, maxDate)
                .userName(params.getUserFilter())
                .repoAndPath(params.getRepFilter(), params.getPaths())
                .projectId(params.getProjectId())
                .reviewIds(params.getReviewIds());

        // maxItems limits the index hits before the database load, so the result can be shorter
        // when logs or reviews are missing or not viewable.
        return searchIndex(user, queryBuilder.build(), params.getMaxItems(), params.getSearchDirection().getLuceneSort());
    }

	/**
     * Calls the index engine for the pojo ids and then does a DB load, also permissions checks
     * @throws com.evbevex.fisheye.rep.DbException
     */
    private ReviewStateChangeActivityItemList searchIndex(Principal user, BooleanQuery query, int maxItems, Sort sort) throws DbException {
		// The stateChangeId field of each matching document is read, giving at most maxItems ids
		// in the requested sort order.
		IntList ids = this.reviewActivityItemIndexer.findIds(query, "stateChangeId", maxItems, sort);
        ReviewStateChangeActivityItemList items = new ReviewStateChangeActivityItemList();
        // The cache is created per search, so permission answers are reused across items of this
        // search but never across calls.
        ReviewUtil.ActionAllowedCache cache = new ReviewUtil.ActionAllowedCache();

        for (int id : ids) {
            StateChangeLog scl = LogManager.getById(id);

            // Ids whose log no longer loads are skipped silently.
            if(scl != null) {
                Review r = reviewManager.getReviewById(scl.getReviewId());
                if(r != null && hasViewPermission(user, cache, r)) {
                    ReviewStateChangeActivityItem item = createActivityItem(scl, r);
                    // ReviewStateChangeActivityItem.equals ignores date and stateChangeId. If the
                    // list compares by equals, two moves of one review to the same state by the
                    // same user keep only the first in sort order.
                    if(!items.contains(item)) {
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    private boolean hasViewPermission(Principal user, ReviewUtil.ActionAllowedCache cache, Review r) {
        return ReviewUtil.principalCanDoReviewAction(user, UserActionManager.ACTION_VIEW, r, cache);
    }

    private ReviewStateChangeActivityItem createActivityItem(StateChangeLog log, Review r) {
        // The log records the new state by name, and it is resolved here to a State so that its
        // display name, type and verbage are available.
        State s = StateManager.INSTANCE.getStateByName(log.getNewState());
        // The log id becomes the item's stateChangeId, which is part of its opaque key.
        return new ReviewStateChangeActivityItem(r, s.getName(), s.getStateType(), s.getVerbage(), log.getTimeStamp(), log.getUser(), log.getId());
    }
}
