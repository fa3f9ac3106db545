/*
 * Holds the per-request state that repository pages share: the repository name, user preferences,
 * watch flag, wayback spec, the two paths and the auth flag. The copy constructor lets a
 * page-specific subclass start from the dispatcher's filled-in instance by sharing the same
 * references rather than cloning them. The repository handle and config are looked up through the
 * application config on every call. The engine is the exception: it is acquired once and then
 * cached on the object.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.WaybackSpec;

/**
 * What a repository page's JSP shows, put in the request as "p". Actions make a subclass from
 * the dispatcher's instance, which copies its values.
 */
public class BaseActionParams {
    private final String repname;
    private final CookiePreferences userPrefs;
    /**
     * Starts as a fresh object, but the copy constructor passes this same instance on, so calling
     * setWatching through a subclass also changes the instance it was copied from.
     */
    private WatchParams watchParams = new WatchParams();
    private WaybackSpec wbSpec;
    private Path path;
    private Path fpath;
    private boolean requiresAuth;
    private RepositoryEngine repositoryEngine;

    public BaseActionParams(String repname, CookiePreferences userPrefs) {
        this.repname = repname;
        this.userPrefs = userPrefs;
    }

    public BaseActionParams(BaseActionParams other) {
        this(other.repname, other.userPrefs);
        this.watchParams = other.watchParams;
        this.wbSpec = other.wbSpec;
        this.path = other.path;
        this.fpath = other.fpath;
        this.requiresAuth = other.requiresAuth;
        // Copying the cached engine means that a subclass made after getRepositoryEngine succeeded
        // reuses that engine instead of acquiring a second one.
        this.repositoryEngine = other.repositoryEngine;
    }

    public String getRepname() {
        return repname;
    }

    public CookiePreferences getUserPrefs() {
        return userPrefs;
    }

    public RepositoryHandle getRepositoryHandle() {
        // Not cached, so each call asks the repository manager again; a repository removed partway
        // through the request gives null here, and getRepositoryConfig then returns null too.
        return AppConfig.getsConfig().getRepositoryManager().getRepository(repname);
    }

    public RepositoryConfig getRepositoryConfig() {
        RepositoryHandle handle = getRepositoryHandle();
        return handle == null ? null : handle.getCfg();
    }

    /**
     * @return the repository's engine, acquired for the rest of the request; null when the
     *         repository is gone or not running
     */
    public RepositoryEngine getRepositoryEngine() {
        // Only a successful acquire is stored. When the handle is null, the repository is not
        // running, or acquireEngine throws, the field stays null and the next call tries again.
        if (repositoryEngine == null) {
            RepositoryHandle handle = getRepositoryHandle();
            if (handle != null && handle.isRunning()) {
                try {
                    repositoryEngine = handle.acquireEngine();
                } catch (RepositoryHandle.StateException e) {
                    return null;
                }
            }
        }
        return repositoryEngine;
    }

    public WatchParams getWatchParams() {
        return watchParams;
    }

    public WaybackSpec getWbSpec() {
        return wbSpec;
    }

    public void setWbSpec(WaybackSpec wbSpec) {
        this.wbSpec = wbSpec;
    }

    /** the path within the repository */
    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    /** the path with the repository name in front */
    public Path getFpath() {
        return fpath;
    }

    public void setFpath(Path fpath) {
        this.fpath = fpath;
    }

    public boolean isRequiresAuth() {
        return requiresAuth;
    }

    public void setRequiresAuth(boolean requiresAuth) {
        this.requiresAuth = requiresAuth;
    }
}
