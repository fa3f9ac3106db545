/*
 * Declares the project operations that the rest of the model relies on. These cover lookup by id,
 * key or predicate, creation and deletion, and key changes alongside a list of current and
 * historical keys. They also cover moving, deleting and counting reviews, repository and path
 * mappings, and per-project default and allowed reviewer lists for both users and groups.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewPermaId;
import com.evbevex.fisheye.model.ContentRoot;
import com.google.common.base.Predicate;

import java.util.List;
import java.util.Set;

public interface ProjectManager
{
    List<Project> getAllProjects();

    List<Project> getProjects(Predicate<Project> predicate);

    Project getProjectById(int projId);

    boolean deleteProject(Project proj);

    Project createProject(String name, String key);

    Project getProjectByKey(String key);

    Project getDefaultProject();

    ReviewPermaId getNextPermaId(final Project p, final Review r);

    void changeProjectKey(final Project proj, final String perhapsNewKey);

    List<String> getAllCurrentAndHistoricalProjectKeys();
    List<String> getAllCurrentProjectKeys();

    void moveAllReviews(final Project fromProj, final Project toProj);

    /**
     * The acting user and a ReviewManager are passed in by the caller, so an implementation does
     * not need its own references to them.
     */
    void deleteAllReviews(final Project fromProj, final User user, ReviewManager revMgr);

    int countReviewsInProject(Project p);

    ContentRoot addRepToProject(Project proj, String repName);

    Set<String> getAllRepositoriesInProject(Project proj);

    ContentRoot addPathToProject(Project proj, String repName, String pathName);

    void deletePathFromProject(Project proj, String repName, String pathName);

    /**
     * Existence can be checked by numeric id here or by key through the String overload further
     * down.
     */
    boolean projectExists(int projectId);

    /**
     * Removes the project mappings of the given repository.
     * @param repName name of the repository
     */
    void removeRepositoryMappings(String repName);

    /**
     * Each reviewer list is read one page at a time and edited one user or group at a time,
     * addressed by project key; every add and delete returns a boolean.
     */
    Page<User> getProjectDefaultReviewerUsers(String projectKey, PageRequest pageRequest);
    boolean addProjectDefaultReviewerUser(String projectKey, User user);
    boolean deleteProjectDefaultReviewerUser(String projectKey, User user);
    Page<String> getProjectDefaultReviewerGroups(String projectKey, PageRequest pageRequest);
    boolean addProjectDefaultReviewerGroup(String projectKey, String groupName);
    boolean deleteProjectDefaultReviewerGroup(String projectKey, String groupName);
    Page<User> getProjectAllowedReviewerUsers(String projectKey, PageRequest pageRequest);
    boolean addProjectAllowedReviewerUser(String projectKey, User user);
    boolean deleteProjectAllowedReviewerUser(String projectKey, User user);
    Page<String> getProjectAllowedReviewerGroups(String projectKey, PageRequest pageRequest);
    boolean addProjectAllowedReviewerGroup(String projectKey, String groupName);
    boolean deleteProjectAllowedReviewerGroup(String projectKey, String groupName);
    boolean isDefaultProject(String key);
    void moveReviewToProject(Review review, Project toProject);
    boolean projectExists(String key);
    boolean isAllowedReviewer(Project project, User user);
}
