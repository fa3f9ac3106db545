/*
 * Decides which projects a principal may perform an action in, and whether there is at least one
 * such project. Both public entry points apply the same checks in the same order: super users pass
 * outright, then a license restriction denies, then the anonymous access flags choose between the
 * anonymous-permission query and the user and group queries, and finally principals with groups
 * are matched through a batched group query. The three HQL builders take the current Hibernate
 * session from the provider and bind only the action and the user name; the group query leaves its
 * groups parameter to the batching helper.
 */
package com.evbevex.crucible.model.managers.impl;

import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.CurrentSessionProvider;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.SecureProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.util.HqlBatchedInClauseHelper;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resolves which projects a principal may act in. The permission queries are cacheable.
 */
@AvailableToPlugins
@Component("secureProjectManager")
public class DefaultSecureProjectManager implements SecureProjectManager {

    private final PermissionManager permissionManager;
    private final UserManager userManager;
    private final ProjectManager projectManager;
    private final RootConfig rootConfig;
    private final CurrentSessionProvider currentSessionProvider;

    @Autowired
    public DefaultSecureProjectManager(PermissionManager permissionManager, UserManager userManager, ProjectManager projectManager,
                                       RootConfig rootConfig, CurrentSessionProvider currentSessionProvider) {

        this.permissionManager = permissionManager;
        this.userManager = userManager;
        this.projectManager = projectManager;
        this.rootConfig = rootConfig;
        this.currentSessionProvider = currentSessionProvider;
    }

    @Override
    public List<Project> getProjectsCanCreateIn(Principal principal) {
        return getProjectsCanDoActionIn(principal, UserActionManager.Action.ACTION_CREATE);
    }

    @Override
    public List<Project> getVisibleProjects(Principal principal) {
        return getProjectsCanDoActionIn(principal, UserActionManager.Action.ACTION_VIEW);
    }

    /**
     * Super users bypass every permission scheme and the license check in both public methods.
     */
    private boolean isAdmin(Principal user) {
        return Principal.SuperUser.isSuperUser(user);
    }

    @Override
    public List<Project> getProjectsCanDoActionIn(Principal principal, UserActionManager.Action action) {

        // This runs before the license test, so a super user gets the full project list even for
        // an action the license restricts.
        if (isAdmin(principal)) {
            // a sysadmin principal sees all
            return projectManager.getAllProjects();
        }

        //
        // OK we are dealing with a standard or anon user now
        //

        //
        // does the license prevent the action from occurring
        if (permissionManager.isActionPreventedByLicense(action.getName(), principal)) {
            return Collections.emptyList();
        }

        //
        // are we anon
        if (Principal.Anonymous.isAnon(principal)) {
            // Anonymous principals fall into three cases. If Crucible anonymous access is off, the
            // result is empty. If both flags are on, only the anonymous permissions count. If
            // Crucible anonymous access is on but global anonymous access is off, the code falls
            // through to the user and group queries below, using the anonymous principal's user
            // name.
            if (!rootConfig.isAnonAccessAllowed() || !rootConfig.isCruAnonAccessAllowed()) {
                //
                // if the wide systeminfo anon access is disabled, its disabled
                //
                if (!rootConfig.isCruAnonAccessAllowed()) {
                    return Collections.emptyList();
                }
            } else {
                //
                // anonymous access is enabled, so the anonymous permissions decide
                //
                return HibernateUtil.typedList(anonPermsQuery(action).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY));
            }
        }

        //
        // get the users groups to see if they are in there somewhere.
        //
        List<String> groups = userManager.getGroupsForUser(principal.getUserName());
        // With no groups there is nothing to bind to the in() clause, so the query without the
        // group join is used. The outer joins give one row per matching permission entry, and
        // DISTINCT_ROOT_ENTITY collapses these repeated project rows.
        if (groups.isEmpty()) {
             Query q = anonAllUserSpecificUserQuery(principal, action);
             q.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
             return HibernateUtil.<Project>typedList(q);
        }

        //
        // the groups are passed to the in() clause in batches
        //

