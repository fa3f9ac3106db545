/*
 * Writes a perf-log line at the start and end of each HTTP request. When request profiling is on,
 * it also times the request on the UtilTimerStack and sends timer output through a
 * FirePHPTeeLogger. The static block fixes the active flag, the excluded path prefixes and the
 * logger once, from system properties. doFilter uses the string that logRequest builds as the
 * timer name, and excludeByPrefix decides whether the logger also configures the response.
 */
package com.atlassian.fecru.profiling;

import com.atlassian.util.profiling.UtilTimerStack;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.ServletUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Component;

/**
 * Helps in profiling servlet requests.  Wraps requests, allowing querying of GET parameters.
 *
 */
@Component("profilingFilter")
public class ProfilingServletFilter implements Filter
{
    /**
     * Together with UtilTimerStack being active, this turns request profiling on; it is read with
     * Boolean.getBoolean, so only "true" in any case enables it.
     */
    private static final String REQUEST_ACTIVATE = "atlassian.profile.request";
    private static final String REQUEST_EXCLUDES = "atlassian.profile.request.excludes";

    /**
     * logRequest replaces the values of these parameters with a placeholder; names match exactly
     * and case-sensitively, so "Password" would be logged as typed.
     */
    private static final Set<String> censoredUrlParams = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("password", "adminPassword")));

    private static List<String> excludedPrefixes;
    private static final boolean active;
    private static FirePHPTeeLogger pLogger;
    static
    {
        // Trimming first keeps split from producing a leading empty prefix; " /static /rest "
        // gives ["/static", "/rest"].
        String excludeStr = System.getProperty(REQUEST_EXCLUDES, "").trim();
        if (!StringUtil.nullOrEmpty(excludeStr))
        {
            // Splits on runs of whitespace, so no empty prefix is produced; an empty prefix would
            // match every servlet path in excludeByPrefix.
            excludedPrefixes = Arrays.asList(excludeStr.split("\\s+"));
        }
        else
        {
            excludedPrefixes = Collections.emptyList();
        }
        // Both conditions are read only here, so pLogger is non-null exactly when active is true,
        // which the profiling branch of doFilter relies on.
        active = UtilTimerStack.isActive() && Boolean.getBoolean(REQUEST_ACTIVATE);
        if (active)
        {
            pLogger = new FirePHPTeeLogger(Logs.getProfilingLogger());
            UtilTimerStack.setLogger(pLogger);
            Logs.CONSOLE.info("Request profiling is ENABLED");
        }
        else
        {
            pLogger = null;
        }
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
    {
        if (req instanceof HttpServletRequest)
        {
            // Without profiling, the request is passed on unwrapped and only the two lines are
            // logged; the finally block writes the end line even when the chain throws.
            if (!active)
            {
                try
                {
                    logRequest("start request", (HttpServletRequest) req);
                    chain.doFilter(req, res);
                }
                finally
                {
                    logRequest("end request", (HttpServletRequest) req);
                }
                return;
            }
            HttpServletRequest request = new ProfilingHttpServletRequest((HttpServletRequest) req);
            String reqStr = logRequest("start request", request);

            HttpServletResponse response = (HttpServletResponse) res;
            // Requests on an excluded path are still timed and logged, but they keep the original
            // response instead of the one returned by configureForRequest.
            if (!excludeByPrefix(request))
            {
                response = pLogger.configureForRequest(request, (HttpServletResponse) res);
            }
            try
            {
                UtilTimerStack.push(reqStr);
                chain.doFilter(request, response);
            }
            finally
            {
                // pop takes the same string that push was given, so the two stay paired; allDone
                // and the end line also run when the chain throws.
                UtilTimerStack.pop(reqStr);
                pLogger.allDone();
                logRequest("end request", request);
            }
        }
    }

    /**
     * Uses a plain startsWith on the servlet path: with prefix "/static", both "/static/x.js" and
     * "/staticfoo" are excluded, and an empty list excludes nothing.
     */
    private static boolean excludeByPrefix(HttpServletRequest request)
    {
        for (String prefix : excludedPrefixes)
        {
            if (request.getServletPath().startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * When PERF_LOG debug is off, this does nothing and returns null, so doFilter's timer name is
     * then null. Otherwise it joins the method, the URI, ServletUtils.toQueryString of the
     * censored parameters, and the session id or "nosession", then logs that after msg.
     */
    private String logRequest(String msg, HttpServletRequest request)
    {
        String reqStr = null;
        if (Logs.PERF_LOG.isDebugEnabled())
        {
            Map<String, String[]> params = new HashMap<String,String[]>();
            Enumeration names = request.getParameterNames();
            while (names.hasMoreElements())
            {
                String name = (String) names.nextElement();
                String[] values = request.getParameterValues(name);
                for (int i = 0; i < values.length; i++)
                {
                    if (censoredUrlParams.contains(name))
                    {
                        values[i] = "XXXX"; // give minimum info about the password, but put placeholder in place
                    }
                }
                params.put(name, values);
            }

            // getSession(false) only reads an existing session, so logging never creates one.
            HttpSession session = request.getSession(false);
            reqStr = request.getMethod()+" "+request.getRequestURI()+ServletUtils.toQueryString(params) +
                    (session != null ? " sessionid="+session.getId() : " nosession");
            Logs.PERF_LOG.debug((msg + " " + reqStr));
        }
        return reqStr;
    }

    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    public void destroy()
    {
    }
}
