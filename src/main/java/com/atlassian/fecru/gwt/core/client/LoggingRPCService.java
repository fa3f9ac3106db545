/*
 * GWT RPC service for sending browser error messages to the server log; App lazily makes one
 * shared proxy.
 */
package com.atlassian.fecru.gwt.core.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

/**
 * Lets the browser code report its errors into the server log.
 */
public interface LoggingRPCService extends RemoteService {
    void error(String message);

    class App {
        private static LoggingRPCServiceAsync instance;

        public static synchronized LoggingRPCServiceAsync getInstance() {
            if (instance == null) {
                // GWT.create yields the generated async proxy, which also implements
                // ServiceDefTarget, so it can be pointed at the servlet path under the host page.
                instance = GWT.create(LoggingRPCService.class);
                ((ServiceDefTarget) instance).setServiceEntryPoint(GWT.getHostPageBaseURL() + "gwt/LoggingRPCService");
            }
            return instance;
        }
    }
}
