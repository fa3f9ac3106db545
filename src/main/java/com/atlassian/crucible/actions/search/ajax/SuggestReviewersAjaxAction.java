/*
 * Builds a ranked list of suggested reviewers for the current review. execute fills a map keyed by
 * User in up to three steps: blame data for each review file in a repository source, then the most
 * active committers in those files' parent directories, and, only if both yield nobody, users from
 * the project's recent Crucible activity. totalLOC and totalCommits accumulate along the way and
 * feed the comparator in getMatches, which returns at most the project's configured maximum. All
 * three steps share one time budget.
 */
package com.atlassian.crucible.actions.search.ajax;

import com.atlassian.crucible.actions.ReviewBaseAction;
import com.atlassian.crucible.activity.review.ReviewCommentActivityItem;
import com.atlassian.crucible.activity.review.ReviewCompletionActivityItem;
import com.atlassian.crucible.activity.review.ReviewStateChangeActivityItem;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.activity.ActivityItem;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemManager;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.search.SearchSortOrder;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.SuggestedReviewer;
import com.evbevex.crucible.model.SuggestedReviewerConfig;
import com.evbevex.crucible.model.managers.SuggestedReviewerManager;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.csindex.ChangesetStatsCalculator;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.web.filters.TotalityFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class SuggestReviewersAjaxAction extends ReviewBaseAction implements AjaxAutocompleter<SuggestedReviewer> {

    @Autowired
    private ServletRequest request;
    @Autowired
    private RepositoryManager repositoryManager;
    @Autowired
    private EffectiveUserProvider effectiveUserProvider;
    @Autowired
    private SuggestedReviewerManager suggestedReviewerManager;

    private String errorMsg = "";
    private boolean worked = true;
    private int totalLOC;
    private int totalCommits;

    /**
     * Keyed by User, so each person has at most one SuggestedReviewer and later steps add to the
     * entry an earlier step created.
     */
    private Map<User, SuggestedReviewer> suggestedReviewers = new HashMap<User, SuggestedReviewer>();

    /**
     * Milliseconds allowed for the whole of execute, measured from one start time shared by all
     * three loops. Work already done when it runs out is kept.
     */
    private static final long TIMEOUT = 3000L;

    private SuggestedReviewerConfig getConfig() {
        return getProject().getSuggestedReviewerConfig();
    }

    public boolean isShowLOCData() {
        // True as soon as any suggestion carries a positive line count, and false for an empty
        // map.
        for (SuggestedReviewer reviewer : suggestedReviewers.values()) {
            if (reviewer.getLoc() > 0) return true;
        }
        return false;
    }

    public boolean isShowContribution() {
        return totalLOC > 0 || totalCommits > 0;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isWorked() {
        return worked;
    }
    
    public void setQ(String s) {
        
    }

    public void setLimit(int limit) {

    }

    public Collection<SuggestedReviewer> getMatches() throws Exception {
        int max = getConfig().getSuggestMax();
        // Caps the sublist at the map size. With a configured maximum of 5 and 3 suggestions, all
        // 3 are returned instead of subList failing.
        if (suggestedReviewers.size() < max) max = suggestedReviewers.size();

        List<SuggestedReviewer> suggestedList = new ArrayList<SuggestedReviewer>(suggestedReviewers.values());
        // The comparator receives the totals from execute, so getMatches must be called after
        // execute for the ranking to reflect this review.
        Collections.sort(suggestedList, new SuggestedReviewerManager.SuggestedReviewerComparator(
                totalLOC, totalCommits,
                getConfig().getSuggestLOCWeight(),
                getConfig().getSuggestOpenWeight(),
                getConfig().getSuggestLOCWeight()));
        return suggestedList.subList(0, max);
    }

    @RequireSecurityToken(false)
    public String execute() throws Exception {

        suggestedReviewers = new HashMap<User, SuggestedReviewer>();
        // Caches each looked-up source by name, so files sharing a source trigger one
        // sourceFactory lookup.
        Map<String, Source> availableSources = new HashMap<String, Source>();

        Set<Path> paths = new HashSet<Path>(); // paths for top committers

        // step 1: iterate over the files of the review
        long t0 = System.currentTimeMillis();
        for (FileRevisionExtraInfo frx : getReview().getFrxs()) {
            // Checked before each file, so the file in progress when the budget runs out is still
            // finished.
            if (System.currentTimeMillis() - t0 > TIMEOUT) {
                Logs.APP_LOG.debug("Suggestion taking longer than 3 seconds, ignoring the rest of the files.");
                break;
            }

            String sourceName = frx.getFileRevision().getSourceName();
            Source source = availableSources.get(sourceName);
            if (source == null) {
                source = sourceFactory.getSource(sourceName, effectiveUserProvider.getEffectivePrincipal());
                availableSources.put(sourceName, source);
            }
            // Only repository sources are given to the blame step. Files in other sources add no
            // data, and their directories are not collected for step 2.
            if (source instanceof RepositorySource) {
                paths.add(frx.getFePath().getParent());
                // Prefers the revision the file changed from, and uses the file's own revision
                // when there is none.
                CrucibleRevision cruRev = frx.getFromRevision();
                if (cruRev == null) {
                    cruRev = frx.getFileRevision();
                }
                // The manager returns the map to use from here on, so the field is reassigned
                // rather than assumed to be updated in place.
                suggestedReviewers = suggestedReviewerManager.addToSuggestedReviewers(suggestedReviewers, cruRev, getReview(), (RepositorySource) source);
                // Adds the line count of the same revision that was used for blame.
                totalLOC += ((RepositorySource) source).getFeFileRevision(cruRev.getRevInfoKey()).getLineCount();
            } else {
                Logs.APP_LOG.debug("Suggest Reviewers blame is not available for the current source.");
            }
        }

        // step 2: put in top committers from the files in the review
        totalCommits = 0;
        for (Path path : paths) {
            if (System.currentTimeMillis() - t0 > TIMEOUT) {
                Logs.APP_LOG.debug("Suggestion taking longer than 3 seconds, ignoring the rest of the paths.");
                break;
            }

            // Each collected directory is queried in the repository from getRepoName, in the
            // current user's time zone.
            List<ChangesetStatsCalculator.VolumeData> committers = getActiveCommitters(getRepoName(), path, AppConfig.getUserTimeZone(getCurrentUser().getUsername()));
            for (ChangesetStatsCalculator.VolumeData vd : committers) {
                // Committers with no user are skipped before the name lookup.
                if (vd.getUser() == null) continue;
                User user = crucibleUserManager.findUserByName(vd.getUser().getUsername());

                // ignore the following users
                // 1. The moderator if moderation
                // 2. The author
                // 3. Current reviewers
                // 4. Users who cannot review
                if (user == null ||
                        (getReview().isModerated() && getReview().getModerator().equals(user)) ||
                        getReview().getAuthor().equals(user) ||
                        getReview().getReviewers().contains(user) ||
                        !ReviewUtil.isAllowedParticipant(getReview(), user)) continue;

                SuggestedReviewer suggested = suggestedReviewers.get(user);
                if (suggested == null) {
                    suggested = new SuggestedReviewer(user);
                    // A committer not seen in step 1 gets a new entry recording this directory
                    // along with its commit count.
                    suggested.addPath(path, -1, 0, vd.getNumCommits());
                }
                // Commits add up across directories: a user with 4 commits in one directory and 6
                // in another ends with 10 more than before.
                suggested.setNumberOfCommits(suggested.getNumberOfCommits() + vd.getNumCommits());
                // Needed for entries created just above; for existing ones it replaces the value
                // with itself.
                suggestedReviewers.put(user, suggested);
                // Only commits of accepted committers count, so excluded users do not inflate the
                // total used for ranking.
                totalCommits += vd.getNumCommits();
            }
        }

        // step 3: if nothing was found, fall back to users active in the project's recent crucible activity
        if (suggestedReviewers.size() == 0) {
            // Searches at most 30 of the project's Crucible activity items, towards the past, in
            // the current user's time zone.
            final ActivityItemSearchParams.Builder builder = ActivityItemSearchParams.builder();
            builder.timeZone(AppConfig.getUserTimeZone(getCurrentUser().getUsername())).searchDirection(SearchSortOrder.TOWARDS_PAST).maxItems(30).
                    project(getProject().getId()).includeCrucible().includeUserInDownStream();
            ActivityItemSearchParams params = builder.build();

            // Chooses the activity manager by whether the built parameters are down-stream.
            ActivityItemManager activityItemManager = getActivityManager(params);

            ActivityItemList itemList = activityItemManager.findActivityItems(params, TotalityFilter.getCurrentPrincipal(), new ActivitySearchMonitor());

            for (ActivityItem item : itemList.getItems()) {
                if (System.currentTimeMillis() - t0 > TIMEOUT) {
                    Logs.APP_LOG.debug("Suggestion taking longer than 3 seconds, ignoring the rest of the crucible activity.");
                    break;
                }

                User user = null;
                // Only state changes, completions and comments yield a user; for a completion it
                // is the completed review's author. Other item types leave user null, so they are
                // skipped.
                if (item instanceof ReviewStateChangeActivityItem) {
                    user = ((ReviewStateChangeActivityItem) item).getUser();
                } else if (item instanceof ReviewCompletionActivityItem) {
                    user = ((ReviewCompletionActivityItem) item).getReview().getAuthor();
                } else if (item instanceof ReviewCommentActivityItem) {
                    user = ((ReviewCommentActivityItem) item).getComment().getUser();
                }
                // ignore the following users
                // 1. The moderator if moderation
                // 2. The author
                // 3. Current reviewers
                // 4. Users who cannot review
                if (user != null &&
                        !(getReview().isModerated() && getReview().getModerator().equals(user)) &&
                        !(getReview().getAuthor().equals(user)) &&
                        !(getReview().getReviewers().contains(user)) &&
                        ReviewUtil.isAllowedParticipant(getReview(), user)) {
                    SuggestedReviewer suggested = suggestedReviewers.get(user);
                    // Fallback entries carry only the user, with no paths, line counts or commits.
                    if (suggested == null) {
                        suggested = new SuggestedReviewer(user);
                        suggestedReviewers.put(user, suggested);
                    }
                }
            }
        }

        // Runs on whatever the steps produced, including an empty map.
        suggestedReviewerManager.setReviewCount(suggestedReviewers);

        return SUCCESS;
    }

    private ActivityItemManager getActivityManager(final ActivityItemSearchParams params) {
        // The component name decides which Spring bean serves the search, and the cast expects an
        // ActivityItemManager.
        return (ActivityItemManager) SpringContext.getComponent(params.isDownStream() ? "starDownStreamActivityItemManager" : "defaultActivityItemManager");
    }

    private List<ChangesetStatsCalculator.VolumeData> getActiveCommitters(String repname, Path path, TimeZone tz) throws Exception {
        RepositoryHandle rh = repositoryManager.getRepository(repname);
        // Acquires the repository's engine on each call, once per directory, and returns the
        // calculator's committer volumes for that path.
        return ChangesetStatsCalculator.calculateMostActiveCommitters(rh.acquireEngine(), path, tz, -90, 9);
    }
}
