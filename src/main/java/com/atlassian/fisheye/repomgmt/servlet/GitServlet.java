/*
 * Overrides service, so GET, POST and every other method get an HTTP 404 with a fixed message.
 * DEBUG is true only when the fisheye.git.servlet.debug system property is "true".
 */
package com.atlassian.fisheye.repomgmt.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GitServlet extends HttpServlet
{
    /** Set the system property to log the git-http-backend streams to the temp folder. */
    static final boolean DEBUG = Boolean.getBoolean("fisheye.git.servlet.debug");

    @Override
    protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        resp.sendError(404, "Internally managed repositories are no longer supported by FishEye and Crucible, see https://confluence.atlassian.com/x/EQhcGQ");
    }
}
