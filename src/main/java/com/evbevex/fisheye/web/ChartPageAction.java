/*
 * Serves the chart page of a repository path. handleRequest first puts the wayback spec, local and
 * full path, and auth requirement into the parameters, since handleWatches reads them. Unless a
 * watch request takes over, it sets locEnabled and forwards to chart.jsp. computeLastModified uses
 * the repository's last change time.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The chart page of a repository path ("/chart/REPO/path"): the lines-of-code and commit charts,
 * whose images the page loads from the chart actions.
 */
public class ChartPageAction extends BaseAction {

    @Override
    public BaseAction handleRequest(BaseActionParams params) throws ServletException, IOException, DbException {
        parseWaybackSpec();
        HttpServletRequest req = getRequest();
        params.setWbSpec(waybackSpec);
        params.setPath(getPathInfo().getLocalPath());
        params.setFpath(getPathInfo().getFullPath());
        params.setRequiresAuth(requiresAuth());
        // When handleWatches returns true it has already dealt with the request, so the action
        // stops without forwarding to the page.
        if (handleWatches("/chart", params.getWatchParams())) {
            return null;
        }
        // The page needs this attribute to decide whether to show the lines-of-code chart.
        req.setAttribute("locEnabled", getPathInfo().getRepository().isLocEnabled());
        req.getRequestDispatcher("/WEB-INF/jsp/chart.jsp").forward(req, getResponse());
        return null;
    }

    @Override
    public long computeLastModified() {
        return computeRepositoryLastModified();
    }
}
