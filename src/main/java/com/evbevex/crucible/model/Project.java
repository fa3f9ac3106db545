/*
 * Holds a review project's settings: name and key, default and allowed reviewers given both as
 * users and as group names, default moderator and repository, permission scheme, review duration
 * in days, objectives, flags and a set of content roots. The reviewer getters expand groups into
 * users through the crucibleUserManager Spring component, and the repository check asks
 * AppConfig's repository manager, so both need the running application. Equality and hashing
 * depend only on the database id, as in PermissionScheme.
 */
package com.evbevex.crucible.model;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.model.ContentRoot;
import com.evbevex.fisheye.rep.DbException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class Project implements Serializable {
    private Integer id;

    private String name;
    private String projKey;

    private Set<User> defaultReviewerUsers = new HashSet<User>();
    private Set<User> allowedReviewerUsers = new HashSet<User>();

    private Set<String> defaultReviewerGroups = new HashSet<String>();
    private Set<String> allowedReviewerGroups = new HashSet<String>();

    private User defaultModerator;
    private String defaultRepositoryName;

    private PermissionScheme permissionScheme;
    private boolean allowReviewersToJoin;
    private boolean storeRevisions;

    /**
     * Starts as a fresh config, but the setter can replace it with anything, null included.
     */
    private SuggestedReviewerConfig suggestedReviewerConfig = new SuggestedReviewerConfig();

    private Integer defaultDuration;

    private Set<ContentRoot> contentRoots = new HashSet<ContentRoot>();
	private String defaultObjectives;

	private boolean moderatorDisabled;

    /**
     * Compares names ignoring case; a null name on either project throws NullPointerException.
     */
    public static class NameComparator implements Comparator<Project> {

        public int compare(Project p1, Project p2) {
            return p1.getName().compareToIgnoreCase(p2.getName());
        }
    }

	public String getDefaultObjectives() {
		return defaultObjectives;
	}

	public void setDefaultObjectives(String defaultObjectives) {
		this.defaultObjectives = defaultObjectives;
	}

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        ModelUtils.ensureNotNullOrEmpty("name", name);
        this.name = name;
    }

    /**
     * Returns the same field as getProjKey.
     */
    public String getkey() {
        return projKey;
    }

    public String getProjKey() {
        return projKey;
    }

    public void setProjKey(String projKey) {
        ModelUtils.ensureNotNullOrEmpty("project key", projKey);
        this.projKey = projKey;
    }

    public SuggestedReviewerConfig getSuggestedReviewerConfig() {
        return suggestedReviewerConfig;
    }

    public void setSuggestedReviewerConfig(SuggestedReviewerConfig suggestedReviewerConfig) {
        this.suggestedReviewerConfig = suggestedReviewerConfig;
    }

    public Set<User> getDefaultReviewerUsers() {
        return defaultReviewerUsers;
    }

    public void setDefaultReviewerUsers(Set<User> defaultReviewerUsers) {
        this.defaultReviewerUsers = defaultReviewerUsers;
    }

    public Set<User> getAllowedReviewerUsers() {
        return allowedReviewerUsers;
    }

    /**
     * Builds a new set each call from the explicit allowed users plus every member of each allowed
     * group, so edits to the result leave the project unchanged; duplicates collapse according to
     * User equality.
     */
    public Set<User> getAllowedReviewers() throws DbException {
        HashSet<User> allUsers = new HashSet<User>(getAllowedReviewerUsers());
        CrucibleUserManager cum = (CrucibleUserManager) SpringContext.getComponent("crucibleUserManager");
        for (String groupName : allowedReviewerGroups) {
            allUsers.addAll(cum.getGroupOfUsers(groupName));
        }
        return allUsers;

    }

    public void setAllowedReviewerUsers(Set<User> allowedReviewerUsers) {
        this.allowedReviewerUsers = allowedReviewerUsers;
    }

    public Set<String> getDefaultReviewerGroups() {
        return defaultReviewerGroups;
    }

    /**
     * Same expansion as getAllowedReviewers, applied to the default users and groups.
     */
    public Set<User> getDefaultReviewers() throws DbException {
        HashSet<User> allUsers = new HashSet<User>(getDefaultReviewerUsers());
        CrucibleUserManager cum = (CrucibleUserManager) SpringContext.getComponent("crucibleUserManager");
        for (String groupName : defaultReviewerGroups) {
            allUsers.addAll(cum.getGroupOfUsers(groupName));
        }
        return allUsers;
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

    public User getDefaultModerator() {
        return defaultModerator;
    }

    public void setDefaultModerator(User defaultModerator) {
        this.defaultModerator = defaultModerator;
    }

    public String getDefaultRepositoryName() {
        return defaultRepositoryName;
    }

    /*
     Returns the default repository name if it names an existing FishEye repository, otherwise null.
    */
    public String getDefaultRepositoryNameIfFisheyeRepository() {
        String result = null;
        if (StringUtils.isEmpty(defaultRepositoryName)) {
            result = null;
        } else if (hasExtantDefaultFisheyeRepo()) {
            result = defaultRepositoryName;
        }
        return result;
    }

    /**
     * Returns false for a null or empty name before the repository manager is queried.
     */
    protected boolean hasExtantDefaultFisheyeRepo() {
        return !StringUtils.isEmpty(defaultRepositoryName)
                && AppConfig.getsConfig().getRepositoryManager().getRepository(defaultRepositoryName) != null;
    }

    public void setDefaultRepositoryName(String defaultRepositoryName) {
        this.defaultRepositoryName = defaultRepositoryName;
    }

    public PermissionScheme getPermissionScheme() {
        return permissionScheme;
    }

    public void setPermissionScheme(PermissionScheme permissionScheme) {
        this.permissionScheme = permissionScheme;
    }

    public boolean isAllowReviewersToJoin() {
        return allowReviewersToJoin;
    }

    public void setAllowReviewersToJoin(boolean allowReviewersToJoin) {
        this.allowReviewersToJoin = allowReviewersToJoin;
    }

    public void removeReview(Review review) {
        // The check uses Project.equals, so a review holding another instance of the same saved
        // project passes, while an unsaved project passes only for its own instance. Only the
        // review side is cleared.
        if (!this.equals(review.getProject()))
            throw new IllegalArgumentException("this review does not belong to this project");

        review.setProject(null);
    }

    public boolean isStoreRevisions() {
        return storeRevisions;
    }

    public void setStoreRevisions(boolean storeRevisions) {
        this.storeRevisions = storeRevisions;
    }

    /**
     * The flag is stored in its negative form, and this is its inverse.
     */
    public boolean isModeratorEnabled() {
        return !isModeratorDisabled();
    }

    public boolean isModeratorDisabled() {
        return moderatorDisabled;
    }

    public void setModeratorDisabled(boolean moderatorDisabled) {
        this.moderatorDisabled = moderatorDisabled;
    }


    public Integer getDefaultDuration() {
        return defaultDuration;
    }

    public Long getDefaultDurationInMillis() {
        if (getDefaultDuration() == null) {
            return null;
        }
        // The trailing 1000L makes the last step long, and the value counts days: 3 becomes 3 × 24
        // × 60 × 60 × 1000 = 259,200,000 ms.
        return getDefaultDuration() * 24 * 60 * 60 * 1000L;
    }

    public void setDefaultDuration(Integer defaultDuration) {
        // Zero is stored as null, so after this setter 0 never comes back and null means no
        // default duration; negative values are kept as given.
        if (defaultDuration != null && defaultDuration == 0) {
            this.defaultDuration = null;
        } else {
            this.defaultDuration = defaultDuration;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (id == null) return false;
        if (o == null || !(o instanceof Project)) return false;

        final Integer oid = ((Project) o).getId();
        return oid != null && id.equals(oid);
    }

    @Override
    public int hashCode() {
        // Same id rule as equals: a project needs an id before it is hashed.
        if (id == null) throw new IllegalStateException("Called hashCode with null id");
        return id;
    }


    public Set<ContentRoot> getContentRoots() {
        return contentRoots;
    }

    public void setContentRoots(Set<ContentRoot> contentRoots) {
        this.contentRoots = contentRoots;
    }

    public void addContentRoot(ContentRoot contentRoot) {
        // Does not set the root's project reference, unlike removeContentRoot, which clears it;
        // duplicates depend on ContentRoot equality.
        contentRoots.add(contentRoot);
    }

    public void removeContentRoot(ContentRoot contentRoot) {
        // Throws when the root is not in the set, and clears the back-reference only after a
        // successful removal.
        if (!contentRoots.remove(contentRoot)) {
            throw new IllegalStateException("Failed deletion of content root from project " + this.name);
        }
        contentRoot.setProject(null);
    }

    /**
     * Matches the repository name exactly and case-sensitively; an unknown name gives an empty
     * list.
     */
    public List<ContentRoot> getAllContentRootsForRep(String repname) {
        List<ContentRoot> results = new ArrayList<ContentRoot>();
        for (ContentRoot contentRoot : contentRoots) {
            if (contentRoot.getRepName().equals(repname)) {
                results.add(contentRoot);
            }

        }
        return results;
    }

    public boolean contentRootExists(String repname, String path) {
        // Scans every root without stopping early; the result is true if any root matches both
        // repository name and path.
        Iterator<ContentRoot> it = contentRoots.iterator();
        boolean found = false;
        while (it.hasNext()) {
            ContentRoot current = it.next();
            if (current.getRepName().equals(repname) && current.getPath().equals(path)) {
                found = true;
            }
        }
        return found;
    }


}
