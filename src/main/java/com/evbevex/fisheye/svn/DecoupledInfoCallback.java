package com.evbevex.fisheye.svn;

import org.apache.subversion.javahl.callback.InfoCallback;
import org.apache.subversion.javahl.types.Info;

/**
 * Passes the client library's calls on to the wrapped callback until decouple() is called; after
 * that, calls that a cancelled or timed-out operation still makes are dropped.
 */
class DecoupledInfoCallback implements InfoCallback {

    private final InfoCallback callback;
    private volatile boolean decoupled;

    DecoupledInfoCallback(InfoCallback callback) {
        this.callback = callback;
    }

    void decouple() {
        decoupled = true;
    }

    public void singleInfo(Info info) {
        if (!decoupled) {
            callback.singleInfo(info);
        }
    }
}
