/*
 * Declares review project management: listing, paged search, creation, update and deletion by
 * String key. Each project has default and allowed reviewer lists, kept separately for user names
 * and group names. getProjectId and getProject(Integer) connect the key to a boxed numeric id.
 * searchProjects filters with ProjectSearchCriteria, which keeps projects whose key or name
 * contains its text, ignoring case.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import java.util.List;

/**
 * Review projects.
 */
public interface ProjectService {
    List<ProjectData> getAllProjects();

    Page<ProjectData> searchProjects(ProjectSearchCriteria projectSearchCriteria, PageRequest pageRequest);

    void create(ProjectData projectData);

    void update(ProjectData projectData);

    void delete(String key);

    /**
     * Unlike the one-argument delete, this overload says explicitly whether the project's reviews
     * are deleted too.
     */
    void delete(String key, boolean deleteReviewsInProject);

    /**
     * The four reviewer lists are paged Strings; each matching add and delete call takes one
     * project key and one name and returns a boolean.
     */
    Page<String> getProjectDefaultReviewerUsers(String projectKey, PageRequest pageRequest);

    boolean addProjectDefaultReviewerUser(String projectKey, String username);

    boolean deleteProjectDefaultReviewerUser(String projectKey, String username);

    Page<String> getProjectDefaultReviewerGroups(String projectKey, PageRequest pageRequest);

    boolean addProjectDefaultReviewerGroup(String projectKey, String groupName);

    boolean deleteProjectDefaultReviewerGroup(String projectKey, String groupName);

    Page<String> getProjectAllowedReviewerUsers(String projectKey, PageRequest pageRequest);

    boolean addProjectAllowedReviewerUser(String projectKey, String username);

    boolean deleteProjectAllowedReviewerUser(String projectKey, String username);

    Page<String> getProjectAllowedReviewerGroups(String projectKey, PageRequest pageRequest);

    boolean addProjectAllowedReviewerGroup(String projectKey, String groupName);

    boolean deleteProjectAllowedReviewerGroup(String projectKey, String groupname);

    boolean exist(String projectKey);

    /**
     * The project the reviews come from is given first, the one they go to second.
     */
    void moveAllReviews(String sourceProjectKey, String destinationProjectKey);

    List<ProjectData> getAllProjects(boolean excludeAllowedReviewers);

    Integer getProjectId(String projectKey);

    ProjectData getProject(String projectKey);

    ProjectData getProject(String projectKey, boolean excludeAllowedReviewers);

    ProjectData getProject(Integer id);

    boolean hasPermission(String projectKey, String actionName);
}
