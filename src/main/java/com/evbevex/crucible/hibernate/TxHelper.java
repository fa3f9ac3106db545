/*
 * Tracks one transaction for a caller through HibernateUtil: beginTx starts it and marks it for
 * rollback, commitTx clears that mark, and rollbackTxIfNotCommitted, typically called in a finally
 * block, rolls back and closes the session only when no commit happened, logging the starting
 * stack if it was captured.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.logging.Logs;

public class TxHelper {

    private boolean rollBack;
    private StackTraceElement[] stackTrace;

    // convenience function to help txs along.

    public void beginTx() {
        // The stack is captured only in debug mode, where it is later logged to show where an
        // uncommitted transaction began.
        stackTrace = Logs.isDebugMode() ? new Throwable().getStackTrace() : null;
        HibernateUtil.beginTransaction();
        // Set only after beginTransaction returns, so a failed begin does not mark the transaction
        // for rollback.
        rollBack = true;
    }

    public void commitTx() {
        HibernateUtil.commitTransaction();
        rollBack = false;
    }

    public boolean rollbackTxIfNotCommitted() {
        if (rollBack) {
            HibernateUtil.rollbackTransactionIfNotCommitted();
            HibernateUtil.closeSession();
            if (stackTrace != null) {
                Logs.APP_LOG.warn("Rolled back transaction started from:\n" + traceSegment(stackTrace, 1, 5));
            } else {
                Logs.APP_LOG.warn("Rolled back transaction");
            }
        }
        return rollBack;
    }

    /**
     * Prints the frames from start to stop inclusive, within the trace length; with start 1 it
     * skips frame 0, which is beginTx itself, so a call with 1 and 5 prints at most five frames.
     */
    private String traceSegment(StackTraceElement[] trace, int start, int stop) {
        StringBuilder b = new StringBuilder();
        while(start < trace.length && start <= stop) {
            b.append("    -> ");
            b.append(trace[start++].toString());
            b.append("\n");
        }
        return b.toString();
    }
    
    public void closeSession() {
        HibernateUtil.rollbackTransactionIfNotCommitted();
        HibernateUtil.closeSession();
    }
}
