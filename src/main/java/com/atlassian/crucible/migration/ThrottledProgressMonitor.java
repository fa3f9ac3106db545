/*
 * Limits how often messages reach a delegate by the time of the last one passed on, which
 * forceUpdate also restarts.
 */
package com.atlassian.crucible.migration;

import com.atlassian.crucible.migration.item.Message;

/**
 * Passes on at most one message per interval; forceUpdate always passes. reset makes the next
 * message pass.
 */
public class ThrottledProgressMonitor implements ProgressMonitor<Message> {
    private final ProgressMonitor<Message> delegate;
    private final long intervalMillis;
    /**
     * Zero lets the first update pass: with an interval of 1000 ms, a message at time t passes,
     * one at t+400 is dropped, and one at t+1000 passes.
     */
    private long lastUpdate = 0L;

    public ThrottledProgressMonitor(ProgressMonitor<Message> delegate, long intervalMillis) {
        this.delegate = delegate;
        this.intervalMillis = intervalMillis;
    }

    public void update(Message message) {
        long now = System.currentTimeMillis();
        if (now - lastUpdate >= intervalMillis) {
            lastUpdate = now;
            delegate.update(message);
        }
    }

    public void forceUpdate(Message message) {
        // Restarts the interval, so ordinary updates stay quiet for a full interval afterwards.
        lastUpdate = System.currentTimeMillis();
        delegate.update(message);
    }

    public void reset() {
        lastUpdate = 0L;
    }
}
