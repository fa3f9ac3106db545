package com.atlassian.fecru.gwt.admin.shared;

/**
 * No repository has the given name, or it is not of the kind the operation needs.
 */
public class NoSuchRepositoryException extends Exception implements com.google.gwt.user.client.rpc.IsSerializable {
    protected NoSuchRepositoryException() {
    }

    public NoSuchRepositoryException(String message) {
        super(message);
    }
}
