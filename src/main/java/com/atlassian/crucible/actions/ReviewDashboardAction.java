/*
 * Serves the review dashboard by keeping all filter, sort and paging input in one lazily built
 * ReviewFilterState, created with the inbox filter key and this class's simple name. Each request
 * property getter and setter here delegates to that state, and execute then applies the filter
 * saved in the session. The filter tree, the paging calculator and the result listing all read
 * that same state, so they reflect whatever the setters and the session have put into it.
 */
package com.atlassian.crucible.actions;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.view.ReviewRowDetail;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterState;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterTree;
import com.evbevex.crucible.view.reviewfilters.ReviewFilters;
import com.evbevex.fisheye.web.paging.PagingCalculator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ReviewDashboardAction extends PagedSearch
{
    protected ReviewFilterState filterState;

    protected ReviewFilterTree filterTree;

    @RequireSecurityToken(false)
    public String execute()
    {
        // Applies the filter saved in the session to the state; no security token is required for
        // this request.
        getFilterState().setFilterFromSession();
        return SUCCESS;
    }

    private ReviewFilterState getFilterState()
    {
        // Created with the current user, the inbox key and the runtime class name, so a subclass
        // passes its own name instead.
        if (filterState == null)
            filterState = new ReviewFilterState(getCurrentUser(), ReviewFilters.FilterKey.INBOX, getClass().getSimpleName());
        return filterState;
    }

    private ReviewFilterTree getFilterTree()
    {
        if (filterTree == null)
            filterTree = new ReviewFilterTree(getFilterState());
        return filterTree;
    }

    public String getSort()
    {
        return getFilterState().getSort();
    }

    public void setSort(String sort)
    {
        getFilterState().setSort(sort);
    }

    public String getOrder()
    {
        return getFilterState().getOrder();
    }

    public void setOrder(String order)
    {
        getFilterState().setOrder(order);
    }

    public String[] getState()
    {
        return getFilterState().getState();
    }

    public void setState(String[] state)
    {
        getFilterState().setState(state);
    }

    public String getAuthor()
    {
        return getFilterState().getAuthor();
    }

    public void setAuthor(String author)
    {
        getFilterState().setAuthor(author);
    }

    public String getModerator()
    {
        return getFilterState().getModerator();
    }

    public void setModerator(String moderator)
    {
        getFilterState().setModerator(moderator);
    }

    public String getCreator()
    {
        return getFilterState().getCreator();
    }

    public void setCreator(String creator)
    {
        getFilterState().setCreator(creator);
    }

    public String getReviewer()
    {
        return getFilterState().getReviewer();
    }

    public void setReviewer(String reviewer)
    {
        getFilterState().setReviewer(reviewer);
    }

    public String getTitle()
    {
        return getFilterState().getTitle();
    }

    public void setTitle(String title)
    {
        getFilterState().setTitle(title);
    }

    public boolean getOrRoles()
    {
        return getFilterState().getOrRoles();
    }

    public void setOrRoles(boolean orRoles)
    {
        getFilterState().setOrRoles(orRoles);
    }

    public String getComplete()
    {
        return getFilterState().getComplete();
    }

    public void setComplete(String complete)
    {
        getFilterState().setComplete(complete);
    }

    public String getFilterName()
    {
        return getFilterState().getFilterName();
    }

    public String getFilterDescription()
    {
        return getFilterState().getFilterDescription();
    }

    public void setFilter(String filter)
    {
        getFilterState().setFilter(filter);
    }

    public String getFilter()
    {
        // Returns the id field of the filter key rather than the key itself.
        return getFilterState().getFilter().id;
    }

    public String getProjectKey()
    {
        Project project = getFilterState().getProject();
        // Null when no project is selected.
        return project == null ? null : project.getProjKey();
    }

    public Project getProject()
    {
        return getFilterState().getProject();
    }

    public void setProject(String projectKey)
    {
        // Looks the project up by key before storing it; the state keeps the Project object, and
        // getProjectKey reads its key back.
        getFilterState().setProject(projectManager.getProjectByKey(projectKey));
    }

    public List<Project> getProjects()
    {
        return getProjectList();
    }

    public Collection getStates()
    {
        return getFilterState().getStates();
    }

    public Collection<Review.ReviewType> getReviewTypes()
    {
        // Lists every review type in enum declaration order.
        return Arrays.asList(Review.ReviewType.values());
    }

    public Review.ReviewType getReviewType()
    {
        return getFilterState().getReviewType();
    }

    public void setReviewType(int reviewTypeId)
    {
        // Converts the numeric id with byId before storing it.
        getFilterState().setReviewType(Review.ReviewType.byId(reviewTypeId));
    }

    public String getFilterParams()
    {
        return getFilterState().getFilterParams();
    }

    public PagingCalculator constructPagingCalculator(int page)
    {
        // Takes the total from the filter state's result count and splits it into pages of
        // PAGE_LENGTH.
        return PagingCalculator.getPagingCalculator(page, getFilterState().getNumberOfResults(), PAGE_LENGTH);
    }

    public List<ReviewRowDetail> getFilteredReviewDetails()
    {
        // Runs the filter as the effective principal and passes this action along to the state.
        return getFilterState().getFilteredReviewDetails(effectiveUserProvider.getEffectivePrincipal(), this);
    }

    /**
     * Compares the paged item count with the count of reviews for the current filter.
     * Custom filters always report false.
     *
     * @return true if there are reviews the user can't see
     */
    public boolean isSomeResultsHidden()
    {
        // Custom filters are never reported as hiding results.
        if (getFilterState().getFilter().equals(ReviewFilters.FilterKey.CUSTOM))
            return false;
        // Example: a filter that counts 12 reviews while the paging calculator holds 10 items
        // reports true.
        return getPagingCalculator().getNumItems() != getFilterState().countFilteredReviews(getFilterState().getFilter());
    }

    public ReviewFilterTree getReviewFilterTree()
    {
        return getFilterTree();
    }

    public boolean isSnippetOnlyFilter()
    {
        // Calling equals on the constant makes a null review type read as false.
        return Review.ReviewType.SNIPPET.equals(getFilterState().getReviewType());
    }
}
