/*
 * Fills a blank form for a new project. The default permission scheme is preselected, moderation
 * is switched on when that scheme requires a moderator, and storing revisions is on by default.
 * isAllPermissionsModerated lets the form tell whether every selectable scheme demands a
 * moderator.
 */
package com.atlassian.crucible.actions.admin.project;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.PermissionScheme;

/**
 * Prepares the form data for creating a new project, starting from the default permission scheme.
 */
public class NewProjectAction extends AbstractProjectFormAction {
    private ProjectData projectData = new ProjectData();

    @Override
    @RequireSecurityToken(false)
	public String execute() throws Exception {
		final PermissionScheme defaultPermissionScheme = permissionManager.getDefaultPermissionScheme();

		projectData.setPermissionSchemeId(defaultPermissionScheme.getId());

		// This only switches moderation on; when the scheme does not require it, the field keeps
		// its false default.
		if (defaultPermissionScheme.getRequiresModerator()) {
			projectData.setModeratorEnabled(true);
		}

		projectData.setStoreRevisions(true);

		return SUCCESS;
	}

	public ProjectData getProjectData() {
		return projectData;
	}

    /**
     * Returns true when every scheme requires a moderator, and also when there are no schemes at
     * all.
     */
    public boolean isAllPermissionsModerated() {
        for (PermissionScheme scheme : getAllPermissionSchemes()) {
            if (!scheme.getRequiresModerator()) {
                return false;
            }
        }
        return true;
    }
}
