/*
 * Declares the permission-scheme operations (create, find by name or id, list, copy, delete) and
 * the checks of whether a principal may act on one review, on all reviews or in a project. Actions
 * are named by a String in four methods and by UserActionManager.Action in two.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.managers.impl.DuplicatePermissionSchemeNameException;

import java.util.Collection;
import java.util.Set;

/**
 * The "permissionManager" bean: permission schemes, and whether a principal may do an action in a
 * project or review.
 */
public interface PermissionManager {
    PermissionScheme createPermissionScheme(String name);

    PermissionScheme findPermissionSchemeByName(String name);

    /**
     * Unlike the find methods, it declares the checked NotFoundException, so callers must catch or
     * propagate it.
     */
    PermissionScheme ensurePermissionSchemeExists(String name) throws NotFoundException;

    PermissionScheme findPermissionSchemeById(int permissionSchemeId);

    Iterable<PermissionScheme> getPermissionSchemes();

    Iterable<Project> getProjectsUsingPermissionScheme(PermissionScheme ps);

    /**
     * It takes no principal, unlike canPrincipalDoAction; the caller gives only the review and the
     * action.
     */
    boolean canEffectivePrincipalDoReviewAction(Review review, UserActionManager.Action action);

    boolean canPrincipalDoAction(PermissionScheme scheme, Principal p, User cu, String actionName, Review r);

    /**
     * It checks a collection of actions in one call and returns a collection of them rather than a
     * boolean.
     */
    Collection<UserActionManager.Action> canPrincipalDoActions(PermissionScheme scheme, Principal p, Collection<UserActionManager.Action> actions, Review r);

    boolean canPrincipalDoActionOnAllReviews(PermissionScheme scheme, Principal p, String actionName);

    boolean isActionPreventedByLicense(String actionName, Principal p);

    boolean isProjectVisible(Project project);

    boolean isProjectVisible(Principal principal, Project project);

    boolean canPrincipalCreateIn(Principal principal, Project project);

    /**
     * It returns project ids, not Project objects.
     */
    Set<Integer> getProjectsRoleCanDoActionIn(Role role, String actionName);

    PermissionScheme getDefaultPermissionScheme();

    PermissionScheme copyPermissionScheme(PermissionScheme ps, String name);

    void deletePermissionScheme(PermissionScheme ps);

    Iterable<String> getAllPermissionSchemeNames();

    PermissionScheme createAgilePermissionSchemeWithName(String name) throws DuplicatePermissionSchemeNameException;

    /**
     * It takes no name, unlike createAgilePermissionSchemeWithName; both declare the checked
     * DuplicatePermissionSchemeNameException.
     */
    PermissionScheme createAgilePermissionScheme() throws DuplicatePermissionSchemeNameException;

}
