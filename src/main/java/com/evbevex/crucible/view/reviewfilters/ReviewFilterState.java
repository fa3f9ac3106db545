/*
 * Tracks the filter, sort and order chosen on a review list page, persists them in the HTTP
 * session under keys built from the action name, and runs the chosen filter to produce review
 * rows. The constructor writes defaults into the session when none are there, and
 * setFilterFromSession restores stored choices into this object on a later request.
 * getFilteredReviewDetails and getNumberOfResults both go through getFilteredReviewIds. That
 * method builds the filter definition, copying page fields into it for CUSTOM and out of it
 * otherwise, applies the project, and caches the matching ids. After the ids are cached, later
 * changes to the filter, sort or order on the same instance do not change them.
 */
package com.evbevex.crucible.view.reviewfilters;

import com.atlassian.crucible.actions.PagedSearch;
import com.atlassian.crucible.filters.CrucibleFilter;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.ReviewIterator;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.model.managers.impl.DefaultReviewManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.util.ReviewSort;
import com.evbevex.crucible.view.ReviewRowDetail;
import com.evbevex.crucible.view.StateDO;
import com.evbevex.fisheye.web.UrlHelper;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpSession;

public class ReviewFilterState {

    private ReviewFilters reviewFilters;
    /**
     * Null until the first getFilteredReviewIds call, and never reset in this class after that.
     */
    private List<Integer> filteredReviewIds;
    private String title;
    private ReviewFilters.FilterKey filter;
    /**
     * The session of the request current at construction; all persisted choices live here.
     */
    private HttpSession httpSes;
    private String[] state;
    private String author;
    private String moderator;
    private String creator;
    private String reviewer;
    private String filterName;
    private String filterDescription;
    private String sort = null;
    private String order = null;
    private Review.ReviewType reviewType;

    /**
     * Each action name gets its own set of session keys, so pages with different action names keep
     * separate filter, sort and order choices.
     */
    private final String filterAttrKey;
    private final String filterDefAttrKey;
    private final String filterTitleAttrKey;
    private final String sortAttrKey;
    private final String reverseAttrKey;
    public static final String COMPLETE_ANY = "any";
    public static final String COMPLETE = "complete";
    public static final String COMPLETE_NOT = "incomplete";
    private Project project;
    private boolean orRoles;
    private Boolean complete;
    private final ReviewFilters.FilterKey defaultFilter;
    private ReviewManager reviewManager;

    /**
     * Needs a current request from CrucibleFilter, since the session is read from it.
     */
    public ReviewFilterState(User user, ReviewFilters.FilterKey defaultFilter, String actionName) {
        this.defaultFilter = defaultFilter;
        this.reviewManager = DefaultReviewManager.get();
        this.reviewFilters = new ReviewFilters(user);

        this.httpSes = CrucibleFilter.getRequest().getSession();

        // For an action name "list" this gives "com.atlassian.crucible.actions.list.filter"; the
        // other keys differ only in their suffix.
        this.filterAttrKey = "com.atlassian.crucible.actions." + actionName + ".filter";
        this.filterDefAttrKey = "com.atlassian.crucible.actions." + actionName + ".filterDef";
        this.filterTitleAttrKey = "com.atlassian.crucible.actions." + actionName + ".filterTitle";
        this.sortAttrKey = "com.atlassian.crucible.actions." + actionName + ".sort";
        this.reverseAttrKey = "com.atlassian.crucible.actions." + actionName + ".ReviewQueryAction.reverse";

        // Defaults are written only when the session has no value, so earlier choices survive.
        // Note that setFilter also sets this.filter, so a later setFilterFromSession call skips
        // its filter restore on that request.
        if (httpSes.getAttribute(this.filterAttrKey) == null) {
            setFilter(defaultFilter.id);
        }

        if (httpSes.getAttribute(sortAttrKey) == null) {
            setSort(ReviewSort.DUE.name());
        }

        if (httpSes.getAttribute(reverseAttrKey) == null) {
            setOrder("asc");
        }

    }

