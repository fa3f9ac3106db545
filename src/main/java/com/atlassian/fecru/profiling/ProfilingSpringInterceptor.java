/*
 * Times each Spring-intercepted method call as a UtilTimerStack entry, named by the monitoring
 * base class, but only while a profile is active; otherwise the call just proceeds.
 */
package com.atlassian.fecru.profiling;

import com.atlassian.util.profiling.UtilTimerStack;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.springframework.aop.interceptor.AbstractMonitoringInterceptor;

public class ProfilingSpringInterceptor extends AbstractMonitoringInterceptor
{
    public ProfilingSpringInterceptor()
    {
        // Trace names use the target class rather than the proxy's interface when the call is
        // delegated to it.
        setLogTargetClassInvocation(true);
    }

    protected boolean isLogEnabled(Log logger)
    {
        // Returning true makes the base class route every call to invokeUnderTrace, whatever the
        // logger's level.
        return true;
    }

    protected Object invokeUnderTrace(MethodInvocation invocation, Log logger) throws Throwable
    {
        if (UtilTimerStack.isActive())
        {
            String name = createInvocationTraceName(invocation);
            UtilTimerStack.push(name);
            try
            {
                return invocation.proceed();
            }
            finally
            {
                UtilTimerStack.pop(name);
            }
        }
        else
        {
            return invocation.proceed();
        }
    }
}
