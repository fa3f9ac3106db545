/*
 * Backs a project dashboard page: execute checks that the project exists and that the user may
 * view it, and the page then pulls its data through lazy getters that build each piece once per
 * action instance and cache it. One ReviewFilterState, created on first use with the
 * all-open-reviews filter, holds the sort, order, filter and project; the request setters write
 * into it, and the paged search, filter links, open count and review rows all read from it.
 * setProjectKey pushes the resolved project into that filter state, so later filter queries carry
 * it. Review-start counts cover today, the previous week and the previous month, and the stat
 * items mix three one-month sparkline summaries with the open-review count.
 */
package com.atlassian.crucible.actions.project;

import com.atlassian.crucible.actions.chart.BaseSparklineCalculator;
import com.atlassian.crucible.actions.chart.CommentsPerReviewSparklineCalculator;
import com.atlassian.crucible.actions.chart.DaysToCompleteSparklineCalculator;
import com.atlassian.crucible.actions.chart.FilesPerReviewSparklineCalculator;
import com.atlassian.crucible.actions.chart.SparkLineCalculator;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.reports.SparkLineResultCache;
import com.evbevex.crucible.view.CommentReportDO;
import com.evbevex.crucible.view.ReviewReportDO;
import com.evbevex.crucible.view.ReviewRowDetail;
import com.evbevex.crucible.view.reviewfilters.FilterLink;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterState;
import com.evbevex.crucible.view.reviewfilters.ReviewFilters;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.util.DateHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

public class ProjectDashboardAction extends BaseProjectAction {

    /**
     * This field and the report, search, count and stat fields below are null until their getter
     * first builds them.
     */
    private ReviewAgeBuckets reviewAgeBuckets = null;

    private CommentReportDO crDO;
    private ReviewReportDO rrDO;

    private ProjectDashboardPagedSearch pagedSearch;

    private ReviewFilterState filterState;
    /**
     * Defaults to the first page; getPagedSearch clamps a requested page to the number of pages.
     */
    private int page = 1;

    private List<ReviewStartCount> reviewStartCounts;
    private List<StatItem> statItems;

    private SparkLineResultCache sparklineResultCache;

    @Resource
    private RootConfig rootConfig;

    @Resource
    private PermissionManager permissionManager;

    /**
     * Sort and order are kept only in the filter state, so request parameters bound here go
     * straight into it.
     */
    public String getSort() {
        return getFilterState().getSort();
    }

    public void setSort(String sort) {
        getFilterState().setSort(sort);
    }

    public String getOrder() {
        return getFilterState().getOrder();
    }

    public void setOrder(String order) {
        getFilterState().setOrder(order);
    }

    @Override
    @RequireSecurityToken(false)
    public String execute() {
        getFilterState().setFilterFromSession();
        // make sure this project exist
        if (getProject() == null) {
            return "error";
        }
        // ensure the user has view permissions
        boolean canViewProject = permissionManager.canPrincipalDoAction(getProject().getPermissionScheme(),
                getPrincipal(), getCurrentUser(), UserActionManager.ACTION_VIEW, null);
        // A missing project and a denied view both give the same "error" result.
        if (!canViewProject) {
            return "error";
        }
        return "success";
    }

    public CommentReportDO getCommentReportDO() {
        if (crDO == null) {
            crDO = new CommentReportDO();
            crDO.setProject(getProject());
        }
        return crDO;
    }

    public ReviewReportDO getReviewReportDO() {
        if (rrDO == null) {
            rrDO = new ReviewReportDO();
            rrDO.setProject(getProject());
            // Limits this report to reviews whose state name is "Review".
            rrDO.setStateName("Review");
        }
        return rrDO;
    }

    public ReviewAgeBuckets getAgeBuckets() {
        if (reviewAgeBuckets == null) {
            reviewAgeBuckets = new ReviewAgeBuckets(getProject(), reviewManager);
        }
        return reviewAgeBuckets;
    }