    public String[] getState() {
        return state;
    }

    public Collection getStates() {
        List<State> states = StateManager.INSTANCE.getStates();
        LinkedList<StateDO> wrappedStates = new LinkedList<StateDO>();
        for (State state1 : states) {
            // Each known state is paired with the current selection, so the view can mark the
            // chosen ones.
            wrappedStates.add(new StateDO(state1, this.state));
        }
        return wrappedStates;
    }

    public void setState(String[] state) {
        // The incoming array must be non-null. Each name is replaced by the name of the state that
        // StateManager finds for it.
        this.state = new String[state.length];
        for (int i = 0; i < state.length; i++) {
            this.state[i] = StateManager.INSTANCE.getStateByName(state[i]).getName();
        }
    }

    public String getFilterName() {
        return filterName;
    }

    public String getFilterDescription() {
        return filterDescription;
    }

    public boolean getOrRoles() {
        return orRoles;
    }

    public void setOrRoles(boolean orRoles) {
        this.orRoles = orRoles;
    }

    public String getComplete() {
        // Maps the three-valued Boolean onto the three request strings: null gives "any", true
        // gives "complete" and false gives "incomplete".
        if (complete == null) {
            return COMPLETE_ANY;
        }
        return complete ? COMPLETE : COMPLETE_NOT;
    }

