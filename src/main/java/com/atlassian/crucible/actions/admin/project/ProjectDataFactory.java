package com.atlassian.crucible.actions.admin.project;

import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ProjectKeyException;
import com.evbevex.crucible.model.managers.ProjectManager;

/**
 * Turns a project into the data of the project form, and writes the form's data back.
 */
public interface ProjectDataFactory {
    ProjectData createFromProject(Project p);

    void updateProject(ProjectManager projectManager, ProjectData projectData) throws ProjectKeyException;
}