        Query q = anonAllUserSpecificUserGroupsQuery(principal, action);
        // Each batch runs the query on its own, so a project matched by groups in two batches
        // arrives twice. The LinkedHashSet keeps one copy in arrival order, doing the job the
        // distinct transformer does on the other paths.
        final Set<Project> results = new LinkedHashSet<Project>();
        HqlBatchedInClauseHelper<String> batcher = new HqlBatchedInClauseHelper<String>(q, "groups", groups);
        // Returning true tells the helper to keep visiting, so the rows of every batch are
        // collected.
        batcher.execute(new StoppableVisitor<Project>() {
            @Override
            public boolean visit(Project project) {
                results.add(project);
                return true;
            }
        });
        return Lists.newArrayList(results);
    }

    /**
     * Existence-only form of getProjectsCanDoActionIn. An anonymous principal is turned away when
     * Crucible anonymous access is off; with only that flag on, it goes to the user and group
     * queries.
     */
    @Override
    public boolean isAtLeastOneProjectCanDoActionIn(Principal principal, UserActionManager.Action action) {
        if (Principal.SuperUser.isSuperUser(principal)) {
            return true;
        }
        if (permissionManager.isActionPreventedByLicense(action.getName(), principal)) {
            return false;
        }
        if (Principal.Anonymous.isAnon(principal) && !rootConfig.isCruAnonAccessAllowed()) {
            return false;
        }
        if (Principal.Anonymous.isAnon(principal) && rootConfig.isAnonAccessAllowed() && rootConfig.isCruAnonAccessAllowed()) {
            // Only existence matters here, so duplicate rows need no distinct transformer.
            return hasAnyRow(anonPermsQuery(action));
        }
        List<String> groups = userManager.getGroupsForUser(principal.getUserName());
        if (groups.isEmpty()) {
            return hasAnyRow(anonAllUserSpecificUserQuery(principal, action));
        }

        //
        // the groups are passed to the in() clause in batches; stop at the first match
        //
        Query q = anonAllUserSpecificUserGroupsQuery(principal, action);
        HqlBatchedInClauseHelper<String> batcher = new HqlBatchedInClauseHelper<String>(q, "groups", groups);
        // The AtomicBoolean is a mutable holder, because the anonymous visitor can only capture
        // final locals.
        final AtomicBoolean result = new AtomicBoolean(false);
        batcher.execute(new StoppableVisitor<Project>() {
            @Override
            public boolean visit(Project project) {
                result.set(true);
                // Returning false asks the helper to stop at this first row, because one project
                // is enough to answer true.
                return false;
            }
        });
        return result.get();
    }

    /**
     * Only the first row is needed, so hasNext decides the answer. The finally block closes the
     * Hibernate iterator even if hasNext throws, so its underlying result is released.
     */
    private static boolean hasAnyRow(Query q) {
        Iterator<?> it = q.iterate();
        try {
            return it.hasNext();
        } finally {
            Hibernate.close(it);
        }
    }
    /**
     * A project matches when its permission scheme grants the action to anonymous users, to all
     * users, to this user name, or to any of the groups bound to :groups. The joins are outer, so
     * a scheme without one kind of entry can still match through another. Results are ordered by
     * project key and marked for the query cache. :groups is not bound here; callers hand the
     * query to HqlBatchedInClauseHelper, which supplies it.
     */
    private Query anonAllUserSpecificUserGroupsQuery(Principal principal, UserActionManager.Action action) {
        // get the all, anon, this user and this user's group ones.
        Query q = currentSessionProvider.currentSession().createQuery(
                "select project from Project project " +
                        "left outer join project.permissionScheme.anonymousPAs anon " +
                        "left outer join project.permissionScheme.allUsersPAs allusers " +
                        "left outer join project.permissionScheme.userPAs user " +
                        "left outer join project.permissionScheme.groupPAs grp " +
                        "where (anon.actionName = :action) or (allusers.actionName = :action) or" +
                        " (user.actionName = :action and user.pid = :username) or" +
                        " (grp.actionName = :action and grp.pid in (:groups)) order by project.projKey").setCacheable(true);
        q.setString("action", action.getName());
        q.setString("username", principal.getUserName());
        q.setCacheable(true);
        return q;
    }

    /**
     * This is the group query without the group join, used when the principal has no groups.
     * Anonymous and all-user grants still count for a named user.
     */
    private Query anonAllUserSpecificUserQuery(Principal principal, UserActionManager.Action action) {
        // get the all, anon and this user ones.
        Query q = currentSessionProvider.currentSession().createQuery(
                "select project from Project project " +
                        "left outer join project.permissionScheme.anonymousPAs anon " +
                        "left outer join project.permissionScheme.allUsersPAs allusers " +
                        "left outer join project.permissionScheme.userPAs users " +
                        "where (anon.actionName = :action) or (allusers.actionName = :action) or" +
                        " (users.actionName = :action and users.pid = :username) order by project.projKey").setCacheable(true);
        q.setString("action", action.getName());
        q.setString("username", principal.getUserName());
        q.setCacheable(true);
        return q;
    }

    /**
     * Project is joined to AnonymousPA on the permission scheme, so only anonymous grants of the
     * action qualify. This query is used when both anonymous access flags are on.
     */
    private Query anonPermsQuery(UserActionManager.Action action) {
        Query q = currentSessionProvider.currentSession().createQuery(
                "select project from Project project, AnonymousPA pa " +
                        "where pa.actionName = :action and project.permissionScheme = pa.ps order by project.projKey").setCacheable(true);
        q.setString("action", action.getName());
        q.setCacheable(true);
        return q;
    }
}
