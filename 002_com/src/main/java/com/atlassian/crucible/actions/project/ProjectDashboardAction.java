/*
 * Backs a project dashboard page: execute only checks that the project exists and that the user
 * may view it. Everything else is computed lazily by getters the view calls. A shared
 * ReviewFilterState carries the sort, order, filter and project, and drives both the paged review
 * list and the open-review count. Review-start counts cover three back-to-back time windows, and
 * three sparkline summaries are read from an injected result cache, which is filled in one pass
 * when empty. Each lazily built value is cached in a field, so it is computed at most once per
 * action instance.
 */
package com.atlassian.crucible.actions.project;

import com.atlassian.crucible.actions.chart.BaseSparklineCalculator;
import com.atlassian.crucible.actions.chart.CommentsPerReviewSparklineCalculator;
import com.atlassian.crucible.actions.chart.DaysToCompleteSparklineCalculator;
import com.atlassian.crucible.actions.chart.FilesPerReviewSparklineCalculator;
import com.atlassian.crucible.actions.chart.SparkLineCalculator;
import com.evbevex.crucible.model.managers.GroupManager;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.reports.SparkLineResultCache;
import com.evbevex.crucible.view.CommentReportDO;
import com.evbevex.crucible.view.ReviewReportDO;
import com.evbevex.crucible.view.RowDetail;
import com.evbevex.crucible.view.reviewfilters.FilterLink;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterState;
import com.evbevex.crucible.view.reviewfilters.ReviewFilters;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.util.DateHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

public class ProjectDashboardAction extends BaseProjectAction
{
    private ReviewAgeBuckets reviewAgeBuckets = null;
    private CommentReportDO crDO;
    private ReviewReportDO rrDO;

    private ProjectDashboardPagedSearch pagedSearch;
    private ReviewFilterState filterState;
    private List<ReviewStartCount> reviewStartCounts;
    private List<StatItem> statItems;
    private SparkLineResultCache sparklineResultCache;

    /**
     * One-based page number requested by the client; getPagedSearch reads it only the first time
     * it runs, so it must be set before that.
     */
    private int page = 1;

    @Resource
    private GroupManager groupManager;
    @Resource
    private RootConfig rootConfig;

    public ProjectDashboardAction()
    {
        super();
    }

    /**
     * Sort and order are stored in the filter state, not in this action, so they travel with the
     * filter settings.
     */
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


    public String execute()
    {
        //this forces the reading of the current filter settings to the user's session
        //so that... 1) future requests can just consult the session to find out what to do
        //2) future requests to do something different will overwrite the session
        //3) if the user simply comes back to the page, they will keep the old settings
        this.getFilterState().setFilterFromSession();

        // A project key that resolved to no project ends the request before the permission check.
        if (getProject() == null)
        {
            return ERROR;
        }

        //double check that they can view the project page
        boolean canViewProject = PermissionManager.canPrincipalDoAction(getProject().getPermissionScheme(), getPrincipal(), getCurrentUser(),
                UserActionManager.ACTION_VIEW, groupManager, null);

        if (!canViewProject)
        {
            return ERROR;
        }

        return SUCCESS;
    }

    public CommentReportDO getCommentReportDO()
    {
        if (crDO == null)
        {
            crDO = new CommentReportDO();
            crDO.setProject(getProject());
        }
        return crDO;
    }

    public ReviewReportDO getReviewReportDO()
    {
        if (rrDO == null)
        {
            rrDO = new ReviewReportDO();
            rrDO.setProject(getProject());
            // This report object is restricted to the state named "Review".
            rrDO.setStateName("Review");
        }
        return rrDO;
    }

    public ReviewAgeBuckets getAgeBuckets()
    {
        if (reviewAgeBuckets == null)
        {
            reviewAgeBuckets = new ReviewAgeBuckets(getProject(), reviewManager);
        }
        return reviewAgeBuckets;
    }

