/*
 * Administers permission schemes as a service. It looks schemes up by id or name and pages through
 * schemes and through their user, group, review-role, logged-in and anonymous grants. It also adds
 * and removes those grants, and creates, copies, renames and deletes schemes. Every public method
 * first calls the effective user provider's admin check, before any lookup or change. Searches
 * load data through the permission manager, map the entities to plain data objects with private
 * Guava functions, filter them with the caller's criteria predicate and pass the result to the
 * page builder. Each change runs in one TxTemplate callback that resolves the action, the
 * principal and the scheme before the scheme is altered.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.data.NamedPrincipalAssociationData;
import com.atlassian.crucible.spi.data.PermissionSchemeData;
import com.atlassian.crucible.spi.data.PrincipalAssociationData;
import com.atlassian.crucible.spi.services.NamedPrincipalAssociationSearchCriteria;
import com.atlassian.crucible.spi.services.PermissionSchemeSearchCriteria;
import com.atlassian.crucible.spi.services.PermissionSchemeService;
import com.atlassian.crucible.spi.services.PrincipalAssociationSearchCriteria;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.guava.base.Strings;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.model.managers.UserActionManager.Action;
import com.evbevex.crucible.model.principalAssociations.BasePrincipalAssociation;
import com.evbevex.crucible.model.principalAssociations.PrincipalAssociation;
import com.evbevex.fisheye.user.GroupInfo;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

import static com.atlassian.guava.base.Preconditions.checkArgument;
import static com.atlassian.guava.base.Preconditions.checkNotNull;
import static com.google.common.collect.Iterables.transform;

/**
 * Default {@link PermissionSchemeService} implementation
 */
@Component("permissionSchemeService")
@AvailableToPlugins
public class DefaultPermissionSchemeService implements PermissionSchemeService {

    /**
     * Because validation uses matches(), the whole name must consist of ASCII letters, digits or
     * hyphens. For example "team-a1" passes, "team a1" fails on the space and "équipe" fails on
     * the accented letter. Null and empty names never reach this pattern, because the validator
     * rejects them first.
     */
    private static final Pattern PERMISSION_SCHEME_NAME_PATTERN = Pattern.compile("([A-Za-z0-9\\-]+)");

    /**
     * Source of scheme lookups by id or name, of scheme creation, copying and deletion, and of the
     * projects that use a scheme.
     */
    private final PermissionManager permissionManager;
    /**
     * Resolves user and group names to records before a grant is added or removed.
     */
    private final UserManager userManager;
    /**
     * Used here only to resolve review-role names for grant changes.
     */
    private final ReviewManager reviewManager;
    /**
     * Resolves action names for every grant change. The constructor takes it from
     * UserActionManager.getInstance() instead of receiving it through injection.
     */
    private final UserActionManager userActionManager;
    /**
     * Its admin check is the first statement of every public method.
     */
    private final EffectiveUserProvider effectiveUserProvider;
    /**
     * Wraps each mutation in a transaction callback, and the callback's return value becomes the
     * method's result.
     */
    private final TxTemplate txTemplate;

    /**
     * Spring supplies five collaborators; the action manager is the one dependency that is not
     * passed in.
     */
    @Autowired
    public DefaultPermissionSchemeService(PermissionManager permissionManager, UserManager userManager,
                                          ReviewManager reviewManager, EffectiveUserProvider effectiveUserProvider,
                                          TxTemplate txTemplate) {
        this.permissionManager = permissionManager;
        this.userManager = userManager;
        this.reviewManager = reviewManager;
        this.userActionManager = UserActionManager.getInstance();
        this.effectiveUserProvider = effectiveUserProvider;
        this.txTemplate = txTemplate;
    }

    @Override
    @Nullable
    public String getName(int id) {
        effectiveUserProvider.ensureAdminPermission();

        final PermissionScheme permissionScheme = permissionManager.findPermissionSchemeById(id);
        // An id that matches no scheme yields null rather than an exception.
        if (permissionScheme == null) {
            return null;
        }

        return permissionScheme.getName();
    }

    @Override
    @Nullable
    public Integer getId(String name) {
        effectiveUserProvider.ensureAdminPermission();

        // A null name returns null without querying the manager, although the admin check has
        // already run.
        if(name == null) {
            return null;
        }

        final PermissionScheme permissionScheme = permissionManager.findPermissionSchemeByName(name);
        // An unknown name also yields null, so from the result alone a caller cannot tell a null
        // name from a missing scheme.
        if (permissionScheme == null) {
            return null;
        }

        return permissionScheme.getId();
    }

