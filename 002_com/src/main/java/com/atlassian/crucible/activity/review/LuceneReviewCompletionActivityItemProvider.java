/*
 * Turns review-completion entries of a Lucene index into activity items for an activity stream,
 * and finds each person's latest completion. A search builds a completion-typed query from the
 * search parameters and asks the indexer for matching completionId values in the requested sort.
 * It then loads each ReviewParticipant and keeps only those whose review the current user may
 * view. Per-person lookups reuse the generic FindLatestActivityForPeople search, plugged in with
 * the same item construction and permission check, so both paths filter alike. Everything applies
 * only when AppConfig.isCrucible() holds and the parameters allow this kind of search.
 */
package com.atlassian.crucible.activity.review;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fisheye.activity.ActivityItem;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.PeopleSearchResult;
import com.atlassian.fisheye.activity.annotation.ActivityProvider;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.managers.ParticipantManager;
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
@Component("reviewCompletionActivityItemProvider")
public class LuceneReviewCompletionActivityItemProvider extends CoalescingActivityItemProviderBase<ReviewCompletionActivityItem, ReviewCompletionActivityItemList>
{
    // Source of completion ids, used both by searchIndex and by the per-person lookup.
    private ReviewItemIndexer reviewActivityItemIndexer;
    // Only handed on to the per-person lookup; the search path here loads reviews through the
    // participant instead.
    private final ReviewManager reviewManager;

    @Autowired
    public LuceneReviewCompletionActivityItemProvider(ReviewItemIndexer reviewActivityItemIndexer, ReviewManager reviewManager) {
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
        // The anonymous subclass binds the generic lookup to completion documents: their type,
        // their author field, and how a participant and its review are loaded and checked.
        return new FindLatestActivityForPeople<ReviewParticipant>(reviewActivityItemIndexer, reviewManager) {
            @Override
            protected ActivityItem createActivityItem(ReviewParticipant item, Review review) {
                return LuceneReviewCompletionActivityItemProvider.this.createActivityItem(item, review);
            }

            @Override
            protected boolean hasViewPermission(Principal currentUser, ReviewParticipant item, ReviewUtil.ActionAllowedCache actionAllowedCache, Review review) {
                return LuceneReviewCompletionActivityItemProvider.this.hasViewPermission(currentUser, actionAllowedCache, review);
            }

            @Override
            protected int getReviewId(ReviewParticipant item) {
                return item.getReview().getId();
            }

            @Override
            protected ReviewParticipant getEntity(Document document) {
                // Assumes every completion document stores a numeric completionId;
                // Integer.parseInt throws NumberFormatException for anything else.
                return ParticipantManager.getById(Integer.parseInt(document.getField("completionId").stringValue()));
            }

            @Override
            protected ReviewItemIndexer.DocumentType getDocumentType() {
                return ReviewItemIndexer.DocumentType.COMPLETION;
            }

            @Override
            protected String getAuthorField() {
                return "completionAuthor";
            }
        }.findLatestActivityForPeople(currentUser, rep, path, users, activitySearchMonitor);
    }

    private ReviewCompletionActivityItem createActivityItem(ReviewParticipant rp, Review r) {
        return new ReviewCompletionActivityItem(rp, r);
    }

    // One permission rule serves both the stream and the per-person lookup: the user needs the
    // view action on the review, and the shared cache is passed through so checks within one
    // search can reuse results.
    private boolean hasViewPermission(Principal currentUser, ReviewUtil.ActionAllowedCache actionAllowedCache, Review r) {
        return ReviewUtil.principalCanDoReviewAction(currentUser, UserActionManager.ACTION_VIEW, r, actionAllowedCache);
    }

    @Override
    protected ReviewCompletionActivityItemList getMoreActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) throws Exception {
        // Each filter comes straight from the parameters, and the date bounds are passed
        // unchanged, unlike the state-change provider, which fills in defaults for missing bounds.
        CrucibleQueryBuilder qb = CrucibleQueryBuilder.create(ReviewItemIndexer.DocumentType.COMPLETION)
                .dateRange(params.getMinDate(), params.getMaxDate())
                .userName(params.getUserFilter())
                .repoAndPath(params.getRepFilter(), params.getPaths())
                .projectId(params.getProjectId())
                .reviewIds(params.getReviewIds());

        // LuceneHelper turns the search direction into a Lucene Sort, and the time zone is handed
        // to the result list.
        return searchIndex(user, qb.build(), params.getMaxItems(), LuceneHelper.getSort(params.getSearchDirection()), params.getTz());
    }

    private ReviewCompletionActivityItemList searchIndex(Principal user, BooleanQuery query, int maxItems, Sort sort, TimeZone timeZone) throws DbException {
        // Ids come back in the order set by the sort, and the loop below appends items in that
        // same order.
        IntList completionIds = reviewActivityItemIndexer.findIds(query, "completionId", maxItems, sort);
        ReviewCompletionActivityItemList activityItems = new ReviewCompletionActivityItemList(timeZone);
        // One cache for the whole search, passed to every permission check in the loop.
        ReviewUtil.ActionAllowedCache actionAllowedMap = new ReviewUtil.ActionAllowedCache();

        for(int id : completionIds) {
            // Load participant
            // Load review
            ReviewParticipant participant = ParticipantManager.getById(id);
            // Ids for which getById returns null are skipped, so the list can hold fewer items
            // than ids found.
            if (participant != null) {
                Review r = participant.getReview();
                // Check if user can view it
                if (hasViewPermission(user, actionAllowedMap, r)) {
                    // Create ReviewCompletionActivityItem
                    ReviewCompletionActivityItem ractivity = createActivityItem(participant, r);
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
