/*
 * Turns review state-change entries of a Lucene index into activity items and finds each person's
 * latest state change. A search fills in missing date bounds, builds a state-change query, fetches
 * stateChangeId values from the indexer, and loads each StateChangeLog and its review. It keeps
 * entries whose review the user may view, and renders each one using the State looked up by the
 * log's new-state name. Unlike the completion and reviewer-join providers, findActivityItems here
 * calls findActivityItemsAndCoalesce itself, reads the result with the requested maximum and turns
 * any exception into an error-carrying list. The per-person lookup reuses the same loading,
 * permission and item-building methods.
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
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.DbException;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.Date;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Sort;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings({"UnusedDeclaration"})
@ActivityProvider
@Component("reviewStateChangeActivityItemProvider")
public class LuceneReviewStateChangeActivityItemProvider extends CoalescingActivityItemProviderBase<ReviewStateChangeActivityItem,ReviewStateChangeActivityItemList>
{
    // Source of state-change ids for both the stream search and the per-person lookup.
    private final ReviewItemIndexer reviewActivityItemIndexer;
    // Loads each review by the review id stored in the state-change log.
    private final ReviewManager reviewManager;

    @Autowired
    public LuceneReviewStateChangeActivityItemProvider(ReviewItemIndexer reviewActivityItemIndexer, ReviewManager reviewManager) {
        this.reviewActivityItemIndexer = reviewActivityItemIndexer;
        this.reviewManager = reviewManager;
    }

    @Override
    public boolean isApplicable(ActivityItemSearchParams params) {
        return AppConfig.isCrucible() && params.isApplicableForCrucibleSearch();
    }

    @Override
    public int getQueryOrder() {
        // Ordering value this provider reports; the completion and reviewer-join providers both
        // report 2.
        return 3;
    }

    @Override
    public ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        if (!isApplicable(params)) {
            return ActivityItemList.EMPTY;
        }
        try {
            // The coalesced result is read through getItems with the requested maximum, then
            // wrapped in a plain ActivityItemList.
            return new ActivityItemList(findActivityItemsAndCoalesce(params, user, activitySearchMonitor).getItems(params.getMaxItems()));
        } catch (Exception e) {
            // Any exception, checked or not, is returned inside the list instead of being thrown,
            // so callers receive the failure through the result.
            return new ActivityItemList(e);
        }
    }

    @Override
    public PeopleSearchResult findLatestActivityForPeople(Principal currentUser, String rep, Path path,
                                                          Set<String> users, Set<String> committers, ActivitySearchMonitor activitySearchMonitor) {
        // The anonymous subclass binds the generic lookup to state-change documents, their
        // stateChangeAuthor field and the log loading done by getStateChangeLog.
        return new FindLatestActivityForPeople<StateChangeLog>(reviewActivityItemIndexer, reviewManager) {
            @Override
            protected ActivityItem createActivityItem(StateChangeLog scl, Review r) {
                return LuceneReviewStateChangeActivityItemProvider.this.createActivityItem(scl, r);
            }

            @Override
            protected boolean hasViewPermission(Principal currentUser, StateChangeLog item, ReviewUtil.ActionAllowedCache actionAllowedCache, Review r) {
                return LuceneReviewStateChangeActivityItemProvider.this.hasViewPermission(currentUser, item, actionAllowedCache, r);
            }

            @Override
            protected int getReviewId(StateChangeLog item) {
                // Uses the review id stored on the log, whereas the completion provider reaches
                // the review through the participant.
                return item.getReviewId();
            }

            @Override
            protected StateChangeLog getEntity(Document document) {
                return getStateChangeLog(document);
            }

            @Override
            protected ReviewItemIndexer.DocumentType getDocumentType() {
                return ReviewItemIndexer.DocumentType.STATE_CHANGE;
            }

            @Override
            protected String getAuthorField() {
                return "stateChangeAuthor";
            }
        }.findLatestActivityForPeople(currentUser, rep, path, users, activitySearchMonitor);
    }

    // Reads the log id from an index document and loads the log through LogManager; used by the
    // per-person lookup.
    private StateChangeLog getStateChangeLog(Document document) {
        int id = getId(document);
        return LogManager.getById(id);
    }

    private int getId(Document document) {
        // Assumes the document stores a numeric stateChangeId; Integer.parseInt throws
        // NumberFormatException for anything else.
        return Integer.parseInt(document.getField("stateChangeId").stringValue());
    }

    @Override
    protected ReviewStateChangeActivityItemList getMoreActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) throws Exception {
        // Missing bounds are filled in so the date range is always closed: a null minimum becomes
        // one millisecond after the epoch and a null maximum becomes the time of the call, so with
        // neither set the query covers everything from just after the epoch up to now.
        Date minDate = params.getMinDate() != null ? params.getMinDate() : new Date(1);
        Date maxDate = params.getMaxDate() != null ? params.getMaxDate() : new Date();

        CrucibleQueryBuilder qb = CrucibleQueryBuilder.create(ReviewItemIndexer.DocumentType.STATE_CHANGE)
                .dateRange(minDate, maxDate)
                .userName(params.getUserFilter())
                .repoAndPath(params.getRepFilter(), params.getPaths())
                .projectId(params.getProjectId())
                .reviewIds(params.getReviewIds());

        // No time zone is passed here; the result list is built without one, unlike the other two
        // providers.
        return searchIndex(user, qb.build(), params.getMaxItems(), LuceneHelper.getSort(params.getSearchDirection()));
    }

    private ReviewStateChangeActivityItemList searchIndex(Principal user, BooleanQuery query, int maxItems, Sort sort) throws DbException {
        // Ids arrive in the order set by the sort, and the loop appends items in that order.
        IntList stateChanges = reviewActivityItemIndexer.findIds(query, "stateChangeId", maxItems, sort);
        ReviewStateChangeActivityItemList activityItems = new ReviewStateChangeActivityItemList();
        // One cache for the whole search, passed to every permission check below.
        ReviewUtil.ActionAllowedCache actionAllowedMap = new ReviewUtil.ActionAllowedCache();

        for(int stateChangeId : stateChanges) {
            // Load state change log
            // Load review
            StateChangeLog scl = LogManager.getById(stateChangeId);
            // Ids for which LogManager.getById returns null are skipped.
            if (scl != null) {
                // The review is loaded separately by id, and a null review is skipped before the
                // permission check.
                Review r = reviewManager.getById(scl.getReviewId());
                // Check user can view it
                if (r != null && hasViewPermission(user, scl, actionAllowedMap, r)) {
                    ReviewStateChangeActivityItem sitem = createActivityItem(scl, r);
                    // Add it to the list
                    if (!activityItems.contains(sitem)) {
                        // The contains check stops an item equal to one already collected from
                        // being added twice.
                        activityItems.add(sitem);
                    }
                }
            }
        }
        return activityItems;
    }

    // The decision depends only on the user and the review (view action); the log itself does not
    // change the outcome.
    private boolean hasViewPermission(Principal user, StateChangeLog scl, ReviewUtil.ActionAllowedCache actionAllowedMap, Review r) {
        return ReviewUtil.principalCanDoReviewAction(user, UserActionManager.ACTION_VIEW, r, actionAllowedMap);
    }

    private ReviewStateChangeActivityItem createActivityItem(StateChangeLog scl, Review r) {
        // Assumes the log's new-state name matches a known State. The item takes the state's name,
        // type and verbage, plus the log's time stamp, user and id.
        State newstate = StateManager.INSTANCE.getStateByName(scl.getNewState());
        return new ReviewStateChangeActivityItem(r, newstate.getName(), newstate.getStateType(), newstate.getVerbage(),
                scl.getTimeStamp(), scl.getUser(), scl.getId());
    }
}
