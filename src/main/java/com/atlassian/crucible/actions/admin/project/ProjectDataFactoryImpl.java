/*
 * Spring component that converts between Project and ProjectData. createFromProject is a plain
 * copy through the ProjectData constructor. updateProject checks the id, checks that the project
 * exists and checks that the key is free. It then writes every form field back onto the stored
 * project, resolving usernames to users and the scheme id to a scheme, and clears the linker cache
 * last.
 */
package com.atlassian.crucible.actions.admin.project;

import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectKeyException;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.fisheye.model.ContentRoot;
import com.evbevex.fisheye.syntax.LinkerFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("projectDataFactory")
public class ProjectDataFactoryImpl implements ProjectDataFactory {
    private final LinkerFactory linkerFactory;
    private final SPIUserUtils spiUserUtils;
    private final PermissionManager permissionManager;

    @Autowired
    public ProjectDataFactoryImpl(LinkerFactory linkerFactory, SPIUserUtils spiUtils, PermissionManager permissionManager) {
        this.linkerFactory = linkerFactory;
        this.spiUserUtils = spiUtils;
        this.permissionManager = permissionManager;
    }

    @Override
    public ProjectData createFromProject(Project p) {
        return new ProjectData(p);
    }


	@Override
	public void updateProject(ProjectManager projectManager, ProjectData projectData) throws ProjectKeyException {
		// An id below 1 means the project was never created, so callers must create it first;
		// UpdateProjectAction does this before calling here.
		if (projectData.getId() < 1) {
            throw new IllegalArgumentException("ID must be a positive integer.");
        }
		Project p = projectManager.getProjectById(projectData.getId());
        if (p == null) {
            throw new IllegalArgumentException("Project " + projectData.getId() + " does not exist.");
        }
        // The uniqueness check only runs when the key has changed. For example, renaming a project
        // to a key that another project holds throws ProjectKeyException before any field of the
        // project is modified.
        if (!p.getProjKey().equals(projectData.getKey())) {
            if (projectManager.getProjectByKey(projectData.getKey()) != null) {
                throw new ProjectKeyException();
            }
            // done before setProjKey below, while the project still carries its old key
            projectManager.changeProjectKey(p, projectData.getKey());
        }
        // From here on, every field is overwritten from the form, including fields the form left
        // empty or null.
        p.setAllowReviewersToJoin(projectData.isAllowReviewersToJoin());
        p.setStoreRevisions(projectData.isStoreRevisions());

        UserData defaultModerator = projectData.getDefaultModerator();
        if (defaultModerator != null) {
            // The moderator is resolved by username, and the returned user is stored as it is.
            p.setDefaultModerator(spiUserUtils.getUserByName(defaultModerator.getUsername()));
        } else {
            p.setDefaultModerator(null);
        }
        p.setDefaultRepositoryName(projectData.getDefaultRepositoryName());

        // Both user sets go through userDataCollectionToCrucibleUserSet, so a null set in the form
        // becomes an empty set on the project.
        p.setDefaultReviewerUsers(userDataCollectionToCrucibleUserSet(projectData.getDefaultReviewerUsers()));
        p.setDefaultReviewerGroups(projectData.getDefaultReviewerGroups());
        p.setAllowedReviewerUsers(userDataCollectionToCrucibleUserSet(projectData.getAllowedReviewerUsers()));
        p.setAllowedReviewerGroups(projectData.getAllowedReviewerGroups());
        p.setProjKey(projectData.getKey());
        p.setName(projectData.getName());
        // The form holds only the scheme id, so the permission manager resolves it to the scheme
        // object.
        p.setPermissionScheme(permissionManager.findPermissionSchemeById(projectData.getPermissionSchemeId()));
        p.setSuggestedReviewerConfig(projectData.getSuggestedReviewerConfig());
        p.setDefaultDuration(projectData.getDefaultDuration());
        // Content roots are copied into a new HashSet, so the project does not share the form's
        // set.
        p.setContentRoots(new HashSet<ContentRoot>(projectData.getContentRoots()));
        p.setDefaultObjectives(projectData.getDefaultObjectives());
        // The project takes a disabled flag, so the form's enabled flag is passed inverted.
        p.setModeratorDisabled(projectData.isModeratorDisabled());

        // Runs last, after the key change and all field updates have been applied to the project.
        linkerFactory.clearCrucibleLinkerCache();
    }

    /**
     * Null input gives an empty set. Each username is resolved through getUserByName, and users
     * that are equal collapse into one entry.
     */
    private Set<User> userDataCollectionToCrucibleUserSet(Collection<UserData> userData) {
        Set<User> users = new HashSet<User>();
        if (userData != null) {
            for (UserData d : userData) {
                users.add(spiUserUtils.getUserByName(d.getUsername()));
            }
        }
        return users;
    }
}
