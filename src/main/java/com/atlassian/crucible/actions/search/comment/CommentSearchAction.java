/*
 * Runs a comment search for one page of results and works out defect counts for the same filter.
 * The bound CommentSearchData drives one full search. Its comment list is cached, sliced to the
 * current page and wrapped as CommentDO views, and the list's size feeds the paging calculator.
 * Each defect figure builds a fresh copy of the filter with the defect flag forced on, runs a
 * distinct-id count query through the same CommentManager, and caches the result on the instance.
 * The review manager must be set before the query is bound, because setting it creates the filter
 * object that setQuery writes into.
 */
package com.atlassian.crucible.actions.search.comment;

import com.atlassian.crucible.actions.PagedSearch;
import com.atlassian.fecru.user.User;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UnreadManager;
import com.evbevex.crucible.reports.commentsDefects.DefectReportDO;
import com.evbevex.crucible.util.HqlUtil;
import com.evbevex.crucible.view.CommentDO;
import com.evbevex.crucible.view.StateDO;
import com.evbevex.fisheye.web.paging.PagingCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Performs comment search.
 */
public class CommentSearchAction extends PagedSearch
{
    /**
     * The current page of results as views, built once on the first getCommentDOs call.
     */
    private List<CommentDO> results;
    /**
     * The full unpaged search result, cached so that paging and slicing reuse one query.
     */
    private List<Comment> comments;

    private String[] selectedStates;

    private CommentSearchData searchData;

    /**
     * Cached counts, where null means not yet computed. The comments-only early return does not
     * fill them, so that case is checked again on each call.
     */
    private Long numDefects;
    private Long numMajor;

    /**
     * Per-metric defect counts, built once; for the comments-only case an empty list is what stays
     * cached.
     */
    private List<DefectReportDO> defectReport;

    private UnreadManager unreadManager;


    @Autowired
    private CommentManager commentManager;
    private ReviewManager reviewManager;

    @Autowired
    public void setUnreadManager(UnreadManager unreadManager)
    {
        this.unreadManager = unreadManager;
    }

    @Override
    @Autowired
    public void setReviewManager(ReviewManager reviewManager)
    {
        this.reviewManager = reviewManager;
        // Replaces any existing filter with an empty one built on this manager, so form values
        // bound before this call would be lost.
        this.searchData = new CommentSearchData(reviewManager);
    }


    public CommentSearchAction()
    {
    }

    public String[] getSelectedStates()
    {
        return selectedStates;
    }

    public void setSelectedStates(String[] selectedStates)
    {
        this.selectedStates = selectedStates;
    }

    /**
     * Get the search result as CommentDO views.
     *
     * @return search result
     */
    @SuppressWarnings({"unchecked"})
    public List<CommentDO> getCommentDOs()
    {
        if (results == null)
        {
            // getStart and getEnd are inherited from the paging superclass, and subList excludes
            // the end, so start 20 and end 40 gives the 20 comments at indexes 20 to 39.
            List<Comment> comments = getComments().subList(getStart(), getEnd());

            User user = getCurrentUser();
            results = new LinkedList<CommentDO>();

            for (Comment comment: comments)
            {
                results.add(new CommentDO(unreadManager, comment, user, getPrincipal()));
            }
        }
        return results;
    }

    @SuppressWarnings({"unchecked"})
    private List<Comment> getComments()
    {
        if (comments == null)
        {
            comments = new LinkedList<Comment>();
            // The third argument is the select expression: "comment" returns the entities, while
            // the count methods pass a count expression to the same search.
            comments.addAll(commentManager.searchComments(getPrincipal(), getSearch(), "comment"));
        }

        return comments;
    }

    /**
     * @return A list of StateDO objects that helps the UI display the state properly and
     *         also reflect the users settings.
     */
    public Collection<StateDO> getStates()
    {
        @SuppressWarnings("unchecked")
        List<State> states = StateManager.INSTANCE.getStates();

        LinkedList<StateDO> wrappedStates = new LinkedList<StateDO>();
        for (State state : states)
        {
            // Passing the selected state names lets each wrapper reflect which states the user
            // picked.
            wrappedStates.add(new StateDO(state, selectedStates));
        }
        return wrappedStates;
    }

    /**
     * Get container for search filters.
     *
     * @return Search filter data
     */
    public CommentSearchData getSearch()
    {
        return searchData;
    }

    /**
     * Register container for search filters.
     *
     * @param searchData Search filter data
     */
    public void setSearch(CommentSearchData searchData)
    {
        this.searchData = searchData;
    }

    /**
     * The search's query, as the review search takes it, is the text the comments must contain.
     */
    @Override
    public void setQuery(String query)
    {
        super.setQuery(query);
        // Copies the value the superclass stored into the filter text; searchData must already
        // exist, which setReviewManager ensures.
        searchData.setText(this.query);
    }

