/*
 * Wraps Callable targets in a dynamic proxy driven by LoggingInvocationHandler with a log4j
 * logger. The tests check that a call's result comes back unchanged and that the target's own
 * exception reaches the caller as the very same instance.
 */
package com.atlassian.fisheye.scm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.junit.Test;

public class LoggingInvocationHandlerTest {

    @SuppressWarnings("unchecked")
    private static Callable<String> logged(Callable<String> target) {
        // The proxy implements only Callable, so each call goes through the handler, which holds
        // the target to invoke.
        return (Callable<String>) Proxy.newProxyInstance(Callable.class.getClassLoader(), new Class[]{Callable.class},
                new LoggingInvocationHandler(Logger.getLogger("test.scm"), target));
    }

    @Test
    public void passesCallsAndResultsThrough() throws Exception {
        assertEquals("r1", logged(new Callable<String>() {
            public String call() {
                return "r1";
            }
        }).call());
    }

    @Test
    public void rethrowsTheTargetsOwnException() {
        final IllegalStateException failure = new IllegalStateException("scm down");
        try {
            logged(new Callable<String>() {
                public String call() {
                    throw failure;
                }
            }).call();
        } catch (Exception e) {
            // assertSame compares identity, so any wrapping exception thrown instead of the
            // original fails here.
            assertSame(failure, e);
            return;
        }
        // Reached only when call returned normally instead of throwing.
        throw new AssertionError("no exception");
    }
}