    @Override
    public Page<PermissionSchemeData> searchPermissionSchemes(final PermissionSchemeSearchCriteria permissionSchemeSearchCriteria, final PageRequest pageRequest) {
        effectiveUserProvider.ensureAdminPermission();

        // Only names are loaded, so each data object built below holds just a name, and that is
        // all the criteria predicate can filter on.
        final Iterable<String> permissionSchemeNames = permissionManager.getAllPermissionSchemeNames();
        // Guava's transform and filter return lazy views, so no data object is built or tested
        // until the page builder iterates the sequence.
        final Iterable<PermissionSchemeData> permissionSchemeDatas = transform(permissionSchemeNames, nameToPermissionSchemeData());

        final Iterable<PermissionSchemeData> permissionSchemeDatasFiltered = Iterables.filter(permissionSchemeDatas, permissionSchemeSearchCriteria.filterPredicate());

        // The whole filtered sequence goes in with the request, and the page builder applies the
        // requested window to it.
        return Page.Builder.buildFromAllDataIterable(permissionSchemeDatasFiltered, pageRequest);
    }

    @Override
    public PermissionSchemeData findByName(final String name) {
        effectiveUserProvider.ensureAdminPermission();

        // The name is not checked here; when no scheme is found, the converter's null branch makes
        // this method return null.
        final PermissionScheme permissionScheme = permissionManager.findPermissionSchemeByName(name);
        return permissionSchemeToPermissionSchemeData().apply(permissionScheme);
    }

    @Override
    public Page<NamedPrincipalAssociationData> searchUsersPrincipalAssociation(final String permissionSchemeName,
                                                                    final NamedPrincipalAssociationSearchCriteria namedPrincipalAssociationSearchCriteria,
                                                                    final PageRequest pageRequest) {
        effectiveUserProvider.ensureAdminPermission();
        // A null scheme name fails here with a NullPointerException before any manager call.
        checkNotNull(permissionSchemeName);

        // This is the same scheme resolution that every mutation uses, and the scheme it returns
        // supplies the grant list.
        final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(permissionSchemeName);

        // Copying into a new list types the elements as PrincipalAssociation and gives the lazy
        // views below a list of their own instead of the scheme's collection.
        List<PrincipalAssociation> usersPA = new ArrayList<PrincipalAssociation>(permissionScheme.getUserPAs());
        // Each grant becomes a data object whose name is the association's pid and whose action is
        // its action name.
        final Iterable<NamedPrincipalAssociationData> usersPAData = transform(usersPA, principalAssociationToNamedPrincipalAssociationToData());
        final Iterable<NamedPrincipalAssociationData> filteredUsersPA = Iterables.filter(usersPAData, namedPrincipalAssociationSearchCriteria.filterPredicate());

        return Page.Builder.buildFromAllDataIterable(filteredUsersPA, pageRequest);
    }

