/*
 * Calls GitServlet.service directly with two proxy requests, whose getMethod answers GET and then
 * POST and whose other methods return null. A proxy response records the first argument of every
 * sendError call. Exactly two errors, both 404, must be recorded, one per request.
 */
package com.atlassian.fisheye.repomgmt.servlet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Managed git URLs answer every method with 404.
 */
public class GitServletTest {

    @Test
    public void everyRequestIsNotFound() throws Exception {
        // Collects the status codes passed to sendError, in call order.
        final List<Object> errors = new ArrayList<Object>();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("sendError")) {
                            errors.add(args[0]);
                        }
                        // Every response call returns null and only sendError is recorded. A 404
                        // set through setStatus alone would not be counted and would fail the size
                        // check.
                        return null;
                    }
                });
        for (final String httpMethod : new String[] {"GET", "POST"}) {
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            // httpMethod is the loop variable, so each request reports its own
                            // method.
                            return method.getName().equals("getMethod") ? httpMethod : null;
                        }
                    });
            new GitServlet().service(request, response);
        }
        // The codes arrive boxed as Integer, and 404 is boxed the same way for the comparison.
        assertEquals(2, errors.size());
        assertEquals(404, errors.get(0));
        assertEquals(404, errors.get(1));
    }
}