    public ProjectDashboardPagedSearch getPagedSearch()
    {
        if (pagedSearch == null)
        {
            // Counts the reviews matching the current filter first, so the page total reflects the
            // active filter and project.
            pagedSearch = new ProjectDashboardPagedSearch(getFilterState(), getFilterState().countFilteredReviews(getFilterState().getFilter()), page);
            // Example: with 3 pages and page set to 5, the search is set to page 3.
            pagedSearch.setPage(Math.min(page, pagedSearch.getNumberOfPages())); // clamp the requested page to the last page
            // Registers this action under the name "this" the first time the paged search is
            // built.
            setAttribute("this", this);
        }
        return pagedSearch;
    }

    public void setPage(int page)
    {
        this.page = page;
    }

    /**
     * Pushes the resolved project into the filter state, so filtered counts and lists are limited
     * to this project.
     */
    public void setProjectKey(final String projectKey)
    {
        super.setProjectKey(projectKey);
        getFilterState().setProject(getProject());
    }

    public String getFilter()
    {
        return getFilterState().getFilter().key;
    }

    public void setFilter(String filter)
    {
        getFilterState().setFilter(filter);
    }

    public ReviewFilterState getFilterState()
    {
        if (filterState == null)
        {
            // A new filter state defaults to all open reviews and is keyed by this class's simple
            // name, which is presumably how setFilterFromSession finds this page's settings.
            filterState = new ReviewFilterState(getCurrentUser(),
                                                ReviewFilters.FilterKey.ALL_OPEN_REVIEWS,
                                                ProjectDashboardAction.class.getSimpleName());
        }
        return filterState;
    }

    /**
     * Returns a new list of four links each call, in the fixed order draft, open, closed, all, all
     * sharing the one filter state.
     */
    public List<FilterLink> getFilterLinks()
    {
        ReviewFilters reviewFilters = new ReviewFilters(getProject());
        return Arrays.asList(
                new FilterLink(reviewFilters.getFilterDefByKey(ReviewFilters.FilterKey.ALL_DRAFT_REVIEWS), getFilterState()),
                new FilterLink(reviewFilters.getFilterDefByKey(ReviewFilters.FilterKey.ALL_OPEN_REVIEWS), getFilterState()),
                new FilterLink(reviewFilters.getFilterDefByKey(ReviewFilters.FilterKey.ALL_CLOSED_REVIEWS), getFilterState()),
                new FilterLink(reviewFilters.getFilterDefByKey(ReviewFilters.FilterKey.ALL_REVIEWS), getFilterState())
        );
    }

    /**
     * Builds three adjacent windows that end where the next begins: today up to now, the seven
     * days before today, and the month before that week. Example: if today starts at day D 00:00,
     * the windows are D to now, D-7 to D, and one month before D to D-7.
     */
    public List<ReviewStartCount> getReviewStartCounts()
    {
        if (reviewStartCounts == null)
        {
            reviewStartCounts = new ArrayList<ReviewStartCount>();
            Calendar cal = DateHelper.getStartOfTodayAsCalendar(AppConfig.getsConfig().getTimezone());

            // Starting from the beginning of today
            Date startOfToday = cal.getTime();
            reviewStartCounts.add(new ReviewStartCount(reviewManager, startOfToday, new Date(), "today", getProject()));

            // starting from seven days before today
            cal.add(Calendar.DAY_OF_YEAR, -7);
            Date startOfWeek = cal.getTime();
            reviewStartCounts.add(new ReviewStartCount(reviewManager, startOfWeek, startOfToday, "previous week", getProject()));

            // starting from one month before today
            cal = DateHelper.getStartOfTodayAsCalendar(rootConfig.getTimezone());
            cal.add(Calendar.MONTH, -1);
            Date startOfMonth = cal.getTime();
            reviewStartCounts.add(new ReviewStartCount(reviewManager, startOfMonth, startOfWeek, "previous month", getProject()));
        }
        return reviewStartCounts;
    }

