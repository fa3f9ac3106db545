package com.atlassian.crucible.actions;

import com.atlassian.fisheye.scm.CruciblePathInfo;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.WaybackSpec;
import com.evbevex.fisheye.web.util.RepositoryUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * A review page that shows a place in a source: "[~command/]SOURCE/path", taken from the "path"
 * parameter or else from the request's path info. A jump to another place is answered with a
 * redirect to the action path info set here.
 */
public class PathInfoBaseAction extends ReviewBaseAction {
    private String path;
    private CruciblePathInfo pathInfo;
    private String actionPathInfo;

    public void setPath(String path) {
        this.path = path;
        this.pathInfo = null;
    }

    public CruciblePathInfo getPathInfo() {
        if (pathInfo == null) {
            pathInfo = new CruciblePathInfo(path != null ? path : getRequest().getPathInfo());
        }
        return pathInfo;
    }

    /**
     * @return where a redirect result sends the browser, relative to this page
     */
    public String getActionPathInfo() {
        return actionPathInfo;
    }

    public void setActionPathInfo(String actionPathInfo) {
        this.actionPathInfo = actionPathInfo;
    }

    /**
     * A "wbjump" parameter asks for the same path under the wayback constraints of the request.
     *
     * @return true if the action path info now holds the redirect target
     */
    protected boolean handleWaybackJump() {
        HttpServletRequest req = getRequest();
        if (req.getParameter("wbjump") == null) {
            return false;
        }
        CruciblePathInfo pi = getPathInfo();
        WaybackSpec wbSpec = WaybackSpec.fromRequest(req, WaybackSpec.fromPathInfo(pi));
        StringBuilder target = new StringBuilder();
        target.append(wbSpec.getUrlCommand()).append("/").append(pi.getFullPath().getAsUrl());
        String queryString = req.getQueryString();
        if (!StringUtil.nullOrEmpty(queryString)) {
            queryString = wbSpec.removeWbFromQueryString(queryString);
        }
        if (!StringUtil.nullOrEmpty(queryString)) {
            target.append("?").append(queryString);
        }
        setActionPathInfo(target.toString());
        return true;
    }

    /**
     * A "brjump" parameter asks for the physical path of the chosen branch.
     *
     * @return true if the action path info now holds the redirect target
     */
    protected boolean handleSvnConflictingBranches(RepositoryEngine engine) throws DbException, IOException {
        HttpServletRequest req = getRequest();
        if (req.getParameter("brjump") == null) {
            return false;
        }
        CruciblePathInfo pi = getPathInfo();
        String queryString = WaybackSpec.removeParamFromQueryString("brjump", req.getQueryString());
        setActionPathInfo(RepositoryUtil.getPhysicalPathUrl(pi.getLocalPath(), WaybackSpec.fromPathInfo(pi), engine,
                pi.getRepname(), queryString));
        return true;
    }
}
