/*
 * Supplies an admin page with committer-to-user mappings, read through the user mapping manager on
 * each call. getUsers gives the distinct mapped usernames, getRepositories(user) the repositories
 * where that user has explicit mappings, and getCommitters(user, rep) the committer names in one
 * repository. getRepositories() with no argument reads the request that setServletRequest stored,
 * so that call must come after the request is set.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.model.CommitterUserMapping;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.web.admin.actions.BaseAdminAction;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class UserMappingAdminAction extends BaseAdminAction implements ServletRequestAware {

    /**
     * Holds the request given to setServletRequest; it stays null until then.
     */
    HttpServletRequest request;

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }


    /**
     * Collects each mapped user once. HashSet gives no defined order.
     */
    public Set<String> getUsers() throws DbException {
        Set<String> users = new HashSet<String>();
        List<CommitterUserMapping> mappings = getUserMappingManager().findAll();
        for (CommitterUserMapping mapping : mappings) {
            users.add(mapping.getUserName());
        }
        return users;
    }

    /**
     * Returns the keys of the user's explicit committer map, so each repository appears at most
     * once.
     */
    public Set<String> getRepositories(String user) throws DbException {
        return getUserMappingManager().getExplicitCommittersForUser(user).keySet();
    }

    public List<RepositoryHandle> getRepositories() {
        // The repository list is built from the current request.
        return RepositoryUtil.repositories(request);
    }

    /**
     * The manager takes the repository first and the user second, the reverse of this method's
     * parameter order.
     */
    public List<String> getCommitters(String user, String rep) throws DbException {
        return getUserMappingManager().getExplicitCommittersForUserInRep(rep, user);
    }

    public String getDisplayName(String user) throws DbException {
        String displayName = user;
        // An empty display name falls back to the username. The active user is looked up three times.
        if (getUserManager().getActiveUser(user) != null
                && !(getUserManager().getActiveUser(user).getDisplayName().equals(""))) {
            displayName = getUserManager().getActiveUser(user).getDisplayName();
        }
        return displayName;
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return super.doDefault();
    }


}