    public List<StatItem> getStatItems()
    {
        if (statItems == null)
        {
            statItems = new ArrayList<StatItem>();
            // Indexes 0, 1 and 2 follow the calculator order in getSparkSummaries: comments per
            // review, days to complete, files per review.
            double[] sparkSummaries = getSparkSummaries();

            statItems.add(new StatItem("Comments", "per review", sparkSummaries[0], "commentsperreviewsparkimg"));
            statItems.add(new StatItem("Days", "to complete", sparkSummaries[1], "daystocompletesparkimg"));
            // The open-review figure comes from the filter state's count, not from the sparkline
            // cache.
            statItems.add(new StatItem("Open", "reviews", getFilterState().countFilteredReviews(ReviewFilters.FilterKey.ALL_OPEN_REVIEWS), "openreviewssparkimg"));
            statItems.add(new StatItem("Files", "per review", sparkSummaries[2], "filesperreviewsparkimg"));
        }
        return statItems;
    }

    /**
     * Builds the 3 sparkline calculators, precalculates them together if their results
     * are not cached yet and returns their summary values.
     *
     * @return Array of doubles containing the summary values of the 3 calculators in order.
     */
    private double[] getSparkSummaries()
    {
        Calendar cal = DateHelper.getStartOfTodayAsCalendar(AppConfig.getsConfig().getTimezone());
        // The window ends at the start of tomorrow, so today's activity is included. Example:
        // today starting at day D gives to = D+1 and from = one month before D+1.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        Date to = cal.getTime();
        cal.add(Calendar.MONTH, -1);
        Date from = cal.getTime();

        List<BaseSparklineCalculator> processors = Arrays.asList(
                        new CommentsPerReviewSparklineCalculator(from, to),
                        new DaysToCompleteSparklineCalculator(from, to),
                        new FilesPerReviewSparklineCalculator(from, to)
        );

        // Only the first calculator's entry is checked; precalculate then fills all three in one
        // pass.
        if (!sparklineResultCache.contains(getProject(), from, to, processors.get(0)))
        {
            sparklineResultCache.precalculate(getProject(), from, to, processors);
        }

        double result[] = new double[processors.size()];
        int i = 0;
        // Iterates the same list the cache was filled from, so each result slot matches its
        // calculator's position.
        for (SparkLineCalculator c : processors)
        {
            result[i++] = sparklineResultCache.get(getProject(), from, to, c).getSummary();
        }
        return result;
    }

    /**
     * Must be set before getStatItems runs, because getSparkSummaries uses this cache without a
     * null check.
     */
    public void setSparklineResultCache(SparkLineResultCache sparklineResultCache)
    {
        this.sparklineResultCache = sparklineResultCache;
    }

    /**
     * Builds a query string with one value per window in window order. Example: counts 2, 5 and 9
     * give "?value=2&value=5&value=9".
     */
    public String getReviewsStartedImageParams()
    {
        StringBuilder sb = new StringBuilder();
        String sep = "?";
        for (ReviewStartCount c : getReviewStartCounts())
        {
            sb.append(sep).append("value=").append(c.getCount());
            sep = "&";
        }
        return sb.toString();
    }

    /**
     * True if any of the three windows has at least one started review.
     */
    public boolean isSomeReviewsStarted()
    {
        for (ReviewStartCount c : getReviewStartCounts())
        {
            if (c.getCount() > 0) return true;
        }
        return false;
    }

    public List<RowDetail> getFilteredReviewDetails()
    {
        // Triggers getPagedSearch, so the page clamp applies, and wraps the result as read-only.
        return Collections.unmodifiableList(getFilterState().getFilteredReviewDetails(getPagedSearch()));
    }

    public String getFilterParams()
    {
        return getFilterState().getFilterParams();
    }

    public String getFilterName()
    {
        return getFilterState().getFilterName();
    }
}
