package com.atlassian.fecru.gwt.admin.shared;

/**
 * A repository admin operation failed; the message says why.
 */
public class OperationFailureException extends Exception implements com.google.gwt.user.client.rpc.IsSerializable {
    protected OperationFailureException() {
    }

    public OperationFailureException(String message) {
        super(message);
    }

    public OperationFailureException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
