/*
 * Builds a user's activity feed from their stars by merging several activity sources into one
 * newest-first list. findActivityItems runs fixed stages: FishEye changesets and changeset
 * comments for starred repositories, paths and committers; Crucible review activity in those
 * repositories; Crucible activity for starred projects, reviews and comments; then Crucible and
 * external activity by the user and by starred users. After each provider call the shared list is
 * deduplicated, trimmed to maxItems, and the search params are recomputed from it, so each later
 * query runs with the params the earlier results produced. hasLaterActivity and hasEarlierActivity
 * reuse findActivityItems to probe around one item.
 */
package com.atlassian.fisheye.activity;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.crucible.activity.review.ProjectConstraint;
import com.atlassian.crucible.activity.review.ProjectConstraintBuilder;
import com.atlassian.crucible.activity.review.ReviewCommentActivityItem;
import com.atlassian.fisheye.stars.StarManager;
import com.atlassian.fisheye.stars.model.Star;
import com.atlassian.fisheye.stars.model.StarInvalidKeyException;
import com.atlassian.fisheye.stars.model.StarKey;
import com.atlassian.fisheye.stars.model.StarList;
import com.atlassian.fisheye.stars.model.UserStar;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DelegatingRepositorySearcher;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.SortedList;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * {@link ActivityItemManager} that implements the standard downstream behaviours for downstream activities.
 * This manager builds its downstream from repositories, paths and committers of stars, and this data
 * is used to look for activities in Fisheye and Crucible.
 */
@Component ("starDownStreamActivityItemManager")
public class StarDownStreamActivityItemManager implements ActivityItemManager {

    // Cap on items fetched when probing the single millisecond of an item; with this many slots,
    // every item sharing that timestamp up to 100 can be seen, so the probe can tell whether the
    // item is first (or last) among them.
    private static final int SAME_MILLISECOND_ITEM_LIMIT = 100;
    // Queried in addFEData with the cross-repository constraint built from the stars; its params
    // result is then handed to the changeset comment provider.
    private final DelegatingRepositorySearcher changesetProvider;
    // Passed to ProjectConstraintBuilder so starred projects, reviews and comments can be turned
    // into per-project constraints.
    private final ReviewManager reviewManager;

    // Each optional provider is null-checked before every use, so a missing bean only removes that
    // kind of activity from the feed. The comment provider is used only through getCruData, not
    // for starred repositories.
    @Autowired (required = false)
    @Resource (name = "reviewCommentActivityItemProvider")
    private ActivityItemProvider commentProvider;

    // Used both through getCruData and directly in addCruDataFromFEStars.
    @Autowired (required = false)
    @Resource (name = "reviewStateChangeActivityItemProvider")
    private ActivityItemProvider stateProvider;

    @Autowired (required = false)
    @Resource    (name = "reviewCompletionActivityItemProvider")
    private ActivityItemProvider completionProvider;

    @Autowired (required = false)
    @Resource    (name = "reviewerJoinActivityItemProvider")
    private ActivityItemProvider reviewerJoinProvider;

    // Queried only in addFEData, after changesets, with the params the changeset query returned.
    @Autowired (required = false)
    @Resource (name = "changesetCommentActivityItemProvider")
    private ActivityItemProvider changesetCommentActivityItemProvider;

    // Queried only in addCruDataForUser, and only when the params allow externals.
    @Autowired (required = false)
    @Resource (name = "aggregatingExternalActivityItemProvider")
    private ActivityItemProvider aggregatingExternalProvider;

    // Supplies the stars of the searching user; they are loaded once per findActivityItems call.
    @Autowired (required = true)
    private StarManager manager;

    @Autowired (required = true)
    private RepositoryManager repositoryManager;

    // Given to each RepositoryConstraintBuilder, which turns starred committers into repository
    // constraints.
    @Autowired (required = true)
    private CommitterUserMappingManager committerUserMappingManager;

    @Autowired
    public StarDownStreamActivityItemManager(DelegatingRepositorySearcher changesetProvider,ReviewManager reviewManager) {
        this.changesetProvider = changesetProvider;
        this.reviewManager = reviewManager;
    }

