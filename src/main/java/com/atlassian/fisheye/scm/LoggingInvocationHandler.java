package com.atlassian.fisheye.scm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Handler of a proxy that passes each call on to the target and logs, at debug level, the call,
 * its arguments, how long it took and its result or the exception it threw.
 */
public class LoggingInvocationHandler implements InvocationHandler {

    private final Logger log;
    private final Object target;

    public LoggingInvocationHandler(Logger log, Object target) {
        this.log = log;
        this.target = target;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String call = target.getClass().getName() + "." + method.getName()
                + (args == null ? "()" : Arrays.deepToString(args));
        long start = System.currentTimeMillis();
        try {
            Object result = method.invoke(target, args);
            if (log.isDebugEnabled()) {
                log.debug(call + " returned " + result + " in " + (System.currentTimeMillis() - start) + " ms");
            }
            return result;
        } catch (InvocationTargetException e) {
            if (log.isDebugEnabled()) {
                log.debug(call + " threw after " + (System.currentTimeMillis() - start) + " ms", e.getCause());
            }
            throw e.getCause();
        }
    }
}
