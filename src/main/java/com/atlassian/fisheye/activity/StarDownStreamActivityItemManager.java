/*
 * Collects the downstream activity for a user from what that user has starred. findActivityItems
 * runs staged searches into one sorted list. The stages are: changesets and changeset comments
 * matching the repository-level stars, review activity on repositories derived from those stars,
 * and review activity from project-level constraints. After those come the viewer's own review
 * activity and that of each starred user. After every stage the search params are re-derived from
 * the items gathered so far. Each provider merge also trims the list to the params' max items.
 * Optional providers are null-checked, and the shared ActivitySearchMonitor lets loops stop early
 * and mark the result truncated.
 */
package com.atlassian.fisheye.activity;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.crucible.activity.review.ProjectConstraint;
import com.atlassian.crucible.activity.review.ProjectConstraintBuilder;
import com.atlassian.crucible.activity.review.ReviewCommentActivityItem;
import com.atlassian.fisheye.stars.StarManager;
import com.atlassian.fisheye.stars.model.Star;
import com.atlassian.fisheye.stars.model.StarInvalidKeyException;
import com.atlassian.fisheye.stars.model.StarList;
import com.atlassian.fisheye.stars.model.UserStar;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.CommentManager;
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
import java.util.TreeSet;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generates Downstream content for a given user based on their stars
 */
@Component("starDownStreamActivityItemManager")
public class StarDownStreamActivityItemManager implements ActivityItemManager {
    /**
     * Searches changesets under the cross-repository constraint that addFEData builds from the
     * stars.
     */
    private final DelegatingRepositorySearcher changesetProvider;
    private final ReviewManager reviewManager;
    /**
     * These providers are optional. Each one below is null-checked before use.
     */
    @Autowired(required = false)
    @Resource(name = "reviewCommentActivityItemProvider")
    private ActivityItemProvider commentProvider;
    /**
     * Together with the completion and reviewer-join providers, this is also queried directly for
     * repository-derived params in addCruDataFromFEStars, where the comment provider is not used.
     */
    @Autowired(required = false)
    @Resource(name = "reviewStateChangeActivityItemProvider")
    private ActivityItemProvider stateProvider;
    @Autowired(required = false)
    @Resource(name = "reviewCompletionActivityItemProvider")
    private ActivityItemProvider completionProvider;
    @Autowired(required = false)
    @Resource(name = "reviewerJoinActivityItemProvider")
    private ActivityItemProvider reviewerJoinProvider;
    @Autowired(required = false)
    @Resource(name = "changesetCommentActivityItemProvider")
    private ActivityItemProvider changesetCommentActivityItemProvider;

    /**
     * Consulted only in addCruDataForUser, and only when the params allow externals. Its general
     * and per-link exceptions are gathered into the returned list rather than thrown.
     */
    @Autowired(required = false)
    @Resource(name = "aggregatingExternalActivityItemProvider")
    private ActivityItemProvider aggregatingExternalProvider;
    /**
     * Supplies the stars of the user whose downstream is being built.
     */
    @Autowired(required = true)
    private StarManager manager;
    @Autowired(required = true)
    private RepositoryManager repositoryManager;

    /**
     * Handed to every RepositoryConstraintBuilder so that user stars can be turned into committer
     * names.
     */
    @Autowired(required = true)
    private CommitterUserMappingManager committerUserMappingManager;

    @Resource
    private CommentManager commentManager;

    @Autowired
    public StarDownStreamActivityItemManager(DelegatingRepositorySearcher changesetProvider, ReviewManager reviewManager) {
        this.changesetProvider = changesetProvider;
        this.reviewManager = reviewManager;
    }

