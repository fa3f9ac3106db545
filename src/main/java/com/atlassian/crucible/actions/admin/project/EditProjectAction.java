/*
 * Loads one existing project by id and turns it into form data for the edit screen; a missing or
 * unknown id sends the user back to the project list with an error instead.
 */
package com.atlassian.crucible.actions.admin.project;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Project;

/**
 * Allows editing of all project data
 */
public class EditProjectAction extends AbstractProjectFormAction {
    private Integer id = null;
    private ProjectData project;
    private ProjectDataFactory projectDataFactory;

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public ProjectData getProjectData() {
        return project;
    }

    public void setProjectDataFactory(ProjectDataFactory projectDataFactory) {
        this.projectDataFactory = projectDataFactory;
    }

    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception {
        // id stays null unless setId was called, and without it there is nothing to look up.
        if (id == null) {
            addActionError("Project ID not set");
            return "list";
        }

        Project p = getProject(id);
        if (p == null) {
            addActionError("Project with id " + id + " not found.");
            return "list";
        }

        // projectData is only assigned on this path, so getProjectData returns null after either
        // error result.
        project = projectDataFactory.createFromProject(p);
        return SUCCESS;
    }
}
