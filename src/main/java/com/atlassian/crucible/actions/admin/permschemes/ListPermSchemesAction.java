/*
 * Lists all permission schemes for the admin page, pairing each with the projects that use it and
 * whether it may be deleted. One pass over all projects groups them by their scheme's name. Each
 * scheme then looks up its group, and a scheme that no project uses gets an empty list. Everything
 * is rebuilt on each call.
 */
package com.atlassian.crucible.actions.admin.permschemes;

import com.atlassian.crucible.actions.BaseAction;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.PermissionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

/**
 * Shows a list of existing Permission Schemes
 */
public class ListPermSchemesAction extends BaseAction {
    @Resource
    private PermissionManager permissionManager;

    /**
     * A row of the listing, holding the project list it is given.
     */
    public static class PermSchemeData {
        private final boolean defaultScheme;
        private final String name;
        private final Integer id;
        private final List<Project> projects;

        public PermSchemeData(final Integer id, final String name, final List<Project> projects, final boolean defaultScheme) {
            this.id = id;
            this.defaultScheme = defaultScheme;
            this.name = name;
            this.projects = projects;
        }

        public boolean isDefaultScheme() {
            return defaultScheme;
        }

        public String getName() {
            return name;
        }

        public Integer getId() {
            return id;
        }

        /**
         * Deletion is offered only for a non-default scheme with no projects, the same conditions
         * DeletePermSchemeAction checks before deleting.
         */
        public boolean isAllowDeletion() {
            return !defaultScheme && projects.isEmpty();
        }

        public List<Project> getProjects() {
            return projects;
        }
    }

    public List<PermSchemeData> getPermissionSchemes() {
		List<PermSchemeData> names = new LinkedList<PermSchemeData>();
        PermissionScheme defaultPermissionScheme = permissionManager.getDefaultPermissionScheme();

        // Schemes are matched to projects by name, not id. RenamePermSchemeAction refuses a name
        // that another scheme already holds.
        Map<String, List<Project>> projectsForPermSchemes = new HashMap<String, List<Project>>();
        for (Project project : projectManager.getAllProjects()) {
            PermissionScheme ps = project.getPermissionScheme();
            List<Project> projects = projectsForPermSchemes.get(ps.getName());
            if (projects == null) {
                projects = new ArrayList<Project>();
                projectsForPermSchemes.put(ps.getName(), projects);
            }
            projects.add(project);
        }

        for (PermissionScheme ps : permissionManager.getPermissionSchemes()) {
            List<Project> projects = projectsForPermSchemes.get(ps.getName());
            if (projects == null) {
                projects = new ArrayList<Project>();
            }
            // Rows follow the order that permissionManager.getPermissionSchemes returns. The
            // default flag relies on PermissionScheme.equals.
            names.add(new PermSchemeData(ps.getId(), ps.getName(), projects, ps.equals(defaultPermissionScheme)));
        }
        return names;
    }

    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception {
        return super.execute();
    }
}
