/*
 * Receives the submitted project form and either creates or updates a project inside one
 * transaction callback. Form setters turn raw strings into projectData. Comma-separated user names
 * become UserData for active users only, group names become trimmed strings, and the moderator is
 * looked up by name. execute validates the key, then the name. It then uses projectData's id to
 * choose: below 1 creates a project, otherwise the factory's update runs. Each validation failure
 * adds an action error and returns ERROR.
 */
package com.atlassian.crucible.actions.admin.project;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ProjectKeyException;
import com.evbevex.fisheye.util.StringUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.transaction.TransactionStatus;

/**
 * form receiver for action to create or update projects
 */
public class UpdateProjectAction extends AbstractProjectFormAction {
	private ProjectDataFactory projectDataFactory;
    private ProjectData projectData = new ProjectData();
    /**
     * A key must be one or more letters, digits or hyphens. matches() requires the whole key to
     * fit, so "AB-1" passes and "AB 1" fails.
     */
    private static final Pattern PROJECT_KEY_PATTERN = Pattern.compile("([A-Za-z0-9\\-]+)");

    public ProjectData getProjectData() {
		return projectData;
	}

	@Override
	public String execute() throws Exception {
		// The validation and the create or update run inside txTemplate's transaction callback,
		// and the string returned by the callback becomes the action result.
		return txTemplate.execute(new TxCallback<String>() {
			@Override
			public String doInTransaction(TransactionStatus status) throws Exception {
                int id = projectData.getId();
                Matcher m = PROJECT_KEY_PATTERN.matcher(projectData.getKey());
                if (!m.matches()) {
                    addActionError("Invalid project key, only alphanumeric values are allowed.");
                    return ERROR;
                }

                // The name is only checked once the key has passed, so a form with both a bad key
                // and a blank name reports only the key error.
                if (StringUtil.nullOrEmpty(projectData.getName())) {
                    addActionError("Project name can't be blank.");
                    return ERROR;
                }

				// An id of 0, as on a bean that was never loaded, marks a new project. A key
				// already in use is rejected before anything is created.
				if (id < 1) {
					Project p = projectManager.getProjectByKey(projectData.getKey());
                    if (p != null) {
                        addActionError("Could not create a new project with an existing project key.");
                        return ERROR;
                    }
                    p = createNewProject(projectData);
					projectData.setId(p.getId());
				} else {
                    try {
                        projectDataFactory.updateProject(projectManager, projectData);
                    } catch (ProjectKeyException e) {
                        addActionError("Could not update project, the key is being used by another project.");
                        return ERROR;
                    }
                }

				return SUCCESS;
			}
		});
    }

    /**
     * Works in two steps. createProject stores name and key and yields the id. That id is written
     * into the form data so the factory's id check passes, and then updateProject applies all the
     * remaining fields.
     */
    private Project createNewProject(ProjectData projectData) throws IOException {
        Project p;
        p = projectManager.createProject(projectData.getName(), projectData.getKey());
        projectData.setId(p.getId());
        projectDataFactory.updateProject(projectManager, projectData);
        return p;
    }

    public void setDefaultReviewerUsers(String defaultReviewers) {
		projectData.setDefaultReviewerUsers(convertStringToUserDataSet(defaultReviewers));
	}

	public void setAllowedReviewerUsers(String allowedReviewers) {
		projectData.setAllowedReviewerUsers(convertStringToUserDataSet(allowedReviewers));
	}

	public void setDefaultReviewerGroups(String defaultReviewers) {
		projectData.setDefaultReviewerGroups(convertStringToStringSet(defaultReviewers));
	}

	public void setAllowedReviewerGroups(String allowedReviewers) {
		projectData.setAllowedReviewerGroups(convertStringToStringSet(allowedReviewers));
	}

    /**
     * Splits on commas and trims each piece, so "dev, qa ,ops" gives dev, qa and ops. Empty pieces
     * stay: "a,,b" adds an empty string, and an empty input gives a set holding one empty string.
     * Null input gives an empty set.
     */
    private Set<String> convertStringToStringSet(String names) {
        Set<String> s = new HashSet<String>();
		if (names != null) {
            String[] reviewerNames = names.split(",");
            for (String n : reviewerNames) {
                s.add(n.trim());
            }
		}
		return s;
	}

	/**
	 * Unlike the group converter, this strips only one leading space. "bob, ann" looks up "bob"
	 * and "ann", but "bob,  ann" looks up " ann". Names without an active user are dropped.
	 */
	private Set<UserData> convertStringToUserDataSet(String names) {
		Set<UserData> s = new HashSet<UserData>();
		if (names != null) {
			String[] reviewerNames = names.split(",");
            for (String n : reviewerNames) {
                if (n.startsWith(" ")) {
                    n = n.substring(1);
                }
                User user = userManager.getActiveUser(n);
                if (user != null) {
                    s.add(new UserData(user.getId(), user.getUsername(), user.getDisplayName()));
                }
            }
		}
		return s;
	}

	/**
	 * A null, empty or unknown name leaves the default moderator as it was, which on a fresh bean
	 * is null.
	 */
	public void setDefaultModerator(String defaultModerator) {
        if (!StringUtil.nullOrEmpty(defaultModerator)) {
            User user = userManager.getActiveUser(defaultModerator);
            if (user != null) {
                projectData.setDefaultModerator(new UserData(user.getId(), user.getUsername(), user.getDisplayName()));
            }
		}
	}

    /**
     * Passes the value straight to projectData, which the factory later writes to the project in
     * inverted form.
     */
    public void setModeratorEnabled(boolean moderatorEnabled) {
        projectData.setModeratorEnabled(moderatorEnabled);
    }

    public void setProjectDataFactory(ProjectDataFactory projectDataFactory) {
        this.projectDataFactory = projectDataFactory;
    }
}
