/*
 * Streams the output of a git-http-backend process into an HTTP servlet response. The leading
 * CGI-style header lines are parsed and applied to the response as headers, a redirect or a status
 * code. Everything after them is copied as the body. When GitServlet.DEBUG is set, the process
 * output is first routed through teeStream from the base class, and a failure there is only
 * logged. The complete and setWatchdog callbacks do nothing.
 */
package com.atlassian.fisheye.repomgmt.servlet;

import com.atlassian.utils.process.OutputHandler;
import com.atlassian.utils.process.ProcessException;
import com.atlassian.utils.process.Watchdog;
import com.evbevex.fisheye.logging.Logs;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * A simple implementation of {@link com.atlassian.utils.process.OutputHandler} which takes the output from the git-http-backend
 * process and injects it into the http response.
 * 
 */
class GitProcessOutputHandler extends BaseProcessHandler implements OutputHandler
{
    private final HttpServletRequest req;
    private final HttpServletResponse resp;

    public GitProcessOutputHandler(HttpServletRequest req, HttpServletResponse resp)
    {
        this.req = req;
        this.resp = resp;
    }

    public void process(InputStream inputStream) throws ProcessException
    {
        ServletOutputStream respOutputStream = null;

        try
        {
            if (GitServlet.DEBUG)
            {
                inputStream = teeStream(inputStream, req, "resp");
            }
        }
        catch (IOException e)
        {
            Logs.APP_LOG.debug("Failed to to tee input stream from git-http-backend to log file.", e);
        }

        try
        {
            respOutputStream = resp.getOutputStream();
            String line;
            // Header parsing stops at the first zero-length line, which separates the CGI headers
            // from the body. Lines starting with "HTTP" are skipped.
            while ((line = getTextLineFromStream(inputStream)).length() > 0)
            {
                // CGI header lines are mapped onto the servlet response
                if (!line.startsWith("HTTP"))
                {
                    final int c = line.indexOf(':');
                    // c > 0 requires a non-empty key, so lines without a colon or starting with
                    // ':' are dropped.
                    if (c > 0)
                    {
                        final String key = line.substring(0, c).trim();
                        final String value = line.substring(c + 1).trim();
                        if ("Location".equals(key))
                        {
                            resp.sendRedirect(resp.encodeRedirectURL(value));
                        }
                        else if ("Status".equals(key))
                        {
                            // A Status value such as "404 Not Found" is split on spaces and only
                            // the leading number is used, giving setStatus(404). A non-numeric
                            // value throws NumberFormatException, which the catch below wraps as
                            // ProcessException.
                            final String[] val = value.split(" ");
                            final int status = Integer.parseInt(val[0]);
                            resp.setStatus(status);
                        }
                        else
                        {
                            resp.addHeader(key, value);
                        }
                    }
                }
            }
            // Whatever remains in the stream after the blank line is the body and is copied byte
            // for byte to the servlet output.
            IOUtils.copy(inputStream, respOutputStream);
        }
        catch (Exception e)
        {
            throw new ProcessException("Failed to copy git-http-backend output to response output stream.", e);
        }
    }

    public void complete() throws ProcessException
    {
    }

    public void setWatchdog(Watchdog watchdog)
    {
    }
}
