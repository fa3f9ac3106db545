package com.evbevex.fisheye.rep.ping;

import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * The regular poll of a repository: scans what is new. The same request is queued again for
 * each poll; when it is done, the given action schedules the next one.
 */
public class IncrementalPingRequest extends EngineRequest {

    private final Runnable onDone;
    private volatile long lastStartTime;

    public IncrementalPingRequest(RepositoryHandle handle, final PingCallback callback) {
        this(handle, new Runnable() {
            public void run() {
                callback.done();
            }
        });
    }

    public IncrementalPingRequest(RepositoryHandle handle, Runnable onDone) {
        super(handle, null);
        this.onDone = onDone;
    }

    @Override
    public void process() {
        try {
            super.process();
        } finally {
            onDone.run();
        }
    }

    @Override
    protected void withEngine(RepositoryEngine engine) throws Exception {
        lastStartTime = System.currentTimeMillis();
        engine.slurp();
    }

    /**
     * @return when the last scan started, 0 when none has since the last reset
     */
    public long getLastStartTime() {
        return lastStartTime;
    }

    public void resetLastStartTime() {
        lastStartTime = 0;
    }

    @Override
    public String getDescription() {
        return "Incremental scan";
    }
}