    @Override
    public ActivityItemList findActivityItems(final ActivityItemSearchParams params, final Principal user, final ActivitySearchMonitor activitySearchMonitor) {
        // user must be non-null. Its user name selects the stars and is also the name searched for
        // the viewer's own activity further down.
        List<Star> stars = manager.getStarsForUser(user.getUserName());
        // Every stage adds into and trims this one list, which is kept in the descending
        // comparator order.
        SortedList<ActivityItem> items = new SortedList<ActivityItem>(ActivityItemComparators.desc());
        ActivityItemSearchParams myParams = params;
        try {
            // Fisheye downstream;
            addFEData(items, myParams, user, stars, activitySearchMonitor);
            // Each later stage searches with the params derived from the items gathered so far, so
            // the order of stages changes what later stages look for.
            myParams = ActivityItemSearchUtil.optimiseParams(items, myParams);

            addCruDataFromFEStars(items, myParams, user, stars, activitySearchMonitor);
            myParams = ActivityItemSearchUtil.optimiseParams(items,myParams);

            addCruData(items, myParams, user, stars, activitySearchMonitor);
            myParams = ActivityItemSearchUtil.optimiseParams(items,myParams);
        } catch (DbException e) {
            Logs.APP_LOG.warn("Error accessing database whilst getting Star Downstream", e);
            // A DbException in any of the three stages discards the items collected so far; the
            // returned list carries only the exception.
            return new ActivityItemList(e);
        }

        List<Exception> exceptions = new ArrayList<Exception>();
        Map<ApplicationLink, Exception> appLinkExceptions = new HashMap<ApplicationLink, Exception>();

        // The viewer's own review activity goes through the same per-user search that is used for
        // starred users below.
        if (myParams.includeUserInDownstream()) {
            final Pair<List<Exception>, Map<ApplicationLink, Exception>> allExceptions = addCruDataForUser(myParams, user, items, user.getUserName(), activitySearchMonitor);
            exceptions.addAll(allExceptions.getFirst());
            appLinkExceptions.putAll(allExceptions.getSecond());
            myParams = ActivityItemSearchUtil.optimiseParams(items, myParams);
        }

        // crucible downstream
        if (myParams.isApplicableForCrucibleSearch()) {
            StarList starList = new StarList();
            starList.addStars(stars);
            List<UserStar> userStars = starList.getStarsOfType(StarManager.StarType.USER);
            for (UserStar star : userStars) {
                // Once time is exceeded, each remaining starred user is skipped rather than
                // searched. Because the loop uses continue rather than break, the truncated flag
                // is set once per skipped user.
                if (activitySearchMonitor.isTimeExceeded())
                {
                    activitySearchMonitor.setSearchTruncated(true);
                    continue;
                }
                final Pair<List<Exception>, Map<ApplicationLink, Exception>> allExceptions = addCruDataForUser(myParams, user, items, star.getFEUsername(), activitySearchMonitor);
                exceptions.addAll(allExceptions.getFirst());
                appLinkExceptions.putAll(allExceptions.getSecond());
                myParams = ActivityItemSearchUtil.optimiseParams(items, myParams);
            }
        }
        // TreeSet uses the comparator for equality, so items the comparator ranks as equal
        // collapse into one entry of the result.
        TreeSet<ActivityItem> set = new TreeSet<ActivityItem>(ActivityItemComparators.desc());
        set.addAll(items);
        return new ActivityItemList(set, exceptions, appLinkExceptions);
    }

    private Pair<List<Exception>, Map<ApplicationLink, Exception>> addCruDataForUser(ActivityItemSearchParams myParams, Principal user, SortedList<ActivityItem> items, final String username, final ActivitySearchMonitor activitySearchMonitor) {
        List<Exception> exceptions = new ArrayList<Exception>();
        Map<ApplicationLink, Exception> appLinkExceptions = new HashMap<ApplicationLink, Exception>();
        // Copies the current params and narrows them to the given user name, which may be the
        // viewer's or a starred user's.
        ActivityItemSearchParams.Builder userParamsBuilder = ActivityItemSearchParams.Builder.fromParams(myParams);
        userParamsBuilder.user(username);
        ActivityItemSearchParams userConstrained = userParamsBuilder.build();
        // The params returned by getCruData only decide whether externals are searched. The
        // external provider is still queried with userConstrained, and the caller re-derives
        // params from the items afterwards.
        myParams = getCruData(items, userConstrained, user, activitySearchMonitor);
        if (myParams.useExternals() && aggregatingExternalProvider != null) {
            ActivityItemList activityItems = aggregatingExternalProvider.findActivityItems(userConstrained, user, activitySearchMonitor);
            exceptions.addAll(activityItems.getExceptions());
            appLinkExceptions.putAll(activityItems.getApplinkExceptions());
            // Items from external applications are merged, deduplicated and trimmed like those of
            // any other provider.
            addTrimAndOptimise(items, activityItems.getItems(), myParams);
        }
        return Pair.newInstance(exceptions, appLinkExceptions);
    }

