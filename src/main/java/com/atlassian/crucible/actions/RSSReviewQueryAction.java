package com.atlassian.crucible.actions;

import com.atlassian.crucible.filters.CrucibleFilter;
import com.atlassian.fecru.user.User;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.view.ReviewRowDetail;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterDef;
import com.evbevex.crucible.view.reviewfilters.ReviewFilters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Supplies a filtered list of reviews, oldest first, together with the site URL and the current
 * date. Request setters either name a filter or fill in a custom ReviewFilterDef; both come from
 * one ReviewFilters that is created for the current user on first use. getFilteredReviewDetails
 * asks the review manager once for matching reviews. It drops repeats and reviews the effective
 * principal may not view, then sorts and caches the rest. The filter name must be set before any
 * getter that looks up a filter definition.
 */
public class RSSReviewQueryAction extends BaseAction {

    /**
     * Filled on the first getFilteredReviewDetails call and returned unchanged afterwards,
     * whatever filter key later calls pass.
     */
    private List<ReviewRowDetail> reviewRowDetails = null;
    private ReviewFilters reviewFilters;
    private String filter;
    private ReviewFilterDef customFD;
    private String title;

    @Autowired
    private ProjectManager projectManager;

    private ReviewFilters getReviewFilters() {
        if (reviewFilters == null) {
            reviewFilters = new ReviewFilters(getCurrentUser());
        }
        return reviewFilters;
    }

    /**
     * The custom definition comes from the shared ReviewFilters, so the per-field setters and
     * setProject all change the same object that the custom filter later returns.
     */
    private ReviewFilterDef getCustomFD() {
        if (customFD == null) {
            customFD = getReviewFilters().getCustomFilterDef();
        }
        return customFD;
    }

    public void setUser(String userName) {
        User user =  userManager.getUser(userName);
        getReviewFilters().setUser(user);
    }

    /**
     * The project key is looked up twice, once for the ReviewFilters selection and once for the
     * custom definition, so both carry it.
     */
    public void setProject(String project) {
        getReviewFilters().setProject(projectManager.getProjectByKey(project));
        getCustomFD().project = projectManager.getProjectByKey(project);
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getFilterDesc() {
        return getFilterDefByName(filter).filterDescription;
    }

    public String getFilterName() {
        return getFilterDefByName(filter).filterName;
    }

    public String getSiteurl() {
        return CrucibleFilter.getSiteURL();
    }

    /**
     * Returns the current time, taken fresh on each call.
     */
    public Date getDate() {
        return new Date();
    }

    public void setState(String[] state) {
        getCustomFD().state = state;
    }

    public void setAuthor(String author) {
        getCustomFD().author = userManager.getUser(author);
    }

    public void setModerator(String moderator) {
        getCustomFD().moderator = userManager.getUser(moderator);
    }

    public void setCreator(String creator) {
        getCustomFD().creator = userManager.getUser(creator);
    }

    public void setReviewer(String reviewer) {
        getCustomFD().reviewer = userManager.getUser(reviewer);
    }

    public void setOrRoles(boolean orRoles) {
        getCustomFD().orRoles = orRoles;
    }

    public void setComplete(Boolean complete) {
        getCustomFD().complete = complete;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private ReviewFilterDef getFilterDefByName(String name) {
        return getFilterDefByKey(ReviewFilters.FilterKey.fromId(name));
    }

    private ReviewFilterDef getFilterDefByKey(ReviewFilters.FilterKey filter) {
        // The choice rests on the filter string field, not on the key argument. For the custom
        // filter the key is never consulted.
        if (this.filter.equals(ReviewFilters.FilterKey.CUSTOM.id)) {
            final ReviewFilterDef customFD = getCustomFD();
            // Without a reviewer, the completion flag moves to allReviewersComplete: complete=true
            // with no reviewer becomes allReviewersComplete=true and complete=null. This check
            // runs on every lookup, but after the first move complete is null, so it does not
            // repeat.
            if (customFD.reviewer == null && customFD.complete != null) {
               customFD.allReviewersComplete = customFD.complete;
               customFD.complete = null;
            }
            return customFD;
        } 
        return getReviewFilters().getFilterDefByKey(filter);
    }

    private List<ReviewRowDetail> getFilteredReviewDetails(ReviewFilters.FilterKey filter) {
        if (reviewRowDetails == null) {
            reviewRowDetails = new ArrayList<ReviewRowDetail>();

            final ReviewFilterDef fd = getFilterDefByKey(filter);
            final Collection<Review> matchingReviews = reviewManager.getMatchingReviews(fd, title);

            // Holds the ids of reviews already added, so a review the manager returns more than
            // once appears only once.
            Set<Integer>  reviewsSeen = new HashSet<Integer>();
            for (Review review : matchingReviews) {
                // Need to explicitly filter out reviews that the user doesn't have access to
                if (!reviewsSeen.contains(review.getId()) && 
                        ReviewUtil.principalCanDoReviewAction(effectiveUserProvider.getEffectivePrincipal(), getCurrentUser(), UserActionManager.ACTION_VIEW, review)) {
                    // The id is recorded only after the view check passes, so a repeat of a review
                    // that failed the check is checked again rather than skipped.
                    reviewsSeen.add(review.getId());
                    reviewRowDetails.add(new ReviewRowDetail(review));
                }
            }
            // sort by create date
            Collections.sort(reviewRowDetails, new Comparator<ReviewRowDetail>() {
                public int compare(ReviewRowDetail r1, ReviewRowDetail r2) {
                    // Ascending create dates put the oldest review first. Collections.sort is
                    // stable, so reviews with equal dates keep the manager's order.
                    return r1.getCreateDate().compareTo(r2.getCreateDate());
                }
            });
        }
        return reviewRowDetails;
    }

    public List<ReviewRowDetail> getFilteredReviewDetails() {
        // The filter name is turned into a key on each call, but once the list is cached the key
        // is no longer used.
        return getFilteredReviewDetails(ReviewFilters.FilterKey.fromId(this.filter));
    }     

    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception {
       // RequireSecurityToken(false) lets this action run without a security token; the work
       // itself is the inherited execute.
       return super.execute();
    }
}
