package com.evbevex.crucible.tags;

import com.atlassian.fisheye.activity.RepositoryConstraints;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.model.ContentRoot;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.filters.TotalityFilter;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Static helpers that fetch projects from the Spring context and check them against the current
 * user's permissions.
 */
public class ProjectUtil
{
    /**
     * Current user's visible projects
     *
     * @return list of projects
     */
    public static List<Project> getVisibleProjects()
    {
        ProjectManager projectManager = (ProjectManager) SpringContext.getComponent("projectManager");
        return getVisibleProjects(projectManager);
    }

    /**
     * Current user's visible projects
     *
     * @return list of projects
     */
    public static List<Project> getVisibleProjects(ProjectManager projectManager)
    {
        Principal p = TotalityFilter.getCurrentPrincipal();
        List<Project> results = new ArrayList<Project>();
        // The result keeps the manager's order. It holds only projects the current principal may
        // view, and is empty when there are none.
        List<Project> all = projectManager.getAllProjects();
        for (Project project : all)
        {
            if (ReviewUtil.principalCanDoProjectAction(p, UserActionManager.ACTION_VIEW, project))
                results.add(project);
        }
        return results;
    }

    public static Project getProjectById(Integer id)
    {
        ProjectManager manager = SpringContext.getComponent(ProjectManager.class,"projectManager");
        return manager.getProjectById(id);
    }
    
    /**
     * Create a repository constraints for a project
     *
     * @param project The project of interest
     *
     * @return A RepositoryConstraints object defining the scope of the project
     */
    public static RepositoryConstraints generateRepositoryConstraint(Project project)
    {

        // Each content root becomes one constraint: a whole repository, or a repository plus one
        // path.
        Set<ContentRoot> paths = project.getContentRoots();
        RepositoryConstraints repositoryConstraints = new RepositoryConstraints();

        // Add the Repository specified by this project (if it is Fisheye based)
        String defaultRepositoryName = project.getDefaultRepositoryNameIfFisheyeRepository();
        // The default repository is added as a whole only when no content root names it. Otherwise
        // the content roots alone set the scope for that repository, even when they limit it to a
        // path.
        if (!StringUtil.nullOrEmpty(defaultRepositoryName))
        {
            //Add this to the list of local constraints, if an equivalent one does not exist
            Set<String> repos = Sets.newHashSet();
            for (ContentRoot contentRoot : paths)
            {
                //Get the names of all repos associated with this project
                repos.add(contentRoot.getRepName());
            }
            //Add this to the list of local paths of the repo identified by the project is not specified explicitly by a content root
            if (!repos.contains(defaultRepositoryName))
                repositoryConstraints.includeRepository(defaultRepositoryName);
        }


        // Add the ContentRoots for this project
        for (ContentRoot cr : paths)
        {
            if (cr.isWholeRepository())
            {
                repositoryConstraints.includeRepository(cr.getRepName());
            }
            else
            {
                repositoryConstraints.addPath(cr.getRepName(), cr.getPath());
            }
        }

        return repositoryConstraints;
    }

    /**
     * The key must name an existing project, because the project is passed straight on and
     * dereferenced.
     */
    public static RepositoryConstraints generateRepositoryConstraint(String projectKey)
    {
        ProjectManager manager = SpringContext.getComponent(ProjectManager.class,"projectManager");
        return generateRepositoryConstraint(manager.getProjectByKey(projectKey));
    }

}
