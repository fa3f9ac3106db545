package com.evbevex.fisheye.svn;

import java.util.Map;
import java.util.Set;

import org.apache.subversion.javahl.callback.LogMessageCallback;
import org.apache.subversion.javahl.types.ChangePath;

/**
 * Passes the client library's calls on to the wrapped callback until decouple() is called; after
 * that, calls that a cancelled or timed-out operation still makes are dropped.
 */
class DecoupledLogMessageCallback implements LogMessageCallback {

    private final LogMessageCallback callback;
    private volatile boolean decoupled;

    DecoupledLogMessageCallback(LogMessageCallback callback) {
        this.callback = callback;
    }

    void decouple() {
        decoupled = true;
    }

    public void singleMessage(Set<ChangePath> changedPaths, long revision, Map<String, byte[]> revprops, boolean hasChildren) {
        if (!decoupled) {
            callback.singleMessage(changedPaths, revision, revprops, hasChildren);
        }
    }
}
