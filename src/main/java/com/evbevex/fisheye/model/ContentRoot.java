package com.evbevex.fisheye.model;

import com.evbevex.crucible.model.Project;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * A part of a repository that belongs to a project: a path in it, "/" for the whole repository.
 */
public class ContentRoot {

    private static final String WHOLE_REPOSITORY = "/";

    private Integer id;
    private String repName;
    private String path;
    private Project project;

    /** for Hibernate */
    public ContentRoot() {
    }

    public ContentRoot(String repName, String path) {
        this.repName = repName;
        this.path = path;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getRepName() {
        return repName;
    }

    public void setRepName(String repName) {
        this.repName = repName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * @return the repository of this content root, or null if there is no such repository now
     */
    public RepositoryHandle getRepHandle() {
        return AppConfig.getsConfig().getRepositoryManager().getRepository(repName);
    }

    public boolean isWholeRepository() {
        return path == null || path.length() == 0 || WHOLE_REPOSITORY.equals(path);
    }
}