    /**
     * note that if you pass in the empty string "" assume that you're treating this the same as a null value
     * which means completed or not completed
     *
     * @param complete null (or anything else) means no complete filter, "complete" means complete
     *                 "incomplete" means not complete
     */
    public void setComplete(String complete) {
        // The constant is on the left, so a null argument falls through to the final branch.
        if (COMPLETE.equals(complete)) {
            this.complete = Boolean.TRUE;
        } else if (COMPLETE_NOT.equals(complete)) {
            this.complete = Boolean.FALSE;
        } else {
            this.complete = null;
        }
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getModerator() {
        return moderator;
    }

    public void setModerator(String moderator) {
        this.moderator = moderator;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Review.ReviewType getReviewType() {
        return reviewType;
    }

    public void setReviewType(Review.ReviewType reviewType) {
        this.reviewType = reviewType;
    }

    public List<ReviewRowDetail> getFilteredReviewDetails(Principal currentPrincipal, PagedSearch pagedSearch) {
        int start = pagedSearch.getStart();
        int end = pagedSearch.getEnd();

        // Example: a page with start 20 and end 40 gives 20 rows, and the iterator is created with
        // 30. The loop condition allows up to 21 rows to be added.
        int countRows = end - start;
        ReviewIterator reviewIterator = reviewManager.getReviewIteratorForIds(getFilteredReviewIds(), countRows + 10);
        // Skipping happens on the full id list before the permission check, so the offset counts
        // reviews the user cannot view.
        reviewIterator.skip(start);

        ArrayList<ReviewRowDetail> details = new ArrayList<ReviewRowDetail>();
        while (reviewIterator.hasNext() && details.size() <= countRows) {
            Review review = reviewIterator.next();
            // Reviews the principal may not view are left out and do not count toward the page
            // size.
            if (ReviewUtil.principalCanDoReviewAction(currentPrincipal, null, UserActionManager.ACTION_VIEW, review)) {
                details.add(new ReviewRowDetail(review));
            }
        }
        return details;
    }

    private List<Integer> getFilteredReviewIds() {
        // Runs on every call, even after the ids are cached. It updates filterName, syncs the page
        // fields, and for CUSTOM also writes the definition and title to the session.
        ReviewFilterDef filterDef = getFilterDefByKey(getFilter());
        applyProjectToFilter(filterDef);

        if (filteredReviewIds == null) {
            List<Integer> ids = reviewManager.getMatchingReviewIds(filterDef, title, ReviewSort.forName(getSort()));
            // Lists.reverse gives a reversed view of ids instead of running the query again.
            if ("desc".equals(getOrder())) {  // backward order
                filteredReviewIds = Lists.reverse(ids);
            } else {
                filteredReviewIds = ids;
            }
        }
        return filteredReviewIds;
    }

    public int countFilteredReviews(ReviewFilters.FilterKey filter) {
        // Uses the definition from reviewFilters directly, so custom page fields are not copied
        // into it and the session is not touched. Only the current project and title are applied.
        ReviewFilterDef filterDef = reviewFilters.getFilterDefByKey(filter);
        applyProjectToFilter(filterDef);
        return reviewManager.getMatchingReviewCount(filterDef, title);
    }

    private ReviewFilterDef getFilterDefByKey(ReviewFilters.FilterKey key) {
        // The def returned by reviewFilters is changed in place in both branches below.
        ReviewFilterDef fd = reviewFilters.getFilterDefByKey(key);
        if (fd != null) {
            this.filterName = fd.filterName;
            if (ReviewFilters.FilterKey.CUSTOM.equals(key)) {
                // Usernames kept as strings on the page are turned into users for the query.
                fd.author = CrucibleUserManager.getUserByName(this.author);
                fd.moderator = CrucibleUserManager.getUserByName(this.moderator);
                fd.creator = CrucibleUserManager.getUserByName(this.creator);
                fd.reviewer = CrucibleUserManager.getUserByName(this.reviewer);
                fd.state = this.state;
                fd.project = this.project;
                fd.orRoles = this.orRoles;
                fd.reviewType = this.reviewType;
                if (fd.reviewer == null && complete != null) {
                    //if a particular reviewer is not involved then filter on
                    //whether all reviewers are complete
                    fd.allReviewersComplete = complete;
                } else {
                    // This also runs when complete is null, which clears fd.complete.
                    fd.complete = complete;
                }
                // The built definition and title are stored so setFilterFromSession can rebuild
                // the custom filter on a later request.
                httpSes.setAttribute(filterDefAttrKey, fd);
                httpSes.setAttribute(filterTitleAttrKey, getTitle());
            } else {
                // get the filter definitions to display in the filter panel
                applyProjectToFilter(fd);
                // The predefined definition's values are copied back so the filter panel shows
                // them. reviewType is not copied, and project equals getProject() again, because
                // the line above just set it.
                this.author = fd.author != null ? fd.author.getUsername() : null;
                this.moderator = fd.moderator != null ? fd.moderator.getUsername() : null;
                this.creator = fd.creator != null ? fd.creator.getUsername() : null;
                this.reviewer = fd.reviewer != null ? fd.reviewer.getUsername() : null;
                this.state = fd.state;
                this.orRoles = fd.orRoles;
                this.complete = fd.complete;
                this.project = fd.project;
            }
        }
        return fd;
    }

    public void setFilter(String filter) {
        // An unknown filter id is ignored, so the filter already in force stays.
        if (ReviewFilters.FilterKey.fromId(filter) == null) return;
        // Taking account of the filter parameter passed by user.
        httpSes.setAttribute(this.filterAttrKey, filter);
        // Resolved again here; the id was already confirmed as known above.
        this.filter = ReviewFilters.FilterKey.fromId(filter);

        // getting the filter definition and features
        ReviewFilterDef filterDef = reviewFilters.getFilterDefByKey(this.filter);
        applyProjectToFilter(filterDef);
        if (filterDef != null) {
            this.filterName = filterDef.filterName;
            this.filterDescription = filterDef.filterDescription;

            // Automatically set the docs/code options based on the selected filter.
            if (filterDef.isSingleReviewType() && filterDef.reviewType != null) {
                // The review type changes only when the whole filter tree agrees on one type;
                // otherwise the previous reviewType stays.
                this.reviewType = filterDef.reviewType;
            }
        }
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        // The session value is written first, so the choice survives into later requests of the
        // same action.
        httpSes.setAttribute(sortAttrKey, sort);
        this.sort = sort;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        httpSes.setAttribute(reverseAttrKey, order);
        this.order = order;
    }

    private void applyProjectToFilter(ReviewFilterDef filter) {
        // Overwrites the project on this definition and, recursively, on every descendant; a null
        // project clears it on all of them.
        filter.project = getProject();
        if (filter.isContainer()) {
            for (ReviewFilterDef childFilter : filter.getFilters()) {
                applyProjectToFilter(childFilter);
            }
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public ReviewFilters.FilterKey getFilter() {
        // Null until a setFilter call with a known id succeeds.
        return filter;
    }

    /**
     * when entering the action we don't have any request parameters, so we need to pull in from the session
     */
    public void setFilterFromSession() {
        // Restores state only when no filter was set in this request. For CUSTOM, the stored def
        // must be in the session, because it is cast and dereferenced. The completion choice comes
        // from fd.complete, or from fd.allReviewersComplete when no reviewer is set.
        if (getFilter() == null) {
            String filterName = (String) httpSes.getAttribute(filterAttrKey);
            ReviewFilters.FilterKey filter;
            if (filterName == null) {
                filter = defaultFilter;
            } else {
                filter = ReviewFilters.FilterKey.fromId(filterName);
            }
            // setFilter fills in filterName, filterDescription and possibly reviewType before the
            // CUSTOM fields below are restored.
            setFilter(filter.id);
            if (ReviewFilters.FilterKey.CUSTOM.equals(filter)) {
                ReviewFilterDef fd = (ReviewFilterDef) httpSes.getAttribute(filterDefAttrKey);
                this.author = fd.author != null ? fd.author.getUsername() : null;
                this.moderator = fd.moderator != null ? fd.moderator.getUsername() : null;
                this.creator = fd.creator != null ? fd.creator.getUsername() : null;
                this.reviewer = fd.reviewer != null ? fd.reviewer.getUsername() : null;
                this.state = fd.state;
                this.orRoles = fd.orRoles;
                this.complete = fd.complete;
                if (fd.reviewer == null && this.complete == null) {
                    this.complete = fd.allReviewersComplete;
                }
                this.project = fd.project;
                // The stored type replaces any type setFilter may have set.
                this.reviewType = fd.reviewType;
                setTitle((String) httpSes.getAttribute(filterTitleAttrKey));
            }
        }
        // Sort and order come from the session only when this request has not already set them.
        if (getSort() == null && httpSes.getAttribute(this.sortAttrKey) != null) {
            this.setSort((String) httpSes.getAttribute(this.sortAttrKey));
        }
        if (getOrder() == null && httpSes.getAttribute(this.reverseAttrKey) != null) {
            this.setOrder((String) httpSes.getAttribute(this.reverseAttrKey));
        }
    }

    public String getFilterParams() {
        UrlHelper url = new UrlHelper();
        // For CUSTOM every page field is encoded, so following the link rebuilds the same filter.
        // Completion uses the getComplete string, which setComplete reads back.
        if (ReviewFilters.FilterKey.CUSTOM.equals(getFilter())) {
            url.putParam("title", getTitle());
            url.putParam("author", author);
            url.putParam("moderator", moderator);
            url.putParam("creator", creator);
            url.putParam("reviewer", reviewer);
            url.putParam("state", state);
            url.putParam("orRoles", Boolean.toString(orRoles));
            url.putParam("complete", getComplete());
            url.putParam("project", (project == null) ? null : project.getProjKey());
            url.putParam("reviewType", reviewType == null ? null : Integer.valueOf(reviewType.getId()));
        }
        // getFilter must be non-null here, because its id is read unconditionally.
        url.putParam("filter", getFilter().id);
        return url.toString();
    }

    public int getNumberOfResults() {
        // Counts every matching id before the view-permission check in getFilteredReviewDetails,
        // so it can exceed the number of rows a user sees. The first call also caches the ids.
        return getFilteredReviewIds() == null ? 0 : getFilteredReviewIds().size();
    }
}
