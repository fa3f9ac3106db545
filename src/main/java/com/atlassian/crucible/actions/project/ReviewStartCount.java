package com.atlassian.crucible.actions.project;

import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ReviewManager;

import java.util.Date;

/**
 * The number of reviews of a project created in one period, with the period's label.
 */
public class ReviewStartCount {
    private final String label;
    private final int count;

    public ReviewStartCount(ReviewManager reviewManager, Date from, Date to, String label, Project project) {
        this.label = label;
        this.count = reviewManager.countReviewsCreatedInPeriod(from, to, project);
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }
}
