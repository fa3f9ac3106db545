/*
 * Supplies reviewer added or removed activity items to Crucible activity searches.
 * findActivityItems checks that the search applies and otherwise defers entirely to the inherited
 * findActivityItems. getMoreActivityItems builds a Lucene query over REVIEWER_JOIN documents, and
 * searchIndex maps each hit to a LogItem and its Review. It keeps only reviews the current user
 * may view and converts each log into an item holding the actor, the reviewer and the direction.
 * The search time zone goes into the returned list, because whether reviewer-join items can be
 * consolidated depends on calendar days in that zone.
 */
package com.atlassian.crucible.activity.review;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.annotation.ActivityProvider;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.LogAction;
import com.evbevex.crucible.model.managers.LogManager;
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
@Component ("reviewerJoinActivityItemProvider")
public class LuceneReviewerJoinActivityItemProvider extends CoalescingActivityItemProviderBase<ReviewerJoinActivityItem, ReviewerJoinActivityItemList> {
    // Not final, but it is assigned only in the constructor.
    private ReviewItemIndexer reviewActivityItemIndexer;
    private final ReviewManager reviewManager;

    @Autowired
    public LuceneReviewerJoinActivityItemProvider(ReviewItemIndexer reviewActivityItemIndexer, ReviewManager reviewManager) {
        this.reviewActivityItemIndexer = reviewActivityItemIndexer;
        this.reviewManager = reviewManager;
    }

    @Override
    public boolean isApplicable(ActivityItemSearchParams params) {
        return AppConfig.isCrucible() && params.isApplicableForCrucibleSearch( );
    }


    @Override
    public int getQueryOrder() {
        // Fixed rank this provider reports; the state-change provider reports 3.
        return 2;
    }
    
    @Override
    public ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        if (!isApplicable(params)) {
            return ActivityItemList.EMPTY;
        }
        // Unlike the state-change provider, this one does not wrap exceptions itself; it relies on
        // the inherited behaviour.
        return super.findActivityItems(params, user, activitySearchMonitor);
    }

    private ReviewerJoinActivityItem createActivityItem(LogItem entity, Review r) {
        // The log's user id is the person who performed the action, while its entity id is read as
        // the affected reviewer's user id.
        User actor = CrucibleUserManager.getUserById(entity.getUserId());
        User reviewer = CrucibleUserManager.getUserById(entity.getEntityId());
        // Only the REVIEW_REVIEWER_ADDED_MID_REVIEW action key counts as a join; any other action
        // returned by the query is shown as a removal.
        boolean isJoin = LogAction.REVIEW_REVIEWER_ADDED_MID_REVIEW.getKey().equals(entity.getAction());
        return new ReviewerJoinActivityItem(actor, reviewer, r, entity.getCreateDate(), isJoin);
    }

    private boolean hasViewPermission(Principal currentUser, ReviewUtil.ActionAllowedCache cache, Review r) {
        return ReviewUtil.principalCanDoReviewAction(currentUser, UserActionManager.ACTION_VIEW, r, cache);
    }

    @Override
    protected ReviewerJoinActivityItemList getMoreActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) throws Exception {
        // The min and max dates go to the builder as given, possibly null, with no defaults filled
        // in as the state-change provider does.
        CrucibleQueryBuilder queryBuilder = CrucibleQueryBuilder.create(ReviewItemIndexer.DocumentType.REVIEWER_JOIN)
                .dateRange (params.getMinDate(), params.getMaxDate())
                .userName (params.getUserFilter())
                .repoAndPath (params.getRepFilter(), params.getPaths())
                .projectId(params.getProjectId())
                .reviewIds(params.getReviewIds());

        // The time zone is passed through so that the resulting items can be grouped by day in the
        // searcher's zone.
        return searchIndex(user, queryBuilder.build(), params.getMaxItems(), params.getSearchDirection().getLuceneSort(), params.getTz());
    }
    
    /**
     * Calls the index engine for the pojo ids and then does a DB load, also permissions checks
     * @param tz time zone for the returned item list
     * @throws com.evbevex.fisheye.rep.DbException
     */
    private ReviewerJoinActivityItemList searchIndex (Principal user, BooleanQuery query, int maxItems, Sort sort, TimeZone tz) throws DbException {        
        // The reviewerJoinId field holds LogItem ids, at most maxItems of them, in sort order.
        IntList ids = this.reviewActivityItemIndexer.findIds(query, "reviewerJoinId", maxItems, sort);
        ReviewerJoinActivityItemList items = new ReviewerJoinActivityItemList(tz);
        ReviewUtil.ActionAllowedCache cache = new ReviewUtil.ActionAllowedCache();

        for (int id : ids) {
            LogItem logItem = LogManager.getLogItemById(id);

            // Log items that no longer load are skipped, as are reviews that are missing or not
            // viewable.
            if(logItem != null) {
                Review r = reviewManager.getReviewById(logItem.getReviewId());
                if(r != null && hasViewPermission(user, cache, r)) {
                    ReviewerJoinActivityItem item = createActivityItem( logItem, r);
                    // An item already in the list is not added a second time.
                    if(!items.contains(item)) {
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

}
