package com.evbevex.fisheye.web.util;

import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Repository lookups for pages, checked against the user's permissions.
 */
public class RepositoryUtil {
    private RepositoryUtil() {
    }

    /**
     * @return true if the user (null for anonymous) may see the repository
     */
    public static boolean hasPermission(Principal user, RepositoryHandle handle) {
        return AppConfig.getsConfig().getUserManager().hasPermissionToAccess(user, handle);
    }

    /**
     * @return the repositories the user (null for anonymous) may see, in configuration order
     */
    public static List<RepositoryHandle> repositories(Principal user) {
        List<RepositoryHandle> visible = new ArrayList<RepositoryHandle>();
        for (RepositoryHandle handle : AppConfig.getsConfig().getRepositoryManager().getHandles()) {
            if (hasPermission(user, handle)) {
                visible.add(handle);
            }
        }
        return visible;
    }

    /**
     * @return the repositories the request's user may see
     */
    public static List<RepositoryHandle> repositories(HttpServletRequest request) {
        UserManager um = AppConfig.getsConfig().getUserManager();
        return repositories(um.getCurrentUser(request));
    }

    /**
     * @return everyone who has committed to the repository
     */
    public static Collection<String> getCommittersInRep(RepositoryHandle handle) throws DbException {
        if (handle == null || !handle.isRunning()) {
            return new HashSet<String>();
        }
        Disposer.pushThreadInstance();
        try {
            return handle.acquireEngine().getRevisionCache().getAllAuthors();
        } catch (RepositoryHandle.StateException e) {
            throw new DbException(e);
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * @return the file revision with the given id in the named repository, or null when the
     *         repository is unknown, not running or not visible to the request's user
     */
    public static FileRevision getRevision(String repname, int revId, HttpServletRequest request) throws DbException {
        RepositoryHandle handle = AppConfig.getsConfig().getRepositoryManager().getRepository(repname);
        if (handle == null || !handle.isRunning()) {
            return null;
        }
        if (request != null && !hasPermission(AppConfig.getsConfig().getUserManager().getCurrentUser(request), handle)) {
            return null;
        }
        try {
            return handle.acquireEngine().getRevisionCache().getFileRevision(revId);
        } catch (RepositoryHandle.StateException e) {
            throw new DbException(e);
        }
    }

    /**
     * The url (after the page's own prefix, such as "/browse") of a path as it stands on the
     * wayback spec's branch: "[/~command]/REPO/physical/path[?query]". Without a branch, or when the
     * path is not on the branch, the path is used as it is.
     */
    public static String getPhysicalPathUrl(Path localPath, WaybackSpec wbSpec, RepositoryEngine engine,
                                            String repname, String queryString) throws DbException {
        Path physicalPath = localPath;
        if (wbSpec != null && wbSpec.getBranch() != null) {
            FileRevision head = engine.getRevisionCache().getHeadRevisionOnBranchAtPath(wbSpec.getBranch(), localPath);
            if (head != null) {
                physicalPath = head.getPath();
            }
        }
        StringBuilder url = new StringBuilder();
        if (wbSpec != null) {
            url.append(wbSpec.getUrlCommand());
        }
        url.append("/").append(FishEyeURLEncoder.uriEncode(repname)).append("/").append(physicalPath.getAsUrl());
        if (!StringUtil.nullOrEmpty(queryString)) {
            url.append("?").append(queryString);
        }
        return url.toString();
    }
}