    public ProjectDashboardPagedSearch getPagedSearch() {
        if (pagedSearch == null) {
            // The filter's total review count goes in as the expected result count, which the
            // paged search later compares against its own item count.
            pagedSearch = new ProjectDashboardPagedSearch(getFilterState(),
                    getFilterState().countFilteredReviews(getFilterState().getFilter()), page);
            // Autowired before any paging call so the search's injected dependencies are in place.
            SpringContext.autowireObject(pagedSearch);
            // Clamps an out-of-range page: asking for page 7 when there are 3 pages gives page 3.
            pagedSearch.setPage(Math.min(page, pagedSearch.getNumberOfPages()));
            pagedSearch.setServletRequest(getRequest());
            // Exposes this action to the view as the request attribute "this".
            setAttribute("this", this);
        }
        return pagedSearch;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public void setProjectKey(String projectKey) {
        super.setProjectKey(projectKey);
        // getProject now resolves through the new key, so the filter state takes that project.
        getFilterState().setProject(getProject());
    }

    public String getFilter() {
        return getFilterState().getFilter().id;
    }

    public void setFilter(String filter) {
        getFilterState().setFilter(filter);
    }

    public ReviewFilterState getFilterState() {
        if (filterState == null) {
            filterState = new ReviewFilterState(getCurrentUser(), ReviewFilters.FilterKey.ALL_OPEN_REVIEWS,
                    "ProjectDashboardAction");
        }
        return filterState;
    }

    public List<FilterLink> getFilterLinks() {
        // Four links in a fixed order (draft, open, closed, all), each bound to the same filter
        // state as the rest of the page.
        ReviewFilters reviewFilters = new ReviewFilters(getProject());
        return Arrays.asList(
                new FilterLink(reviewFilters.getFilterDefByKey(ReviewFilters.FilterKey.ALL_DRAFT_REVIEWS),
                        getFilterState()),
                new FilterLink(reviewFilters.getFilterDefByKey(ReviewFilters.FilterKey.ALL_OPEN_REVIEWS),
                        getFilterState()),
                new FilterLink(reviewFilters.getFilterDefByKey(ReviewFilters.FilterKey.ALL_CLOSED_REVIEWS),
                        getFilterState()),
                new FilterLink(reviewFilters.getFilterDefByKey(ReviewFilters.FilterKey.ALL_REVIEWS),
                        getFilterState()));
    }

    public List<ReviewStartCount> getReviewStartCounts() {
        if (reviewStartCounts == null) {
            // get the date of the beginning of today
            reviewStartCounts = new ArrayList<ReviewStartCount>();
            // The windows below are built from the start of today in the application's timezone.
            Calendar cal = DateHelper.getStartOfTodayAsCalendar(AppConfig.getsConfig().getTimezone());
            Date startOfToday = cal.getTime();
            // Today's window runs from midnight up to the current moment.
            reviewStartCounts.add(new ReviewStartCount(reviewManager, startOfToday, new Date(), "today", getProject()));

            // one week ago
            cal.add(Calendar.DAY_OF_YEAR, -7);
            // cal has just moved back 7 days, so the week window is from midnight seven days ago
            // up to, but not including, today's midnight: with today starting on day D, it covers
            // days D-7 through D-1.
            Date startOfWeek = cal.getTime();
            reviewStartCounts.add(new ReviewStartCount(reviewManager, startOfWeek, startOfToday, "previous week", getProject()));

            // one month ago
            cal = DateHelper.getStartOfTodayAsCalendar(rootConfig.getTimezone());
            cal.add(Calendar.MONTH, -1);
            Date startOfMonth = cal.getTime();
            // The month window ends where the week window begins, so no review is counted in two
            // windows.
            reviewStartCounts.add(new ReviewStartCount(reviewManager, startOfMonth, startOfWeek, "previous month", getProject()));

        }
        return reviewStartCounts;
    }

    public List<StatItem> getStatItems() {
        if (statItems == null) {
            statItems = new ArrayList<StatItem>();
            // The summaries come back in processor order: 0 comments per review, 1 days to
            // complete, 2 files per review.
            double[] sparkSummaries = getSparkSummaries();
            statItems.add(new StatItem("Comments", "per review", sparkSummaries[0], "commentsperreviewsparkimg"));
            statItems.add(new StatItem("Days", "to complete", sparkSummaries[1], "daystocompletesparkimg"));
            // The open count comes from the filter state rather than from a sparkline.
            statItems.add(new StatItem("Open", "reviews",
                    getFilterState().countFilteredReviews(ReviewFilters.FilterKey.ALL_OPEN_REVIEWS),
                    "openreviewssparkimg"));
            statItems.add(new StatItem("Files", "per review", sparkSummaries[2], "filesperreviewsparkimg"));
        }

        return statItems;
    }

    private double[] getSparkSummaries() {
        // figure out the start date & end date
        Calendar cal = DateHelper.getStartOfTodayAsCalendar(AppConfig.getsConfig().getTimezone());
        // Starting from tomorrow's midnight makes the window include the whole of today; from is
        // then one calendar month before that midnight.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        Date to = cal.getTime();
        cal.add(Calendar.MONTH, -1);
        Date from = cal.getTime();

        final List<BaseSparklineCalculator> processors = Arrays.<BaseSparklineCalculator>asList(
                new CommentsPerReviewSparklineCalculator(from, to, commentManager),
                new DaysToCompleteSparklineCalculator(from, to),
                new FilesPerReviewSparklineCalculator(from, to));

        // pre-generate the data for all calculators in one go unless it is already cached
        if (!sparklineResultCache.contains(getProject(), from, to, processors.get(0))) {
            sparklineResultCache.precalculate(getProject(), from, to, processors);
        }

        double[] result = new double[processors.size()];
        int i = 0;
        for (SparkLineCalculator c : processors) {
            // Filled in list order, which gives the index order that getStatItems relies on.
            result[i++] = sparklineResultCache.get(getProject(), from, to, c).getSummary();
        }
        return result;

    }

    public void setSparklineResultCache(SparkLineResultCache sparklineResultCache) {
        this.sparklineResultCache = sparklineResultCache;
    }

    /**
     * Builds a query string such as "?value=4&value=9&value=20" from the today, week and month
     * counts in that order.
     */
    public String getReviewsStartedImageParams() {
        StringBuilder sb = new StringBuilder();
        String sep = "?";
        for (ReviewStartCount c : getReviewStartCounts()) {
            sb.append(sep).append("value=").append(c.getCount());
            sep = "&";
        }
        return sb.toString();
    }

    /**
     * True as soon as any window has a positive count; false when all three are zero.
     */
    public boolean isSomeReviewsStarted() {
        for (ReviewStartCount c : getReviewStartCounts()) {
            if (c.getCount() > 0) {
                return true;
            }
        }
        return false;
    }

    public List<ReviewRowDetail> getFilteredReviewDetails() {
        // stop others from messing with the list
        return Collections.unmodifiableList(getFilterState().getFilteredReviewDetails(
                effectiveUserProvider.getEffectivePrincipal(), getPagedSearch()));
    }

    public String getFilterParams() {
        return getFilterState().getFilterParams();
    }

    public String getFilterName() {
        return getFilterState().getFilterName();
    }

}
