/*
 * A GWT RPC servlet that routes each call to a Spring bean named by the request's path info. Each
 * call decodes the payload without binding it to a service interface, strips a leading slash from
 * the path, looks up a bean of that name, checks that it is a RemoteService, and invokes it
 * through GWT's RPC helper. All GwtRPCRequestTracker beans are notified before decoding and again
 * in a finally block, so the end notice is sent even when the call fails. The tracker collection
 * is loaded from the Spring context on first use and cached for the servlet's lifetime.
 */
package com.atlassian.fecru.gwt.servlet;

import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;

public class GwtRPCRoutingServlet extends RemoteServiceServlet {
    /**
     * Null until the first request loads the tracker beans. It is set only once, through
     * compareAndSet.
     */
    private AtomicReference<Collection<GwtRPCRequestTracker>> trackers = new AtomicReference<Collection<GwtRPCRequestTracker>>();

    public String processCall(String payload) throws SerializationException {
        HttpServletRequest servletRequest = getCurrentRequest();
        HttpServletResponse servletResponse = getCurrentResponse();
        try {
            // Trackers are notified before decoding so that any context they set up covers
            // deserialization and the service call too. Only IncompatibleRemoteServiceException is
            // turned into an encoded failure; other exceptions propagate.
            notifyRequestTrackers(servletRequest, servletResponse);

            RPCRequest rpcRequest = decodeRequest(payload);
            onAfterRequestDeserialized(rpcRequest);

            // For example, "/CsCommentRPCService" becomes the bean name "CsCommentRPCService". A
            // null path becomes "", which matches no bean and ends as an encoded failure.
            String pi = getCurrentRequest().getPathInfo();
            if (pi == null) {
                pi = "";
            }
            if (pi.startsWith("/")) {
                pi = pi.substring(1);
            }
            RemoteService target = findService(pi);
            return invokeRequest(rpcRequest, target);
        } catch (IncompatibleRemoteServiceException ex) {
            // Failed to get the requested service object -- usually because it is not a RemoteService/does not exist
            log("An IncompatibleRemoteServiceException was thrown while processing this call.",
                    ex);
            // The failure is encoded with a null method, since no target method was resolved.
            return encodeFailure(ex);
        } finally {
            clearRequestTrackers(servletRequest, servletResponse);
        }
    }

    /**
     * Wraps the thread-local accessor. The servlet obtains the current request and response only
     * through these two methods.
     */
    protected HttpServletResponse getCurrentResponse() {
        return getThreadLocalResponse();
    }

    protected HttpServletRequest getCurrentRequest() {
        return getThreadLocalRequest();
    }

    protected String encodeFailure(IncompatibleRemoteServiceException ex) throws SerializationException {
        return RPC.encodeResponseForFailure(null, ex);
    }

    protected String invokeRequest(RPCRequest rpcRequest, RemoteService target) throws SerializationException {
        return RPC.invokeAndEncodeResponse(target, rpcRequest.getMethod(), rpcRequest.getParameters(),
                rpcRequest.getSerializationPolicy(), rpcRequest.getFlags());
    }

    protected RPCRequest decodeRequest(String payload) {
        // With null as the expected service type, any service interface is accepted when decoding.
        // The target is checked later by findService.
        return RPC.decodeRequest(payload, null, this);
    }

    /**
     * Extension Point: we use this to notify GwtRPCRequestTrackers some service that we are about to begin
     * processing a new RPC request. Doing this allows them to set up some tx or context.
     */
    protected void notifyRequestTrackers(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        ensureTrackersFound();

        for (GwtRPCRequestTracker tracker : trackers.get()) {
            tracker.onRequestStarted(servletRequest, servletResponse);
        }
    }

    /**
     * Extension Point: called when we have finished processing a request. This allows GwtRPCRequestTrackers
     * to clean up some context while handling a request
     */
    protected void clearRequestTrackers(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        ensureTrackersFound();

        for (GwtRPCRequestTracker tracker : trackers.get()) {
            tracker.onRequestEnded(servletRequest, servletResponse);
        }
    }

    /**
     * Two threads can both see null and both query Spring, but compareAndSet stores only the first
     * result, and both then read that one collection. Tracker beans created after this first load
     * are not seen.
     */
    private void ensureTrackersFound() {
        if (trackers.get() == null) {
            ApplicationContext context = SpringContext.getApplicationContext();
            trackers.compareAndSet(null, context.getBeansOfType(GwtRPCRequestTracker.class).values());
        }
    }

    /**
     * A missing bean and a bean that is not a RemoteService both raise the same exception; only
     * the second also writes a warning to the application log.
     */
    protected RemoteService findService(String pi) throws IncompatibleRemoteServiceException {
        ApplicationContext context = SpringContext.getApplicationContext();
        if (!context.containsBean(pi)) {
            throw new IncompatibleRemoteServiceException("Could not find service for path info " + pi);
        }
        Object component = context.getBean(pi);
        if (!(component instanceof RemoteService)) {
            Logs.APP_LOG.warn("Requested service path " + pi + " was not a RemoteService");
            throw new IncompatibleRemoteServiceException("Could not find service for path info " + pi);
        }
        return (RemoteService) component;
    }
}
