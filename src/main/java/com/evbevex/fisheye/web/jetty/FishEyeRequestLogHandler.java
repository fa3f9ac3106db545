package com.evbevex.fisheye.web.jetty;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.RequestLogHandler;

/**
 * Jetty's request log handler, marking each request it logs so the application can put the
 * signed-in user into the server's request (and so into the log).
 */
public class FishEyeRequestLogHandler extends RequestLogHandler {
    /** request attribute set on every request that passes this handler */
    public static final String IS_PRESENT = FishEyeRequestLogHandler.class.getName() + ".present";

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        request.setAttribute(IS_PRESENT, Boolean.TRUE);
        super.handle(target, baseRequest, request, response);
    }
}
