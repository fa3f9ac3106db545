package com.atlassian.crucible.actions.admin.project;

import com.atlassian.crucible.actions.BaseAction;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.PermissionManager;

import javax.annotation.Resource;

/**
 * Base of the project admin pages: the project named by its id.
 */
public class BaseProjectAction extends BaseAction {
    @Resource
    protected PermissionManager permissionManager;

    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return the project with this id, null when there is none
     */
    protected Project getProject(Integer id) {
        return id == null ? null : projectManager.getProjectById(id);
    }
}
