package com.evbevex.fisheye.web;

import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.evbevex.fisheye.logging.Logs;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Base of the actions that show a sortable statistics table. "sort" names the column
 * (display_name, loc, commits, review; display_name by default), "d=desc" reverses the order, and
 * "timeout" (millis) limits the time spent gathering the figures.
 */
public abstract class SortableListAction extends RepositoryAction {
    public static final String ASC = "asc";
    public static final String DESC = "desc";
    /** default time budget, in millis */
    public static final long DEFAULT_TIMEOUT = 30000;

    protected ActivitySearchMonitor monitor;
    protected long timeout = DEFAULT_TIMEOUT;

    private TableDisplayData.ColumnComparators sortComparator = TableDisplayData.ColumnComparators.DISPLAY_NAME;
    private boolean descending;

    public void setSort(String sort) {
        try {
            sortComparator = TableDisplayData.ColumnComparators.valueOf(sort.toUpperCase(Locale.US));
        } catch (RuntimeException e) {
            Logs.APP_LOG.debug("Unknown sort column " + sort, e);
        }
    }

    public String getSort() {
        return sortComparator.name().toLowerCase(Locale.US);
    }

    public void setD(String direction) {
        descending = DESC.equals(direction);
    }

    public boolean isDescending() {
        return descending;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public TableDisplayData.ColumnComparators getSortComparator() {
        return sortComparator;
    }

    /**
     * @return true if gathering the figures ran out of time, so some are missing
     */
    public boolean isSearchTruncated() {
        return monitor != null && monitor.isSearchTruncated();
    }

    /**
     * Sorts the rows on the chosen column, in the chosen direction.
     */
    protected void sort(List<? extends TableDisplayData> rows) {
        Collections.sort(rows, descending ? Collections.reverseOrder(sortComparator) : sortComparator);
    }
}
