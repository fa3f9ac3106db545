package com.evbevex.fisheye.svn;

import org.apache.subversion.javahl.callback.ListCallback;
import org.apache.subversion.javahl.types.DirEntry;
import org.apache.subversion.javahl.types.Lock;

/**
 * Passes the client library's calls on to the wrapped callback until decouple() is called; after
 * that, calls that a cancelled or timed-out operation still makes are dropped.
 */
class DecoupledListCallback implements ListCallback {

    private final ListCallback callback;
    private volatile boolean decoupled;

    DecoupledListCallback(ListCallback callback) {
        this.callback = callback;
    }

    void decouple() {
        decoupled = true;
    }

    public void doEntry(DirEntry dirent, Lock lock) {
        if (!decoupled) {
            callback.doEntry(dirent, lock);
        }
    }
}
