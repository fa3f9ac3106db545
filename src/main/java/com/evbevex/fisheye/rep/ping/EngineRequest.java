/*
 * Base of the ping requests that need the repository's engine: doRequest checks that the
 * repository is running, acquires the engine and hands it to the subclass's withEngine, with a
 * thread Disposer pushed around the call. Failures are logged here and not thrown, so
 * PingRequest.process still notifies the callbacks.
 */
package com.evbevex.fisheye.rep.ping;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.Disposer;

/**
 * A request that runs with the repository's engine held.
 */
abstract class EngineRequest extends PingRequest {

    EngineRequest(RepositoryHandle handle, PingCallback callback) {
        super(handle, callback);
    }

    @Override
    protected void doRequest() {
        RepositoryHandle handle = getHandle();
        // When the repository is not running, the request does nothing; the callbacks are still
        // told through process.
        if (!handle.isRunning()) {
            return;
        }
        // The push is paired with the pop in the finally block, so the thread's Disposer is popped
        // even when withEngine throws.
        Disposer.pushThreadInstance();
        try {
            withEngine(handle.acquireEngine());
        } catch (RepositoryHandle.StateException e) {
            Logs.APP_LOG.debug(getDescription() + ": repository " + handle.getName() + " is no longer running");
        } catch (Exception e) {
            Logs.APP_LOG.error(getDescription() + " failed for repository " + handle.getName(), e);
        } finally {
            Disposer.popThreadInstance();
        }
    }

    protected abstract void withEngine(RepositoryEngine engine) throws Exception;
}
