/*
 * Handles browse requests. Wayback jumps, conflicting SVN branches and watch actions are handled
 * first, and each can finish the response. The request is then dispatched on the local path: a
 * tarball command goes to TarballAction, a directory is rendered here via dirlist.jsp, a file goes
 * to ViewFileAction, and anything else gets a 404. Returning a BaseAction hands the request to
 * that action, while null means the response is already written. engine is set in setup and is
 * used by handleRequest.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fisheye.activity.RssFeedUrlBuilder;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.ViewRepositoryServletParams;
import com.evbevex.fisheye.web.tarball.TarballAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewRepositoryServlet extends BaseAction {
    public static final String SERVLET_PATH = "browse";
    private RepositoryEngine engine;

    /**
     * Caches the engine for the current path before handleRequest runs.
     */
    public void setup() {
        engine = getPathInfo().getEngine();
    }

    public long computeLastModified() {
        return computeRepositoryLastModified();
    }

    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, IOException, DbException {
        FishEyePathInfo pi = getPathInfo();
        Path lPath = pi.getLocalPath();

        ViewRepositoryServletParams params = new ViewRepositoryServletParams(baseParams);
        getRequest().setAttribute("p", params);

        parseWaybackSpec();
        // parseWaybackSpec must run first so the jump check and the later setWbSpec see the
        // request's wayback settings.
        if (handleWaybackJump("/" + SERVLET_PATH, params.getUserPrefs())) return null;

        if (handleSvnConflictingBranches("/" + SERVLET_PATH, engine)) return null;

        params.setWbSpec(waybackSpec);
        RevisionCache rep = engine.getRevisionCache();


        if (handleWatches("/" + SERVLET_PATH, params.getWatchParams())) {
            return null;
        }

        // Checked before the path type, so tarball requests work even for paths that are not in
        // the revision cache, which requiresValidPath allows.
        if (pi.getCommandParam("tarball") != null) {
            return SpringContext.createComponent(TarballAction.class);
        }

        if (rep.isDir(lPath)) {
            return handleDirRequest(params);
        } else if (rep.isFile(lPath)) {
            return SpringContext.createComponent(ViewFileAction.class);
        } else {
            send404("Don't know how to handle path " + lPath);
            return null;
        }
    }


    /**
     * Fills the directory bean and forwards to dirlist.jsp. Tarball download is offered only if
     * tarballs are enabled for the repository and this path is not excluded.
     */
    private BaseAction handleDirRequest(ViewRepositoryServletParams params) throws IOException, ServletException, DbException {
        long t0 = System.currentTimeMillis();
        FishEyePathInfo pi = getPathInfo();
        HttpServletRequest req = getRequest();
        HttpServletResponse resp = getResponse();

        RepositoryConfig cfg = pi.getRepository();
        Path fpath = pi.getFullPath();
        Path lpath = pi.getLocalPath();

        params.setPath(lpath);
        params.setFpath(fpath);
        params.setTarballNamePrefix(TarballAction.makeTarballFilename(fpath));
        params.setRepositoryExplorer(new FisheyeRepositoryExplorer(engine, lpath, waybackSpec, getUserPreferences()));
        params.setTarballEnabled(cfg.getTarballConfig().isEnabled() && !cfg.getTarballConfig().isExcluded(lpath));

        params.setRequiresAuth(requiresAuth());

        if (handleWatches("/" + SERVLET_PATH, params.getWatchParams())) {
            return null;
        }
        // The RSS link points at the changelog for the same path. It uses the "fe" view and
        // carries the same authentication requirement as the page.
        RssFeedUrlBuilder builder = new RssFeedUrlBuilder(req, "/changelog");
        builder.setAuthenticationRequired(requiresAuth());
        builder.setPathInfo(getPathInfo());
        builder.setView("fe");
        params.setRssFeedUrl(builder.build().toString());

        // t1 - t0 measures bean preparation and t2 - t1 measures JSP rendering. Both are logged
        // only when performance debug logging is on.
        long t1 = System.currentTimeMillis();
        req.getRequestDispatcher("/WEB-INF/jsp/dirlist.jsp").forward(req, resp);
        long t2 = System.currentTimeMillis();
        if (Logs.PERF_LOG.isDebugEnabled()) Logs.PERF_LOG.debug("handleDirRequest-page for /" + lpath + " in " + (t1 - t0) + "ms then " + (t2 - t1) + "ms for render");
        return null;
    }

    /**
     * Requests that name no repository get the repository list page.
     */
    public void handleNoRepository(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        ServletUtils.forward("/WEB-INF/jsp/repositoryList.jsp", req, resp);
    }

    /**
     * Non-tarball requests must name an existing path.
     */
    public boolean requiresValidPath(FishEyePathInfo pi) {
        // tarball requests don't need a valid path
        return pi.getCommandParam("tarball") == null;
    }
}
