/*
 * Gathers candidate reviewers for a review from a file's blame data. For each revision,
 * addToSuggestedReviewers reads per-author line counts from the file history, maps authors to
 * users, skips anyone already in the review or not permitted, and accumulates the path and counts
 * into a map keyed by user. setReviewCount then gives each candidate their number of reviews in
 * the to-review filter. SuggestedReviewerComparator ranks candidates by squared line and commit
 * percentages minus squared open-review load. Both static methods change and return the very map
 * passed in.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.SuggestedReviewer;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterState;
import com.evbevex.crucible.view.reviewfilters.ReviewFilters;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.History;
import com.evbevex.fisheye.util.SumMap;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.util.Comparator;
import java.util.Map;

public class SuggestedReviewerManager {
    /**
     * Sets review count data onto a SuggestedReviewer instance.
     *
     * @param existingList existing map of SuggestedReviewers to which new revisions are to be appended.
     * @return amended map represented by existingList.
     */
    public static Map<User, SuggestedReviewer> setReviewCount(Map<User, SuggestedReviewer> existingList) {

        // Only entries already in the map get a count, so this runs after all revisions have been
        // added; it issues one filter count per candidate.
        for (SuggestedReviewer reviewer : existingList.values()) {

            ReviewFilterState filterState = new ReviewFilterState(
                reviewer.getCrucibleUser(), ReviewFilters.FilterKey.TO_REVIEW, "ReviewQueryAction");

            reviewer.setOpenReviews(filterState.countFilteredReviews(ReviewFilters.FilterKey.TO_REVIEW));
        }
        return existingList;
    }

    /**
     * Adds information from the given CrucibleRevision to a list of previously provided revisions.
     *
     * @param existingList existing map of SuggestedReviewers to which new revisions are to be appended.
     * @param r            revision to retrieve suggestions for.
     * @param review       the original review.
     * @param source       the review's repo based source.
     * @return amended map represented by existingList.
     * @throws Exception passed through from FE APIs.
     */

    public static Map<User, SuggestedReviewer> addToSuggestedReviewers(Map<User, SuggestedReviewer> existingList,
                                                                       CrucibleRevision r, Review review, Source source)
        throws Exception {
        // Runs outside the try, so a non-repository source or a failed revision lookup propagates
        // to the caller instead of being logged and ignored.
        FileRevision fr = ((RepositorySource) source).getRepoEngine().getRevisionCache().getFileRevision(r.getRevInfoKey());

        try {
            History history = ExpressionUtil.getHistory(r.getRevInfoKey(), source);

            // No history leaves the map unchanged for this revision.
            if (history == null) {
                return existingList;
            }

            SumMap<String> authorLinecount = history.authorLinecount;

            for (String author : authorLinecount.keySet()) {

                // Blame author names that map to no user are skipped with a debug log.
                User user = CrucibleUserManager.getUserByName(author);

                if (user == null) {
                    Logs.APP_LOG.debug("Suggest Reviewers: cant find user: " + author);
                    continue;
                }
                boolean add = true;

                // filter out user already in review

                if ((review.isModerated() && review.getModerator().equals(user)) ||
                    review.getAuthor().equals(user) || review.getReviewers().contains(user)) {
                    // The moderator is excluded only when the review is moderated; the author and
                    // existing reviewers are always excluded.
                    continue;
                }

                // check ACLs

                if (!ReviewUtil.isAllowedParticipant(review, user)) {
                    continue;
                }

                // A user who authored lines in several revisions keeps one entry that gathers one
                // path per revision.
                SuggestedReviewer suggested = existingList.get(user);

                if (suggested != null) {
                    add = false;
                    suggested.addPath(fr.getPath(), authorLinecount.get(author), fr.getLineCount(), 0);
                }

                if (add) {
                    suggested = new SuggestedReviewer(user);
                    suggested.addPath(fr.getPath(), authorLinecount.get(author), fr.getLineCount(), 0);
                    existingList.put(user, suggested);
                }
            }
        } catch (Exception e) {
            // Any failure inside the try is logged at debug and swallowed; authors processed
            // before the failure stay in the map.
            Logs.APP_LOG.debug("Suggest Reviewers: can't get blame data for '" + r.getPath() + "' - ignoring.");
        }
        return existingList;
    }

    public static class SuggestedReviewerComparator implements Comparator<SuggestedReviewer> {
        /**
         * The totals are the denominators for the percentage terms in compare.
         */
        private final int locWeight, openWeight, totalLOC, totalCommits, commitsWeight;

        public SuggestedReviewerComparator(int totalLOC, int totalCommits, int locWeight, int openWeight, int commitsWeight) {
            // A zero total is replaced by 1 so the percentage division never divides by zero.
            this.totalLOC = totalLOC == 0 ? 1 : totalLOC;
            this.totalCommits = totalCommits == 0 ? 1 : totalCommits;
            this.locWeight = locWeight;
            this.openWeight = openWeight;
            this.commitsWeight = commitsWeight;
        }

        @Override
        public int compare(SuggestedReviewer s1, SuggestedReviewer s2) {
            // Score is locWeight times the squared percentage of lines, plus commitsWeight times
            // the squared percentage of commits, minus openWeight times the squared count of open
            // reviews. For example, 50 of 200 lines gives 25% and 625 times weight 2 is 1250; 3 of
            // 10 commits gives 30% and 900 times weight 1 is 900; 4 open reviews gives 16 times
            // weight 5, which is 80; the score is 2070.
            double s1Value = ((double) (100 * s1.getLoc()) / totalLOC) *
                ((double) (100 * s1.getLoc()) / totalLOC) * locWeight +
                ((double) (100 * s1.getNumberOfCommits()) / totalCommits) *
                ((double) (100 * s1.getNumberOfCommits()) / totalCommits) * commitsWeight -
                s1.getOpenReviews() * s1.getOpenReviews() * openWeight;
            // Equal scores compare as 0, so ties keep whatever order the sort gives equal
            // elements.
            double s2Value = ((double) (100 * s2.getLoc()) / totalLOC) *
                ((double) (100 * s2.getLoc()) / totalLOC) * locWeight +
                ((double) (100 * s2.getNumberOfCommits()) / totalCommits) *
                ((double) (100 * s2.getNumberOfCommits()) / totalCommits) * commitsWeight -
                s2.getOpenReviews() * s2.getOpenReviews() * openWeight;
            // higher score sorts first
            return Double.compare(s2Value, s1Value);
        }
    }

}
