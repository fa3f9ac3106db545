/*
 * Records what a servlet sets on a response without passing it to the wrapped response, then
 * replays it all when reallySendResponse is called. This covers status, error, redirect, headers,
 * cookies, locale, character encoding and body bytes. Header values are kept in a multi-valued
 * map, typed by the setter that stored them. The body goes to a temporary file through the nested
 * stream class, which getOutputStream creates on first use. reset and resetBuffer discard recorded
 * state and delete that file, and reallySendResponse also ends by deleting it.
 */
package com.atlassian.fecru.profiling;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.io.IOUtils;

/**
 * A wrapper around HttpServletResponse that collects the headers/status/buffered content
 * until its told to flush them to the delegate.
 */
public class DeferredHttpServletResponseWrapper extends HttpServletResponseWrapper
{

    /**
     * -1 means no status was set; errorStatus uses the same sentinel, and when both are set the
     * error wins on replay.
     */
    private int httpStatus;
    private int errorStatus;
    /**
     * Shared by sendError and setStatus(int, String): whichever call ran last decides the message
     * replayed with either the error or the status.
     */
    private String msg;
    private String redirect;
    /**
     * Each name maps to a collection of values; the add* setters append and the set* setters
     * remove the name first, so setHeader("X", "a") after two addHeader calls leaves only "a".
     */
    private MultiMap headers;
    private Locale locale;
    private DeferredServletOutputStream deferredOutputStream;
    private List<Cookie> cookies;
    private String charEncoding;

    public DeferredHttpServletResponseWrapper(HttpServletResponse delegate)
    {
        super(delegate);
        // With no stream yet, resetBuffer just leaves the body field null, so the constructor
        // creates no temp file.
        reset();
    }

    /**
     * Puts every recorded value back to its unset state and drops any buffered body, deleting its
     * temp file.
     */
    public void reset()
    {
        httpStatus = -1;
        errorStatus = -1;
        msg = null;
        redirect = null;
        locale = null;
        headers = new MultiHashMap();
        cookies = new ArrayList();
        charEncoding = null;
        resetBuffer();
    }

    /**
     * Buffers the response body in a temporary file until it is written out.
     */
    static class DeferredServletOutputStream extends ServletOutputStream
    {

        private OutputStream out;
        private File tmpFile;

        public DeferredServletOutputStream() throws IOException
        {
            // The body is buffered in a temp file rather than in memory. The file is deleted once
            // written out or dropped; deleteOnExit is only a fallback.
            tmpFile = File.createTempFile("bufferedResponse", ".txt");
            tmpFile.deleteOnExit();
            out = new BufferedOutputStream(new FileOutputStream(tmpFile));
        }

        public void write(int i) throws IOException
        {
            // Bytes go to the buffered file stream; nothing reaches the client until
            // writeToStream.
            out.write(i);
        }

        public void writeToStream(ServletOutputStream outputStream) throws IOException
        {
            // Closing first flushes the BufferedOutputStream into the file, so bytes still in its
            // buffer are part of the copy; the write side can't be used afterward.
            out.close();
            InputStream in = new BufferedInputStream(new FileInputStream(tmpFile));
            try
            {
                // Copies one byte at a time; the buffered input keeps this from reaching the file
                // on each read.
                int bin = in.read();
                while (bin != -1)
                {
                    outputStream.write(bin);
                    bin = in.read();
                }
                outputStream.flush();
            }
            finally
            {
               IOUtils.closeQuietly(in);
               // Runs even if the copy fails, so the temp file is removed either way.
               tmpFile.delete();
            }
        }
    }


    public ServletOutputStream getOutputStream() throws IOException
    {
        // Created on first use and then reused, so all writes until resetBuffer land in one temp
        // file.
        if (deferredOutputStream == null)
        {
            deferredOutputStream = new DeferredServletOutputStream();
        }
        return deferredOutputStream;
    }

    public PrintWriter getWriter() throws IOException
    {
        throw new RuntimeException("Not Implemented");
    }


    public void sendError(int errorStatus) throws IOException
    {
        this.errorStatus = errorStatus;
    }

    public void sendError(int errorStatus, String msg) throws IOException
    {
        this.errorStatus = errorStatus;
        this.msg = msg;
    }

