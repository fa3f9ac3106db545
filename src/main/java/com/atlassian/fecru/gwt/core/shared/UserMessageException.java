package com.atlassian.fecru.gwt.core.shared;

/**
 * A failure of a GWT RPC call whose message is shown to the user as it is.
 */
public class UserMessageException extends Exception implements HumanReadableError, com.google.gwt.user.client.rpc.IsSerializable {
    /**
     * For GWT serialization.
     */
    public UserMessageException() {
    }

    public UserMessageException(String message) {
        super(message);
    }

    public String getHumanReadableError() {
        return getMessage();
    }
}
