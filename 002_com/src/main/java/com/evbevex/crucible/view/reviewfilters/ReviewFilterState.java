/*
 * Keeps one user's review-list filter, sort and order for a single action, stores them in the HTTP
 * session, and turns them into a sorted list of reviews the current principal may view. The
 * constructor writes session defaults. setFilterFromSession loads the stored filter, the custom
 * criteria, the sort and the order into the fields. getFilteredReviews then resolves the filter
 * definition, either copying the custom criteria into it or copying a predefined filter's criteria
 * back into the fields. It queries the review manager, drops reviews the principal cannot view,
 * and sorts by the chosen column. The sorted set and the row-detail map are cached on first use
 * and never reset, so setter calls after that do not change them for this instance.
 */
package com.evbevex.crucible.view.reviewfilters;

import com.atlassian.crucible.actions.PagedSearch;
import com.atlassian.crucible.filters.CrucibleFilter;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.model.managers.impl.DefaultReviewManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.view.ReviewColumnComparator;
import com.evbevex.crucible.view.RowDetail;
import com.evbevex.crucible.view.StateDO;
import com.evbevex.fisheye.web.UrlHelper;
import com.evbevex.fisheye.web.filters.TotalityFilter;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

public class ReviewFilterState {

    /**
     * Source of the filter definitions, built for the logged-in user.
     */
    private ReviewFilters reviewFIlters;
    /**
     * Null until getFilteredReviews first runs; it is then reused for every later call on this
     * instance.
     */
    private SortedSet<Review> filteredReviews;
    private String title;
    private ReviewFilters.FilterKey filter;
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
     * Session attribute names include the action name, so each action keeps its own filter, sort
     * and order in the same session.
     */
    private final String filterAttrKey;
    private final String filterDefAttrKey;
    private final String filterTitleAttrKey;
    private final String sortAttrKey;
    private final String reverseAttrKey;

    public static final String COMPLETE_ANY = "any";
    public static final String COMPLETE = "complete";
    public static final String COMPLETE_NOT = "incomplete";

    /**
     * Filled on the first getReviewDetailsMap call and returned unchanged afterwards, whatever
     * collection is passed later.
     */
    private LinkedHashMap<Integer, RowDetail> reviewDetails;
    private Project project;
    private boolean orRoles;
    private Boolean complete;

    private final ReviewFilters.FilterKey defaultFilter;

    private ReviewManager reviewManager;

    /**
     * Reads the session of the current request, so it must be constructed while a request is being
     * handled. It only writes defaults for attributes that are still missing; existing session
     * values are not copied into the fields here, which setFilterFromSession does.
     */
    public ReviewFilterState(User loggedInUser, ReviewFilters.FilterKey defaultFilter, String actionName) {
        this.defaultFilter = defaultFilter;

        reviewManager = DefaultReviewManager.get();
        reviewFIlters = new ReviewFilters(loggedInUser);
        httpSes = CrucibleFilter.getRequest().getSession();

        filterAttrKey = "com.atlassian.crucible.actions." + actionName + ".filter";
        filterDefAttrKey = "com.atlassian.crucible.actions." + actionName + ".filterDef";
        filterTitleAttrKey = "com.atlassian.crucible.actions." + actionName + ".filterTitle";
        sortAttrKey = "com.atlassian.crucible.actions." + actionName + ".sort";
        // Despite its name, this key stores the order string, such as "asc".
        reverseAttrKey = "com.atlassian.crucible.actions." + actionName + ".ReviewQueryAction.reverse";

        if (httpSes.getAttribute(filterAttrKey) == null) {
            setFilter(defaultFilter.key);
        }

        if (httpSes.getAttribute(sortAttrKey) == null) {
            setSort("due");
        }

        if (httpSes.getAttribute(reverseAttrKey) == null) {
            setOrder("asc");
        }
    }

    public String[] getState() {
        return state;
    }

    /**
     * Builds one StateDO per state the state manager knows, each given the current selection so it
     * can tell whether it is chosen.
     */
    public Collection getStates() {
        List<State> l = StateManager.INSTANCE.getStates();
        LinkedList<StateDO> ll = new LinkedList<StateDO>();
        for (State s : l) {
            ll.add(new StateDO(s, state));
        }
        return ll;
    }

