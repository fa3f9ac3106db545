package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.crucible.spi.services.ProjectService;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.tags.ProjectUtil;
import com.evbevex.crucible.tags.ReviewUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gets all Project data from Fecru
 */
@Component("projectService")
@AvailableToPlugins
public class DefaultProjectService implements ProjectService {
    private final ProjectManager projectManager;

    private final TxTemplate txTemplate;

    private final SPIUtils spiUtils;

    @Autowired
    public DefaultProjectService(TxTemplate txTemplate, ProjectManager projectManager, SPIUtils spiUtils) {
        this.txTemplate = txTemplate;
        this.projectManager = projectManager;
        this.spiUtils = spiUtils;
    }

    /**
     * Returns all projects visible to the current user, without their allowed reviewers.
     *
     * @return the visible projects
     */
    public List<ProjectData> getAllProjects() {
        // Excludes allowed reviewers by default, matching the one-argument getProject overload.
        return getAllProjects(true);
    }

    public List<ProjectData> getAllProjects(boolean excludeAllowedReviewers) {
        final List<ProjectData> projectData = new ArrayList<ProjectData>();
        for (final Project p : ProjectUtil.getVisibleProjects(projectManager)) {
            // The flag passed on means "include", so it is the negation: true here leaves allowed
            // reviewers out.
            projectData.add(spiUtils.createProjectData(p, !excludeAllowedReviewers));
        }
        return projectData;
    }

    public ProjectData getProject(String projectKey) {
        return getProject(projectKey, true);
    }

    public ProjectData getProject(String projectKey, boolean excludeAllowedReviewers) {
        final Project p = projectManager.getProjectByKey(projectKey);
        // An unknown key and a project the current principal may not view both return null, so
        // callers cannot tell them apart.
        if (p != null && ReviewUtil.principalCanDoProjectAction(txTemplate.getEffectivePrincipal(), UserActionManager.ACTION_VIEW, p)) {
            return spiUtils.createProjectData(p, !excludeAllowedReviewers);
        } else {
            return null;
        }
    }

    public ProjectData getProject(Integer id) {
        final Project p = projectManager.getProjectById(id);
        if (p != null && ReviewUtil.principalCanDoProjectAction(txTemplate.getEffectivePrincipal(), UserActionManager.ACTION_VIEW, p)) {
            // Same null rule as the key lookup, but this overload takes no allowed-reviewer flag.
            return spiUtils.createProjectData(p);
        } else {
            return null;
        }
    }

    /**
     * Determines whether the current user has a given project permission in the given project
     *
     * @param projectKey The project for which we are checking permission
     * @param actionName The special permission that the user should have
     * @return true if the user has permission to do 'action' on the specified project
     */
    public boolean hasPermission(String projectKey, String actionName) {
        Project project = projectManager.getProjectByKey(projectKey);
        // An unknown key yields false rather than an exception.
        return project != null && ReviewUtil.principalCanDoProjectAction(txTemplate.getEffectivePrincipal(), actionName, project);
    }
}
