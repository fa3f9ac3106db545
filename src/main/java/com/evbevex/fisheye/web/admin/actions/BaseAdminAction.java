/*
 * Shared base for admin web actions. It gives templates the license, repository handles, group
 * data and field errors. It gives subclasses the injected user, committer-mapping and repository
 * services plus the current servlet request. Group data is loaded from the user manager on first
 * use and cached for the life of the action instance, and getGroupInfos and getGroupNames both
 * read that cache. getCfg picks the configuration to work on through AdminActionUtils, using the
 * effective user provider and the root config. execute is overridden only so that it runs without
 * a security token.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.AdminUserConfig;
import com.evbevex.fisheye.user.GroupInfo;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.admin.util.AdminActionUtils;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.xwork.ActionSupport;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

public class BaseAdminAction extends ActionSupport implements ServletRequestAware {

    @Resource
    private CommitterUserMappingManager committerUserMappingManager;
    @Resource
    private UserManager userManager;
    @Resource
    protected RepositoryManager repositoryManager;
    @Resource
    protected RootConfig rootConfig;
    @Resource
    private EffectiveUserProvider effectiveUserProvider;
    /**
     * Group map cache; it stays null until getGroupInfoMap is first called, and its keys are what
     * getGroupNames returns.
     */
    private Map<String, GroupInfo> groupInfos;
    /**
     * Filled in by the framework through setServletRequest; it stays null if that was never
     * called.
     */
    private HttpServletRequest request;

    public void setServletRequest(HttpServletRequest httpServletRequest) {
        this.request = httpServletRequest;
    }

    public LicenseInfo getLicense() {
        return AppConfig.getsConfig().getLicense();
    }

    public Map<String, RepositoryHandle> getRepHandleMap() {
        return repositoryManager.getHandleMap();
    }

    public Collection<GroupInfo> getGroupInfos() {
        return getGroupInfoMap().values();
    }

    public Map<String, GroupInfo> getGroupInfoMap() {
        // The first call loads the map. If the load fails with DbException, the failure is logged
        // and an empty map is cached, so later calls on this instance do not retry and the page
        // shows no groups.
        if (groupInfos == null) {
            try {
                groupInfos = userManager.getGroupInfos();
            } catch (DbException e) {
                Logs.APP_LOG.warn("Problem getting groups", e);
                groupInfos = Collections.emptyMap();
            }
        }
        return groupInfos;
    }

    // get the names of all groups
    public Collection<String> getGroupNames() {
        return getGroupInfoMap().keySet();
    }

    protected UserManager getUserManager() {
        return userManager;
    }

    protected static AdminUserConfig getAdminUserManager() {
        return AppConfig.getsConfig().getAdminUserManager();
    }

    // so in my template I can say $action.fieldErrors.foo even
    // though we know that's resolved as action.getFieldErrors('foo')
    public List getFieldErrors(String fieldKey) {
        // Returns null both when there is no error map and when the entry for the key is not a
        // List, so templates must handle null.
        if (getFieldErrors() != null) {
            Object errors = getFieldErrors().get(fieldKey);
            if (errors instanceof List) {
                return (List) errors;
            }
        }
        return null;
    }

    protected CommitterUserMappingManager getUserMappingManager() {
        return committerUserMappingManager;
    }

    protected HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Final, so every subclass resolves the edited configuration the same way.
     */
    public final ConfigDocument.Config getCfg() {
        return AdminActionUtils.getCfg(this, effectiveUserProvider, rootConfig);
    }

    @RequireSecurityToken(false)
    public String execute() throws Exception {
        return super.execute();
    }
}
