/*
 * WebWork action that lists the most active committers under a path in one repository. The
 * framework sets repname, path, numDays, maxCommitters and the servlet request and response before
 * execute runs. execute gets the repository from the RepositoryManager and, only if it exists and
 * is running, passes its engine, the path, the user's time zone, numDays and maxCommitters to
 * ChangesetStatsCalculator. The view reads the result through getActiveCommitters. When the
 * repository is missing, stopped or in the wrong state, the list stays empty and SUCCESS is still
 * returned.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.utils.HttpUtils;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.csindex.ChangesetStatsCalculator;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;
import com.opensymphony.xwork.ActionSupport;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action that finds the most active committers on a particular subdirectory.
 */
public class MostActiveCommittersAction extends ActionSupport implements ServletResponseAware, ServletRequestAware {
    private HttpServletResponse response;
    private HttpServletRequest request;
    /**
     * The repository root is used when no path parameter is given.
     */
    private Path path = Path.ROOT;
    private int numDays = 0;
    private String repname;
    /**
     * At most 9 committers are requested unless a parameter overrides it.
     */
    private int maxCommitters = 9;
    /**
     * Starts empty, so the view gets an empty list rather than null when no statistics are
     * computed.
     */
    private List<ChangesetStatsCalculator.VolumeData> activeCommitters = new ArrayList<ChangesetStatsCalculator.VolumeData>();
    @Resource private RepositoryManager repositoryManager;

    @Override
    @RequireSecurityToken(false)
    public String execute() throws DbException {
        RepositoryHandle handle = repositoryManager.getRepository(repname);
        if (handle != null && handle.isRunning()) {
            try {
                activeCommitters = ChangesetStatsCalculator.calculateMostActiveCommitters(handle.acquireEngine(), path, AppConfig.getUserTimeZone(request), numDays, maxCommitters);
            }
            catch (RepositoryHandle.StateException e) {
                // A repository that is in the wrong state is logged at debug level and treated the
                // same as no data.
                Logs.APP_LOG.debug("Repository in incorrect state", e);
            }
        }

        // The one-hour cache headers are added on every outcome, including an empty result.
        HttpUtils.addCacheHeadersOneHour(response);

        return SUCCESS;
    }

    public void setServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(String path) {
        // The string parameter is turned into a Path when it is bound, so getPath returns a Path.
        this.path = new Path(path);
    }

    public int getNumDays() {
        return numDays;
    }

    public void setNumDays(int numDays) {
        this.numDays = numDays;
    }

    public void setRepname(String repname) {
        this.repname = repname;
    }

    public void setMaxCommitters(int maxCommitters) {
        this.maxCommitters = maxCommitters;
    }

    public List<ChangesetStatsCalculator.VolumeData> getActiveCommitters() {
        return activeCommitters;
    }

    public String getRepname() {
        return repname;
    }
}
