package com.evbevex.fisheye.web;

import com.atlassian.fecru.exception.RepositoryNotFoundException;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionSupport;

/**
 * Base of the actions that work on one repository: looks the repository up for the current user.
 */
public abstract class RepositoryAction extends ActionSupport {

    /**
     * The current user may not see the repository.
     */
    public static class RepositoryPermissionException extends Exception {
        public RepositoryPermissionException(String message) {
            super(message);
        }
    }

    /**
     * @return the named repository
     * @throws RepositoryNotFoundException   if there is no such repository
     * @throws RepositoryPermissionException if the current user may not see it
     */
    protected RepositoryHandle getRepositoryHandle(String repositoryName)
            throws RepositoryPermissionException, RepositoryNotFoundException {
        RepositoryHandle handle = AppConfig.getsConfig().getRepositoryManager().getRepository(repositoryName);
        if (handle == null) {
            throw new RepositoryNotFoundException(repositoryName);
        }
        UserManager um = AppConfig.getsConfig().getUserManager();
        UserLogin user = um.getCurrentUser(ServletActionContext.getRequest());
        if (!um.hasPermissionToAccess(user, handle)) {
            throw new RepositoryPermissionException("No permission to access repository " + repositoryName);
        }
        return handle;
    }
}
