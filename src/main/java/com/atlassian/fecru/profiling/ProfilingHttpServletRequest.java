package com.atlassian.fecru.profiling;

import com.atlassian.util.profiling.UtilTimerStack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * The request seen by a profiled request chain: session lookups, which may load or create the
 * session, get a timer of their own.
 */
public class ProfilingHttpServletRequest extends HttpServletRequestWrapper
{
    private static final String GET_SESSION = "HttpServletRequest.getSession";

    public ProfilingHttpServletRequest(HttpServletRequest request)
    {
        super(request);
    }

    @Override
    public HttpSession getSession(boolean create)
    {
        UtilTimerStack.push(GET_SESSION);
        try
        {
            return super.getSession(create);
        }
        finally
        {
            UtilTimerStack.pop(GET_SESSION);
        }
    }

    @Override
    public HttpSession getSession()
    {
        return getSession(true);
    }
}