    // Returns true when some other item exists after the given one within the params' bounds. The
    // first probe fetches up to 100 items at exactly the item's millisecond towards the future; if
    // several come back and the first is not this item, another item shares its time. Otherwise a
    // second probe for one item starts 1 ms later. Each probe uses a new ActivitySearchMonitor, so
    // the caller's monitor is neither checked nor marked truncated.
    public boolean hasLaterActivity(ActivityItem item, ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        boolean latest = true;
        ActivityItemSearchParams.Builder boundsTestBuilder = ActivityItemSearchParams.Builder.fromParams(params);
        //we want to search a 1ms window
        boundsTestBuilder.minDate(item.getDate());
        boundsTestBuilder.maxDate(item.getDate());
        boundsTestBuilder.searchDirection(ActivityItemSearchParams.SearchDirection.TOWARDS_FUTURE);
        boundsTestBuilder.maxItems(SAME_MILLISECOND_ITEM_LIMIT);

        // Both bounds equal the item's date, so only items stamped in that same millisecond are
        // returned.
        List<ActivityItem> items = findActivityItems(boundsTestBuilder.build(), user, new ActivitySearchMonitor()).getItems();
        if (items.isEmpty())
            latest = true;
        else if (items.size() == 1 || items.get(0).getOpaqueId().equals(item.getOpaqueId())) {
            // Only one item is needed now: any result other than the item itself proves later
            // activity.
            boundsTestBuilder.maxItems(1);
            // Example: item at 1000 and params minDate 800 gives a start of 1001; with minDate
            // 1500 the start stays at 1500, so the probe never widens the caller's lower bound.
            Date checkDate = new Date(item.getDate().getTime() + 1);
            if (params.getMinDate() != null && !params.getMinDate().before(new Date(item.getDate().getTime() + 1)))
                checkDate = params.getMinDate();
            boundsTestBuilder.minDate(checkDate);
            // The upper bound is restored from the caller's params, which may be null, after the
            // first probe pinned it to the item's date.
            boundsTestBuilder.maxDate(params.getMaxDate());
            items = findActivityItems(boundsTestBuilder.build(), user, new ActivitySearchMonitor()).getItems();
            // The item itself counts as no later activity, so a result that is just this item
            // still means it is the latest.
            latest = (items.isEmpty() || (items.size() == 1 && items.get(0).getOpaqueId().equals(item.getOpaqueId())));
        } else if (items.size() > 1)
            latest = false;
        return !latest;
    }

    // Mirror of hasLaterActivity towards the past: the first probe looks at the item's own
    // millisecond and checks whether the last returned item is this one; the second probe looks
    // for one item ending 1 ms earlier, bounded below by the caller's minDate. Returns true when
    // other earlier activity exists.
    public boolean hasEarlierActivity(ActivityItem item, ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        boolean earliest = true;
        ActivityItemSearchParams.Builder boundsTestBuilder = ActivityItemSearchParams.Builder.fromParams(params);
        //we want to search a 1ms window
        boundsTestBuilder.minDate(item.getDate());
        boundsTestBuilder.maxDate(item.getDate());
        boundsTestBuilder.searchDirection(ActivityItemSearchParams.SearchDirection.TOWARDS_PAST);
        boundsTestBuilder.maxItems(SAME_MILLISECOND_ITEM_LIMIT);

        List<ActivityItem> items = findActivityItems(boundsTestBuilder.build(), user, new ActivitySearchMonitor()).getItems();
        if (items.isEmpty())
            earliest = true;
        else if (items.size() == 1 || items.get(items.size() - 1).getOpaqueId().equals(item.getOpaqueId())) {
            boundsTestBuilder.maxItems(1);
            // Example: item at 1000 and params maxDate 2000 gives an end of 999; with maxDate 900
            // the end stays at 900, so the caller's upper bound is never widened.
            Date checkDate = new Date(item.getDate().getTime() - 1);
            if (params.getMaxDate() != null && !params.getMaxDate().after(checkDate))
                checkDate = params.getMaxDate();
            boundsTestBuilder.maxDate(checkDate);
            boundsTestBuilder.minDate(params.getMinDate());
            items = findActivityItems(boundsTestBuilder.build(), user, new ActivitySearchMonitor()).getItems();
            earliest = (items.isEmpty() || (items.size() == 1 && items.get(0).getOpaqueId().equals(item.getOpaqueId())));
        } else if (items.size() > 1)
            earliest = false;
        return !earliest;
    }

