/*
 * Mutable form bean that carries a project's editable settings between the admin actions and the
 * model. The copy constructor snapshots a Project, turning its users into UserData and copying its
 * group sets. Setters take raw form values, with name and key trimmed. Derived getters give
 * usernames and comma-separated strings for the views.
 */
package com.atlassian.crucible.actions.admin.project;

import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.SuggestedReviewerConfig;
import com.evbevex.fisheye.model.ContentRoot;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ProjectData {

	private int id;
	private String name;
	private String key;

    /**
     * The user sets start as empty immutable sets so a blank form can be iterated; replace them
     * through the setter rather than adding to them.
     */
    private Set<UserData> defaultReviewerUsers = Collections.emptySet();
    private Set<UserData> allowedReviewerUsers = Collections.emptySet();
	/**
	 * Unlike the user sets, the group sets are null on a new instance until they are set or copied
	 * from a project.
	 */
	private Set<String> defaultReviewerGroups;
	private Set<String> allowedReviewerGroups;

	private UserData defaultModerator;
	private String defaultRepositoryName;
	/**
	 * Boxed so that a form with no scheme chosen can hold null.
	 */
	private Integer permissionSchemeId;

	private boolean allowReviewersToJoin;
	private boolean storeRevisions;

    private SuggestedReviewerConfig suggestedReviewerConfig = new SuggestedReviewerConfig();

    private Integer defaultDuration;

    /**
     * Starts as an empty, mutable set on a blank form.
     */
    private Set<ContentRoot> contentRoots = new HashSet<ContentRoot>();

    private String defaultObjectives;

    private boolean moderatorEnabled;

    /**
     * Blank form used for new projects and as the target that submitted fields are bound into.
     */
    public ProjectData() {
    }

    public ProjectData(Project p) {
		super();
        // A project with no persisted id maps to 0, which UpdateProjectAction treats as not yet
        // created because the id is below 1.
        this.id = p.getId() == null ? 0 : p.getId();
        // These go through the setters so that name and key are trimmed here too.
        setName(p.getName());
        setKey(p.getProjKey());
        // Users are converted through ProjectDataUtils. Groups are copied into new HashSets, so
        // editing this bean's group sets does not touch the project's.
        defaultReviewerUsers = ProjectDataUtils.crucibleUsersToUserDataSet(p.getDefaultReviewerUsers());
        defaultReviewerGroups = new HashSet<String>(p.getDefaultReviewerGroups());
        allowedReviewerUsers = ProjectDataUtils.crucibleUsersToUserDataSet(p.getAllowedReviewerUsers());
        allowedReviewerGroups = new HashSet<String>(p.getAllowedReviewerGroups());
        defaultModerator = ProjectDataUtils.crucibleUserToUserData(p.getDefaultModerator());
        defaultRepositoryName = p.getDefaultRepositoryName();
        // A project without a permission scheme leaves permissionSchemeId null instead of failing.
        permissionSchemeId = p.getPermissionScheme() == null ? null : p.getPermissionScheme().getId();
        allowReviewersToJoin = p.isAllowReviewersToJoin();
        storeRevisions = p.isStoreRevisions();
        suggestedReviewerConfig = p.getSuggestedReviewerConfig();
        defaultDuration = p.getDefaultDuration();
        contentRoots = p.getContentRoots();
        defaultObjectives = p.getDefaultObjectives();
        moderatorEnabled = p.isModeratorEnabled();
    }

    public String getDefaultObjectives() {
        return defaultObjectives;
    }

    public void setDefaultObjectives(String defaultObjectives) {
        this.defaultObjectives = defaultObjectives;
    }

    public void setName(String name) {
        // StringUtils.trim keeps null as null and turns " Foo " into "Foo".
        this.name = StringUtils.trim(name);
    }

    public void setKey(String key) {
        this.key = StringUtils.trim(key);
    }

    public SuggestedReviewerConfig getSuggestedReviewerConfig() {
        return suggestedReviewerConfig;
    }

    public void setSuggestedReviewerConfig(SuggestedReviewerConfig suggestedReviewerConfig) {
        this.suggestedReviewerConfig = suggestedReviewerConfig;
    }

    public void setDefaultModerator(UserData defaultModerator) {
        this.defaultModerator = defaultModerator;
    }

    public void setDefaultRepositoryName(String defaultRepositoryName) {
        this.defaultRepositoryName = defaultRepositoryName;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public UserData getDefaultModerator() {
        return defaultModerator;
    }

    public String getDefaultRepositoryName() {
        return defaultRepositoryName;
    }

    public Integer getDefaultDuration() {
        return defaultDuration;
    }

    public void setDefaultDuration(Integer defaultDuration) {
        this.defaultDuration = defaultDuration;
    }

    public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public Integer getPermissionSchemeId() {
		return permissionSchemeId;
	}

	public void setPermissionSchemeId(Integer permissionSchemeId) {
		this.permissionSchemeId = permissionSchemeId;
	}

	public boolean isAllowReviewersToJoin() {
		return allowReviewersToJoin;
	}

	public void setAllowReviewersToJoin(boolean allowReviewersToJoin) {
		this.allowReviewersToJoin = allowReviewersToJoin;
	}

	public Set<UserData> getDefaultReviewerUsers() {
		return defaultReviewerUsers;
	}

	public void setDefaultReviewerUsers(Set<UserData> defaultReviewerUsers) {
		this.defaultReviewerUsers = defaultReviewerUsers;
	}

    /**
     * Builds a new set on each call, so changing the result does not affect the bean. The username
     * of each user is collected, and equal usernames collapse into one entry.
     */
    public Set<String> getDefaultReviewerUsernames() {
        Set<String> usernames = new HashSet<String>();
        for (UserData user : getDefaultReviewerUsers()) {
            usernames.add(user.getUsername());
        }
        return usernames;
    }

	public Set<UserData> getAllowedReviewerUsers() {
		return allowedReviewerUsers;
	}

	public void setAllowedReviewerUsers(Set<UserData> allowedReviewerUsers) {
		this.allowedReviewerUsers = allowedReviewerUsers;
	}

    /**
     * Works the same way as getDefaultReviewerUsernames, but over the allowed reviewer users.
     */
    public Set<String> getAllowedReviewerUsernames() {
        Set<String> usernames = new HashSet<String>();
        for (UserData user : getAllowedReviewerUsers()) {
            usernames.add(user.getUsername());
        }
        return usernames;
    }

	public Set<String> getDefaultReviewerGroups() {
		return defaultReviewerGroups;
	}

	public void setDefaultReviewerGroups(Set<String> defaultReviewerGroups) {
		this.defaultReviewerGroups = defaultReviewerGroups;
	}

	public Set<String> getAllowedReviewerGroups() {
		return allowedReviewerGroups;
	}

	public void setAllowedReviewerGroups(Set<String> allowedReviewerGroups) {
		this.allowedReviewerGroups = allowedReviewerGroups;
	}

	public boolean isStoreRevisions() {
		return storeRevisions;
	}

	public void setStoreRevisions(boolean storeRevisions) {
		this.storeRevisions = storeRevisions;
	}

    /**
     * Inverse view used when the form is written back to a Project, which takes a disabled flag.
     */
    public boolean isModeratorDisabled() {
        return !isModeratorEnabled();
    }

    public boolean isModeratorEnabled() {
        return moderatorEnabled;
    }

    public void setModeratorEnabled(boolean moderatorEnabled) {
        this.moderatorEnabled = moderatorEnabled;
    }

    /**
     * Each user is rendered through the toString of UserData.
     */
    public String getDefaultReviewerUsersAsString() {
		return collectionToCommaSepString(getDefaultReviewerUsers());
	}

	public String getDefaultReviewerGroupsAsString() {
		return collectionToCommaSepString(getDefaultReviewerGroups());
	}

	/**
	 * Joins each item's toString with ", " and leaves no trailing separator: two items a and b
	 * give "a, b", and an empty collection gives "". The order is whatever the collection's
	 * iterator yields.
	 */
	private String collectionToCommaSepString(Collection<?> it) {
		StringBuilder sb = new StringBuilder();
		String sep = "";
		for (Object u : it) {
			sb.append(sep);
			sb.append(u.toString());
			sep = ", ";
		}
		return sb.toString();
	}

    public Set<ContentRoot> getContentRoots() {
        return contentRoots;
    }

    public void setContentRoots(Set<ContentRoot> contentRoots) {
        this.contentRoots = contentRoots;
    }
}
