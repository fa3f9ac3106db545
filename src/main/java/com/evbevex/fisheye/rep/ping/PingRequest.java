package com.evbevex.fisheye.rep.ping;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * A piece of work on a repository, queued on its handle and run on one of the PingManager's
 * threads. The callbacks are told when it is done, whether or not it succeeded.
 */
public abstract class PingRequest {

    private final RepositoryHandle handle;
    private final List<PingCallback> callbacks = new ArrayList<PingCallback>();

    protected PingRequest(RepositoryHandle handle) {
        this(handle, null);
    }

    protected PingRequest(RepositoryHandle handle, PingCallback callback) {
        this.handle = handle;
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public RepositoryHandle getHandle() {
        return handle;
    }

    public abstract String getDescription();

    protected abstract void doRequest();

    public void process() {
        try {
            doRequest();
        } catch (RuntimeException e) {
            Logs.APP_LOG.error("Error processing '" + getDescription() + "' for repository " + handle.getName(), e);
        } finally {
            List<PingCallback> toNotify;
            synchronized (callbacks) {
                toNotify = new ArrayList<PingCallback>(callbacks);
            }
            for (PingCallback callback : toNotify) {
                callback.done();
            }
        }
    }

    /**
     * True when the other request would do the same work as this one, which is still queued, so
     * it can be folded into this one.
     */
    public boolean canCombine(PingRequest other) {
        return other.getClass() == getClass() && other.handle == handle;
    }

    /**
     * Folds the other request into this one: its callbacks are told when this one is done.
     */
    public void combine(PingRequest other) {
        if (other == this) {
            return;
        }
        synchronized (callbacks) {
            callbacks.addAll(other.callbacks);
        }
    }
}
