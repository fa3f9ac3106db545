/*
 * Tees timer log output to the wrapped logger and, for requests from a FirePHP client, to FireP4j,
 * which is handed the request and a deferring response wrapper. configureForRequest installs that
 * wrapper in a thread-local slot. log turns each indented message into nested FirePHP groups.
 * allDone clears the slot and replays the deferred response. A request that was not wrapped only
 * reaches the wrapped logger.
 */
package com.atlassian.fecru.profiling;

import com.atlassian.util.profiling.UtilTimerLogger;

import firep4j.FireP4j;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A UtilTimerLogger that sends the output to FirePHP as well as to the wrapped logger.
 */
public class FirePHPTeeLogger implements UtilTimerLogger
{
    static class RequestResponse
    {
        HttpServletRequest request;
        DeferredHttpServletResponseWrapper response;

        RequestResponse(HttpServletRequest request, DeferredHttpServletResponseWrapper response)
        {
            this.request = request;
            this.response = response;
        }
    }

    private UtilTimerLogger logger;

    public FirePHPTeeLogger(UtilTimerLogger logger)
    {
        this.logger = logger;
    }

    /**
     * One slot per thread, so each request thread sees only its own request and wrapper.
     */
    private static ThreadLocal<RequestResponse> requestResponseTL = new ThreadLocal();

    public HttpServletResponse configureForRequest(HttpServletRequest req, HttpServletResponse res)
    {
        String userAgent = req.getHeader("User-Agent");
        // Wraps only when nothing is already held for this thread and the User-Agent contains
        // "FirePHP"; otherwise the original response is returned unchanged.
        if (requestResponseTL.get() == null && userAgent != null && userAgent.contains("FirePHP"))
        {
            DeferredHttpServletResponseWrapper response = new DeferredHttpServletResponseWrapper(res);
            requestResponseTL.set(new RequestResponse(req, response));
            return response;
        }
        return res;
    }

    public void allDone() throws IOException
    {
        RequestResponse rr = requestResponseTL.get();
        if (rr != null)
        {
            // The slot is cleared before the replay, so it is empty even if reallySendResponse
            // throws.
            requestResponseTL.set(null);
            rr.response.reallySendResponse();
        }
    }

    public void log(String s)
    {
        RequestResponse rr = requestResponseTL.get();
        if (rr != null)
        {
            BufferedReader in = new BufferedReader(new StringReader(s));
            FireP4j fplog = FireP4j.getInstance(rr.request, rr.response);
            try
            {
                // Starting at level -1 makes any first line, even one with no indent, open a
                // group.
                logGroup(fplog, in, -1);
            }
            catch (IOException e)
            {
            }
        }
        // Runs whether the FirePHP path ran, was skipped or failed.
        logger.log(s);
    }

    /**
     * Logs lines as nested groups, using the indentation of each line as its nesting level.
     */
    int logGroup(FireP4j fplog, BufferedReader in, int currentLevel) throws IOException
    {
        // Returns the level of the line that ended this group, pushed back by reset for the caller
        // to read again. Example from level -1 with lines "a", "  b", "  c", "d": a opens at 0, b
        // opens at 2, c closes b and opens at 2, d (level 0) returns upward closing c, then closes
        // a and opens d, and end of input closes d.
        String line;
        while ((line = markAndReadLine(in)) != null)
        {
            int level = countLeadingSpaces(line);
            if (level == currentLevel)
            {
                fplog.groupEnd();
                fplog.group(line.trim());
            }
            else if (level <= currentLevel)
            {
                in.reset();
                return level;
            }
            else
            {
                fplog.group(line.trim());
                level = logGroup(fplog, in, level);
                fplog.groupEnd();
                if (level < currentLevel)
                {
                    return level;
                }
            }
        }
        return currentLevel;
    }

    private String markAndReadLine(BufferedReader in) throws IOException
    {
        // The reset in logGroup returns here; the mark holds for up to 8192 characters read after
        // it.
        in.mark(8192);
        return in.readLine();
    }

    private int countLeadingSpaces(String line)
    {
        for (int i = 0; i < line.length(); i++)
        {
            if (line.charAt(i) != ' ')
            {
                return i;
            }
        }
        // A blank or all-space line counts its full length as its level.
        return line.length();
    }
}
