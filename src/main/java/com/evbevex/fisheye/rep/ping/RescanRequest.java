/*
 * Rescans one revision, or each numeric revision between two bounds, through the engine, and logs
 * what each rescan returns. Two requests combine only when they are for the same class and handle
 * and have the same bounds.
 */
package com.evbevex.fisheye.rep.ping;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * Scans again the given revisions (from..to; a single one when to is null or the same).
 */
public class RescanRequest extends EngineRequest {

    private final String fromRev;
    private final String toRev;

    public RescanRequest(RepositoryHandle handle, String fromRev, String toRev) {
        super(handle, null);
        this.fromRev = fromRev;
        this.toRev = toRev;
    }

    @Override
    protected void withEngine(RepositoryEngine engine) throws Exception {
        // With no end revision, or one equal to the start, fromRev is passed as given and need not
        // be numeric.
        if (toRev == null || toRev.equals(fromRev)) {
            Logs.APP_LOG.info(engine.rescan(fromRev, null));
            return;
        }
        // A range needs numeric bounds; a NumberFormatException is caught and logged by
        // EngineRequest.
        long from = Long.parseLong(fromRev);
        long to = Long.parseLong(toRev);
        // The bounds may come in either order; for example, "7".."5" rescans 5, 6 and 7. The stop
        // check comes before each revision.
        for (long rev = Math.min(from, to); rev <= Math.max(from, to) && !engine.getStatus().isStopRequested(); rev++) {
            Logs.APP_LOG.info(engine.rescan(Long.toString(rev), null));
        }
    }

    @Override
    public boolean canCombine(PingRequest other) {
        // The cast holds because super.canCombine has already checked that other is of the same
        // class.
        return super.canCombine(other) && equal(fromRev, ((RescanRequest) other).fromRev)
                && equal(toRev, ((RescanRequest) other).toRev);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String getDescription() {
        return "Rescan of " + fromRev + (toRev == null ? "" : ".." + toRev);
    }
}
