/*
 * Adds and removes repository paths (content roots) of a project. setId loads the project and its
 * view data the first time an id is bound, and addPath and deletePath then work on that loaded
 * project, so the id must be bound before either runs. addPath validates input in checkPath and
 * warns when the new path lies under a root the project already has in the same repository. It
 * then adds either the whole repository or the single path. Validation problems become field or
 * action errors and the action returns ERROR.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.crucible.actions.admin.project.ProjectData;
import com.atlassian.crucible.actions.admin.project.ProjectDataFactory;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.model.ContentRoot;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.StringUtil;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class ProjectContentRootAdminAction extends BaseAdminAction implements ServletRequestAware {

    @Resource
    private ProjectManager manager;

    @Resource
    private ProjectDataFactory projectDataFactory;

    private int id;
    private String path;
    private String rep;
    private HttpServletRequest request;
    private boolean wholeRep;
    private Project project;
    private ProjectData projectData;

    @RequireSecurityToken(false)
    public String viewProject() {
        return SUCCESS;
    }

    public void setProjectDataFactory(ProjectDataFactory projectDataFactory) {
        this.projectDataFactory = projectDataFactory;
    }

    public ProjectData getProjectData() {
        return projectData;
    }

    public String deletePath() {
        manager.deletePathFromProject(getProject(), rep, path);
        return SUCCESS;
    }

    public String addPath() {
        if (!checkPath()) {
            return ERROR;
        }

        // Warn if we try to add a path which is contained within a path
        // already in the project
        Set<String> reps = manager.getAllRepositoriesInProject(project);
        // The containment check only applies when the project already covers this repository;
        // otherwise no existing root can contain the path.
        if (reps.contains(rep)) {
            List<ContentRoot> paths = project.getAllContentRootsForRep(rep);
            for (ContentRoot cr: paths) {
                Path current = new Path(cr.getPath());
                Path newPath = new Path(path);
                // Each containing root produces its own message, yet the path is still added
                // below; an empty root path is shown as "/".
                if(current.isAncestor(newPath)) {
                    addActionMessage(
                            "Adding " + newPath.getPath()
                            + " is redundant as it is contained within " 
                            + StringUtils.defaultIfEmpty(current.getPath(),"/"));
                }
            }
        }

        // Whole-repository mode ignores path and checks for an existing "/" root; a duplicate is
        // skipped with a message instead of an error.
        if (isWholeRep()) {
            if (!project.contentRootExists(rep, "/")) {
                manager.addRepToProject(project, rep);
            } else {
                addActionMessage("Directory was not added as it is already present in the project");
            }
        } else {
            manager.addPathToProject(project, rep, path);
        }

        return SUCCESS;
    }

    public boolean isWholeRep() {
        return wholeRep;
    }

    public void setWholeRep(boolean wholeRep) {
        this.wholeRep = wholeRep;
    }

    public List<Project> getProjects() {
        return manager.getAllProjects();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRep() {
        // With no repository bound, falls back to the default repository of the project with this
        // id without storing it; it stays null if no such project exists.
        if (rep == null) {
            Project projectById = manager.getProjectById(id);
            if (projectById != null)
                return projectById.getDefaultRepositoryName();
        }
        return rep;
    }

    public void setRep(String rep) {
        this.rep = rep;
    }

    public List<String> getAllRepnames() {
        List<RepositoryHandle> handles = repositoryManager.getHandles();
        List<String> names = new ArrayList<String>(handles.size());

        for (RepositoryHandle handle : handles) {
            // Only running repositories are offered, since checkPath needs an active engine.
            if (handle.isRunning())
                names.add(handle.getName());
        }
        return names;
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public Project getProject() {
        return project;
    }

    public Set<ContentRoot> getContentRoots() {
        return project.getContentRoots();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        // Only the first bound id loads the project and its data; later calls change id but keep
        // what was loaded.
        if (project == null) {
            project = manager.getProjectById(id);
            projectData = projectDataFactory.createFromProject(project);
        }

        this.id = id;
    }

    /**
     * Returns true only in whole-repository mode or for a path the repository's revision cache
     * reports as a directory; every other outcome records an error and returns false.
     */
    private boolean checkPath() {
        boolean result = false;
        if (wholeRep) {
            result = true;
        } else if (StringUtil.nullOrEmpty(path)) {
            addFieldError("path", "Please enter a path or check the 'use whole repository' field.");
        } else {
            try {
                RepositoryHandle handle = repositoryManager.getRepository(rep);
                if (handle == null) {
                    addFieldError("rep", "Repository does not exist.");
                } else {
                    // acquireEngine throws StateException when the repository is not active, and
                    // cache access may throw DbException; both become action errors rather than
                    // field errors.
                    RevisionCache cache = handle.acquireEngine().getRevisionCache();
                    result = cache.isDir(new Path(path));
                    if (!result) {
                        addFieldError("path", path + " is not a valid path in repository " + rep);
                    }
                }
            } catch (RepositoryHandle.StateException e) {
                addActionError("Repository " + rep + " is currently not active");
            } catch (DbException e) {
                addActionError("Problem accessing database");
            }

        }

        return result;
    }
    
}
