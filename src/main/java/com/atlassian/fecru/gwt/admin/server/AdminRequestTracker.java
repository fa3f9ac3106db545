package com.atlassian.fecru.gwt.admin.server;

import com.atlassian.fecru.gwt.servlet.GwtRPCRequestTracker;

import org.springframework.stereotype.Component;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps the GWT RPC request each thread is serving, so that the admin services can read it.
 */
@Component("adminRequestTracker")
public class AdminRequestTracker implements GwtRPCRequestTracker {
    private final ThreadLocal<RequestDetails> currentRequest = new ThreadLocal<RequestDetails>();

    public void onRequestStarted(HttpServletRequest request, HttpServletResponse response) {
        currentRequest.set(new RequestDetails(request, response));
    }

    public void onRequestEnded(HttpServletRequest request, HttpServletResponse response) {
        currentRequest.remove();
    }

    /**
     * @return the request this thread is serving, or null outside a GWT RPC request
     */
    public RequestDetails getCurrentRequestDetails() {
        return currentRequest.get();
    }

    /**
     * A request and its response.
     */
    public static class RequestDetails {
        private final HttpServletRequest servletRequest;
        private final HttpServletResponse servletResponse;

        public RequestDetails(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
            this.servletRequest = servletRequest;
            this.servletResponse = servletResponse;
        }

        public HttpServletRequest getServletRequest() {
            return servletRequest;
        }

        public HttpServletResponse getServletResponse() {
            return servletResponse;
        }
    }
}
