/*
 * Times every XWork action invocation with a UtilTimerStack entry named by the action's class and
 * method. The entry is pushed before the invocation and popped in finally, so the stack stays
 * balanced when the action throws.
 */
package com.atlassian.fecru.profiling;

import com.atlassian.util.profiling.UtilTimerStack;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.ActionProxy;
import com.opensymphony.xwork.interceptor.Interceptor;

/**
 * An XWork Interceptor that wraps an action invocation
 */
public class ProfilingXWorkInterceptor implements Interceptor
{
    public void destroy()
    {
    }

    public void init()
    {
    }

    public String intercept(ActionInvocation invocation) throws Exception
    {
        String invocationName = getInvocationName(invocation);
        UtilTimerStack.push(invocationName);
        try
        {
            return invocation.invoke();
        }
        finally
        {
            UtilTimerStack.pop(invocationName);
        }
    }

    private static String getInvocationName(ActionInvocation actionInvocation)
    {
        ActionProxy proxy = actionInvocation.getProxy();
        // A null method is named "execute", so an action class FooAction with no method gives its
        // full class name followed by ".execute".
        return proxy.getAction().getClass().getName() + "." + (proxy.getMethod() == null ? "execute" : proxy.getMethod());
    }
}
