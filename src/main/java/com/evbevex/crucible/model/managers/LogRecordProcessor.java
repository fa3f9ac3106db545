package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.StateChangeLog;

/**
 * Receives state change records one at a time, grouped by review in time order, then a call when
 * they are done; what was worked out from them is then read from it.
 */
public interface LogRecordProcessor {
    void handle(StateChangeLog log);

    void afterFinalRecord();

    /** @return the values worked out from the records, e.g. the points of a sparkline */
    double[] getData();

    /** @return the one figure that sums the records up, e.g. an average */
    double getSummary();

    /** @return whether afterFinalRecord has been called */
    boolean calculationsComplete();
}
