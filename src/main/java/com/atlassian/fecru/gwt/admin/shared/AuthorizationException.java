package com.atlassian.fecru.gwt.admin.shared;

/**
 * The user may not use the repository admin service.
 */
public class AuthorizationException extends Exception implements com.google.gwt.user.client.rpc.IsSerializable {
    protected AuthorizationException() {
    }

    public AuthorizationException(String message) {
        super(message);
    }
}
