package com.atlassian.fecru.gwt.admin.shared;

/**
 * The repository is not in the state the operation needs.
 */
public class InvalidRepositoryStateException extends Exception implements com.google.gwt.user.client.rpc.IsSerializable {
    protected InvalidRepositoryStateException() {
    }

    public InvalidRepositoryStateException(String message) {
        super(message);
    }
}