    @Override
    public boolean addPermissionSchemeUser(final String permissionSchemeName, final NamedPrincipalAssociationData principalAssociationData) {
        effectiveUserProvider.ensureAdminPermission();


        // Resolution and mutation share one transaction. The Boolean the callback returns is
        // unboxed into this method's result.
        return txTemplate.execute(new TxCallback<Boolean> () {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                // The action is resolved first, then the user, then the scheme, and the resolved
                // objects stand in for the raw request strings from here on.
                final Action action = userActionManager.ensureActionExists(principalAssociationData.getAction());
                final User user = userManager.ensureUserExists(principalAssociationData.getName());
                final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(permissionSchemeName);

                // The stored principal is the resolved user's username, not the name from the
                // request. The result is whatever the scheme's add method reports.
                return permissionScheme.addUserAction(user.getUsername(), action.getName());
            }
        });

    }

    @Override
    public boolean deletePermissionSchemeUser(final String permissionSchemeName, final NamedPrincipalAssociationData namedPrincipalAssociationData) {
        effectiveUserProvider.ensureAdminPermission();

        // Follows the same resolution order as addPermissionSchemeUser but calls removeUserAction.
        return txTemplate.execute(new TxCallback<Boolean> () {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                final Action action = userActionManager.ensureActionExists(namedPrincipalAssociationData.getAction());
                final User user = userManager.ensureUserExists(namedPrincipalAssociationData.getName());
                final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(permissionSchemeName);

                // The boolean comes straight from the scheme's remove method.
                return permissionScheme.removeUserAction(user.getUsername(), action.getName());
            }
        });
    }

    @Override
    public Page<NamedPrincipalAssociationData> searchGroupsPrincipalAssociation(final String permissionSchemeName,
                                                                    final NamedPrincipalAssociationSearchCriteria namedPrincipalAssociationSearchCriteria,
                                                                    final PageRequest pageRequest) {
        effectiveUserProvider.ensureAdminPermission();
        // As in the user search, a null scheme name fails before any lookup.
        checkNotNull(permissionSchemeName);

        final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(permissionSchemeName);

        // Same pipeline as the user search, run over the scheme's group grants.
        List<PrincipalAssociation> groupsPA = new ArrayList<PrincipalAssociation>(permissionScheme.getGroupPAs());
        final Iterable<NamedPrincipalAssociationData> groupsPAData = transform(groupsPA, principalAssociationToNamedPrincipalAssociationToData());
        final Iterable<NamedPrincipalAssociationData> filteredGroupsPA = Iterables.filter(groupsPAData, namedPrincipalAssociationSearchCriteria.filterPredicate());

        return Page.Builder.buildFromAllDataIterable(filteredGroupsPA, pageRequest);
    }

    @Override
    public boolean addPermissionSchemeGroup(final String permissionSchemeName, final NamedPrincipalAssociationData principalAssociationData) {
        effectiveUserProvider.ensureAdminPermission();

        // Groups are resolved through the user manager, and the resolved group's name is what the
        // scheme receives.
        return txTemplate.execute(new TxCallback<Boolean> () {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                final Action action = userActionManager.ensureActionExists(principalAssociationData.getAction());
                final GroupInfo group = userManager.ensureGroupExists(principalAssociationData.getName());
                final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(permissionSchemeName);

                return permissionScheme.addGroupAction(group.getName(), action.getName());
            }

        });
    }

    @Override
    public boolean deletePermissionSchemeGroup(final String permissionSchemeName, final NamedPrincipalAssociationData principalAssociationData) {
        effectiveUserProvider.ensureAdminPermission();

        // Mirrors the group add with the same resolution order but calls removeGroupAction.
        return txTemplate.execute(new TxCallback<Boolean> () {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                final Action action = userActionManager.ensureActionExists(principalAssociationData.getAction());
                final GroupInfo group = userManager.ensureGroupExists(principalAssociationData.getName());
                final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(permissionSchemeName);

                return permissionScheme.removeGroupAction(group.getName(), action.getName());
            }
        });
    }

    @Override
    public Page<NamedPrincipalAssociationData> searchRolesPrincipalAssociation(final String permissionSchemeName,
                                                                    final NamedPrincipalAssociationSearchCriteria namedPrincipalAssociationSearchCriteria,
                                                                    final PageRequest pageRequest) {
        effectiveUserProvider.ensureAdminPermission();
        // As in the other searches, a null scheme name fails before any lookup.
        checkNotNull(permissionSchemeName);

        final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(permissionSchemeName);

        // Same pipeline again, over the scheme's review-role grants.
        List<PrincipalAssociation> rolesPA = new ArrayList<PrincipalAssociation>(permissionScheme.getReviewRolePAs());
        final Iterable<NamedPrincipalAssociationData> rolesPAData = transform(rolesPA, principalAssociationToNamedPrincipalAssociationToData());
        final Iterable<NamedPrincipalAssociationData> filteredRolesPA = Iterables.filter(rolesPAData, namedPrincipalAssociationSearchCriteria.filterPredicate());

        return Page.Builder.buildFromAllDataIterable(filteredRolesPA, pageRequest);
    }

    @Override
    public boolean addPermissionSchemeReviewRole(final String permissionSchemeName, final NamedPrincipalAssociationData principalAssociationData) {
        effectiveUserProvider.ensureAdminPermission();

        // Review roles are resolved through the review manager rather than the user manager, and
        // the resolved role's name is what the scheme receives.
        return txTemplate.execute(new TxCallback<Boolean> () {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                final Action action = userActionManager.ensureActionExists(principalAssociationData.getAction());
                final Role role = reviewManager.ensureReviewRoleExists(principalAssociationData.getName());
                final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(permissionSchemeName);

                return permissionScheme.addReviewRoleAction(role.getName(), action.getName());
            }
        });
    }

    @Override
    public boolean deletePermissionSchemeRole(final String permissionSchemeName, final NamedPrincipalAssociationData principalAssociationData) {
        effectiveUserProvider.ensureAdminPermission();


        // Mirrors the review-role add but calls removeReviewRoleAction.
        return txTemplate.execute(new TxCallback<Boolean> () {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                final Action action = userActionManager.ensureActionExists(principalAssociationData.getAction());
                final Role role = reviewManager.ensureReviewRoleExists(principalAssociationData.getName());
                final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(permissionSchemeName);

                return permissionScheme.removeReviewRoleAction(role.getName(), action.getName());
            }
        });
    }

    @Override
    public Page<PrincipalAssociationData> searchLoggedUsersPrincipalAssociation(final String permissionSchemeName,
            final PrincipalAssociationSearchCriteria principalAssociationSearchCriteria, final PageRequest pageRequest) {
        effectiveUserProvider.ensureAdminPermission();
        checkNotNull(permissionSchemeName);

        final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(permissionSchemeName);

        // Grants to all logged-in users name no principal, so they become PrincipalAssociationData
        // objects that carry only the action.
        List<BasePrincipalAssociation> loggedUsersPA = new ArrayList<BasePrincipalAssociation>(permissionScheme.getAllUsersPAs());
        final Iterable<PrincipalAssociationData> loggedUsersPAData = transform(loggedUsersPA, basePrincipalAssociationToPrincipalAssociationToData());
        final Iterable<PrincipalAssociationData> filterLoggedUsersPAData = Iterables.filter(loggedUsersPAData, principalAssociationSearchCriteria.filterPredicate());

        return Page.Builder.buildFromAllDataIterable(filterLoggedUsersPAData, pageRequest);
    }

    @Override
    public boolean addPermissionSchemeLoggedUsers(final String permissionSchemeName,
                                                  final PrincipalAssociationData principalAssociationData) {
        effectiveUserProvider.ensureAdminPermission();

        // No principal is resolved here. Only the action and the scheme are looked up before the
        // action name is added to the all-users grants.
        return txTemplate.execute(new TxCallback<Boolean> () {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                final Action action = userActionManager.ensureActionExists(principalAssociationData.getAction());
                final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(permissionSchemeName);

                return permissionScheme.addAllUsersAction(action.getName());
            }
        });
    }

    @Override
    public boolean deletePermissionSchemeLoggedUsers(final String permissionSchemeName,
            final PrincipalAssociationData principalAssociationData) {
        effectiveUserProvider.ensureAdminPermission();

        // Mirrors the logged-in add but calls removeAllUsersAction.
        return txTemplate.execute(new TxCallback<Boolean> () {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                final Action action = userActionManager.ensureActionExists(principalAssociationData.getAction());
                final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(permissionSchemeName);

                return permissionScheme.removeAllUsersAction(action.getName());
            }
        });
    }

    @Override
    public Page<PrincipalAssociationData> searchAnonymousUsersPrincipalAssociation(final String permissionSchemeName,
                                                                final PrincipalAssociationSearchCriteria principalAssociationSearchCriteria,
                                                                final PageRequest pageRequest) {
        effectiveUserProvider.ensureAdminPermission();
        checkNotNull(permissionSchemeName);

        final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(permissionSchemeName);

        // Anonymous grants are mapped like the logged-in ones, keeping only the action name.
        List<BasePrincipalAssociation> anonymousUsersPA = new ArrayList<BasePrincipalAssociation>(permissionScheme.getAnonymousPAs());
        final Iterable<PrincipalAssociationData> anonymousUsersPAData = transform(anonymousUsersPA, basePrincipalAssociationToPrincipalAssociationToData());
        final Iterable<PrincipalAssociationData> filterAnonymousUsersPAData = Iterables.filter(anonymousUsersPAData, principalAssociationSearchCriteria.filterPredicate());

        return Page.Builder.buildFromAllDataIterable(filterAnonymousUsersPAData, pageRequest);
    }

    @Override
    public boolean addPermissionSchemeAnonymousUsers(final String permissionSchemeName, final PrincipalAssociationData principalAssociationData) {
        effectiveUserProvider.ensureAdminPermission();

        return txTemplate.execute(new TxCallback<Boolean> () {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {

                final Action action = userActionManager.ensureActionExists(principalAssociationData.getAction());

                // This check runs right after the action is resolved and before the scheme lookup.
                // A disallowed action therefore fails with an IllegalArgumentException that names
                // it, whatever scheme name was given.
                if (!action.allowsAnonymousPermission()) {
                    throw new IllegalArgumentException(String.format("Action: %s is not allowed for anonymous users.", action.getName()));
                }

                final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(permissionSchemeName);

                return permissionScheme.addAnonAction(action.getName());
            }
        });
    }

    @Override
    public boolean deletePermissionSchemeAnonymousUsersLoggedUsers(final String permissionSchemeName, final PrincipalAssociationData principalAssociationData) {
        effectiveUserProvider.ensureAdminPermission();

        // Removal has no anonymous-permission check, so any action that resolves can be removed
        // from the anonymous grants.
        return txTemplate.execute(new TxCallback<Boolean> () {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                final Action action = userActionManager.ensureActionExists(principalAssociationData.getAction());
                final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(permissionSchemeName);

                return permissionScheme.removeAnonAction(action.getName());
            }
        });
    }

    @Override
    public void create(final PermissionSchemeData permissionSchemeData) {
        effectiveUserProvider.ensureAdminPermission();

        // Name validation runs before the transaction, so a malformed name fails with an
        // IllegalArgumentException before txTemplate is called.
        validatePermissionSchemeOnCreate(permissionSchemeData);
            

       txTemplate.execute(new TxCallback<Void> () {
            @Override
            public Void doInTransaction(TransactionStatus status) throws Exception {
                // The duplicate check and the creation happen in the same callback. If a scheme
                // named "default" already exists, creating "default" throws here and
                // createPermissionScheme is never reached.
                if (permissionManager.findPermissionSchemeByName(permissionSchemeData.getName()) != null) {
                    throw new IllegalArgumentException(String.format("Permission scheme with name: %s already exists.", permissionSchemeData.getName()));
                }

                permissionManager.createPermissionScheme(permissionSchemeData.getName());

                // A Void callback has nothing to return but null.
                return null;
            }
        });

    }

    @Override
    public void createFrom(final String copyFromPermissionSchemeName, final String newPermissionSchemeName) {
        effectiveUserProvider.ensureAdminPermission();

        // Only the new name is validated; the source name is merely looked up.
        validatePermissionSchemeName(newPermissionSchemeName);

        txTemplate.execute(new TxCallback<Void> () {
            @Override
            public Void doInTransaction(TransactionStatus status) throws Exception {
                // The name clash is checked before the source is resolved, so a taken target name
                // is reported before the source name is examined.
                if (permissionManager.findPermissionSchemeByName(newPermissionSchemeName) != null) {
                    throw new IllegalArgumentException(String.format("Permission scheme with name: %s already exists.", newPermissionSchemeName));
                }

                final PermissionScheme copyFromPermissionScheme = permissionManager.ensurePermissionSchemeExists(copyFromPermissionSchemeName);
                // The permission manager performs the copy itself, under the new name.
                permissionManager.copyPermissionScheme(copyFromPermissionScheme, newPermissionSchemeName);

                return null;
            }
        });

    }

    /**
     * Only the name of the data object is checked.
     */
    private void validatePermissionSchemeOnCreate(PermissionSchemeData permissionSchemeData) {
        validatePermissionSchemeName(permissionSchemeData.getName());

    }

    private void validatePermissionSchemeName(String permissionSchemeName) {
        // Null and "" both fail here with "permission scheme name not set", before the pattern is
        // tried.
        checkArgument(!Strings.isNullOrEmpty(permissionSchemeName), "permission scheme name not set");

        final Matcher m = PERMISSION_SCHEME_NAME_PATTERN.matcher(permissionSchemeName);
        // The %s placeholder is filled with the pattern text, not the rejected name. The pattern
        // also admits hyphens.
        checkArgument(m.matches(), "Invalid permission key name, only alphanumeric values are allowed: %s", PERMISSION_SCHEME_NAME_PATTERN.pattern());
    }

    @Override
    public void rename(final String oldName, final String newName) {
        effectiveUserProvider.ensureAdminPermission();

        // Only the new name is validated; the old name only has to resolve to a scheme.
        validatePermissionSchemeName(newName);

        txTemplate.execute(new TxCallback<Void> () {
            @Override
            public Void doInTransaction(TransactionStatus status) throws Exception {
                // The existing scheme is resolved before the clash check on the new name.
                final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(oldName);

                if (permissionManager.findPermissionSchemeByName(newName) != null) {
                    throw new IllegalArgumentException(String.format("Permission scheme with name: %s already exists.", newName));
                }

                // The rename is done by setting the name on the loaded entity, and no explicit
                // save call follows inside the callback.
                permissionScheme.setName(newName);

                return null;
            }
        });
    }

    @Override
    public void delete(final String name) {
        effectiveUserProvider.ensureAdminPermission();

        txTemplate.execute(new TxCallback<Void> () {
            @Override
            public Void doInTransaction(TransactionStatus status) throws Exception {
                final PermissionScheme permissionScheme = permissionManager.ensurePermissionSchemeExists(name);

                final Iterable<Project> projectUsingPermissionScheme = permissionManager.getProjectsUsingPermissionScheme(permissionScheme);
                // A scheme still assigned to any project cannot be deleted; this check runs before
                // deletePermissionScheme is reached.
                if (!Iterables.isEmpty(projectUsingPermissionScheme)) {
                    // Projects are reduced to their keys for the message. With keys CR and QA,
                    // Iterables.toString yields "[CR, QA]", so the exception reads "Could not
                    // delete permission scheme: legacy used by projects: [CR, QA]".
                    final Iterable<String> projectKeys = Iterables.transform(projectUsingPermissionScheme, new Function<Project, String>() {
                        @Override
                        public String apply(Project project) {
                            return project.getProjKey();
                        }
                    });
                    throw new IllegalStateException(String.format("Could not delete permission scheme: %s used by projects: %s", name, Iterables.toString(projectKeys)));
                }

                // Reached only when no project uses the scheme.
                permissionManager.deletePermissionScheme(permissionScheme);

                return null;
            }
        });
    }

    /**
     * Builds a data object that holds only the scheme's name. A null scheme maps to null, which is
     * how findByName returns null for unknown names.
     */
    private Function<PermissionScheme, PermissionSchemeData> permissionSchemeToPermissionSchemeData() {
        return new Function<PermissionScheme, PermissionSchemeData>() {
            @Override
            public PermissionSchemeData apply(@Nullable PermissionScheme permissionScheme) {
                if (permissionScheme == null) {
                    return null;
                }

                final PermissionSchemeData permissionSchemeData = new PermissionSchemeData();
                permissionSchemeData.setName(permissionScheme.getName());
                return permissionSchemeData;
            }
        };
    }

    /**
     * Wraps bare names for the scheme search. Unlike the scheme converter it has no null branch,
     * so a null name gives a data object whose name is null.
     */
    private Function<String, PermissionSchemeData> nameToPermissionSchemeData() {
        return new Function<String, PermissionSchemeData>() {
            @Override
            public PermissionSchemeData apply(@Nullable String permissionSchemeName) {

                final PermissionSchemeData permissionSchemeData = new PermissionSchemeData();
                permissionSchemeData.setName(permissionSchemeName);
                return permissionSchemeData;
            }
        };
    }

    /**
     * Maps a grant to a named data object, with the pid as its name and the action name as its
     * action. The user, group and review-role searches all use it.
     */
    private Function<PrincipalAssociation, NamedPrincipalAssociationData> principalAssociationToNamedPrincipalAssociationToData() {
        return new Function<PrincipalAssociation, NamedPrincipalAssociationData>() {
            @Override
            public NamedPrincipalAssociationData apply(PrincipalAssociation principalAssociation) {
                final NamedPrincipalAssociationData principalAssociationData = new NamedPrincipalAssociationData();
                principalAssociationData.setName(principalAssociation.getPid());
                principalAssociationData.setAction(principalAssociation.getActionName());
                return principalAssociationData;
            }
        };
    }

    /**
     * Keeps only the action name; the logged-in and anonymous searches use it because their grants
     * name no principal.
     */
    private Function<BasePrincipalAssociation, PrincipalAssociationData> basePrincipalAssociationToPrincipalAssociationToData() {
        return new Function<BasePrincipalAssociation, PrincipalAssociationData>() {
            @Override
            public PrincipalAssociationData apply(BasePrincipalAssociation principalAssociation) {
                final PrincipalAssociationData principalAssociationData = new PrincipalAssociationData();
                principalAssociationData.setAction(principalAssociation.getActionName());
                return principalAssociationData;
            }
        };
    }

}
