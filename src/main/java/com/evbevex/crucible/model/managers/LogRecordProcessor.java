package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.StateChangeLog;

/**
 * Receives state change records one at a time, grouped by review in time order, then a call when
 * they are done.
 */
public interface LogRecordProcessor {
    void handle(StateChangeLog log);

    void afterFinalRecord();
}