    // Stages run in a fixed order on one shared list, each starting from the params the previous
    // stage left. A DbException in the three star-based stages aborts the search and returns only
    // that exception, dropping items already found; the per-user stages instead collect provider
    // and application link exceptions into the result.
    public ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        // Loaded once and shared by the three star-based stages and by the starred-user loop
        // below.
        List<Star> stars = manager.getStarsForUser(user.getUserName());
        // Accumulator for every stage, kept newest first so trimming to maxItems drops the oldest
        // items.
        SortedList<ActivityItem> items = new SortedList<ActivityItem>(ActivityItemComparators.desc());
        try {
            //add FE first.
            addFEData(items, params, user, stars, activitySearchMonitor);
            // Recomputes the params from the items gathered so far; the helpers take params by
            // value, so the stage changes must be picked up here.
            params = ActivityItemSearchUtil.optimiseParams(items, params);

            //search for review activity in CRU for the starred repositories
            addCruDataFromFEStars(items, params, user, stars, activitySearchMonitor);
            params = ActivityItemSearchUtil.optimiseParams(items, params);

            //search CRU for the starred projects and reviews
            addCruData(items, params, user, stars, activitySearchMonitor);
            params = ActivityItemSearchUtil.optimiseParams(items, params);
        } catch (DbException e) {
            Logs.APP_LOG.warn("Error accessing database whilst getting Star Downstream", e);
            // The returned list carries only the exception; nothing gathered before the failure is
            // returned.
            return new ActivityItemList(e);
        }

        List<Exception> exceptions = new ArrayList<Exception>();
        Map<ApplicationLink, Exception> appLinkExceptions = new HashMap<ApplicationLink, Exception>();
        
        // When set, the user's own Crucible and external activity is added, matching the synthetic
        // user star added in addFEData.
        if (params.includeUserInDownstream()) {
            Pair<List<Exception>, Map<ApplicationLink, Exception>> allExceptions = addCruDataForUser(params, user, items, user.getUserName(), activitySearchMonitor);
            exceptions.addAll(allExceptions.getFirst());
            appLinkExceptions.putAll(allExceptions.getSecond());
            params = ActivityItemSearchUtil.optimiseParams(items, params);
        }

        // adds Crucible and external events for starred users.
        if (params.isApplicableForCrucibleSearch()) {
            // Filters the loaded stars down to starred users, whose usernames then constrain the
            // per-user searches.
            StarList starList = new StarList();
            starList.addStars(stars);
            List<UserStar> userStars = starList.getStarsOfType(StarManager.StarType.USER);
            for (UserStar star : userStars) {
                // The loop continues rather than breaks, so every remaining starred user is
                // skipped without a query once time runs out.
                if (activitySearchMonitor.isTimeExceeded()) {
                    activitySearchMonitor.setSearchTruncated(true);
                    continue;
                }
                Pair<List<Exception>, Map<ApplicationLink, Exception>> allExceptions = addCruDataForUser(params, user, items, star.getFEUsername(), activitySearchMonitor);
                exceptions.addAll(allExceptions.getFirst());
                appLinkExceptions.putAll(allExceptions.getSecond());
                params = ActivityItemSearchUtil.optimiseParams(items, params);
            }
        }

