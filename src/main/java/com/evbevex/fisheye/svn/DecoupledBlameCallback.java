package com.evbevex.fisheye.svn;

import java.util.Map;

import org.apache.subversion.javahl.ClientException;
import org.apache.subversion.javahl.callback.BlameCallback;

/**
 * Passes the client library's calls on to the wrapped callback until decouple() is called; after
 * that, calls that a cancelled or timed-out operation still makes are dropped.
 */
class DecoupledBlameCallback implements BlameCallback {

    private final BlameCallback callback;
    private volatile boolean decoupled;

    DecoupledBlameCallback(BlameCallback callback) {
        this.callback = callback;
    }

    void decouple() {
        decoupled = true;
    }

    public void singleLine(long lineNum, long revision, Map<String, byte[]> revProps, long mergedRevision, Map<String, byte[]> mergedRevProps, String mergedPath, String line, boolean localChange) throws ClientException {
        if (!decoupled) {
            callback.singleLine(lineNum, revision, revProps, mergedRevision, mergedRevProps, mergedPath, line, localChange);
        }
    }
}