    private void addCruData(SortedList<ActivityItem> items, ActivityItemSearchParams myParams, Principal user, List<Star> stars, ActivitySearchMonitor activitySearchMonitor) throws DbException {
        // cru review constraints
        if (myParams.isApplicableForCrucibleSearch()) {
            // Built from the same star list. For each project, the constraint is either the whole
            // project or a set of reviews together with their comments.
            ProjectConstraintBuilder cruConstraintBuilder = new ProjectConstraintBuilder(reviewManager, commentManager);
            cruConstraintBuilder.addStars(stars);
            ProjectConstraint crucibleConstraints = cruConstraintBuilder.getActivityItemParams();
            for (Integer projectId : crucibleConstraints.getProjectIds()) {
                if (activitySearchMonitor.isTimeExceeded())
                {
                    activitySearchMonitor.setSearchTruncated(true);
                    continue;
                }
                ProjectConstraint.ProjectConstraintItem constraintsForProject = crucibleConstraints.getConstraintsForProject(projectId);
                ActivityItemSearchParams.Builder cruParamsBuilder = ActivityItemSearchParams.Builder.fromParams(myParams);
                if (constraintsForProject.isWholeProject()) {
                    cruParamsBuilder.project(projectId);
                } else {
                    IntSet reviewIds = new IntOpenHashSet();
                    reviewIds.addAll(constraintsForProject.getReviews());
                    cruParamsBuilder.reviewIds(reviewIds);
                    // throw in some of the comments now, on the save a lookup basis
                    List<ReviewCommentActivityItem> commentItems = new ArrayList<ReviewCommentActivityItem>();
                    for (Comment comment : constraintsForProject.getComments()) {
                       // Draft comments, deleted comments and comments updated outside the params'
                       // date range never become items.
                       if (!comment.isDraft() && !comment.isDeleted() && passesDateCheck(comment, myParams.getMaxDate(), myParams.getMinDate()))
                           commentItems.add(new ReviewCommentActivityItem(comment));
                    }

                    // The updated params carry over to later projects, because each later builder
                    // is copied from myParams.
                    if (!commentItems.isEmpty())
                        myParams = addTrimAndOptimise(items, commentItems, myParams);

                }
                ActivityItemSearchParams cruParams = cruParamsBuilder.build();
                // A project is skipped when its constraint gives neither a project id nor any
                // review id, for example a non-whole-project entry whose review set is empty.
                if (cruParams.getReviewIds().isEmpty() && cruParams.getProjectId() == null) {
                    continue;
                }
                cruParams = getCruData(items, cruParams, user, activitySearchMonitor);
            }
        }
    }

    /**
     * Both bounds are inclusive and a null bound is open. With maxDate at 10:00, a comment updated
     * at exactly 10:00 passes, because after() is false for equal dates.
     */
    private boolean passesDateCheck(Comment comment, Date maxDate, Date minDate) {
        boolean result = maxDate == null || !comment.getUpdatedDate().after(maxDate);
        result = minDate != null ? result && !comment.getUpdatedDate().before(minDate) : result;
        return result;
    }

    private void addFEData(SortedList<ActivityItem> items, ActivityItemSearchParams myParams, Principal user, List<Star> stars, final ActivitySearchMonitor activitySearchMonitor) throws DbException {
        // fisheye constraints
        RepositoryConstraintBuilder repConstraintBuilder = new RepositoryConstraintBuilder(committerUserMappingManager);
        repConstraintBuilder.addStars(stars);
        // Adding a star for the viewer means their own mapped committers and user name also
        // constrain the changeset search.
        if (myParams.includeUserInDownstream()) {
            try {
                repConstraintBuilder.addStar(UserStar.forUser(user.getUserName()));
            }
            catch (StarInvalidKeyException e) {
                // If a star key for the viewer's own name is rejected, the error is rethrown
                // unchecked, so it escapes the DbException handling in findActivityItems.
                throw new RuntimeException(e);
            }
        }
        RepositoryConstraints fisheyeConstraints = repConstraintBuilder.getActivityItemParams();
        // When no star produces a constraint, neither the changeset search nor the changeset
        // comment search runs.
        if (fisheyeConstraints.isEmpty())
        {
            return;
        }
        ActivityItemSearchParams.Builder newParamsBuilder = ActivityItemSearchParams.Builder.fromParams(myParams);
        newParamsBuilder.crossRepositoryConstraint(fisheyeConstraints);
        // Changeset comments are searched with the params returned by the changeset search, after
        // that search has filled and trimmed the list.
        final ActivityItemSearchParams constrainedParams = getItems(changesetProvider, items, newParamsBuilder.build(), user, activitySearchMonitor);

        if (changesetCommentActivityItemProvider != null) {
            getItems(changesetCommentActivityItemProvider, items, constrainedParams, user, activitySearchMonitor);
        }
    }

