/*
 * WebWork action that checks whether a commit-graph request can be served for the named
 * repository, sets request attributes for the view and returns a result code that selects it. The
 * framework must inject the servlet request and the repoName and path parameters before execute
 * runs, because execute writes attributes to that request. On SUCCESS the revision cache and the
 * full path are left in fields for subclasses and getters.
 */
package com.evbevex.fisheye.vis;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.xwork.ActionSupport;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class BaseCommitGraphAction extends ActionSupport implements ServletRequestAware {
    /**
     * Result codes returned by execute, each selecting a view.
     */
    private static final String REPOSITORY_NOT_RUNNING = "repoNotRunning";
    private static final String REPOSITORY_NOT_SUPPORTED = "repoNotSupported";
    private static final String REPOSITORY_NOT_FOUND = "404";
    private static final String PERMISSION_DENIED = "403";
    private static final String LOGIN = "login";

    private final RootConfig rootConfig;
    private final UserManager userManager;
    private final RepositoryManager repositoryManager;
    private final EffectiveUserProvider effectiveUserProvider;

    private String repoName;
    private RepositoryHandle repositoryHandle;
    private Path path = Path.ROOT;
    private Path fullPath;
    private HttpServletRequest request;
    private RevisionCache revisionCache;

    @Autowired
    public BaseCommitGraphAction(RepositoryManager repositoryManager, UserManager userManager,
                                 EffectiveUserProvider effectiveUserProvider, RootConfig rootConfig) {
        this.repositoryManager = repositoryManager;
        this.userManager = userManager;
        this.effectiveUserProvider = effectiveUserProvider;
        this.rootConfig = rootConfig;
    }

    /**
     * Checks run in a fixed order and the first failure wins: isCrucibleOnly configuration,
     * unknown repository, ClearCase repository, repository not running, then access permission.
     */
    public String execute() {
        if (rootConfig.isCrucibleOnly()) {
            return REPOSITORY_NOT_FOUND;
        }

        // Built before the repository lookup, so it joins the raw repoName parameter with the
        // requested path.
        fullPath = new Path(getRepositoryName(), getPath());
        repositoryHandle = repositoryManager.getRepository(getRepositoryName());
        if (repositoryHandle == null)
            return REPOSITORY_NOT_FOUND;

        request.setAttribute("repoName", getRepositoryName());
        request.setAttribute("isPipelined", repositoryHandle.isPipelined());
        // ClearCase repositories are refused, and the type's full name goes to the view for its
        // message.
        if (repositoryHandle.getCfg().getRepositoryType() == ScmType.CLEARCASE) {
            request.setAttribute("scmType", repositoryHandle.getCfg().getRepositoryType().fullName);
            return REPOSITORY_NOT_SUPPORTED;
        }
        try {
            // Acquiring the engine throws StateException when the repository is not running; the
            // view then gets the state description and, only when it is non-empty, the status
            // message.
            revisionCache = repositoryHandle.acquireEngine().getRevisionCache();
        } catch (RepositoryHandle.StateException e) {
            request.setAttribute("state", repositoryHandle.getStateDescription());
            String msg = repositoryHandle.getStatus().getMessage();
            if (!StringUtil.nullOrEmpty(msg)) {
                request.setAttribute("status", msg);
            }
            Logs.APP_LOG.error("Repository " + repositoryHandle.getName() + " is not running", e);
            return REPOSITORY_NOT_RUNNING;
        }

        UserLogin user = effectiveUserProvider.getEffectiveUserLogin();
        if (!userManager.hasPermissionToAccess(user, repositoryHandle)) {
            // A null effective user is sent to login; a known user without access gets 403.
            return user == null ? LOGIN : PERMISSION_DENIED;
        }
        return SUCCESS;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    /**
     * Looks the repository up lazily when execute has not set it; this can still return null for
     * an unknown name.
     */
    public RepositoryHandle getRepositoryHandle() {
        if (repositoryHandle == null) {
            repositoryHandle = repositoryManager.getRepository(repoName);
        }
        return repositoryHandle;
    }

    public String getRepositoryName() {
        // Prefers the repository's own name once it is resolved, otherwise the raw parameter.
        return repositoryHandle != null ? repositoryHandle.getName() : repoName;
    }

    /**
     * Null until execute has acquired the engine.
     */
    protected RevisionCache getRevisionCache() {
        return revisionCache;
    }

    public Path getFullPath() {
        return fullPath;
    }

    public Path getPath() {
        return path;
    }

    /**
     * Without a path parameter the path stays at Path.ROOT.
     */
    public void setPath(String path) {
        this.path = new Path(path);
    }

    public void setServletRequest(HttpServletRequest httpServletRequest) {
        this.request = httpServletRequest;
    }

}
