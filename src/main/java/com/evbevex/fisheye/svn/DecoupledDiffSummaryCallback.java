package com.evbevex.fisheye.svn;

import org.apache.subversion.javahl.DiffSummary;
import org.apache.subversion.javahl.callback.DiffSummaryCallback;

/**
 * Passes the client library's calls on to the wrapped callback until decouple() is called; after
 * that, calls that a cancelled or timed-out operation still makes are dropped.
 */
class DecoupledDiffSummaryCallback implements DiffSummaryCallback {

    private final DiffSummaryCallback callback;
    private volatile boolean decoupled;

    DecoupledDiffSummaryCallback(DiffSummaryCallback callback) {
        this.callback = callback;
    }

    void decouple() {
        decoupled = true;
    }

    public void onSummary(DiffSummary diffSummary) {
        if (!decoupled) {
            callback.onSummary(diffSummary);
        }
    }
}
