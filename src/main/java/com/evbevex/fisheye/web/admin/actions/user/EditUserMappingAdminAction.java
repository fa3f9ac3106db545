/*
 * Adds or replaces a mapping between an application user, a repository and a committer name as it
 * appears in that repository's history. The form is bound to old and new values of each of the
 * three fields. execute treats a blank old user name as a new mapping; otherwise it swaps the old
 * triple for the new one through the user mapping manager. The remaining getters supply the form's
 * choices: users, the repositories visible to the current request, and the authors found in a
 * chosen repository.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.model.CommitterUserMapping;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class EditUserMappingAdminAction extends BaseUserAdminAction implements ServletRequestAware {
    private String newCommitterName;
    private String newUserName;
    private String oldUserName;
    private String oldCommitterName;
    private String oldRepositoryName;
    private String newRepositoryName;
    /**
     * Set by the framework through setServletRequest and used only to list the repositories
     * visible to this request.
     */
    private HttpServletRequest request;

    public String getOldRepositoryName() {
        return oldRepositoryName;
    }

    public void setOldRepositoryName(String oldRepositoryName) {
        this.oldRepositoryName = oldRepositoryName;
    }

    /**
     * Falls back to the old repository name when no new one was submitted. execute uses this getter
     * when replacing a mapping and reads the field directly when adding one.
     */
    public String getNewRepositoryName() {
        if (StringUtil.nullOrEmpty(newRepositoryName)) {
            return oldRepositoryName;
        }
        return newRepositoryName;
    }

    public void setNewRepositoryName(String newRepositoryName) {
        this.newRepositoryName = newRepositoryName;
    }

    public String getNewCommitterName() {
        return newCommitterName;
    }

    public void setNewCommitterName(String newCommitterName) {
        this.newCommitterName = newCommitterName;
    }

    public String getDisplayName() throws DbException {
        // Display name of the mapping's current user, looked up by oldUserName among active users.
        return getUserManager().getActiveUser(oldUserName).getDisplayName();
    }

    public String getNewUserName() {
        return newUserName;
    }

    public void setNewUserName(String newUserName) {
        this.newUserName = newUserName;
    }

    public String getOldUserName() {
        return oldUserName;
    }

    public void setOldUserName(String oldUserName) {
        this.oldUserName = oldUserName;
    }

    public String getOldCommitterName() {
        return oldCommitterName;
    }

    public void setOldCommitterName(String oldCommitterName) {
        this.oldCommitterName = oldCommitterName;
    }

    public List<String> getPossibleUserNames() throws DbException {
        return getUserManager().getAllFishEyeEnabledUsernames();
    }

    /**
     * Returns an empty list when the repository name is unknown or when its engine or revision
     * cache fails, so the form still renders.
     */
    public List<String> getPossibleCommitterNames(String rep) {
        List<String> results = new ArrayList<String>();
        RepositoryHandle handle = repositoryManager.getRepository(rep);
        if (handle != null) {
            // The thread-local disposer is pushed before the engine is acquired and is always
            // popped in finally, even on the early returns below.
            Disposer.pushThreadInstance();
            try {
                // Every author recorded anywhere under the repository root.
                results = handle.acquireEngine().getRevisionCache().findAuthors(Path.ROOT);
            } catch (DbException e) {
                return results;
            } catch (RepositoryHandle.StateException e) {
                return results;
            } finally {
                Disposer.popThreadInstance();
            }
        }
        return results;
    }

    public List<RepositoryHandle> getPossibleRepositoryNames() {
        return RepositoryUtil.repositories(request);
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return super.doDefault();
    }

    @Override
    public String execute() {
        if (StringUtil.nullOrEmpty(oldUserName)) {
            // a new mapping: the form had none to replace
            getUserMappingManager().addMapping(newUserName, newRepositoryName, newCommitterName);
            return "success";
        }
        // Example: old triple (alice, core, asmith) with a blank new repository becomes
        // (newUserName, core, newCommitterName).
        CommitterUserMapping oldMapping = new CommitterUserMapping(oldUserName, oldRepositoryName, oldCommitterName);
        CommitterUserMapping newMapping = new CommitterUserMapping(newUserName, getNewRepositoryName(), newCommitterName);
        getUserMappingManager().updateMapping(oldMapping, newMapping);
        return "success";
    }

    @Override
    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }
}
