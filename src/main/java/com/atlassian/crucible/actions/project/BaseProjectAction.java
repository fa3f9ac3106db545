/*
 * Base for project-scoped actions: the project is looked up from a project key set on the action,
 * falling back to the default project's key when none was given, and a comment manager is injected
 * for subclasses.
 */
package com.atlassian.crucible.actions.project;

import com.atlassian.crucible.actions.BaseAction;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.CommentManager;

import javax.annotation.Resource;

public abstract class BaseProjectAction extends BaseAction {
    @Resource
    protected CommentManager commentManager;

    private String projectKey;

    @Override
    public Project getProject() {
        // getProjectKey fills in the default project's key when none was set, so this branch
        // returns null only when that key is null.
        if (getProjectKey() != null) {
            return projectManager.getProjectByKey(getProjectKey());
        } else {
            return null;
        }
    }

    public String getProjectKey() {
        // Resolved lazily and cached, so the default project is looked up at most once per action
        // instance.
        if (projectKey == null) {
            Project defaultProject = projectManager.getDefaultProject();
            projectKey = defaultProject.getProjKey();
        }
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }
}
