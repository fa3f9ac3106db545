package com.evbevex.crucible.reports.commentsDefects;

/**
 * One row of a defect report: the number of defects with a metric value, e.g. rank "Major": 4.
 */
public class DefectReportDO {
    private final String metric;
    private final String value;
    private final long count;

    public DefectReportDO(String metric, String value, long count) {
        this.metric = metric;
        this.value = value;
        this.count = count;
    }

    public String getMetric() {
        return metric;
    }

    public String getValue() {
        return value;
    }

    public long getCount() {
        return count;
    }
}
