/*
 * Manages review projects. It lists and searches the projects the effective user may see, runs
 * admin-only create, update and delete inside a transaction through txTemplate, and lets admins
 * edit each project's default and allowed reviewer users and groups. Create validates the data and
 * fills in defaults, creates the project from its name and key, then copies the new id back and
 * reuses the update path to apply every other field. Update validates, loads the project by id,
 * may change its key, copies each non-null field onto the stored Project, then clears the linker
 * cache. Read methods share one visibility rule: admins see everything, and anyone else needs the
 * view action on the project.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.crucible.spi.services.GroupService;
import com.atlassian.crucible.spi.services.ProjectSearchCriteria;
import com.atlassian.crucible.spi.services.ProjectService;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectKeyException;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.SecureProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.syntax.LinkerFactory;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

@Component("projectService")
@AvailableToPlugins
public class DefaultProjectService implements ProjectService {

    /**
     * A key must consist entirely of letters, digits and hyphens, because matches() tests the
     * whole string. "AB-1" passes, while "AB_1" or "A B" fails.
     */
    private static final Pattern PROJECT_KEY_PATTERN = Pattern.compile("([A-Za-z0-9\\-]+)");

    private final ProjectManager projectManager;
    private final PermissionManager permissionManager;
    private final SecureProjectManager secureProjectManager;
    private final ReviewManager reviewManager;
    private final LinkerFactory linkerFactory;

    private final EffectiveUserProvider effectiveUserProvider;
    private final SPIUtils spiUtils;
    private final SPIUserUtils spiUserUtils;
    private final GroupService groupService;
    private final TxTemplate txTemplate;

    @Autowired
    public DefaultProjectService(EffectiveUserProvider effectiveUserProvider,
                                 ProjectManager projectManager,
                                 PermissionManager permissionManager,
                                 SecureProjectManager secureProjectManager,
                                 LinkerFactory linkerFactory,
                                 SPIUtils spiUtils,
                                 SPIUserUtils spiUserUtils,
                                 GroupService groupService,
                                 ReviewManager reviewManager,
                                 TxTemplate txTemplate) {
        this.effectiveUserProvider = effectiveUserProvider;
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
        this.secureProjectManager = secureProjectManager;
        this.linkerFactory = linkerFactory;
        this.spiUtils = spiUtils;
        this.spiUserUtils = spiUserUtils;
        this.groupService = groupService;
        this.reviewManager = reviewManager;
        this.txTemplate = txTemplate;
    }

    /**
     * Passing true leaves the allowed reviewer lists out of each ProjectData.
     */
    @Override
    public List<ProjectData> getAllProjects() {
        return getAllProjects(true);
    }

    /**
     * Loads every project visible to the caller, filters them in memory and only then cuts the
     * requested page, so the cost grows with the total number of projects.
     */
    @Override
    public Page<ProjectData> searchProjects(ProjectSearchCriteria projectSearchCriteria, PageRequest pageRequest) {
        final Iterable<ProjectData> allProjects = getAllProjects();
        final Iterable<ProjectData> filteredProjects = Iterables.filter(allProjects, projectSearchCriteria.filterPredicate());
        return Page.Builder.buildFromAllDataIterable(filteredProjects, pageRequest);
    }

    @Override
    public void create(final ProjectData projectData) {
        // The admin check runs before the transaction opens, so a non-admin caller fails without
        // starting one.
        effectiveUserProvider.ensureAdminPermission();
        txTemplate.execute(new TxCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) throws Exception {
                daoCreateProject(projectData);
                return null;
            }
        });
    }

    @Override
    public void update(final ProjectData projectData) {
        effectiveUserProvider.ensureAdminPermission();
        txTemplate.execute(new TxCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) throws Exception {
                daoUpdateProject(projectData);
                return null;
            }
        });
    }

    /**
     * Keeps reviews, so the call fails with IllegalStateException if the project still holds any.
     */
    @Override
    public void delete(String key) {
        delete(key, false);
    }


    /**
     * Steps run in order inside one transaction. The default project is refused first. A project
     * with reviews is refused unless deleteReviewsInProject is true, and then its reviews are
     * deleted as the effective user before the project itself. For example, 3 reviews and false
     * give "Can't delete project: CR with 3 reviews". A false result from deleteProject also
     * raises IllegalStateException.
     */
    @Override
    public void delete(final String key, final boolean deleteReviewsInProject) {
        effectiveUserProvider.ensureAdminPermission();
        txTemplate.execute(new TxCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) throws Exception {
                if (projectManager.isDefaultProject(key)) {
                    throw new IllegalArgumentException(String.format("Can't delete default project: %s", key));
                }
                final Project project = projectManager.getProjectByKey(key);
                final int countReviewsInProject = projectManager.countReviewsInProject(project);
                if (countReviewsInProject > 0) {
                    if (!deleteReviewsInProject) {
                        throw new IllegalStateException(String.format("Can't delete project: %s with %d reviews", key, countReviewsInProject));
                    }
                    projectManager.deleteAllReviews(project, effectiveUserProvider.getEffectiveUser(), reviewManager);
                }
                if (!projectManager.deleteProject(project)) {
                    throw new IllegalStateException(String.format("Could not delete project: %s", key));
                }

                return null;
            }
        });
    }

    /**
     * Mutates projectData in place. Key and name are required, a key already in use is rejected,
     * and the permission scheme is resolved with the default allowed. A scheme that requires a
     * moderator forces moderatorEnabled to true, and a null storeRevisions becomes true.
     */
    private void validateAndSetDefaultsOnCreate(ProjectData projectData) throws IllegalArgumentException {
        validateKey(projectData, false);
        validateName(projectData, false);

        if (projectManager.projectExists(projectData.getKey())) {
            throw new IllegalArgumentException(String.format("Project with key: %s already exists.", projectData.getKey()));
        }

        PermissionScheme permissionScheme = validatePermissionSchemeIdAndNameConsistency(projectData, true);
        if (permissionScheme.getRequiresModerator()) {
            projectData.setModeratorEnabled(true);
        }
        if (projectData.getStoreRevisions() == null) {
            projectData.setStoreRevisions(true);
        }

    }

    /**
     * The project is created from name and key only. Its id is then written into projectData
     * because validateOnUpdate requires a positive id and daoUpdateProject loads the project by
     * that id to apply the remaining fields. Both steps run in the caller's transaction.
     */
    private Project daoCreateProject(ProjectData projectData)
            throws IOException {
        validateAndSetDefaultsOnCreate(projectData);
        final Project p = projectManager.createProject(projectData.getName(), projectData.getKey());
        projectData.setId(p.getId());
        daoUpdateProject(projectData);
        return p;
    }

    /**
     * An id of 0 means unset. With both id and name given, they must resolve to the same scheme:
     * id 5 plus a name whose scheme has id 5 passes, anything else throws
     * IllegalArgumentException. With only the id, the name is filled in, and with only the name,
     * the id is. With neither, the default scheme fills both when setDefault is true, otherwise
     * null is returned. After create fills both fields, the update pass re-enters the first branch
     * and checks them again.
     */
    private PermissionScheme validatePermissionSchemeIdAndNameConsistency(ProjectData projectData, boolean setDefault) {
        // check that we have valid id/name pair
        Preconditions.checkArgument(projectData.getPermissionSchemeId() >= 0, "projectData.permissionSchemeId is negative: %s", projectData.getPermissionSchemeId());
        if (projectData.getPermissionSchemeId() > 0 && projectData.getPermissionSchemeName() != null) {
            final PermissionScheme permissionSchemeById = permissionManager.findPermissionSchemeById(projectData.getPermissionSchemeId());
            final PermissionScheme permissionSchemeByName = permissionManager.findPermissionSchemeByName(projectData.getPermissionSchemeName());
            Preconditions.checkArgument(permissionSchemeById != null && permissionSchemeByName != null && permissionSchemeById.getId().equals(permissionSchemeByName.getId()),
                    "projectData.permissionSchemeId and projectData.permissionSchemeName are not consistent, %s <> %s",
                    permissionSchemeById, permissionSchemeByName);

            return permissionSchemeById;
        } else if (projectData.getPermissionSchemeId() > 0 && projectData.getPermissionSchemeName() == null) {
            // set name
            final PermissionScheme permissionSchemeById = permissionManager.findPermissionSchemeById(projectData.getPermissionSchemeId());
            Preconditions.checkArgument(permissionSchemeById != null, "could not find permission scheme with given id: %s", projectData.getPermissionSchemeId());
            projectData.setPermissionSchemeName(permissionSchemeById.getName());

            return permissionSchemeById;
        } else if (projectData.getPermissionSchemeId() == 0 && projectData.getPermissionSchemeName() != null) {
            // set id
            final PermissionScheme permissionSchemeByName = permissionManager.findPermissionSchemeByName(projectData.getPermissionSchemeName());
            Preconditions.checkArgument(permissionSchemeByName != null, "could not find permission scheme with given name: %s", projectData.getPermissionSchemeName());
            projectData.setPermissionSchemeId(permissionSchemeByName.getId());

            return permissionSchemeByName;
        } else if (setDefault) {
            // we need to set default scheme
            final PermissionScheme permissionScheme = permissionManager.getDefaultPermissionScheme();
            projectData.setPermissionSchemeName(permissionScheme.getName());
            projectData.setPermissionSchemeId(permissionScheme.getId());

            return permissionScheme;
        }

        return null;
    }

    /**
     * An empty key is turned into null first, so "" counts as absent. On update an absent key
     * means the current key is kept. The error message shows the pattern, not the rejected key.
     */
    private void validateKey(ProjectData projectData, boolean canBeNull) {
        projectData.setKey(Strings.emptyToNull(projectData.getKey()));

        if (!canBeNull) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(projectData.getKey()), "project key must be set");
        }

        if (projectData.getKey() != null) {
            final Matcher m = PROJECT_KEY_PATTERN.matcher(projectData.getKey());
            Preconditions.checkArgument(m.matches(), "Invalid project key, only alphanumeric values are allowed: %s", PROJECT_KEY_PATTERN.pattern());
        }
    }

    /**
     * As with the key, an empty name becomes null, which on update leaves the stored name
     * unchanged.
     */
    private void validateName(ProjectData projectData, boolean canBeNull) {
        projectData.setName(Strings.emptyToNull(projectData.getName()));
        if (!canBeNull) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(projectData.getName()), "project name must be set");
        }
    }

    /**
     * Everything except the id is optional here because update is partial. The permission scheme
     * is reconciled without falling back to a default, so a project with no scheme given keeps its
     * current one.
     */
    private void validateOnUpdate(ProjectData projectData) throws IllegalArgumentException {
        Preconditions.checkArgument(projectData.getId() > 0, "ID must be a positive integer.");
        validateKey(projectData, true);
        validateName(projectData, true);
        Preconditions.checkArgument(projectData.getDefaultDuration() == null || projectData.getDefaultDuration() >= 0, "Default duration can't be negative: %s", projectData.getDefaultDuration());
        validatePermissionSchemeIdAndNameConsistency(projectData, false);
    }

    /**
     * Applies a partial update: fields that are null in projectData leave the stored value alone.
     * The allowReviewersToJoin and moderator flags are always written. Validation also normalises
     * key, name and scheme fields before they are copied.
     */
    private void daoUpdateProject(ProjectData projectData)
            throws ProjectKeyException {
        validateOnUpdate(projectData);
        final Project p = projectManager.getProjectById(projectData.getId());
        if (p == null) {
            throw new IllegalArgumentException("Project " + projectData.getId() + " does not exist.");
        }
        // A new key is checked against existing projects, and a clash raises ProjectKeyException
        // before anything on the project is changed.
        if (projectData.getKey() != null && !p.getProjKey().equals(projectData.getKey())) {
            if (projectManager.getProjectByKey(projectData.getKey()) != null) {
                throw new ProjectKeyException();
            }

            projectManager.changeProjectKey(p, projectData.getKey());
        }
        p.setAllowReviewersToJoin(projectData.isAllowReviewersToJoin());
        if (projectData.getStoreRevisions() != null) {
            p.setStoreRevisions(projectData.getStoreRevisions());
        }
        if (projectData.getDefaultModerator() != null) {
            // The value is not null here but may be empty, and userNameToUser maps "" to null. So
            // a defaultModerator of "" clears the moderator.
            p.setDefaultModerator(userNameToUser().apply(projectData.getDefaultModerator()));
        }
        if (projectData.getDefaultRepositoryName() != null) {
            p.setDefaultRepositoryName(projectData.getDefaultRepositoryName());
        }
        if (projectData.getDefaultReviewerUsers() != null) {
            // Reviewer sets are replaced wholesale, not merged. An empty list clears them, and
            // duplicate names collapse in the HashSet.
            p.setDefaultReviewerUsers(Sets.newHashSet(Iterables.transform(projectData.getDefaultReviewerUsers(), userNameToUser())));
        }
        if (projectData.getDefaultReviewerGroups() != null) {
            p.setDefaultReviewerGroups(Sets.newHashSet(projectData.getDefaultReviewerGroups()));
        }
        if (projectData.getAllowedReviewerUsers() != null) {
            p.setAllowedReviewerUsers(Sets.newHashSet(Iterables.transform(projectData.getAllowedReviewerUsers(), userNameToUser())));
        }
        if (projectData.getAllowedReviewerGroups() != null) {
            p.setAllowedReviewerGroups(Sets.newHashSet(projectData.getAllowedReviewerGroups()));
        }
        if (projectData.getKey() != null) {
            p.setProjKey(projectData.getKey());
        }
        if (projectData.getName() != null) {
            p.setName(projectData.getName());
        }
        if (projectData.getPermissionSchemeName() != null) {
            // The scheme is looked up by name. Validation has already filled the name whenever
            // only an id was supplied, so an id alone still takes effect.
            p.setPermissionScheme(permissionManager.findPermissionSchemeByName(projectData.getPermissionSchemeName()));
        }
        if (projectData.getDefaultDuration() != null) {
            p.setDefaultDuration(projectData.getDefaultDuration());
        }
        if (projectData.getDefaultObjectives() != null) {
            p.setDefaultObjectives(projectData.getDefaultObjectives());
        }
        // The stored flag is the inverse of moderatorEnabled, so false in the data turns the
        // moderator requirement off.
        p.setModeratorDisabled(!projectData.isModeratorEnabled());

        // This will just do brute-force clear of the cache. For now it should be acceptable.
        linkerFactory.clearCrucibleLinkerCache();
    }

    /**
     * Returns a fresh function on each call. Null or empty names map to null without a lookup, and
     * any other name goes to spiUserUtils.getUserByName.
     */
    private Function<String, User> userNameToUser() {
        return new Function<String, User>() {
            @Override
            public User apply(@Nullable String input) {
                if (Strings.isNullOrEmpty(input)) {
                    return null;
                } else {
                    return spiUserUtils.getUserByName(input);
                }
            }
        };
    }

    /**
     * Only group changes use this check, so an unknown group fails with IllegalArgumentException
     * before the project manager is called.
     */
    private void validateGroupExists(String groupName) throws IllegalArgumentException {
        if (!groupService.exist(groupName)) {
            throw new IllegalArgumentException(String.format("Group %s not found", groupName));
        }
    }

    /**
     * A project that is missing and one the caller may not view both give the same "not found"
     * error. Each user on the page is reduced to its username.
     */
    public Page<String> getProjectDefaultReviewerUsers(String projectKey, PageRequest pageRequest) {
        Preconditions.checkArgument(ensurePermissionToViewProject(projectKey), "Project with key: %s not found", projectKey);
        return projectManager.getProjectDefaultReviewerUsers(projectKey, pageRequest).transform(new Function<User, String>() {
            public String apply(@Nullable User input) {
                return input.getUsername();
            }
        });
    }

    /**
     * The user is resolved by name without an existence check, and the result from projectManager
     * is returned as is. The delete and allowed-reviewer user methods below follow the same
     * pattern.
     */
    public boolean addProjectDefaultReviewerUser(String projectKey, String username) {
        effectiveUserProvider.ensureAdminPermission();
        User user = spiUserUtils.getUserByName(username);
        return projectManager.addProjectDefaultReviewerUser(projectKey, user);
    }

    public boolean deleteProjectDefaultReviewerUser(String projectKey, String username) {
        effectiveUserProvider.ensureAdminPermission();
        User user = spiUserUtils.getUserByName(username);
        return projectManager.deleteProjectDefaultReviewerUser(projectKey, user);
    }

    /**
     * Group pages come back from projectManager without conversion, after the same view check used
     * for users.
     */
    public Page<String> getProjectDefaultReviewerGroups(String projectKey, PageRequest pageRequest) {
        Preconditions.checkArgument(ensurePermissionToViewProject(projectKey), "Project with key: %s not found", projectKey);
        return projectManager.getProjectDefaultReviewerGroups(projectKey, pageRequest);
    }

    /**
     * Unlike the user variants, this method and the group methods below first confirm that the
     * group exists.
     */
    public boolean addProjectDefaultReviewerGroup(String projectKey, String groupName) {
        effectiveUserProvider.ensureAdminPermission();
        validateGroupExists(groupName);
        return projectManager.addProjectDefaultReviewerGroup(projectKey, groupName);
    }

    public boolean deleteProjectDefaultReviewerGroup(String projectKey, String groupName) {
        effectiveUserProvider.ensureAdminPermission();
        validateGroupExists(groupName);
        return projectManager.deleteProjectDefaultReviewerGroup(projectKey, groupName);
    }

    public Page<String> getProjectAllowedReviewerUsers(String projectKey, PageRequest pageRequest) {
        Preconditions.checkArgument(ensurePermissionToViewProject(projectKey), "Project with key: %s not found", projectKey);
        return projectManager.getProjectAllowedReviewerUsers(projectKey, pageRequest).transform(new Function<User, String>() {
            public String apply(@Nullable User input) {
                return input.getUsername();
            }
        });
    }

    public boolean addProjectAllowedReviewerUser(String projectKey, String username) {
        effectiveUserProvider.ensureAdminPermission();
        User user = spiUserUtils.getUserByName(username);
        return projectManager.addProjectAllowedReviewerUser(projectKey, user);
    }

    public boolean deleteProjectAllowedReviewerUser(String projectKey, String username) {
        effectiveUserProvider.ensureAdminPermission();
        User user = spiUserUtils.getUserByName(username);
        return projectManager.deleteProjectAllowedReviewerUser(projectKey, user);
    }

    public Page<String> getProjectAllowedReviewerGroups(String projectKey, PageRequest pageRequest) {
        Preconditions.checkArgument(ensurePermissionToViewProject(projectKey), "Project with key: %s not found", projectKey);
        return projectManager.getProjectAllowedReviewerGroups(projectKey, pageRequest);
    }

    public boolean addProjectAllowedReviewerGroup(String projectKey, String groupName) {
        effectiveUserProvider.ensureAdminPermission();
        validateGroupExists(groupName);
        return projectManager.addProjectAllowedReviewerGroup(projectKey, groupName);
    }

    public boolean deleteProjectAllowedReviewerGroup(String projectKey, String groupname) {
        effectiveUserProvider.ensureAdminPermission();
        validateGroupExists(groupname);
        return projectManager.deleteProjectAllowedReviewerGroup(projectKey, groupname);
    }

    /**
     * Admin-only, so a non-admin cannot probe for project keys with it.
     */
    public boolean exist(String projectKey) {
        effectiveUserProvider.ensureAdminPermission();
        return projectManager.getProjectByKey(projectKey) != null;
    }

    /**
     * The destination is checked before the source, so when both keys are unknown the error names
     * the destination.
     */
    public void moveAllReviews(String sourceProjectKey, String destinationProjectKey) {
        effectiveUserProvider.ensureAdminPermission();
        final Project destinationProject = projectManager.getProjectByKey(destinationProjectKey);
        Preconditions.checkArgument(destinationProject != null, "Destination project with key: %s not found", destinationProjectKey);
        final Project sourceProject = projectManager.getProjectByKey(sourceProjectKey);
        Preconditions.checkArgument(sourceProject != null, "Source project with key: %s not found", sourceProjectKey);
        projectManager.moveAllReviews(sourceProject, destinationProject);
    }

    /**
     * The flag is inverted when passed on: excludeAllowedReviewers true asks createProjectData for
     * no allowed reviewers. Admins get every project, and others get only those visible to their
     * principal. ImmutableList.copyOf forces the lazy Lists.transform, so each project is
     * converted once into a fixed snapshot.
     */
    public List<ProjectData> getAllProjects(final boolean excludeAllowedReviewers) {
        Function<Project, ProjectData> projectToProjectData = new Function<Project, ProjectData>() {
            @Override
            public ProjectData apply(@Nullable Project project) {
                return spiUtils.createProjectData(project, !excludeAllowedReviewers);
            }
        };
        if (effectiveUserProvider.isAdmin()) {
            return ImmutableList.copyOf(Lists.transform(projectManager.getAllProjects(), projectToProjectData));
        } else {
            return ImmutableList.copyOf(Lists.transform(
                    secureProjectManager.getVisibleProjects(effectiveUserProvider.getEffectivePrincipal()), projectToProjectData));
        }
    }

    /**
     * Admin-only. Returns null when no project has the key.
     */
    @Nullable
    public Integer getProjectId(String projectKey) {
        effectiveUserProvider.ensureAdminPermission();
        Optional<Project> project = Optional.fromNullable(projectManager.getProjectByKey(projectKey));
        if (project.isPresent()) {
            return project.get().getId();
        } else {
            return null;
        }
    }

    @Override
    @Nullable
    public ProjectData getProject(String projectKey) {
        // Leaves out the allowed reviewer lists, like getAllProjects().
        return getProject(projectKey, true);
    }

    /**
     * Returns null both for an unknown key and for a project the caller may not view, so callers
     * cannot tell the two apart.
     */
    @Nullable
    public ProjectData getProject(String projectKey, boolean excludeAllowedReviewers) {
        final Project p = projectManager.getProjectByKey(projectKey);
        if (p == null) {
            return null;
        }
        if (!effectiveUserProvider.isAdmin() && !ReviewUtil.principalCanDoProjectAction(
                effectiveUserProvider.getEffectivePrincipal(), UserActionManager.ACTION_VIEW, p)) {
            return null;
        } else {
            return spiUtils.createProjectData(p, !excludeAllowedReviewers);
        }
    }

    /**
     * Same visibility rule as the key lookup, but uses the single-argument createProjectData.
     */
    @Nullable
    public ProjectData getProject(Integer id) {
        final Project p = projectManager.getProjectById(id);
        if (p == null) {
            return null;
        }
        if (!effectiveUserProvider.isAdmin() && !ReviewUtil.principalCanDoProjectAction(effectiveUserProvider.getEffectivePrincipal(), UserActionManager.ACTION_VIEW, p)) {
            return null;
        } else {
            return spiUtils.createProjectData(p);
        }
    }

    /**
     * An unknown project always yields false. Because && binds tighter than ||, admins bypass the
     * check only for the view action. Every other action, even for an admin, goes through
     * principalCanDoProjectAction.
     */
    @Override
    public boolean hasPermission(String projectKey, String actionName) {
        Project project = projectManager.getProjectByKey(projectKey);
        boolean isViewReview = UserActionManager.Action.ACTION_VIEW.getName().equals(actionName);

        return project != null &&
                (
                        isViewReview && effectiveUserProvider.isAdmin() ||
                        ReviewUtil.principalCanDoProjectAction(effectiveUserProvider.getEffectivePrincipal(), actionName, project)
                );
    }

    /**
     * Combines existence and visibility into one boolean, which the reviewer list getters use to
     * report "not found".
     */
    private boolean ensurePermissionToViewProject(String projectKey) {
        final Project p = projectManager.getProjectByKey(projectKey);
        return p != null && (effectiveUserProvider.isAdmin() ||
                ReviewUtil.principalCanDoProjectAction(effectiveUserProvider.getEffectivePrincipal(), UserActionManager.ACTION_VIEW, p));
    }
}
