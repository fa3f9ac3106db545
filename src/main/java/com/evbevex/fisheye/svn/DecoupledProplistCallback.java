package com.evbevex.fisheye.svn;

import java.util.Map;

import org.apache.subversion.javahl.callback.ProplistCallback;

/**
 * Passes the client library's calls on to the wrapped callback until decouple() is called; after
 * that, calls that a cancelled or timed-out operation still makes are dropped.
 */
class DecoupledProplistCallback implements ProplistCallback {

    private final ProplistCallback callback;
    private volatile boolean decoupled;

    DecoupledProplistCallback(ProplistCallback callback) {
        this.callback = callback;
    }

    void decouple() {
        decoupled = true;
    }

    public void singlePath(String path, Map<String, byte[]> properties) {
        if (!decoupled) {
            callback.singlePath(path, properties);
        }
    }
}
