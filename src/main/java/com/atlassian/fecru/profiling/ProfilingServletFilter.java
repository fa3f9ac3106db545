/*
 * Debug-logs the start and end of each HTTP request with its elapsed time, and when a
 * UtilTimerStack profile is active also times the whole request as one timer. In that case the
 * request is wrapped in ProfilingHttpServletRequest. If browser profiling is on in DevMode and the
 * servlet path matches no excluded prefix, the profiling logger's configureForRequest picks the
 * response passed down the chain, and its allDone runs once the chain returns. Excluded prefixes
 * come from a system property read once when the class loads.
 */
package com.atlassian.fecru.profiling;

import com.atlassian.fisheye.util.DevMode;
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
 * A {@link javax.servlet.Filter} that detects if the current request is being profiled and will make sure the
 * corresponding request is itself profiled
 */
@Component("profilingFilter")
public class ProfilingServletFilter implements Filter
{
    /**
     * System property holding whitespace-separated servlet path prefixes; read only in the static
     * block, so later changes have no effect.
     */
    private static final String REQUEST_EXCLUDES = "atlassian.profile.request.excludes";

    /** Params whose values are censored when the request is logged */
    private static final Set<String> censoredUrlParams = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("password", "adminPassword", "dbConfig.password"))
    );

    private static List<String> excludedPrefixes;

    static
    {
        String excludeStr = System.getProperty(REQUEST_EXCLUDES, "").trim();
        if (!StringUtil.nullOrEmpty(excludeStr))
        {
            // Splits on runs of whitespace, so "/static  /rest" gives "/static" and "/rest"; no
            // empty prefix, which would match every servlet path, is produced.
            excludedPrefixes = Arrays.asList(excludeStr.split("\\s+"));
        }
        else
        {
            excludedPrefixes = Collections.emptyList();
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
    {
        if (req instanceof HttpServletRequest)
        {
            long requestStart = System.currentTimeMillis();
            // Without an active profile the request and response pass through unwrapped, and only
            // the debug lines are written.
            if (!UtilTimerStack.isActive())
            {
                try
                {
                    logRequest("start request", (HttpServletRequest) req, (HttpServletResponse) res);
                    chain.doFilter(req, res);
                }
                finally
                {
                    long requestTime = System.currentTimeMillis() - requestStart;
                    // In finally, so the end line and time are logged even when the chain throws.
                    logRequest("end request in " + requestTime + "ms", (HttpServletRequest) req, (HttpServletResponse) res);
                }
            }
            else
            {

                HttpServletRequest request = new ProfilingHttpServletRequest((HttpServletRequest) req);
                HttpServletResponse response = (HttpServletResponse) res;
                // reqStr is also the timer name; it is null when debug logging is off.
                String reqStr = logRequest("start request", request, response);

                boolean useProfilingLogger = DevMode.isProfilingInBrowser() && !excludeByPrefix(request);
                if (useProfilingLogger)
                {
                    response = Logs.getProfilingLogger().configureForRequest(request, response);
                }
                try
                {
                    // The same reqStr is pushed here and popped in finally, keeping the timer
                    // stack balanced when the chain throws.
                    UtilTimerStack.push(reqStr);
                    chain.doFilter(request, response);
                }
                finally
                {
                    UtilTimerStack.pop(reqStr);
                    if (useProfilingLogger)
                    {
                        // Runs after the pop, so the request's timer is closed before the logger
                        // finishes the response.
                        Logs.getProfilingLogger().allDone();
                    }
                    long requestTime = System.currentTimeMillis() - requestStart;
                    logRequest("end request in " + requestTime + "ms", request, response);
                }
            }
        }
    }

    private static boolean excludeByPrefix(HttpServletRequest request)
    {
        for (String prefix : excludedPrefixes)
        {
            // Plain string prefix test: "/static" excludes "/static/a.css" and also "/statics".
            if (request.getServletPath().startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }

    public void destroy()
    {
    }

    private String logRequest(String msg, HttpServletRequest request, HttpServletResponse response)
    {
        String reqStr = null;
        // All string building is skipped when debug is off, and null is returned.
        if (Logs.APP_LOG.isDebugEnabled())
        {
            Map<String, String[]> params = new HashMap();
            for (Enumeration names = request.getParameterNames(); names.hasMoreElements();)
            {
                String name = (String) names.nextElement();
                String[] values = request.getParameterValues(name);
                for (int i = 0; i < values.length; i++)
                {
                    // Every value of a censored name is replaced, so "password" sent twice logs
                    // "XXXX" twice.
                    if (censoredUrlParams.contains(name))
                    {
                        values[i] = "XXXX";
                    }
                }
                params.put(name, values);
            }
            // Passing false keeps logging from creating a session for a request that has none.
            HttpSession session = request.getSession(false);
            reqStr = request.getMethod() + " "
                    + request.getRequestURI()
                    + ServletUtils.toQueryString(params)
                    + (session != null ? " sessionid=" + session.getId() : " nosession")
                    + (response.isCommitted() ? " " + response.getStatus() : "");
            Logs.APP_LOG.debug(msg + " " + reqStr);
        }
        return reqStr;
    }
}
