package com.atlassian.crucible.migration;

/**
 * A backup item cannot be backed up or restored.
 */
public class BackupException extends Exception {
    public BackupException(String message) {
        super(message);
    }

    public BackupException(String message, Throwable cause) {
        super(message, cause);
    }
}
