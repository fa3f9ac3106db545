package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.ProjectData;
import com.google.common.base.Predicate;

/**
 * Filter for a project search: the projects whose key or name contains the given text, ignoring
 * case; a null text matches every project.
 */
public class ProjectSearchCriteria {
    private final String text;

    public ProjectSearchCriteria(String text) {
        this.text = text;
    }

    public Predicate<ProjectData> filterPredicate() {
        return new Predicate<ProjectData>() {
            public boolean apply(ProjectData project) {
                return SearchCriteriaUtil.containsIgnoreCase(project.getKey(), text)
                        || SearchCriteriaUtil.containsIgnoreCase(project.getName(), text);
            }
        };
    }
}
