/*
 * Browser-side twin of LoggingRPCService; the outcome of error comes back through the callback.
 */
package com.atlassian.fecru.gwt.core.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface LoggingRPCServiceAsync {
    void error(String message, AsyncCallback<Void> callback);
}
