package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.BaseAction;
import com.evbevex.crucible.model.Project;

/**
 * Base of the actions that create a review in a project. When the action had to guess the project,
 * it is kept as the preselected one of the project dialog.
 */
public class CreateReviewBaseAction extends BaseAction {
    protected Project preSelectedProject;

    public Project getPreSelectedProject() {
        return preSelectedProject;
    }

    /**
     * @return true when the project was guessed while the user may create reviews in others too,
     *         so the user is to confirm it before the review is created
     */
    protected boolean checkIsConfirmCreateNeeded() {
        return preSelectedProject != null && getProjectsCanCreateIn().size() > 1;
    }
}