    public void setStatus(int httpStatus)
    {
        this.httpStatus = httpStatus;
    }

    public void sendRedirect(String location) throws IOException
    {
        this.redirect = location;
    }

    public void flushBuffer() throws IOException
    {
        // Flushes only into the temp file; the wrapped response is not written or committed here.
        if (deferredOutputStream != null)
        {
            deferredOutputStream.flush();
        }
    }


    public boolean containsHeader(String name)
    {
        // Checks only headers recorded by this wrapper, not ones already on the wrapped response.
        return headers.containsKey(name);
    }

    public void resetBuffer()
    {
        if (deferredOutputStream != null)
        {
            // Closes the file stream before deleting, and clearing the field makes the next
            // getOutputStream start a new, empty file.
            IOUtils.closeQuietly(deferredOutputStream.out);
            deferredOutputStream.tmpFile.delete();
        }
        deferredOutputStream = null;
    }

    public void addCookie(Cookie cookie)
    {
        cookies.add(cookie);
    }

    public void setLocale(Locale loc)
    {
        locale = loc;
    }

    public void setDateHeader(String name, long date)
    {
        headers.remove(name);
        // The long is boxed to Long, which reallySendResponse maps back to addDateHeader.
        headers.put(name, date);
    }

    public void addDateHeader(String name, long date)
    {
        headers.put(name, date);
    }

    public void setHeader(String name, String value)
    {
        headers.remove(name);
        headers.put(name, value);
    }

    public void addHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public void setIntHeader(String name, int value)
    {
        headers.remove(name);
        // Stored as Integer, replayed through addIntHeader.
        headers.put(name, value);
    }

    public void addIntHeader(String name, int value)
    {
        headers.put(name, value);
    }

    public void setStatus(int sc, String sm)
    {
        httpStatus = sc;
        msg = sm;
    }

    public void setCharacterEncoding(String charset)
    {
        charEncoding = charset;
    }


    /**
     * Replays the recorded state onto the wrapped response. Headers, locale, encoding and status go
     * first because a redirect or the body can commit the response.
     */
    public void reallySendResponse() throws IOException
    {
        // header values are stored as String, Long (date) or Integer
        for (Object entry : headers.entrySet())
        {
            Map.Entry e = (Map.Entry) entry;
            String name = (String) e.getKey();
            for (Object val : (Collection) e.getValue())
            {
                // Each value is added, not set, on the delegate, so every value under a name is
                // sent; an entry of any other type is skipped.
                if (val instanceof String)
                {
                    super.addHeader(name, (String) val);
                }
                else if (val instanceof Long)
                {
                    Long date = (Long) val;
                    super.addDateHeader(name, date);
                }
                else if (val instanceof Integer)
                {
                    Integer i = (Integer) val;
                    super.addIntHeader(name, i);
                }
            }
        }
        if (locale != null)
        {
            super.setLocale(locale);
        }
        for (Cookie c : cookies)
        {
            super.addCookie(c);
        }
        if (charEncoding != null)
        {
            super.setCharacterEncoding(charEncoding);
        }
        // Example: sendError(404) after setStatus(200) replays only sendError(404); the status is
        // not set.
        if (errorStatus != -1)
        {
            if (msg != null)
            {
                super.sendError(errorStatus, msg);
            }
            else
            {
                super.sendError(errorStatus);
            }
        }
        else if (httpStatus != -1)
        {
            if (msg != null)
            {
                super.setStatus(httpStatus, msg);
            }
            else
            {
                super.setStatus(httpStatus);
            }
        }
        // A sent error or a recorded redirect takes precedence, and the buffered body is then not
        // copied; its temp file is deleted either way.
        if (redirect != null && errorStatus == -1)
        {
            super.sendRedirect(redirect);
        }
        else if (deferredOutputStream != null && errorStatus == -1)
        {
            // Example: setStatus(200) then 10 body bytes with no error or redirect replays status
            // 200 and copies the 10 bytes; had sendRedirect("/x") also been called, the redirect
            // is sent and the bytes are dropped.
            deferredOutputStream.writeToStream(super.getOutputStream());
        }
        // After writeToStream the stream is already closed, so this only clears the field; headers
        // and other recorded state remain.
        resetBuffer();
    }
}
