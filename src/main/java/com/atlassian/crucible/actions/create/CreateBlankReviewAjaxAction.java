/*
 * Starts a review with no content: execute checks that a user is logged in, settles on a project
 * from the setters or from the projects the user may create in, and creates the review there with
 * the current user as author and creator. When no usable project is found, review stays null, so
 * isShowDialog is true and the caller can offer a project picker, seeded with preSelectedProject
 * from the user's visit history. The result string, errorMsg and worked describe the outcome for
 * the response. Each normal return commits the transaction begun in execute, and finally rolls
 * back if no commit happened.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.AjaxResponse;
import com.atlassian.crucible.actions.BaseAction;
import com.atlassian.fisheye.user.RecentlyVisitedManager;
import com.atlassian.fisheye.user.model.RecentlyVisitedItem;
import com.atlassian.fisheye.user.model.RecentlyVisitedProject;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates an empty review that can then be edited.
 */
public class CreateBlankReviewAjaxAction extends BaseAction implements AjaxResponse {

    @Autowired
    private RecentlyVisitedManager recentlyVisitedManager;

    //
    // Outputs from calling action
    //

    /**
     * the newly created review - maybe empty review. Implies showDialog == false
     */
    private Review review;

    /**
     * input param name of required project to create Review in
     */
    private String projectKey;
    /**
     * project that user has selected - which action overrides. Will be null if showDialog is true
     */
    private Project project;

    /**
     * result if the action did not work.
     */
    private String errorMsg;
    /**
     * Defaults to true; only the two "error" returns in execute set it to false, so the
     * "selectProject" outcome still reports success even when errorMsg is set.
     */
    private boolean worked = true;


     private String result;

    ///CLOVER:OFF

    @Override
    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public boolean isWorked() {
        return worked;
    }

    public String getResult() {
        return result;
    }

    public boolean isShowDialog() {
        // The dialog shows whenever no review was created, including when a project is known but
        // cannot be used to create one.
        return review == null;
    }

    public boolean isRedirect() {
        return !isShowDialog();
    }

    ///CLOVER:ON

    // -- the action

    public void setProjectId(int projectId) {
        // Assigns the lookup result directly, whereas setProjectKey keeps any earlier project when
        // its key matches nothing.
        project = projectManager.getProjectById(projectId);
    }

    public void setProjectKey(String projectKey) {
        // The key is kept even when no project matches, so execute can name it in the "does not
        // exist" message.
        this.projectKey = projectKey;
        Project p = projectManager.getProjectByKey(projectKey);
        if (p != null) {
            project = p;
        }
    }


    @Override
    public Project getProject() {
        return project;
    }

    private Project preSelectedProject;

    public Project getPreSelectedProject() {
        return preSelectedProject;
    }

    public String getPermaId() {
        // Gives an empty string rather than null until a review has been created.
        return (review == null) ? "" : review.getPermaId();
    }

    public Review getReview() {
        return review;
    }

    public String getActionName() {
        return "createReview";
    }

    @Override
    public String execute() throws Exception {
        try {
            beginTx();

            // Commits the transaction just begun before returning, so the finally block has
            // nothing to roll back.
            if (getCurrentUser() == null) {
                commitTx();
                errorMsg = "You must login to create a review.";
                worked = false;
                return (result = "error");
            }

            if (project == null) {
                // obvious case if only one then project is that one and dont show dialog - not selectable
                List<Project> allowedProjects = getProjectsCanCreateIn();
                if (allowedProjects.isEmpty()) {
                    errorMsg = "You do not have permission to create reviews in any project.";
                    worked = false;
                    commitTx();
                    return (result = "error");
                } else if (allowedProjects.size() == 1) {
                    // With exactly one permitted project it is used without asking, so the dialog
                    // is skipped.
                    project = allowedProjects.get(0);

                } else {
                    // preselect the most recently visited project the user may create in
                    List<RecentlyVisitedProject> recentProjects = recentlyVisitedManager.getHistory(RecentlyVisitedItem.Type.PROJECT, getCurrentUser());
                    // The first history entry that is also permitted wins; if none match,
                    // preSelectedProject and project both stay null and execute returns
                    // "selectProject".
                    for (RecentlyVisitedProject p : recentProjects) {
                        if (allowedProjects.contains(p.getEntity())) {
                            preSelectedProject = p.getEntity();
                            break;
                        }
                    }
                }
            }

            // Permission is checked even for a project set through a setter, since those setters
            // do no checks of their own.
            if (project != null && ReviewUtil.principalCanDoProjectAction(getPrincipal(), UserActionManager.ACTION_CREATE, project)) {

                review = reviewManager.createReviewWithDefaults(projectManager, project, "", getCurrentUser());
                review.setAuthor(getCurrentUser());
                // A moderator is set only when the project uses moderation and the defaults did
                // not already assign one.
                if (project.isModeratorEnabled() && !review.isModerated()) {
                    review.setModerator(getCurrentUser());
                }
                review.setCreator(getCurrentUser());
                // A default source supplied by createReviewWithDefaults is kept; getDefaultRepo
                // only fills a gap.
                if (review.getDefaultSource() == null) {
                    Source defaultRepo = getDefaultRepo();
                    if (defaultRepo != null) {
                        review.setDefaultSource(defaultRepo.getName());
                    }
                }

                commitTx();
                Logs.APP_LOG.debug("Created empty review " + review.getPermaId());
            } else {

                // An unknown non-empty key gives "does not exist", an empty key gives "Please
                // provide a project", and a null key leaves errorMsg null.
                if (project == null) {
                    if (!StringUtil.nullOrEmpty(projectKey)) {
                       errorMsg = "Project " + projectKey + " does not exist";
                    } else if (projectKey != null) {
                        errorMsg = "Please provide a project";
                    }
                } else {
                    errorMsg = "You do not have permission to create a review in project " + project.getName();
                }
                commitTx();


                // worked is not cleared here, so the caller shows the project dialog rather than a
                // failure.
                result = "selectProject";
                return result;
            }

            return (result = "done");
        } finally {
            // Covers exceptions thrown before any commit.
            rollbackTxIfNotCommited();
        }
    }
}
