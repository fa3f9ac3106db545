/*
 * Reads, evaluates and edits permission schemes through the session that
 * HibernateUtil.currentSession() returns. A scheme holds five kinds of grant: anonymous, all
 * users, named user, group and review role. Each grant pairs a principal with an action name. The
 * checks try the scheme-wide grants in this order: super user, then the anonymous or licence gate,
 * then all-user, group and user grants. Review-role grants are consulted only when a review is
 * supplied. The project queries join projects to the grant entity named by a PrincipalAssocs
 * constant.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.principalAssociations.AllUserPA;
import com.evbevex.crucible.model.principalAssociations.AnonymousPA;
import com.evbevex.crucible.model.principalAssociations.GroupPA;
import com.evbevex.crucible.model.principalAssociations.RolePA;
import com.evbevex.crucible.model.principalAssociations.UserPA;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;

@SuppressWarnings({"unchecked"})
public class PermissionManager {

    // The session is fetched on every call rather than cached, so each method uses whatever
    // session HibernateUtil reports as current at that moment.
    private static Session session() {
        return HibernateUtil.currentSession();
    }

    public static void save(Object o) {
        session().save(o);
    }

    public static void delete(Object o) {
        session().delete(o);
    }

    /**
     * Enum used in hibernate queries below. The property names in these enum must match
     * the corresponding java class names (eg. 'AnonymousPA' must match {@link com.evbevex.crucible.model.principalAssociations.AnonymousPA}
     */
    private enum PrincipalAssocs {
        /**
         * toString() of these constants is concatenated into HQL by checkForActionInAnyScheme, so
         * a renamed constant changes which entity the query targets.
         */
        AnonymousPA,
        AllUserPA,
        UserPA,
        GroupPA,
        RolePA
    }

    // Works as get-or-create: if a scheme with this name already exists it is returned unchanged,
    // so two calls with one name give the same scheme and never a duplicate.
    public static PermissionScheme createPS(String name) {
        PermissionScheme ps = findPS(name);
        if (ps == null) {
            ps = new PermissionScheme(name);
            session().save(ps);
        }

        return ps;
    }

    public static PermissionScheme findPS(String name) {
        Query q = session().createQuery("select ps from PermissionScheme ps where ps.name = :name");
        q.setString("name", name);
        // uniqueResult() returns null when no scheme has the name and throws if more than one row
        // matches.
        return (PermissionScheme) q.uniqueResult();
    }

    /**
     * Get all PermissionSchemes, sorted by their natural order.
     *
     * @return the schemes.
     */
    public static List<PermissionScheme> getPermissionSchemes() {
        Query q = session().createQuery("from PermissionScheme");
        // The query result is copied into a LinkedList so it can be sorted in place; the checked
        // wrapper rejects later insertion of anything that is not a PermissionScheme.
        List<PermissionScheme> list = Collections.checkedList(new LinkedList(q.list()), PermissionScheme.class);
        Collections.sort(list);
        return list;
    }

    /** @return a list of projects that use the given PermissionScheme */
    public static List<Project> getProjectsUsingPermScheme(PermissionScheme ps) {
        Query q = session().createQuery("select p from Project p where p.permissionScheme = :ps");
        q.setEntity("ps", ps);
        return q.list();
    }

    public static boolean canPrincipalDoAction(PermissionScheme scheme,
                                               Principal p,
                                               User user,
                                               String actionName,
                                               GroupManager gm,
                                               Review review) {

        // Scheme-wide grants are tried first; review roles are consulted only if those fail and a
        // review is given.
        if (canPrincipalDoActionOnAllReviews(scheme, p, actionName, gm))
            return true;

        if (review != null) {

            // only look the user up again when the given one doesn't match the principal
            if (user == null || !user.getUsername().equals(p.getUserName())) {
                // Anonymous principals are passed on as a null user instead of being looked up by
                // name.
                user = Principal.Anonymous.isAnon(p) ? null : CrucibleUserManager.getUserByName(p.getUserName());
            }

            final List<Role> roles = review.getUsersRoles(user);
            if (scheme.isAllowedByRole(roles, actionName))
                return true;
        }

        return false;
    }

    public static Collection<UserActionManager.Action> canPrincipalDoActions(PermissionScheme scheme,
                                                                            Principal p,
                                                                            Collection<UserActionManager.Action> actions,
                                                                            GroupManager gm,
                                                                            Review review) {
        // Holds the allowed subset of actions; an action listed twice in the input appears once
        // because this is a HashSet.
        Collection<UserActionManager.Action> allowedActions = new HashSet<UserActionManager.Action>();
        if (review != null) {
            // user being performing the actions is per review (Role based)
            final User cu = Principal.Anonymous.isAnon(p) ? null : CrucibleUserManager.getUserByName(p.getUserName());
            // The user and their review roles are looked up once, before the loop, rather than
            // once per action.
            final List<Role> roles = review.getUsersRoles(cu);
            for (UserActionManager.Action action : actions) {
                // Unlike canPrincipalDoAction, the role branch here also requires the licence
                // check for the action to pass.
                if (canPrincipalDoActionOnAllReviews(scheme, p, action.getName(), gm))
                    allowedActions.add(action);
                else if (isActionAllowedForUserUnderLicense(action.getName(), p) && scheme.isAllowedByRole(roles, action.getName()))
                    allowedActions.add(action);
            }
        } else {
            // user being performing the actions is not per review
            for (UserActionManager.Action action : actions) {
                // Without a review only scheme-wide grants count, so an action granted solely
                // through a review role is not returned on this branch.
                if (canPrincipalDoActionOnAllReviews(scheme, p, action.getName(), gm))
                    allowedActions.add(action);
            }
        }

        return allowedActions;
    }

    public static Set<String> getSufficientRoles(PermissionScheme scheme, Principal p, String actionName) {
        HashSet<String> sufficientRoles = new HashSet<String>();

        // Collects the pid of each RolePA whose action matches; e.g. grants (author, view) and
        // (reviewer, view) yield {author, reviewer} for view.
        for (RolePA rpa: scheme.getReviewRolePAs()) {
            if (rpa.getActionName().equals(actionName)) {
                sufficientRoles.add(rpa.getPid());
            }
        }
        return sufficientRoles;
    }


    public static boolean canPrincipalDoActionOnAllReviews(PermissionScheme scheme, Principal p, String actionName, GroupManager gm) {
        // Super users pass every check before anonymous settings or licences are looked at.
        if (Principal.SuperUser.isSuperUser(p)) return true;

        boolean foundPermission = false;
        if (Principal.Anonymous.isAnon(p)) {
            final RootConfig root = AppConfig.getsConfig();
            // Anonymous access needs both global security switches on and the scheme's anonymous
            // grant; the licence check is not applied on this branch.
            foundPermission = root.getConfig().getSecurity().getAllowAnon() && root.getConfig().getSecurity().getAllowCruAnon() && scheme.isAnonymousAllowed(actionName);
        } else if (!isActionAllowedForUserUnderLicense(actionName, p)) {
            return false;
        } else if (scheme.isAllUserAllowed(actionName)) {
            foundPermission = true;
        } else {
            try {
                final List<String> groups = gm.getPrincipalGroups(p);
                if (groups != null && scheme.isAllowedByGroup(groups, actionName))
                    foundPermission = true;
            } catch (DbException e) {
                Logs.APP_LOG.warn("Problem looking up groups, group based permission skipped (denied).", e);
            }
            // Direct user grants, matched by user name, are consulted only when no group grant
            // matched.
            if (!foundPermission)
                foundPermission = scheme.isAllowedByUser(p.getUserName(), actionName);
        }
        return foundPermission;
    }

    private static boolean isActionAllowedForUserUnderLicense(String actionName, Principal p) {
        boolean crucLicenseRequired;
        // An action name that getByName does not recognise is treated as needing a Crucible
        // licence.
        UserActionManager.Action action = UserActionManager.Action.getByName(actionName);
        if (action != null)
            crucLicenseRequired = action.isCrucibleLicenseRequired();
        else {
            crucLicenseRequired = true;
            Logs.APP_LOG.info("Unknown action '" + actionName + "'. Assuming a Crucible license is required to perform it.");
        }
        // Allowed when the action needs no licence, or when it does and the user is
        // Crucible-enabled; e.g. an unknown action for a user who is not enabled gives false.
        return !crucLicenseRequired || isCrucibleEnabledUser(p);
    }

    private static boolean isCrucibleEnabledUser(final Principal p) {
        boolean isCrucibleUser;
        try {
            isCrucibleUser = AppConfig.getsConfig().getUserManager().isCrucibleEnabled(p.getUserName());
        } catch (DbException e) {
            // A lookup failure is logged and counts as not enabled, so licence-gated actions are
            // denied instead of the exception propagating.
            Logs.APP_LOG.error("unable to retrieve user's crucible status.", e);
            isCrucibleUser = false;
        }
        return isCrucibleUser;
    }

    public static Set<Project> getProjectsPrincipalCanDoActionIn(Principal principal, String actionName, GroupManager groupManager) {
        // Unions the projects reached through each kind of grant; a project granted by several
        // paths appears once in this HashSet.
        HashSet<Project> results = new HashSet<Project>();

        // Anonymous principals get only the projects whose scheme has an anonymous grant;
        // all-user, user and group grants are not consulted for them.
        if (Principal.Anonymous.isAnon(principal)) {
            results.addAll(checkForActionInAnyScheme(PrincipalAssocs.AnonymousPA.toString(), actionName));
            return results;
        }

        results.addAll(checkForActionInAnyScheme(PrincipalAssocs.AllUserPA.toString(), actionName));
        // User grants are matched on a pid equal to the principal's user name.
        results.addAll(checkForActionInAnyScheme(PrincipalAssocs.UserPA.toString(), principal.getUserName(), actionName));
        try {
            final List<String> groups = groupManager.getPrincipalGroups(principal);
            if (groups != null) {
                for (String group : groups) {
                    results.addAll(checkForActionInAnyScheme(PrincipalAssocs.GroupPA.toString(), group, actionName));
                }
            }
        } catch (DbException e) {
            // If the group lookup fails, the projects already found through all-user and user
            // grants are still returned.
            Logs.APP_LOG.warn("Problem looking up groups, group based permission skipped (denied).", e);
        }
        return results;
    }

    public static Set<Integer> getProjectsRoleCanDoActionIn(Role role, String actionName) {
        // Matches the role by its name as the RolePA pid and returns project ids rather than
        // Project entities.
        Query q = session().createQuery("select p.id from Project p, RolePA r where r.ps = p.permissionScheme " +
                "and r.actionName = :actionName and r.pid = :principalId");
        q.setString("actionName", actionName);
        q.setString("principalId", role.getName());
        // newHashSet drains the iterator returned by iterate() and collapses any duplicate ids.
        return Sets.newHashSet((Iterator<Integer>) q.iterate());
    }

    // Checks grants in the same order as getProjectsPrincipalCanDoActionIn, but returns at the
    // first grant kind that yields any project instead of building the full union.
    public static boolean canPrincipalDoActionInAnyProject(Principal principal, String actionName, GroupManager groupManager) {
        if (Principal.Anonymous.isAnon(principal)) {
            return !checkForActionInAnyScheme(PrincipalAssocs.AnonymousPA.toString(), actionName).isEmpty();
        } else {
            if (!nullOrEmpty(checkForActionInAnyScheme(PrincipalAssocs.AllUserPA.toString(), actionName))) {
                return true;
            }
            if (!nullOrEmpty(checkForActionInAnyScheme(PrincipalAssocs.UserPA.toString(), principal.getUserName(), actionName))) {
                return true;
            }
            try {
                final List<String> groups = groupManager.getPrincipalGroups(principal);
                if (groups != null) {
                    for (String group : groups) {
                        final List<Project> validProjects = checkForActionInAnyScheme(PrincipalAssocs.GroupPA.toString(), group, actionName);
                        if (!nullOrEmpty(validProjects)) {
                            return true;
                        }
                    }
                }
            } catch (DbException e) {
                Logs.APP_LOG.warn("Problem looking up groups, group based permission skipped (denied).", e);
                // A failed group lookup answers false, because all-user and user grants were
                // already checked and matched nothing.
                return false;
            }

            return false;
        }
    }

    private static boolean nullOrEmpty(List l) {
        return (l == null || l.isEmpty());
    }

    private static List<Project> checkForActionInAnyScheme(String table, String actionName) {
        // The table argument is an entity name concatenated into the HQL, so it must be one of the
        // PrincipalAssocs names; only actionName is bound as a parameter.
        Query q = session().createQuery("select proj from Project proj, " + table + " pa " +
                "where pa.actionName = :actionName " +
                "and proj.permissionScheme = pa.ps");

        q.setString("actionName", actionName);
        return q.list();
    }

    private static List<Project> checkForActionInAnyScheme(String table, String pid, String actionName) {
        // Uses the same join as the two-argument overload, but only keeps grants whose pid equals
        // the given user or group name.
        Query q = session().createQuery("select proj from Project proj, " + table + " pa " +
                " where pa.pid = :pid and pa.actionName = :actionName " +
                "and proj.permissionScheme = pa.ps");
        q.setString("pid", pid);
        q.setString("actionName", actionName);
        return q.list();
    }

    /**
     * This returns the default PermissionScheme set up by the system
     *
     * @return default PermissionScheme
     */
    public static PermissionScheme getDefaultPermissionScheme() {
        // The default scheme is the one with primary key 1, the id that checkAndCreateDefaultPS
        // assigns; null is logged and returned when it is absent.
        PermissionScheme defaultPermissionScheme = (PermissionScheme) session().get(PermissionScheme.class, 1);
        if (defaultPermissionScheme == null)
            Logs.CONSOLE.error("No default permission scheme exists");
        return defaultPermissionScheme;
    }

    public static PermissionScheme copyPermissionScheme(PermissionScheme ps, String name) {
        // Because createPS is get-or-create, copying onto a name that already exists adds the
        // source's grants to that scheme rather than making a new one.
        PermissionScheme newPS = PermissionManager.createPS(name);
        for (AllUserPA pa : ps.getAllUsersPAs()) {
            newPS.addAllUsersAction(pa.getActionName());
        }
        for (AnonymousPA pa : ps.getAnonymousPAs()) {
            newPS.addAnonAction(pa.getActionName());
        }
        for (UserPA pa : ps.getUserPAs()) {
            newPS.addUserAction(pa.getPid(), pa.getActionName());
        }
        for (GroupPA pa : ps.getGroupPAs()) {
            newPS.addGroupAction(pa.getPid(), pa.getActionName());
        }
        for (RolePA pa : ps.getReviewRolePAs()) {
            newPS.addReviewRoleAction(pa.getPid(), pa.getActionName());
        }
        return newPS;
    }


    public static void deletePermissionScheme(PermissionScheme ps) {
        if (PermissionManager.getDefaultPermissionScheme().equals(ps))
            throw new IllegalArgumentException("Not allowed to delete default Permission Scheme");

        // The grant rows of all five kinds are bulk-deleted first and the scheme itself last.
        session().createQuery("delete AllUserPA where ps = :ps").setEntity("ps", ps).executeUpdate();
        session().createQuery("delete AnonymousPA where ps = :ps").setEntity("ps", ps).executeUpdate();
        session().createQuery("delete UserPA where ps = :ps").setEntity("ps", ps).executeUpdate();
        session().createQuery("delete GroupPA where ps = :ps").setEntity("ps", ps).executeUpdate();
        session().createQuery("delete RolePA where ps = :ps").setEntity("ps", ps).executeUpdate();
        PermissionManager.delete(ps);
    }

    private static List<String> getAllPermissionSchemeNames() {
        List<String> names = new ArrayList<String>();

        // Names come out in the schemes' sorted order.
        for (PermissionScheme pm : PermissionManager.getPermissionSchemes()) {
            names.add(pm.getName());
        }

        return names;
    }

    private static void addReviewRoleActions(PermissionScheme ps, String pid, String[] actions) {
        // Grants each listed action to the role pid, one at a time; an empty array adds nothing.
        for (String action : actions) {
            ps.addReviewRoleAction(pid, action);
        }
    }

    public static Set<Project> getProjectsPrincipalCanView(Principal principal) {
        // Supplies a GroupManager that reads groups straight from the application user manager, so
        // callers don't have to provide one.
        return getProjectsPrincipalCanDoActionIn(principal, UserActionManager.ACTION_VIEW, new GroupManager() {
            /**
             * get Principal's groups
             *
             * @param p - User
             * @return List of Group names Principal belongs to
             * @throws com.evbevex.fisheye.rep.DbException if group lookup fails
             */
            @Override
            public List<String> getPrincipalGroups(final Principal p) throws DbException {
                UserManager feum = AppConfig.getsConfig().getUserManager();
                return feum.getGroupsForUser(p.getUserName());
            }
        });
    }

    /**
     * create and save a PermissionScheme appropriate to an agile review
     *
     * @return the new PermissionScheme
     */
    public static PermissionScheme createAgilePermissionScheme() {
        // find a unique name for the PermissionScheme
        String baseName = "agile";
        String name = baseName;
        int count = 0;
        List<String> schemes = PermissionManager.getAllPermissionSchemeNames();
        // Picks the first free name: "agile" if unused, otherwise "agile-1", "agile-2" and so on.
        // E.g. with "agile" and "agile-1" taken, the loop runs twice and yields "agile-2".
        while (schemes.contains(name)) {
            name = baseName + "-" + ++count;
        }

        // base new PermissionScheme on default
        PermissionScheme ps = PermissionManager.copyPermissionScheme(PermissionManager.getDefaultPermissionScheme(), name);

        // The new scheme starts as a copy of the default scheme's grants, and this method then
        // widens it.
        ps.addAllUsersAction(UserActionManager.ACTION_VIEW);

        // This set of actions is given to the author, moderator and creator roles alike.
        String[] commonActions = new String[]{
                UserActionManager.ACTION_ABANDON,
                UserActionManager.ACTION_APPROVE,
                UserActionManager.ACTION_CLOSE,
                UserActionManager.ACTION_COMMENT,
                UserActionManager.ACTION_DELETE,
                UserActionManager.ACTION_MOD_FILES,
                UserActionManager.ACTION_RECOVER,
                UserActionManager.ACTION_REJECT,
                UserActionManager.ACTION_REOPEN,
                UserActionManager.ACTION_SUBMIT,
                UserActionManager.ACTION_SUMMARIZE,
                UserActionManager.ACTION_VIEW
        };

        // Compared with commonActions, the reviewer set adds complete and uncomplete and leaves
        // out abandon, approve, delete, reject and submit.
        String[] reviewerActions = new String[]{
                UserActionManager.ACTION_CLOSE,
                UserActionManager.ACTION_COMMENT,
                UserActionManager.ACTION_COMPLETE,
                UserActionManager.ACTION_MOD_FILES,
                UserActionManager.ACTION_RECOVER,
                UserActionManager.ACTION_REOPEN,
                UserActionManager.ACTION_SUMMARIZE,
                UserActionManager.ACTION_UNCOMPLETE,
                UserActionManager.ACTION_VIEW
        };

        addReviewRoleActions(ps, ReviewManager.AUTHOR.getName(), commonActions);
        addReviewRoleActions(ps, ReviewManager.MODERATOR.getName(), commonActions);
        addReviewRoleActions(ps, ReviewManager.CREATOR.getName(), commonActions);
        addReviewRoleActions(ps, ReviewManager.REVIEWER.getName(), reviewerActions);

        // principals not originally granted the following actions
        ps.addAllUsersAction(UserActionManager.ACTION_VIEW);
        ps.addAllUsersAction(UserActionManager.ACTION_CREATE);
        // Anonymous users may view under this scheme, a grant that checkAndCreateDefaultPS does
        // not set up.
        ps.addAnonAction(UserActionManager.ACTION_VIEW);

        ps.addAllUsersAction(UserActionManager.ACTION_CREATE_SNIPPET);
        ps.addAllUsersAction(UserActionManager.ACTION_REOPEN_SNIPPET);
        ps.addAllUsersAction(UserActionManager.ACTION_CLOSE_SNIPPET);

        // Snippet deletion goes to the creator role alone, while creating, reopening and closing
        // snippets are open to all users.
        addReviewRoleActions(ps, ReviewManager.CREATOR.getName(), new String[]{UserActionManager.ACTION_DELETE_SNIPPET});

        return ps;
    }

    public static void checkAndCreateDefaultPS() {
        PermissionScheme ps = PermissionManager.getDefaultPermissionScheme();
        // Returns early when a scheme with id 1 exists, so the grants of an existing default
        // scheme are never rewritten on later runs.
        if (ps != null) {
            return;
        }

        ps = PermissionManager.getDefaultPermissionScheme();

        if (ps == null) {
            ps = new PermissionScheme("default");
            // The id is set explicitly to 1 so that getDefaultPermissionScheme can find this
            // scheme by primary key.
            ps.setId(1);
            session().save(ps);
        }

        String[] authorActions = new String[]{
                UserActionManager.ACTION_COMMENT,
                UserActionManager.ACTION_VIEW
        };

        String[] creatorActions = new String[]{
                UserActionManager.ACTION_ABANDON,
                UserActionManager.ACTION_CLOSE,
                UserActionManager.ACTION_DELETE,
                UserActionManager.ACTION_MOD_FILES,
                UserActionManager.ACTION_RECOVER,
                UserActionManager.ACTION_SUBMIT,
                UserActionManager.ACTION_VIEW
        };

        String[] moderatorActions = new String[]{
                UserActionManager.ACTION_APPROVE,
                UserActionManager.ACTION_COMMENT,
                UserActionManager.ACTION_CLOSE,
                UserActionManager.ACTION_MOD_FILES,
                UserActionManager.ACTION_RECOVER,
                UserActionManager.ACTION_REJECT,
                UserActionManager.ACTION_REOPEN,
                UserActionManager.ACTION_SUMMARIZE,
                UserActionManager.ACTION_VIEW
        };

        String[] reviewerActions = new String[]{
                UserActionManager.ACTION_COMMENT,
                UserActionManager.ACTION_COMPLETE,
                UserActionManager.ACTION_UNCOMPLETE,
                UserActionManager.ACTION_VIEW
        };

        // Each role receives only the actions in its own array; for example, only the moderator
        // gets approve and reject.
        addReviewRoleActions(ps, ReviewManager.AUTHOR.getName(), authorActions);
        addReviewRoleActions(ps, ReviewManager.CREATOR.getName(), creatorActions);
        addReviewRoleActions(ps, ReviewManager.MODERATOR.getName(), moderatorActions);
        addReviewRoleActions(ps, ReviewManager.REVIEWER.getName(), reviewerActions);

        // All logged-in users may view and create; no anonymous grant is added to the default
        // scheme.
        ps.addAllUsersAction(UserActionManager.ACTION_VIEW);
        ps.addAllUsersAction(UserActionManager.ACTION_CREATE);

        // by default all users can create code snippets
        ps.addAllUsersAction(UserActionManager.ACTION_CREATE_SNIPPET);
        ps.addAllUsersAction(UserActionManager.ACTION_REOPEN_SNIPPET);
        ps.addAllUsersAction(UserActionManager.ACTION_CLOSE_SNIPPET);

        addReviewRoleActions(ps, ReviewManager.CREATOR.getName(), new String[]{UserActionManager.ACTION_DELETE_SNIPPET});
    }
}
