package com.atlassian.fisheye.repomgmt.servlet;

import com.evbevex.fisheye.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

/**
 * Stream helpers for the handlers that connect git-http-backend to a servlet request.
 */
abstract class BaseProcessHandler
{
    /**
     * Reads one line ending in LF (a CR before it is dropped); an empty string at the end of the
     * stream.
     */
    protected String getTextLineFromStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n')
        {
            line.write(b);
        }
        byte[] bytes = line.toByteArray();
        int length = bytes.length;
        if (length > 0 && bytes[length - 1] == '\r')
        {
            length--;
        }
        return new String(bytes, 0, length, "ISO-8859-1");
    }

    /**
     * Copies the whole stream to a file in the temp folder named after the request and the suffix,
     * and returns a stream of the same bytes.
     */
    protected InputStream teeStream(InputStream in, HttpServletRequest req, String suffix) throws IOException
    {
        byte[] content = IOUtils.toByteArray(in);
        String name = ("git-" + req.getRequestURI() + "-" + System.currentTimeMillis() + "." + suffix).replaceAll("[^A-Za-z0-9._-]", "_");
        OutputStream out = new FileOutputStream(new File(AppConfig.getTempDir(), name));
        try
        {
            out.write(content);
        }
        finally
        {
            IOUtils.closeQuietly(out);
        }
        return new ByteArrayInputStream(content);
    }
}