    /**
     * The array must be non-null. Each name is replaced by the name of the State that the state
     * manager returns for it, giving a new array of the same length.
     */
    public void setState(String[] state) {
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

    /**
     * Maps the tri-state Boolean to the three string constants: null gives "any", true gives
     * "complete" and false gives "incomplete".
     */
    public String getComplete() {
        if (this.complete == null)
            return COMPLETE_ANY;
        if (this.complete)
            return COMPLETE;
        return COMPLETE_NOT;
    }

    /**
     * Any value other than the two completion constants, including null, resets completion to
     * "any".
     */
    public void setComplete(String complete) {
        if (COMPLETE.equals(complete)) {
            this.complete = true;
        } else if (COMPLETE_NOT.equals(complete)) {
            this.complete = false;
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

    /**
     * Takes ids in sorted order and returns the rows from getStart up to, but not including,
     * getEnd; with start 20 and end 40 it returns the 21st to 40th reviews. getEnd must not exceed
     * the number of filtered reviews.
     */
    public List<RowDetail> getFilteredReviewDetails(PagedSearch pagedSearch) {
        List<Integer> reviewIds = getFilteredReviewIds();
        LinkedHashMap<Integer, RowDetail> reviewDetails = getReviewDetailsMap(getFilteredReviews());

        ArrayList<RowDetail> details = new ArrayList<RowDetail>();
        int end = pagedSearch.getEnd();
        for (int i = pagedSearch.getStart(); i < end; i++) {
            Integer id = reviewIds.get(i);
            details.add(reviewDetails.get(id));
        }
        return details;
    }

    private SortedSet<Review> getFilteredReviews() {
        // Looking up the definition also syncs this object's criteria fields with it; the project
        // is then pushed down through any nested definitions.
        ReviewFilterDef filterDef = getFilterDefByName(getFilter());
        applyProjectToFilter(filterDef);

        // The query and sort run once per instance; later calls reuse the cached set.
        if (filteredReviews == null) {
            List<Review> reviews = new ArrayList<Review>();
            // all filters are done in db except the view access check, which is done per review
            // Get all those which the user has a role with and have the proper state.
            Collection<Review> candidateReviews = reviewManager.getReviewsAsRolesInStates(filterDef, title);
            for (Review r : candidateReviews) {
                if (ReviewUtil.principalCanDoReviewAction(TotalityFilter.getCurrentPrincipal(), null, UserActionManager.ACTION_VIEW, r)) {
                    reviews.add(r);
                }
            }

            // The comparator gets the details map built from these unsorted reviews. Because that
            // map is cached, it is also the map that later row lookups use.
            ReviewColumnComparator columnComparator = ReviewColumnComparator.getComparator(getSort(), getReviewDetailsMap(reviews));
            // A TreeSet keeps only one of any reviews the comparator ranks as equal, so the
            // comparator decides both the order and which reviews stay.
            filteredReviews = new TreeSet<Review>(columnComparator.getComp(getOrder()));
            filteredReviews.addAll(reviews);
        }

        return filteredReviews;
    }

    /**
     * Ids come out in the sorted set's order, so list positions match the paging indexes.
     */
    private List<Integer> getFilteredReviewIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (Review review : getFilteredReviews()) {
            ids.add(review.getId());
        }
        return ids;
    }

    /**
     * Counts ids straight from the id query for the given key, without the per-review view check
     * and without caching. The IntSet removes duplicate ids before counting.
     */
    public int countFilteredReviews(ReviewFilters.FilterKey filter) {
        IntSet ids = new IntOpenHashSet();
        ReviewFilterDef filterDef = reviewFIlters.getFilterDefByKey(filter);
        applyProjectToFilter(filterDef);
        ids.addAll(reviewManager.getReviewIdsAsRolesInStates(filterDef, title));
        return ids.size();
    }

    /**
     * For CUSTOM, the criteria fields are written into the definition, and the definition and
     * title are saved in the session so setFilterFromSession can restore them. For any other key,
     * the definition's criteria are copied into the fields so the form shows them.
     */
    private ReviewFilterDef getFilterDefByName(ReviewFilters.FilterKey key) {
        ReviewFilterDef fd = reviewFIlters.getFilterDefByKey(key);
        if (fd != null) {
            filterName = fd.filterName;
            if (ReviewFilters.FilterKey.CUSTOM.equals(key)) {
                fd.author = CrucibleUserManager.getUserByName(author);
                fd.moderator = CrucibleUserManager.getUserByName(moderator);
                fd.creator = CrucibleUserManager.getUserByName(creator);
                fd.reviewer = CrucibleUserManager.getUserByName(reviewer);
                fd.state = state;
                fd.project = project;
                fd.orRoles = orRoles;
                fd.reviewType = reviewType;
                // With no reviewer chosen, completion means "all reviewers complete". For example,
                // an empty reviewer with "complete" sets allReviewersComplete to true and leaves
                // complete null. setFilterFromSession reverses this mapping.
                if (fd.reviewer == null && complete != null) {
                    fd.allReviewersComplete = complete;
                } else {
                    fd.complete = complete;
                }

                httpSes.setAttribute(filterDefAttrKey, fd);
                httpSes.setAttribute(filterTitleAttrKey, getTitle());
            } else {
                applyProjectToFilter(fd);
                author = fd.author != null ? fd.author.getUsername() : null;
                moderator = fd.moderator != null ? fd.moderator.getUsername() : null;
                creator = fd.creator != null ? fd.creator.getUsername() : null;
                reviewer = fd.reviewer != null ? fd.reviewer.getUsername() : null;
                state = fd.state;
                orRoles = fd.orRoles;
                complete = fd.complete;
                project = fd.project;
            }
        }
        return fd;
    }

    /**
     * The raw key string is stored in the session before parsing. Name and description come from
     * the definition, and its review type is adopted only when isSingleReviewType holds and the
     * type is non-null.
     */
    public void setFilter(String filter) {
        httpSes.setAttribute(filterAttrKey, filter);
        this.filter = ReviewFilters.FilterKey.forKey(filter);
        ReviewFilterDef filterDef = reviewFIlters.getFilterDefByKey(this.filter);
        applyProjectToFilter(filterDef);
        if (filterDef != null) {
            filterName = filterDef.filterName;
            filterDescription = filterDef.filterDescription;
            if (filterDef.isSingleReviewType() && filterDef.reviewType != null) {
                reviewType = filterDef.reviewType;
            }
        }
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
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

    /**
     * Sets the current project, null included, on the definition and recursively on every nested
     * definition, replacing whatever project they held.
     */
    private void applyProjectToFilter(ReviewFilterDef filter) {
        filter.project = getProject();
        if (filter.isContainer()) {
            for (ReviewFilterDef reviewFilterDef : filter.getFilters()) {
                applyProjectToFilter(reviewFilterDef);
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
        return filter;
    }

    /**
     * Does nothing for the filter once one is set. With no stored key it falls back to the default
     * filter. For CUSTOM it expects the definition saved by getFilterDefByName to be in the
     * session. Sort and order are restored only when still unset.
     */
    public void setFilterFromSession() {
        if (getFilter() == null) {
            String filterName = (String) httpSes.getAttribute(filterAttrKey);
            ReviewFilters.FilterKey filter;
            if (filterName == null) {
                filter = defaultFilter;
            } else {
                filter = ReviewFilters.FilterKey.forKey(filterName);
            }
            setFilter(filter.key);
            if (ReviewFilters.FilterKey.CUSTOM.equals(filter)) {
                ReviewFilterDef fd = (ReviewFilterDef) httpSes.getAttribute(filterDefAttrKey);
                author = fd.author != null ? fd.author.getUsername() : null;
                moderator = fd.moderator != null ? fd.moderator.getUsername() : null;
                creator = fd.creator != null ? fd.creator.getUsername() : null;
                reviewer = fd.reviewer != null ? fd.reviewer.getUsername() : null;
                state = fd.state;
                orRoles = fd.orRoles;
                complete = fd.complete;
                // Reverses the mapping in getFilterDefByName: completion saved as
                // allReviewersComplete is read back when no reviewer was stored.
                if (fd.reviewer == null && complete == null) {
                    complete = fd.allReviewersComplete;
                }
                project = fd.project;
                reviewType = fd.reviewType;
                setTitle((String) httpSes.getAttribute(filterTitleAttrKey));
            }
        }

        if (getSort() == null && httpSes.getAttribute(sortAttrKey) != null) {
            setSort((String) httpSes.getAttribute(sortAttrKey));
        }

        if (getOrder() == null && httpSes.getAttribute(reverseAttrKey) != null) {
            setOrder((String) httpSes.getAttribute(reverseAttrKey));
        }
    }


    /**
     * For CUSTOM, every criterion and the title become URL parameters; the filter key is always
     * added last, so getFilter must be non-null.
     */
    public String getFilterParams() {
        UrlHelper url = new UrlHelper();
        if (ReviewFilters.FilterKey.CUSTOM.equals(getFilter())) {
            url.putParam("title", getTitle());
            url.putParam("author", author);
            url.putParam("moderator", moderator);
            url.putParam("creator", creator);
            url.putParam("reviewer", reviewer);
            url.putParam("state", state);
            url.putParam("orRoles", Boolean.toString(orRoles));
            url.putParam("complete", getComplete());
            url.putParam("project", project == null ? null : project.getProjKey());
            url.putParam("reviewType", reviewType == null ? null : reviewType.getId());
        }
        url.putParam("filter", getFilter().key);
        return url.toString();
    }

    /**
     * The argument is used only on the first call; later calls return the first map.
     */
    public LinkedHashMap<Integer, RowDetail> getReviewDetailsMap(Collection<Review> reviews) {
        if (reviewDetails == null)
            reviewDetails = reviewManager.getReviewDetailsMap(reviews);

        return reviewDetails;
    }

    public LinkedHashMap<Integer, RowDetail> getReviewDetailsMap() {
        return getReviewDetailsMap(getFilteredReviews());
    }

    /**
     * getFilteredReviewIds never returns null, so this is the size of the sorted set; the id list
     * is built twice.
     */
    public int getNumberOfResults() {
        return getFilteredReviewIds() == null ? 0 : getFilteredReviewIds().size();
    }
}
