/*
 * Builds a pie dataset from the defect report rows that CommentManager returns for the search and
 * metric. Each slice is keyed by a metric value and sums the counts of every row with that value,
 * so repeated values become one slice.
 */
package com.evbevex.crucible.reports.commentsDefects;

import com.atlassian.crucible.actions.search.comment.CommentSearchData;
import com.evbevex.crucible.model.managers.CommentManager;

import org.jfree.data.general.DefaultPieDataset;

/**
 * The defects found by a comment search, counted per value of a metric (e.g. per rank), as a pie
 * dataset.
 */
public class DefectRepDatasetMaker {
    private final CommentManager commentManager;
    private final CommentSearchData searchData;
    private final String metric;

    public DefectRepDatasetMaker(CommentManager commentManager, CommentSearchData searchData, String metric) {
        this.commentManager = commentManager;
        this.searchData = searchData;
        this.metric = metric;
    }

    public DefaultPieDataset getPieDataSet() {
        // This sets the flag on the caller's own search data, and it stays set after the method
        // returns.
        searchData.setDefects(true);
        DefaultPieDataset dataset = new DefaultPieDataset();
        for (DefectReportDO report : commentManager.getDefectReports(searchData, metric)) {
            // The index check starts a value not yet in the dataset at zero. For example, rows
            // "Major" 4 and "Major" 3 make one slice of 7.
            Number old = dataset.getIndex(report.getValue()) >= 0 ? dataset.getValue(report.getValue()) : null;
            dataset.setValue(report.getValue(), (old == null ? 0 : old.longValue()) + report.getCount());
        }
        return dataset;
    }
}
