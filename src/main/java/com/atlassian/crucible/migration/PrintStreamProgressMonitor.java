/*
 * Prints each backup or restore message to a PrintStream, one line each.
 */
package com.atlassian.crucible.migration;

import com.atlassian.crucible.migration.item.Message;

import java.io.PrintStream;

/**
 * Prints each message on its own line.
 */
public class PrintStreamProgressMonitor implements ProgressMonitor<Message> {
    private final PrintStream out;

    public PrintStreamProgressMonitor(PrintStream out) {
        this.out = out;
    }

    public void update(Message message) {
        out.println(message.getMessage());
        // Flushed after each line so progress shows at once even on a buffered stream.
        out.flush();
    }
}
