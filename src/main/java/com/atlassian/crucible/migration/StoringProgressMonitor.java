/*
 * Collects every message in a list guarded by its own lock and forwards each one to an optional
 * delegate. Readers get copies, so they can iterate while a running backup keeps adding messages;
 * warnings are picked out of such a copy.
 */
package com.atlassian.crucible.migration;

import com.atlassian.crucible.migration.item.Message;
import com.atlassian.crucible.migration.item.Warning;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every message, and passes it on to another monitor if one is given.
 */
public class StoringProgressMonitor implements ProgressMonitor<Message> {
    private final ProgressMonitor<Message> delegate;
    private final List<Message> messages = new ArrayList<Message>();

    public StoringProgressMonitor() {
        this(null);
    }

    public StoringProgressMonitor(ProgressMonitor<Message> delegate) {
        this.delegate = delegate;
    }

    public void update(Message message) {
        synchronized (messages) {
            messages.add(message);
        }
        // The delegate is called outside the lock, so a slow delegate does not block readers of
        // the stored messages.
        if (delegate != null) {
            delegate.update(message);
        }
    }

    public List<Message> getMessages() {
        synchronized (messages) {
            // A copy is returned so callers never iterate the live list.
            return new ArrayList<Message>(messages);
        }
    }

    public List<Message> getWarnings() {
        // Rebuilt from a fresh snapshot on each call, so hasWarnings costs a full scan.
        List<Message> warnings = new ArrayList<Message>();
        for (Message message : getMessages()) {
            if (message instanceof Warning) {
                warnings.add(message);
            }
        }
        return warnings;
    }

    public boolean hasWarnings() {
        return !getWarnings().isEmpty();
    }
}
