package com.evbevex.crucible.view;

import com.evbevex.crucible.model.Project;

/**
 * The settings of a review report: the project reported on and the name of the state whose
 * reviews are counted.
 */
public class ReviewReportDO {
    private Project project;
    private String stateName;

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }
}
