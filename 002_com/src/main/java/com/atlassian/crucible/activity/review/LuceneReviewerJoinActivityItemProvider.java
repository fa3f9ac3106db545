/*
 * Turns reviewer-join log entries of a Lucene index into activity items, and finds each person's
 * latest such entry. A search builds a reviewer-join query from the parameters, fetches
 * reviewerJoinId values, and loads each LogItem and its review through ReviewManager. It keeps
 * those the user may view and builds an item naming the acting user and the affected reviewer.
 * Each entry is flagged as a join or not by comparing its action key with the mid-review
 * reviewer-added action. The per-person lookup reuses the same item building and permission check.
 * Everything applies only when AppConfig.isCrucible() holds and the parameters allow this kind of
 * search.
 */
package com.atlassian.crucible.activity.review;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.activity.ActivityItem;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.PeopleSearchResult;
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
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.DbException;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.Set;
import java.util.TimeZone;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Sort;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings({"UnusedDeclaration"})
@ActivityProvider
@Component("reviewerJoinActivityItemProvider")
public class LuceneReviewerJoinActivityItemProvider extends CoalescingActivityItemProviderBase<ReviewerJoinActivityItem, ReviewerJoinActivityItemList>
{
    // Source of reviewer-join log ids for both the stream search and the per-person lookup.
    private ReviewItemIndexer reviewActivityItemIndexer;
    // Loads the review for each log item by its stored review id.
    private final ReviewManager reviewManager;

    @Autowired
    public LuceneReviewerJoinActivityItemProvider(ReviewItemIndexer reviewActivityItemIndexer, ReviewManager reviewManager) {
        this.reviewActivityItemIndexer = reviewActivityItemIndexer;
        this.reviewManager = reviewManager;
    }

    @Override
    public boolean isApplicable(ActivityItemSearchParams params) {
        return AppConfig.isCrucible() && params.isApplicableForCrucibleSearch();
    }

    @Override
    public int getQueryOrder() {
        return 2;
    }

    @Override
    public ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        // A search that does not apply gets the shared empty list before any index query runs, so
        // the base class search is not reached.
        if (!isApplicable(params)) {
            return ActivityItemList.EMPTY;
        }
        return super.findActivityItems(params, user, activitySearchMonitor);
    }

    @Override
    public PeopleSearchResult findLatestActivityForPeople(Principal currentUser, String rep, Path path,
                                                          Set<String> users, Set<String> committers, ActivitySearchMonitor activitySearchMonitor) {
        // The anonymous subclass binds the generic lookup to reviewer-join documents, their
        // reviewerJoinAuthor field and log items loaded through LogManager.
        return new FindLatestActivityForPeople<LogItem>(reviewActivityItemIndexer, reviewManager) {
            @Override
            protected ActivityItem createActivityItem(LogItem logItem, Review review) {
                return LuceneReviewerJoinActivityItemProvider.this.createActivityItem(logItem, review);
            }

            @Override
            protected boolean hasViewPermission(Principal currentUser, LogItem item, ReviewUtil.ActionAllowedCache actionAllowedCache, Review review) {
                return LuceneReviewerJoinActivityItemProvider.this.hasViewPermission(currentUser, actionAllowedCache, review);
            }

            @Override
            protected int getReviewId(LogItem item) {
                return item.getReviewId();
            }

            @Override
            protected LogItem getEntity(Document document) {
                // Assumes every reviewer-join document stores a numeric reviewerJoinId;
                // Integer.parseInt throws NumberFormatException for anything else.
                return LogManager.getLogItemById(Integer.parseInt(document.getField("reviewerJoinId").stringValue()));
            }

            @Override
            protected ReviewItemIndexer.DocumentType getDocumentType() {
                return ReviewItemIndexer.DocumentType.REVIEWER_JOIN;
            }

            @Override
            protected String getAuthorField() {
                return "reviewerJoinAuthor";
            }
        }.findLatestActivityForPeople(currentUser, rep, path, users, activitySearchMonitor);
    }

    private ReviewerJoinActivityItem createActivityItem(LogItem logItem, Review review) {
        // The actor is the user recorded as writing the log entry.
        User actor = CrucibleUserManager.getUserById(logItem.getUserId());
        // The reviewer is the user whose id the log entry holds as its entity id, so actor and
        // reviewer can differ.
        User reviewer = CrucibleUserManager.getUserById(logItem.getEntityId());
        // isJoin is true only when the entry's action equals the key of
        // REVIEW_REVIEWER_ADDED_MID_REVIEW, and any other action gives false. Calling equals on
        // the constant's key means a null action also gives false rather than an exception.
        boolean isJoin = LogAction.REVIEW_REVIEWER_ADDED_MID_REVIEW.getKey().equals(logItem.getAction());
        return new ReviewerJoinActivityItem(actor, reviewer, review, logItem.getCreateDate(), isJoin);
    }

    // The same view-action rule is used by the stream search and the per-person lookup, with the
    // shared cache passed through.
    private boolean hasViewPermission(Principal currentUser, ReviewUtil.ActionAllowedCache actionAllowedCache, Review r) {
        return ReviewUtil.principalCanDoReviewAction(currentUser, UserActionManager.ACTION_VIEW, r, actionAllowedCache);
    }

    @Override
    protected ReviewerJoinActivityItemList getMoreActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) throws Exception {
        // Each filter comes straight from the parameters, and the date bounds are passed
        // unchanged.
        CrucibleQueryBuilder qb = CrucibleQueryBuilder.create(ReviewItemIndexer.DocumentType.REVIEWER_JOIN)
                .dateRange(params.getMinDate(), params.getMaxDate())
                .userName(params.getUserFilter())
                .repoAndPath(params.getRepFilter(), params.getPaths())
                .projectId(params.getProjectId())
                .reviewIds(params.getReviewIds());

        // LuceneHelper turns the search direction into a Lucene Sort, and the time zone is handed
        // to the result list.
        return searchIndex(user, qb.build(), params.getMaxItems(), LuceneHelper.getSort(params.getSearchDirection()), params.getTz());
    }


    private ReviewerJoinActivityItemList searchIndex(Principal user, BooleanQuery query, int maxItems, Sort sort, TimeZone timeZone) throws DbException {
        // Ids arrive in the order set by the sort, and the loop appends items in that order.
        IntList logItems = reviewActivityItemIndexer.findIds(query, "reviewerJoinId", maxItems, sort);
        ReviewerJoinActivityItemList activityItems = new ReviewerJoinActivityItemList(timeZone);
        // One cache for the whole search, passed to every permission check in the loop.
        ReviewUtil.ActionAllowedCache actionAllowedMap = new ReviewUtil.ActionAllowedCache();

        for(int id : logItems) {
            // Load log item
            // Load review
            LogItem logItem = LogManager.getLogItemById(id);
            // Ids for which getLogItemById returns null are skipped, so the list can hold fewer
            // items than ids found.
            if (logItem != null) {
                Review r = reviewManager.getReviewById(logItem.getReviewId());
                // Check if user can view it
                if (hasViewPermission(user, actionAllowedMap, r)) {
                    // Create ReviewerJoinActivityItem
                    ReviewerJoinActivityItem ractivity = createActivityItem(logItem, r);
                    // Add it to the list
                    if (!activityItems.contains(ractivity)) {
                        // The contains check stops an item equal to one already collected from
                        // being added twice.
                        activityItems.add(ractivity);
                    }
                }
            }
        }
        return activityItems;
    }
}
