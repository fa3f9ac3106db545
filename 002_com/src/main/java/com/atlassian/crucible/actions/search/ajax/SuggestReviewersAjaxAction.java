/*
 * Builds a ranked list of suggested reviewers for the current review. execute gathers candidates
 * in up to three phases that share one time budget measured from its start. The phases use blame
 * data and line counts from each reviewed file in a repository source, then the most active
 * committers in each touched directory, and, only if both yield nobody, users seen in recent
 * Crucible activity for the project. Candidates are keyed by User, so each person appears once.
 * getMatches ranks them using the totalLOC and totalCommits that execute accumulated, so execute
 * must run first.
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
import com.atlassian.fisheye.activity.DefaultActivityItemManager;
import com.atlassian.fisheye.activity.StarDownStreamActivityItemManager;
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

    private String errorMsg = "";
    private boolean worked = true;
    /**
     * Totals over the whole review, handed to the ranking comparator in getMatches and tested by
     * isShowContribution.
     */
    private int totalLOC, totalCommits;
    private Map<User, SuggestedReviewer> suggestedReviewers = new HashMap<User, SuggestedReviewer>();
    /**
     * Milliseconds, one budget for all three phases of execute. It is checked only at the start of
     * each loop iteration, so a single slow file, path or activity item can run past it.
     */
    private static final long TIMEOUT = 3000; // 3 seconds

    private SuggestedReviewerConfig getConfig() {
        return getProject().getSuggestedReviewerConfig();
    }

    public boolean isShowLOCData() {
        for (SuggestedReviewer reviewer : suggestedReviewers.values()) {
            // One candidate with blamed lines is enough to report LOC data.
            if (reviewer.getLoc() > 0)
                return true;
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

    /**
     * Query and limit are ignored: suggestions depend only on the review, and their count comes
     * from the project config.
     */
    public void setQ(String q) { /*nop*/ }

    public void setLimit(int limit) { /*nop*/ }

    @SuppressWarnings({"ComparableImplementedButEqualsNotOverridden", "unchecked", "ComparableImplementedButEqualsNotOverridden"})
    public Collection<SuggestedReviewer> getMatches() throws Exception {
        // max becomes the smaller of the configured cap and the candidate count, so subList stays
        // in range: a cap of 5 with 3 candidates returns all 3.
        int max = getConfig().getSuggestMax();
        if (suggestedReviewers.size() < max) {
            max = suggestedReviewers.size();
        }
        List<SuggestedReviewer> suggestedList = new ArrayList<SuggestedReviewer>(suggestedReviewers.values());

        Collections.sort(suggestedList, new SuggestedReviewerManager.SuggestedReviewerComparator(
                totalLOC, totalCommits, getConfig().getSuggestLOCWeight(),
                getConfig().getSuggestOpenWeight(), getConfig().getSuggestLOCWeight()));

        return suggestedList.subList(0, max);
    }

    public String execute() throws Exception {
        // Reset so that a repeated execute starts from an empty candidate map.
        suggestedReviewers = new HashMap<User, SuggestedReviewer>();
        Map<String, Source> availableSources = new HashMap<String, Source>();
        Set<Path> paths = new HashSet<Path>();

        long t0 = System.currentTimeMillis();

        for (FileRevisionExtraInfo frx : getReview().getFrxs()) {
            if (System.currentTimeMillis() - t0 > TIMEOUT) {
                Logs.APP_LOG.debug("Suggestion taking longer than 3 seconds, ignoring the rest of the files.");
                break;
            }
            String sourceName = frx.getFileRevision().getSourceName();
            Source source = availableSources.get(sourceName);
            // Each source is looked up once per name and reused for later files from the same
            // source.
            if (source == null) {
                source = sourceFactory.getSource(sourceName, effectiveUserProvider.getEffectivePrincipal());
                availableSources.put(sourceName, source);
            }
            // Only repository sources provide blame and file line counts, so files from other
            // sources add no candidates and no LOC.
            if (source instanceof RepositorySource) {
                // Only the parent directory is stored, so phase two queries committers per
                // directory, and several files in one folder query it once.
                paths.add(frx.getFePath().getParent());
                CrucibleRevision cruRev = frx.getFromRevision();
                // Blame starts from the revision the change was made against, or from the file
                // revision itself when there is none.
                if (cruRev == null)
                    cruRev = frx.getFileRevision();
                suggestedReviewers = SuggestedReviewerManager.addToSuggestedReviewers(suggestedReviewers, cruRev, getReview(), source);
                totalLOC += ((RepositorySource) source).getFeFileRevision(cruRev.getRevInfoKey()).getLineCount();
            } else {
                Logs.APP_LOG.debug("Suggest Reviewers blame is not available for the current source.");
            }
        }
        totalCommits = 0;
        for (Path path : paths) {
            if (System.currentTimeMillis() - t0 > TIMEOUT) {
                Logs.APP_LOG.debug("Suggestion taking longer than 3 seconds, ignoring the rest of the paths.");
                break;
            }
            // Committer statistics for this directory in the review's repository, using the
            // current user's time zone.
            List<ChangesetStatsCalculator.VolumeData> committers = getActiveCommitters(getRepoName(), path, AppConfig.getUserTimeZone(getCurrentUser().getUsername()));
            for (ChangesetStatsCalculator.VolumeData vd : committers) {
                // Skipped here and below: committers without a mapped user or Crucible account,
                // the moderator, the author, existing reviewers, and anyone the review doesn't
                // allow.
                if (vd.getUser() == null)
                    continue;
                User user = crucibleUserManager.findUserByName(vd.getUser().getUsername());
                if (user == null)
                    continue;
                if (getReview().isModerated() && getReview().getModerator().equals(user))
                    continue;
                if (getReview().getAuthor().equals(user))
                    continue;
                if (getReview().getReviewers().contains(user))
                    continue;
                if (!ReviewUtil.isAllowedParticipant(getReview(), user))
                    continue;
                // A committer already found through blame keeps that entry and gains these
                // commits, while a new committer gets an entry created for this path.
                SuggestedReviewer suggested = suggestedReviewers.get(user);
                if (suggested == null) {
                    suggested = new SuggestedReviewer(user);
                    suggested.addPath(path, -1, 0, vd.getNumCommits());
                }
                suggested.setNumberOfCommits(suggested.getNumberOfCommits() + vd.getNumCommits());
                suggestedReviewers.put(user, suggested);
                // Only commits from accepted committers reach the total.
                totalCommits += vd.getNumCommits();
            }
        }

        // Fallback when no file or committer produced a candidate: up to 30 Crucible activity
        // items of this project, searched towards the past.
        if (suggestedReviewers.size() == 0) {
            ActivityItemSearchParams.Builder builder = ActivityItemSearchParams.builder();
            builder.timeZone(AppConfig.getUserTimeZone(getCurrentUser().getUsername())).searchDirection(ActivityItemSearchParams.SearchDirection.TOWARDS_PAST).maxItems(30).project(getProject().getId()).includeCrucible().includeUserInDownStream();
            ActivityItemSearchParams params = builder.build();
            ActivityItemManager activityItemManager = getActivityManager(params);
            ActivityItemList itemList = activityItemManager.findActivityItems(params, TotalityFilter.getCurrentPrincipal(), new ActivitySearchMonitor());
            for (ActivityItem item : itemList.getItems()) {
                if (System.currentTimeMillis() - t0 > TIMEOUT) {
                    Logs.APP_LOG.debug("Suggestion taking longer than 3 seconds, ignoring the rest of the crucible activity.");
                    break;
                }
                User user = null;
                // Each activity kind names its user differently, and for a completion it is the
                // completed review's author. Other item kinds leave user null and are skipped.
                if (item instanceof ReviewStateChangeActivityItem) {
                    user = ((ReviewStateChangeActivityItem) item).getUser();
                } else if (item instanceof ReviewCompletionActivityItem) {
                    user = ((ReviewCompletionActivityItem) item).getReview().getAuthor();
                } else if (item instanceof ReviewCommentActivityItem) {
                    user = ((ReviewCommentActivityItem) item).getComment().getUser();
                }

                // Same exclusions as for committers; candidates added here get no paths or counts.
                if (user != null && (!getReview().isModerated() || !getReview().getModerator().equals(user)) && !getReview().getAuthor().equals(user) && !getReview().getReviewers().contains(user) && ReviewUtil.isAllowedParticipant(getReview(), user)) {
                    SuggestedReviewer suggested = suggestedReviewers.get(user);
                    if (suggested == null) {
                        suggested = new SuggestedReviewer(user);

                        suggestedReviewers.put(user, suggested);
                    }
                }
            }
        }
        // Applied to every candidate, whichever phase added it, before getMatches ranks them.
        SuggestedReviewerManager.setReviewCount(suggestedReviewers);

        return "success";
    }

    private ActivityItemManager getActivityManager(ActivityItemSearchParams params) {
        // The search params decide which activity manager bean handles the query: the downstream
        // one when they ask for downstream items.
        return SpringContext.getComponentByClass(params.isDownStream() ? StarDownStreamActivityItemManager.class : DefaultActivityItemManager.class);
    }

    private List<ChangesetStatsCalculator.VolumeData> getActiveCommitters(String repname, Path path, TimeZone tz) throws Exception {
        RepositoryHandle rh = repositoryManager.getRepository(repname);
        // Looks up the repository by name on each call and hands its engine, the directory and the
        // time zone to the committer calculator.
        return ChangesetStatsCalculator.calculateMostActiveCommitters(request, rh.acquireEngine(), path, tz, repname, -90, 9);
    }

}
