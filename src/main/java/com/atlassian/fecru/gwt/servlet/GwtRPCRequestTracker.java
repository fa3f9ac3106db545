package com.atlassian.fecru.gwt.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A bean told when the GWT RPC servlet starts and ends each request.
 */
public interface GwtRPCRequestTracker {
    void onRequestStarted(HttpServletRequest request, HttpServletResponse response);

    void onRequestEnded(HttpServletRequest request, HttpServletResponse response);
}
