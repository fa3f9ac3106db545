package com.atlassian.crucible.actions.chart;

import com.evbevex.crucible.reports.SparkLineCreator;

import java.util.Date;

/**
 * A sparkline over the records of a time range. Calculators of one class and range are equal, so
 * their results can be cached.
 */
public abstract class BaseSparklineCalculator implements SparkLineCalculator {
    private final Date from;
    private final Date to;

    protected BaseSparklineCalculator(Date from, Date to) {
        this.from = from;
        this.to = to;
    }

    /** @return the creator that draws the sparkline from the result */
    protected abstract SparkLineCreator getCreator();

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseSparklineCalculator that = (BaseSparklineCalculator) o;
        return from.equals(that.from) && to.equals(that.to);
    }

    public int hashCode() {
        return 31 * from.hashCode() + to.hashCode() + getClass().hashCode();
    }
}
