/*
 * Holds a review project's settings in one mutable object made by ProjectDataBuilder. The private
 * constructor leaves every field at its default, so only the nested builder creates instances. The
 * builder makes one instance when it is created, writes each setter's value straight into that
 * instance's private fields, and build returns it. Seven fields also have public setters here; the
 * rest can be set only through the builder.
 */
package com.atlassian.crucible.spi.data;

import java.util.List;

/**
 * A review project: key, name, permission scheme, default and allowed reviewers, moderator and
 * review defaults. Made with {@link ProjectDataBuilder}.
 */
public class ProjectData {
    private Integer id;
    private String name;
    private String key;
    private String defaultRepositoryName;
    /**
     * A primitive, so a project built without setPermissionSchemeId reports 0, while
     * permissionSchemeName is then null.
     */
    private int permissionSchemeId;
    private String permissionSchemeName;
    /**
     * Boxed, so it can be null as well as true or false; getStoreRevisions returns it as stored.
     */
    private Boolean storeRevisions;
    private boolean allowReviewersToJoin;
    /**
     * Boxed and null unless set, so unboxing the result of getDefaultDuration needs a null check
     * first.
     */
    private Integer defaultDuration;
    /**
     * The four reviewer lists are stored as passed to the builder, not copied, so changes to those
     * lists show through the getters.
     */
    private List<String> defaultReviewerUsers;
    private List<String> defaultReviewerGroups;
    private String defaultModerator;
    /**
     * A primitive defaulting to false; unlike the reviewer-join flag, it also has a public setter
     * on ProjectData.
     */
    private boolean moderatorEnabled;
    private List<String> allowedReviewerUsers;
    private List<String> allowedReviewerGroups;
    private String defaultObjectives;

    /**
     * Private, so instances come only from ProjectDataBuilder, which as a nested class can call
     * this constructor and write the fields directly.
     */
    private ProjectData() {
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
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDefaultRepositoryName() {
        return defaultRepositoryName;
    }

    public int getPermissionSchemeId() {
        return permissionSchemeId;
    }

    public void setPermissionSchemeId(int permissionSchemeId) {
        this.permissionSchemeId = permissionSchemeId;
    }

    public String getPermissionSchemeName() {
        return permissionSchemeName;
    }

    public void setPermissionSchemeName(String permissionSchemeName) {
        this.permissionSchemeName = permissionSchemeName;
    }

    public Boolean getStoreRevisions() {
        return storeRevisions;
    }

    public void setStoreRevisions(Boolean storeRevisions) {
        this.storeRevisions = storeRevisions;
    }

    /**
     * False unless set; with no setter on ProjectData, it can change only through the builder.
     */
    public boolean isAllowReviewersToJoin() {
        return allowReviewersToJoin;
    }

    public Integer getDefaultDuration() {
        return defaultDuration;
    }

    public List<String> getDefaultReviewerUsers() {
        return defaultReviewerUsers;
    }

    public List<String> getDefaultReviewerGroups() {
        return defaultReviewerGroups;
    }

    public String getDefaultModerator() {
        return defaultModerator;
    }

    public boolean isModeratorEnabled() {
        return moderatorEnabled;
    }

    public void setModeratorEnabled(boolean moderatorEnabled) {
        this.moderatorEnabled = moderatorEnabled;
    }

    public List<String> getAllowedReviewerUsers() {
        return allowedReviewerUsers;
    }

    public List<String> getAllowedReviewerGroups() {
        return allowedReviewerGroups;
    }

    public String getDefaultObjectives() {
        return defaultObjectives;
    }

    public static class ProjectDataBuilder {
        /**
         * Created once with the builder; every setter writes into this same instance.
         */
        private final ProjectData data = new ProjectData();

        /**
         * Returns a new builder, and so a new ProjectData, on each call.
         */
        public static ProjectDataBuilder builder() {
            return new ProjectDataBuilder();
        }

        public ProjectDataBuilder setId(Integer id) {
            data.id = id;
            return this;
        }

        public ProjectDataBuilder setName(String name) {
            data.name = name;
            return this;
        }

        /**
         * The only setter whose name differs from its field: it sets key, which getKey returns.
         */
        public ProjectDataBuilder setProjectKey(String projectKey) {
            data.key = projectKey;
            return this;
        }

        public ProjectDataBuilder setDefaultRepositoryName(String defaultRepositoryName) {
            data.defaultRepositoryName = defaultRepositoryName;
            return this;
        }

        public ProjectDataBuilder setPermissionSchemeId(int permissionSchemeId) {
            data.permissionSchemeId = permissionSchemeId;
            return this;
        }

        public ProjectDataBuilder setPermissionSchemeName(String permissionSchemeName) {
            data.permissionSchemeName = permissionSchemeName;
            return this;
        }

        public ProjectDataBuilder setStoreRevisions(Boolean storeRevisions) {
            data.storeRevisions = storeRevisions;
            return this;
        }

        public ProjectDataBuilder setAllowReviewersToJoin(boolean allowReviewersToJoin) {
            data.allowReviewersToJoin = allowReviewersToJoin;
            return this;
        }

        public ProjectDataBuilder setDefaultDuration(Integer defaultDuration) {
            data.defaultDuration = defaultDuration;
            return this;
        }

        public ProjectDataBuilder setDefaultReviewerUsers(List<String> defaultReviewerUsers) {
            data.defaultReviewerUsers = defaultReviewerUsers;
            return this;
        }

        public ProjectDataBuilder setDefaultReviewerGroups(List<String> defaultReviewerGroups) {
            data.defaultReviewerGroups = defaultReviewerGroups;
            return this;
        }

        public ProjectDataBuilder setDefaultModerator(String defaultModerator) {
            data.defaultModerator = defaultModerator;
            return this;
        }

        public ProjectDataBuilder setModeratorEnabled(boolean moderatorEnabled) {
            data.moderatorEnabled = moderatorEnabled;
            return this;
        }

        public ProjectDataBuilder setAllowedReviewerUsers(List<String> allowedReviewerUsers) {
            data.allowedReviewerUsers = allowedReviewerUsers;
            return this;
        }

        public ProjectDataBuilder setAllowedReviewerGroups(List<String> allowedReviewerGroups) {
            data.allowedReviewerGroups = allowedReviewerGroups;
            return this;
        }

        public ProjectDataBuilder setDefaultObjectives(String defaultObjectives) {
            data.defaultObjectives = defaultObjectives;
            return this;
        }

        /**
         * Returns the builder's one instance rather than a new object: two build calls give the
         * same ProjectData, and a setter called after build changes the project already returned.
         */
        public ProjectData build() {
            return data;
        }
    }
}