    private void addCruDataFromFEStars(SortedList<ActivityItem> items, ActivityItemSearchParams myParams, Principal user, List<Star> stars, final ActivitySearchMonitor activitySearchMonitor) throws DbException {
        // Unlike addFEData, this adds no star for the viewer, so only explicit stars lead to
        // repository-derived review searches.
        RepositoryConstraintBuilder repConstraintBuilder = new RepositoryConstraintBuilder(committerUserMappingManager);
        repConstraintBuilder.addStars(stars);
        RepositoryConstraints fisheyeConstraints = repConstraintBuilder.getActivityItemParams();
        // cru changeset constraints from FE Stars
        for (String rep : fisheyeConstraints.getReps()) {
            ActivityItemSearchParams.Builder cruParamsBuilder = ActivityItemSearchParams.Builder.fromParams(myParams);
            RepositoryConstraints.RepositoryConstraint constraintsForRep = fisheyeConstraints.getConstraintsForRep(rep);

            // Repositories that are unknown or not running get no search, but they still reach the
            // time check below.
            RepositoryHandle repositoryHandle = repositoryManager.getRepository(rep);
            if (repositoryHandle != null && repositoryHandle.isRunning()) {
                // Only one kind of constraint applies per repository, checked in this order: whole
                // repository as the root path, then paths, then committers. For example, a starred
                // repository that also has a starred file is searched at the root only. When none
                // applies, the copied params are used unchanged.
                if (constraintsForRep.isIncludeWholeRepository()) {
                    cruParamsBuilder.path(rep, Path.ROOT);
                } else if (!constraintsForRep.getPaths().isEmpty()) {
                    cruParamsBuilder.paths(constraintsForRep.getPaths(), rep);
                } else if (!constraintsForRep.getCommitters().isEmpty()) {
                    cruParamsBuilder.anyCommitters(constraintsForRep.getCommitters(), rep);
                }

                ActivityItemSearchParams cruParams = cruParamsBuilder.build();
                // The comment provider isn't queried here; review comments come from getCruData in
                // the other stages.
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
            // Time is checked after a repository has been handled, so the first repository is
            // always processed; break then stops all remaining ones.
            if (activitySearchMonitor.isTimeExceeded())
            {
                activitySearchMonitor.setSearchTruncated(true);
                break; // escape from the loop
            }
        }
    }

    private ActivityItemSearchParams addTrimAndOptimise(SortedList<ActivityItem> items, List<? extends ActivityItem> moreItems, ActivityItemSearchParams myParams) {
        for (ActivityItem item : moreItems) {
            // contains relies on ActivityItem equality, so an item returned by several providers
            // is kept once.
            if (!items.contains(item))
                items.add(item);
        }
        // The list is trimmed to myParams.getMaxItems() after each merge, before the params are
        // re-derived from it.
        ActivityItemSearchUtil.trimToSize(items, myParams.getMaxItems());
        ActivityItemSearchParams newParams = ActivityItemSearchUtil.optimiseParams(items, myParams);
        return newParams;
    }

    private ActivityItemSearchParams getCruData(final SortedList<ActivityItem> items, ActivityItemSearchParams myParams, final Principal user, final ActivitySearchMonitor activitySearchMonitor) {
        ActivityItemSearchParams newParams = myParams;
        // Providers run in a fixed chain: comments, state changes, completions, then reviewer
        // joins. Each one is given the params returned by the one before.
        if (commentProvider != null) {
            newParams = getItems(commentProvider, items, myParams, user, activitySearchMonitor);
        }
        if (stateProvider != null) {
            newParams = getItems(stateProvider, items, newParams, user, activitySearchMonitor);
        }
        if (completionProvider != null) {
            newParams = getItems(completionProvider, items, newParams, user, activitySearchMonitor);
        }
        if (reviewerJoinProvider != null) {
            newParams = getItems(reviewerJoinProvider, items, newParams, user, activitySearchMonitor);
        }
        return newParams;
    }

    private ActivityItemSearchParams getItems(ActivityItemProvider provider, SortedList<ActivityItem> itemsSoFar, final ActivityItemSearchParams params, Principal user, final ActivitySearchMonitor activitySearchMonitor) {
        // Only the items are taken from the provider's result; any exceptions it carries are not
        // passed on.
        List<? extends ActivityItem> newItems = provider.findActivityItems(params, user, activitySearchMonitor).getItems();
        return addTrimAndOptimise(itemsSoFar, newItems, params);
    }

}
