package com.atlassian.crucible.migration;

import com.atlassian.crucible.migration.item.Message;
import com.atlassian.crucible.migration.item.Warning;

import org.apache.log4j.Logger;

/**
 * Writes each message to a log: warnings at WARN, the rest at INFO.
 */
public class MessageLoggingProgressMonitor implements ProgressMonitor<Message> {
    private final Logger logger;

    public MessageLoggingProgressMonitor(Logger logger) {
        this.logger = logger;
    }

    public void update(Message message) {
        if (message instanceof Warning) {
            logger.warn(message.getMessage());
        } else {
            logger.info(message.getMessage());
        }
    }
}
