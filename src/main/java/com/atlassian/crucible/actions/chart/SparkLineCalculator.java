package com.atlassian.crucible.actions.chart;

import com.evbevex.crucible.model.managers.LogRecordProcessor;

/**
 * Works out one sparkline of a project's review statistics from the review state change records.
 */
public interface SparkLineCalculator {
    /** @return the processor the state change records are fed to; it holds the result */
    LogRecordProcessor getLogRecordProcessor();
}