        // A TreeSet with the same comparator removes any items that compare as equal, so the
        // returned list holds at most one item per comparator position.
        TreeSet<ActivityItem> set = new TreeSet<ActivityItem>(ActivityItemComparators.desc());
        set.addAll(items);
        return new ActivityItemList(set, exceptions, appLinkExceptions);
    }

    // Runs the four Crucible providers with the params narrowed to one username, then the external
    // provider. The external provider receives the username-constrained params, not those returned
    // by getCruData; the returned params are used only for the useExternals check and trimming.
    // Exceptions from the external provider are returned for the caller to merge.
    private Pair<List<Exception>, Map<ApplicationLink, Exception>> addCruDataForUser
            (ActivityItemSearchParams params, Principal user, SortedList<ActivityItem> items, String username, ActivitySearchMonitor activitySearchMonitor) {
        List<Exception> exceptions = new ArrayList<Exception>();
        Map<ApplicationLink, Exception> appLinkExceptions = new HashMap<ApplicationLink, Exception>();
        ActivityItemSearchParams.Builder userParamsBuilder = ActivityItemSearchParams.Builder.fromParams(params);
        userParamsBuilder.user(username);
        ActivityItemSearchParams userConstrained = userParamsBuilder.build();
        params = getCruData(items, userConstrained, user, activitySearchMonitor);

        if (params.useExternals() && aggregatingExternalProvider != null) {
            ActivityItemList activityItems = aggregatingExternalProvider.findActivityItems(userConstrained, user, activitySearchMonitor);
            exceptions.addAll(activityItems.getExceptions());
            appLinkExceptions.putAll(activityItems.getApplinkExceptions());
            addTrimAndOptimise(items, activityItems.getItems(), params);
        }
        return Pair.newInstance(exceptions, appLinkExceptions);
    }

    // Always returns null without searching.
    public PeopleSearchResult findLatestActivity(Principal currentUser, String rep, Path path, ActivitySearchMonitor activitySearchMonitor) {
        return null;
    }

    // Always returns null without searching.
    public PeopleSearchResult findLatestActivityForPeople(Principal currentUser, String rep, Path path, Set<String> users, Set<String> committers, ActivitySearchMonitor activitySearchMonitor) {
        return null;
    }

    /**
     * Adds Crucible data to the passed in result, using the project and review constraints built from the stars.
     *
     * @param items  current items list
     * @param params search parameters for this call
     * @param user   user performing operation
     * @throws DbException if there's a database error
     */
    private void addCruData(SortedList<ActivityItem> items, ActivityItemSearchParams params, Principal user, List<Star> stars, ActivitySearchMonitor activitySearchMonitor) throws DbException {
        // The whole stage is skipped when the params rule out a Crucible search.
        if (params.isApplicableForCrucibleSearch()) {
            // Groups the starred projects, reviews and comments per project id.
            ProjectConstraintBuilder cruConstraintBuilder = new ProjectConstraintBuilder(reviewManager);
            cruConstraintBuilder.addStars(stars);

            ProjectConstraint crucibleConstraints = cruConstraintBuilder.getActivityItemParams();

            //for each project we constrain the query to the whole project or to individual reviews
            for (Integer projectId : crucibleConstraints.getProjectIds()) {
                // Skips each remaining project without a query once time runs out, marking the
                // search truncated.
                if (activitySearchMonitor.isTimeExceeded()) {
                    activitySearchMonitor.setSearchTruncated(true);
                    continue;
                }

                ProjectConstraint.ProjectConstraintItem constraintsForProject = crucibleConstraints.getConstraintsForProject(projectId);

                ActivityItemSearchParams.Builder cruParamsBuilder = ActivityItemSearchParams.Builder.fromParams(params);

                // A starred project searches the whole project; otherwise the query is limited to
                // the starred reviews in it, and starred comments are added directly.
                if (constraintsForProject.isWholeProject()) {
                    cruParamsBuilder.project(projectId);
                } else {
                    IntSet reviewIds = new IntOpenHashSet();
                    reviewIds.addAll(constraintsForProject.getReviews());
                    cruParamsBuilder.reviewIds(reviewIds);

                    //the comments of the constraint are added individually
                    List<ReviewCommentActivityItem> commentItems = new ArrayList<ReviewCommentActivityItem>();

                    for (Comment comment : constraintsForProject.getComments()) {
                        // Drafts and deleted comments are never added, even when starred.
                        if (!comment.isDraft() && !comment.isDeleted()) {
                            if (passesDateCheck(comment, params.getMaxDate(), params.getMinDate())) {
                                commentItems.add(new ReviewCommentActivityItem(comment));
                            }
                        }
                    }
                    if (!commentItems.isEmpty()) {
                        // The comment items go into the list right away, trimmed and with
                        // recomputed params; the builder above was already copied from the earlier
                        // params.
                        params = addTrimAndOptimise(items, commentItems, params);
                    }
                }


                ActivityItemSearchParams cruParams = cruParamsBuilder.build();

                //skip a query that has neither review ids nor a project, as it is unconstrained
                if (cruParams.getReviewIds().isEmpty() && cruParams.getProjectId() == null) {
                    continue;
                }

                cruParams = getCruData(items, cruParams, user, activitySearchMonitor);
            }
        }
    }

    private boolean passesDateCheck(Comment comment, Date maxDate, Date minDate) {
        // Both bounds are inclusive and each is ignored when null. Example: a comment updated at
        // 1000 passes with maxDate 1000, and fails with minDate 1001.
        boolean result = (maxDate == null || !comment.getUpdatedDate().after(maxDate));
        result = result && (minDate == null || !comment.getUpdatedDate().before(minDate));
        return result;
    }

    // Builds one cross-repository constraint from the stars, plus the current user when requested.
    // It then queries changesets, and changeset comments with the params the changeset query
    // returned.
    private void addFEData(SortedList<ActivityItem> items, ActivityItemSearchParams params, Principal user, List<Star> stars, ActivitySearchMonitor activitySearchMonitor) throws DbException {
        RepositoryConstraintBuilder repConstraintBuilder = new RepositoryConstraintBuilder(committerUserMappingManager);
        repConstraintBuilder.addStars(stars);


        if (params.includeUserInDownstream()) {
            //add a star with the current user's name, so that changesets and comments
            //by the current user are found as well.
            StarKey userStarKey = new StarKey(StarManager.StarType.USER.getName());
            userStarKey.setStringKey1(user.getUserName());
            try {
                // The key is built here, so the exception is wrapped unchecked; it is not a
                // DbException and so is not caught by findActivityItems.
                repConstraintBuilder.addStar(new UserStar(userStarKey, user.getUserName()));
            } catch (StarInvalidKeyException e) {
                //We should never have this happen as we are manually making the star key
                throw new RuntimeException(e);
            }
        }

        RepositoryConstraints fisheyeConstraints = repConstraintBuilder.getActivityItemParams();
        ActivityItemSearchParams.Builder newParamsBuilder = ActivityItemSearchParams.Builder.fromParams(params);
        newParamsBuilder.crossRepositoryConstraint(fisheyeConstraints);

        ActivityItemSearchParams constrainedParams = getItems(changesetProvider, items, newParamsBuilder.build(), user, activitySearchMonitor);
        if (changesetCommentActivityItemProvider != null) {
            getItems(changesetCommentActivityItemProvider, items, constrainedParams, user, activitySearchMonitor);
        }
    }

    /**
     * Add the review activity we find for each repo, path and committer we have for stars
     *
     * @param items  The item list to add to
     * @param params the activity parameters to perform the search
     * @throws DbException if required
     */
    private void addCruDataFromFEStars(SortedList<ActivityItem> items, ActivityItemSearchParams params, Principal user, List<Star> stars, ActivitySearchMonitor activitySearchMonitor) throws DbException {
        // Queries review state changes, completions and reviewer joins for each repository that
        // has starred content, skipping repositories that are missing or not running. Review
        // comments are not queried in this stage.
        RepositoryConstraintBuilder repConstraintBuilder = new RepositoryConstraintBuilder(committerUserMappingManager);

        repConstraintBuilder.addStars(stars);
        RepositoryConstraints fisheyeConstraints = repConstraintBuilder.getActivityItemParams();

        for (String rep : fisheyeConstraints.getReps()) {
            ActivityItemSearchParams.Builder cruParamsBuilder = ActivityItemSearchParams.Builder.fromParams(params);
            RepositoryConstraints.RepositoryConstraint constraintsForRep = fisheyeConstraints.getConstraintsForRep(rep);

            RepositoryHandle repositoryHandle = repositoryManager.getRepository(rep);
            //Make sure the repo exists and is running before we query for it
            if (repositoryHandle != null && repositoryHandle.isRunning()) {
                // The constraints are tried in order: whole repository first, then starred paths,
                // then committers; if none applies, the builder keeps whatever the incoming params
                // held.
                if (constraintsForRep.isIncludeWholeRepository()) {
                    // An empty Path stands for the whole repository here.
                    cruParamsBuilder.path(rep, new Path());
                } else if (!constraintsForRep.getPaths().isEmpty()) {
                    cruParamsBuilder.paths(constraintsForRep.getPaths(), rep);
                } else if (!constraintsForRep.getCommitters().isEmpty()) {
                    cruParamsBuilder.anyCommitters(constraintsForRep.getCommitters(), rep);
                }

                ActivityItemSearchParams cruParams = cruParamsBuilder.build();
                // FishEye-only params would give no review activity, so the providers are not
                // called for them.
                if (cruParams.isApplicableForCrucibleSearch() && !cruParams.isFESpecific()) {
                    if (stateProvider != null) {
                        getItems(stateProvider, items, cruParams, user, activitySearchMonitor);
                    }
                    if (completionProvider != null) {
                        getItems(completionProvider, items, cruParams, user, activitySearchMonitor);
                    }
                    if (reviewerJoinProvider != null) {
                        getItems(reviewerJoinProvider, items, cruParams, user, activitySearchMonitor);
                    }
                }
            }
            // Checked after each repository, so the first repository is always processed; once
            // time runs out the loop stops and the search is marked truncated.
            if (activitySearchMonitor.isTimeExceeded()) {
                activitySearchMonitor.setSearchTruncated(true);
                break;
            }
        }
    }

    /**
     * Trims the result to the size in the params, and optimised the result to remove any unnecessarily restrictive bounds because all items
     * older/newer than the oldest/newest items have been returned.
     */
    private ActivityItemSearchParams addTrimAndOptimise(SortedList<ActivityItem> items, List<? extends ActivityItem> moreItems, ActivityItemSearchParams params) {
        // Only items not already in the list are added, so an item found by several stages appears
        // once.
        for (ActivityItem item : moreItems) {
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        // Drops the oldest items beyond maxItems; the list is newest first.
        ActivityItemSearchUtil.trimToSize(items, params.getMaxItems());
        return ActivityItemSearchUtil.optimiseParams(items, params);
    }

    // Calls the comment, state change, completion and reviewer join providers in that order. Each
    // receives the params returned by the previous call, so later providers search with params
    // adjusted by the results already gathered. Absent providers are skipped, and the final params
    // are returned.
    private ActivityItemSearchParams getCruData(SortedList<ActivityItem> items, ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        ActivityItemSearchParams mutatedParams = params;
        if (commentProvider != null) {
            mutatedParams = getItems(commentProvider, items, params, user, activitySearchMonitor);
        }

        if (stateProvider != null) {
            mutatedParams = getItems(stateProvider, items, mutatedParams, user, activitySearchMonitor);
        }

        if (completionProvider != null) {
            mutatedParams = getItems(completionProvider, items, mutatedParams, user, activitySearchMonitor);
        }

        if (reviewerJoinProvider != null) {
            mutatedParams = getItems(reviewerJoinProvider, items, mutatedParams, user, activitySearchMonitor);
        }
        return mutatedParams;
    }

    // Queries one provider, merges its items into the shared list, and returns params recomputed
    // from the trimmed list.
    private ActivityItemSearchParams getItems(ActivityItemProvider provider, SortedList<ActivityItem> itemsSoFar, ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        List<? extends ActivityItem> newItems = provider.findActivityItems(params, user, activitySearchMonitor).getItems();
        return addTrimAndOptimise(itemsSoFar, newItems, params);
    }
}
