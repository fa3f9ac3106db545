package com.atlassian.fecru.gwt.admin.shared;

/**
 * The repository is not in the state the operation needs.
 */
public class InvalidRepositoryStateException extends Exception {
    protected InvalidRepositoryStateException() {
    }

    public InvalidRepositoryStateException(String message) {
        super(message);
    }
}
