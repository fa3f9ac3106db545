/*
 * Builds the rows of the project list screen. Every project from the project manager becomes form
 * data, wrapped with its permission scheme and a moderator-conflict flag. The row list is built on
 * first access and then reused for the rest of the action's lifetime. execute only delegates to
 * the base action.
 */
package com.atlassian.crucible.actions.admin.project;

import com.atlassian.crucible.actions.BaseAction;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Project;
import com.evbevex.fisheye.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * provides list of Projects
 */
public class ListProjectsAction extends BaseAction {
    private ProjectDataFactory projectDataFactory;
    private List<ListProjectDO> projects;

    /**
     * One display row; the conflict flag is computed once in the constructor and does not change
     * afterwards.
     */
    public static class ListProjectDO {
        private final PermissionScheme permissionScheme;
        private final ProjectData data;
        private boolean hasModeratorConflicts;

        public ListProjectDO(Project p, ProjectData data) {
            this.data = data;
            permissionScheme = p.getPermissionScheme();

            // The conflict check only runs when AppConfig.isCrucible() is true; otherwise the flag
            // is false and the project is not inspected.
            hasModeratorConflicts = AppConfig.isCrucible() && calculateModeratorPermissionConflicts(p);
        }

        public PermissionScheme getPermissionScheme() {
            return permissionScheme;
        }

        public ProjectData getData() {
            return data;
        }

        public boolean isHasModeratorConflicts() {
            return hasModeratorConflicts;
        }

        /**
         * A conflict means the project has moderation turned off while its permission scheme
         * requires a moderator. This reads the permissionScheme field, so the constructor must
         * assign it before calling here.
         */
        private boolean calculateModeratorPermissionConflicts(Project project) {
            return project.isModeratorDisabled() && permissionScheme.getRequiresModerator();
        }
    }

    /**
     * projectDataFactory must be set before the first call, because each project is converted
     * through it.
     */
    public List<ListProjectDO> getProjects() {
        if (projects == null) {
            projects = new ArrayList<ListProjectDO>();
            for (Project p : projectManager.getAllProjects()) {
                ProjectData projectData = projectDataFactory.createFromProject(p);
                ListProjectDO projDO = new ListProjectDO(p, projectData);
                projects.add(projDO);
            }
        }
        return projects;
    }

    public void setProjectDataFactory(ProjectDataFactory projectDataFactory) {
        this.projectDataFactory = projectDataFactory;
    }

    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception {
        return super.execute();
    }
}