    public long getCountDefectsInFilter()
    {
        if (numDefects == null)
        {
            // A comments-only filter excludes defects, so the count is zero without running a
            // query.
            if (getSearch().isComments() && !getSearch().isDefects()) return 0;

            // Works on a copy so that forcing the defect flag does not change the filter used for
            // the result list.
            CommentSearchData sd = copySearchForCounts();
            sd.setDefects(true);

            List l = commentManager.searchComments(getPrincipal(), sd, "count(distinct comment.id)" );
            numDefects = HqlUtil.getCountFromSet(l);
        }
        return numDefects;
    }

    public List<DefectReportDO> getDefectClassificationReport()
    {
        if (defectReport == null)
        {
            defectReport = new ArrayList<DefectReportDO>();
            if (getSearch().isComments() && !getSearch().isDefects())
            {
                return defectReport;
            }

            CommentSearchData sd = copySearchForCounts();
            sd.setDefects(true);

            Collection<CommentSearchData.MetricDO> mdos = getSearch().getMetrics();
            if (mdos != null)
            {
                for (CommentSearchData.MetricDO mdo : mdos)
                {
                    // Each metric is added to the copied selections, counted, then cleared before
                    // the next one, so two metrics give two queries and two report rows.
                    sd.setMetric(mdo.getId(), true);
                    List l = commentManager.searchComments(getPrincipal(), sd, "count(distinct comment.id)" );
                    defectReport.add(new DefectReportDO(mdo.getMetricName(), mdo.getFieldName(), HqlUtil.getCountFromSet(l)));
                    sd.setMetric(mdo.getId(), false);
                }
            }
        }
        return defectReport;
    }

    public long getCountMajorDefectsInFilter()
    {
        if (numMajor == null)
        {
            if (getSearch().isComments() && !getSearch().isDefects()) return 0;

            CommentSearchData sd = copySearchForCounts();
            sd.setDefects(true);

            CommentSearchData.MetricsInfo info = null;
            // Looks for the metric group named "rank". If there is none, the count below runs with
            // only the user's selections plus the defect flag.
            for (CommentSearchData.MetricsInfo mi : getSearch().getMetricInfos())
            {
                if (mi.getName().equals("rank"))
                {
                    info = mi;
                    break;
                }
            }

            if (info != null)
            {
                for (CommentSearchData.MetricDO mdo : info.getMetrics())
                {
                    if (mdo.getFieldName().equals("Major"))
                    {
                        sd.setMetric(mdo.getId(), true);
                    }
                    // If the user filtered on any other rank value, no Major defect can match, so
                    // zero is returned without caching. Major may already be set on the copy, but
                    // the copy is discarded.
                    if (!mdo.getFieldName().equals("Major") && mdo.isSelected())
                    {
                        return 0;
                    }
                }
            }
            List l = commentManager.searchComments(getPrincipal(), sd, "count(distinct comment.id)" );
            numMajor = HqlUtil.getCountFromSet(l);
        }
        return numMajor;
    }

    public long getCountOtherDefectsInFilter()
    {
        // Derived from the two cached counts: 12 defects with 5 major returns 7.
        return getCountDefectsInFilter() - getCountMajorDefectsInFilter();
    }

    private CommentSearchData copySearchForCounts()
    {
        // A new filter builds its own metric objects, so selecting metrics on it never touches the
        // form's objects. Only author, project, state, text, period, perma id and selected metric
        // ids carry over, and the comments and defects flags start false.
        CommentSearchData sd = new CommentSearchData(reviewManager);
        sd.setAuthorName(getSearch().getAuthorName());
        sd.setProjectId(getSearch().getProjectId());
        sd.setState(getSearch().getState());
        sd.setText(getSearch().getText());
        sd.setPeriod(getSearch().getPeriod());
        sd.setPermaId(getSearch().getPermaId());
        ArrayList<Integer> mdos = new ArrayList<Integer>();
        for (CommentSearchData.MetricDO mdo: getSearch().getMetrics())
        {
            if (mdo.isSelected())
            {
                mdos.add(mdo.getId());
            }
        }
        // The ids are the running indexes assigned by makeMetrics, so they line up when both
        // filters read the same metrics configuration.
        sd.setMetric(mdos.toArray(new Integer[mdos.size()]));
        return sd;
    }

    @Override
    public PagingCalculator constructPagingCalculator(int page)
    {
        // The total comes from the full cached list, so building the paging calculator runs the
        // search if it has not run yet.
        return PagingCalculator.getPagingCalculator(page, getComments().size(), PAGE_LENGTH);
    }

    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception
    {
        return super.execute();
    }
}
