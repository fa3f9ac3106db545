/*
 * Builds the paged, sortable repository table. doList makes one row for each handle that
 * RepositoryUtil.repositories returns. It computes commit count or lines of code up front only for
 * the column that is the current sort key. It then sorts, cuts out the current page, and fills in
 * the other statistics only for rows on that page. One ActivitySearchMonitor per request bounds
 * both passes: once its time is exceeded, later rows keep zero values and the search is marked
 * truncated.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.bucket.BucketDataCollectionTotalled;
import com.atlassian.fisheye.bucket.BucketDataTotalled;
import com.atlassian.fisheye.bucket.ParameterSetQuery;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.csindex.ChangesetStatsCalculator;
import com.evbevex.fisheye.csindex.QueryBuilder;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.web.paging.PagingCalculator;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class RepositoryListAction extends SortableListAction implements ServletRequestAware {
    private HttpServletRequest request;

    private List<RepositoryTableData> repositories = new ArrayList<RepositoryTableData>();
    private ReviewManager reviewManager;
    private PagingCalculator pagingData;
    /**
     * Set while rows are built, so it reflects every running repository with LOC enabled, not just
     * those on the current page.
     */
    private boolean locEnabled = false; // true if one or more repositories that we're looking at have it enabled

    @Autowired
    public void setReviewManager(ReviewManager reviewManager) {
        this.reviewManager = reviewManager;
    }

    /**
     * Order matters here. The monitor must exist before getAllRepositories reads it, and the sort
     * key values must be present on every row before sort and paging. Only then can the costly
     * non-sort columns be deferred to the rows actually shown. Returns "404" in Crucible-only
     * mode.
     */
    public String doList() throws Exception {
        if (AppConfig.isCrucibleOnly()) {
            return "404";
        }
        this.monitor = new ActivitySearchMonitor(timeout);
        List<RepositoryTableData> allRepositories = getAllRepositories();
        sort(allRepositories);
        pagingData = PagingCalculator.getPagingCalculator(request, allRepositories.size());
        // For example, with 25 rows, a page start of 20 and an end of 25, only those five rows go
        // on to completeRepositoryData. The sublist shares its row objects with allRepositories.
        repositories = allRepositories.subList(pagingData.getCurrentPageStart(), pagingData.getCurrentPageEnd());
        completeRepositoryData(repositories);
        return "success";
    }

    /**
     * Review counts come from one bulk lookup, while commits and LOC are computed per handle, and
     * only for the active sort column.
     */
    private List<RepositoryTableData> getAllRepositories() throws Exception {
        List<RepositoryTableData> repositories = new ArrayList<RepositoryTableData>();
        List<RepositoryHandle> handles = RepositoryUtil.repositories(request);
        Object2LongMap<String> reviewCountByRep;
        // Outside Crucible the map stays empty, so every row gets zero reviews.
        if (AppConfig.isCrucible()) {
            reviewCountByRep = reviewManager.getReviewCountByRep();
        } else {
            reviewCountByRep = new Object2LongOpenHashMap<String>();
        }
        for (RepositoryHandle handle : handles) {
            long loc = 0;
            long numCommits = 0;
            String repname = handle.getName();
            // A repository absent from the map counts as zero reviews.
            long numReviews = reviewCountByRep.containsKey(repname) ? reviewCountByRep.get(repname) : 0;
            // Checked per handle. Once the time is exceeded, each remaining row keeps zero commits
            // and LOC and is flagged timedOut.
            boolean timedOut = monitor.isTimeExceeded();

            if (timedOut) {
                monitor.setSearchTruncated(true);
            } else if (handle.isRunning() && (isSortByCommits() || isSortByLoc())) {
                ChangesetStatsCalculator calc = new ChangesetStatsCalculator(QueryBuilder.getSingleRepQuery(repname));
                RepositoryEngine engine = handle.acquireEngine();
                if (isSortByCommits())
                    numCommits = calc.count(engine.getCrossRepLuceneConnection());
                if (isSortByLoc())
                    loc = calculateLoc(engine);
            }
            // Evaluated even for timed-out rows, so the page-level flag does not depend on the
            // time limit.
            if (handle.isRunning() && handle.getCfg().isLocEnabled()) {
                locEnabled = true;
            }
            repositories.add(new RepositoryTableData(loc, numReviews, repname, numCommits, handle, timedOut, handle.getCfg().isLocEnabled()));
        }
        return repositories;
    }

    @SuppressWarnings("unchecked")
    private boolean isSortByLoc() {
        return getSortComparator() == TableDisplayData.ColumnComparators.LOC;
    }

    @SuppressWarnings("unchecked")
    private boolean isSortByCommits() {
        return getSortComparator() == TableDisplayData.ColumnComparators.COMMITS;
    }

    /**
     * Fills in whichever of commits and LOC was not the sort key, for the paged rows only. The
     * sort column was already computed in getAllRepositories and is not recomputed. Rows reached
     * after the time limit are skipped with zeros left in place.
     */
    private void completeRepositoryData(List<RepositoryTableData> repositories) throws Exception {
        for (RepositoryTableData rep : repositories) {

            boolean timedOut = monitor.isTimeExceeded();
            if (timedOut) {
                monitor.setSearchTruncated(true);
                continue;
            }

            if (rep.getRepositoryHandle().isRunning()) {
                ChangesetStatsCalculator calc = new ChangesetStatsCalculator(QueryBuilder.getSingleRepQuery(rep.getDisplayName()));
                RepositoryEngine engine = rep.getRepositoryHandle().acquireEngine();
                if (!isSortByCommits()) {
                    rep.setNumCommits(calc.count(engine.getCrossRepLuceneConnection()));
                }
                if (!isSortByLoc()) {
                    rep.setLoc(calculateLoc(engine));
                }
            }
        }
    }

    /**
     * Returns 0 when LOC is disabled for the engine's repository. Otherwise it sums getTotalLoc
     * over every bucket returned for a default ParameterSetQuery; for example, buckets of 100 and
     * 250 lines give 350.
     */
    private long calculateLoc(RepositoryEngine engine) throws DbException {
        if (!engine.getCfg().isLocEnabled()) {
            return 0;
        }
        long loc = 0;
        BucketDataCollectionTotalled bucketsTotal = engine.getBucketGraph().getBuckets(new ParameterSetQuery());
        for (Map.Entry<String, BucketDataTotalled> e : bucketsTotal.entrySet()) {
            loc += e.getValue().getTotalLoc();
        }
        return loc;
    }

    public void setServletRequest(HttpServletRequest httpServletRequest) {
        this.request = httpServletRequest;
    }

    public List<RepositoryTableData> getRepositories() {
        return repositories;
    }

    public PagingCalculator getPagingCalculator() {
        return pagingData;
    }

    public boolean isLocEnabled() {
        return locEnabled;
    }

    /**
     * One table row. running is captured when the row is built, so later state changes of the
     * handle do not alter it.
     */
    public static class RepositoryTableData extends TableDisplayData {
        private final boolean running;
        private final RepositoryHandle repositoryHandle;
        private final boolean timedOut;
        private final boolean locEnabled;

        private RepositoryTableData(long loc, long numReviews, String name, long numCommits, RepositoryHandle repositoryHandle, boolean timedOut, boolean locEnabled) {
            // The handle's state description is passed to the shared row data along with the
            // computed counts.
            super(name, loc, numCommits, numReviews, repositoryHandle.getStateDescription());
            this.running = repositoryHandle.isRunning();
            this.repositoryHandle = repositoryHandle;
            this.timedOut = timedOut;
            this.locEnabled = locEnabled;
        }

        public boolean isRunning() {
            return running;
        }

        public RepositoryHandle getRepositoryHandle() {
            return repositoryHandle;
        }

        public boolean isTimedOut() {
            return timedOut;
        }

        public boolean isLocEnabled() {
            return locEnabled;
        }
    }
}
