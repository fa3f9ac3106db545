/*
 * Decides whether a principal may perform a review action under a project's permission scheme, and
 * creates, copies, looks up and deletes those schemes through the current Hibernate session.
 * Checks run in two tiers: canPrincipalDoActionOnAllReviews grants by super-user status, anonymous
 * settings, a licence check, then all-user, group and user entries; for a specific review, the
 * principal's roles on that review are then matched against the scheme's role entries. The
 * creation helpers fill new schemes with role, all-user and anonymous entries from fixed action
 * lists. All database work goes through HibernateUtil.currentSession(), so callers must already be
 * inside an open session.
 */
package com.evbevex.crucible.model.managers.impl;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.managers.GroupManager;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.SecureProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.model.managers.UserActionManager.Action;
import com.evbevex.crucible.model.principalAssociations.AllUserPA;
import com.evbevex.crucible.model.principalAssociations.AnonymousPA;
import com.evbevex.crucible.model.principalAssociations.GroupPA;
import com.evbevex.crucible.model.principalAssociations.RolePA;
import com.evbevex.crucible.model.principalAssociations.UserPA;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.evbevex.crucible.model.managers.ReviewManager.AUTHOR;
import static com.evbevex.crucible.model.managers.ReviewManager.CREATOR;
import static com.evbevex.crucible.model.managers.ReviewManager.MODERATOR;
import static com.evbevex.crucible.model.managers.ReviewManager.REVIEWER;
import static com.evbevex.crucible.model.managers.UserActionManager.ACTION_ABANDON;
import static com.evbevex.crucible.model.managers.UserActionManager.ACTION_APPROVE;
import static com.evbevex.crucible.model.managers.UserActionManager.ACTION_CLOSE;
import static com.evbevex.crucible.model.managers.UserActionManager.ACTION_COMMENT;
import static com.evbevex.crucible.model.managers.UserActionManager.ACTION_COMPLETE;
import static com.evbevex.crucible.model.managers.UserActionManager.ACTION_CREATE;
import static com.evbevex.crucible.model.managers.UserActionManager.ACTION_DELETE;
import static com.evbevex.crucible.model.managers.UserActionManager.ACTION_MOD_FILES;
import static com.evbevex.crucible.model.managers.UserActionManager.ACTION_RECOVER;
import static com.evbevex.crucible.model.managers.UserActionManager.ACTION_REJECT;
import static com.evbevex.crucible.model.managers.UserActionManager.ACTION_REOPEN;
import static com.evbevex.crucible.model.managers.UserActionManager.ACTION_SUBMIT;
import static com.evbevex.crucible.model.managers.UserActionManager.ACTION_SUMMARIZE;
import static com.evbevex.crucible.model.managers.UserActionManager.ACTION_UNCOMPLETE;
import static com.evbevex.crucible.model.managers.UserActionManager.ACTION_VIEW;

/**
 * Registered as the Spring bean "permissionManager" and exposed to plugins; the static helpers
 * below are called without an instance and fetch what they need themselves.
 */
@AvailableToPlugins
@Service("permissionManager")
public class DefaultPermissionManager implements PermissionManager {
  /**
   * Used to resolve active users, group membership and licence-enabled status, all keyed by user
   * name.
   */
  private final UserManager userManager;
  /**
   * Supplies the current request's principal and user for the overloads that take neither.
   */
  private final EffectiveUserProvider effectiveUserProvider;

  @Autowired
  public DefaultPermissionManager(UserManager userManager, EffectiveUserProvider effectiveUserProvider) {
    this.userManager = userManager;
    this.effectiveUserProvider = effectiveUserProvider;
  }

  /**
   * Every query, save and delete in this class goes through the thread's current session; no
   * transaction is opened or committed here.
   */
  private static Session session() {
    return HibernateUtil.currentSession();
  }

  /**
   * Idempotent by name: if a scheme called "x" exists it is returned unchanged, so a second call
   * with "x" never saves a duplicate.
   */
  public PermissionScheme createPermissionScheme(String name) {
    PermissionScheme ps = findPermissionSchemeByName(name);
    if (ps == null) {
      ps = new PermissionScheme(name);
      session().save(ps);
    }
    return ps;
  }

  /**
   * Hibernate's uniqueResult returns null when nothing matches and throws if more than one scheme
   * shares the name.
   */
  public PermissionScheme findPermissionSchemeByName(String name) {
    Query q = session().createQuery("select ps from PermissionScheme ps where ps.name = :name");
    q.setString("name", name);
    return (PermissionScheme) q.uniqueResult();
  }

  /**
   * Same lookup as findPermissionSchemeByName, but a missing scheme becomes NotFoundException
   * instead of null.
   */
  @Override
  public PermissionScheme ensurePermissionSchemeExists(String name) throws NotFoundException {
    PermissionScheme permissionScheme = findPermissionSchemeByName(name);
    if (permissionScheme != null) {
      return permissionScheme;
    } else {
      throw new NotFoundException(String.format("Permission scheme: %s not found.", name));
    }
  }

  /**
   * Primary-key lookup; Session.get returns null when no row has this id.
   */
  public PermissionScheme findPermissionSchemeById(int permissionSchemeId) {
    return (PermissionScheme) session().get(PermissionScheme.class, permissionSchemeId);
  }

  /**
   * The query already orders by name, but Collections.sort then reorders by PermissionScheme's
   * natural ordering, which decides the final order.
   */
  public Iterable<PermissionScheme> getPermissionSchemes() {
    Query q = session().createQuery("from PermissionScheme order by name");
    List<PermissionScheme> list = HibernateUtil.typedList(q);
    Collections.sort(list);
    return list;
  }

  /**
   * Matches projects whose scheme is the given entity, so ps must be a persisted scheme.
   */
  public Iterable<Project> getProjectsUsingPermissionScheme(PermissionScheme ps) {
    Query q = session().createQuery("select p from Project p where p.permissionScheme = :ps");
    q.setEntity("ps", ps);
    return HibernateUtil.typedList(q);
  }

  /**
   * The scheme comes from the review's project, and both principal and user come from the
   * effective-user provider.
   */
  public boolean canEffectivePrincipalDoReviewAction(Review review, UserActionManager.Action action) {
    return canPrincipalDoAction(review.getProject().getPermissionScheme(), effectiveUserProvider.getEffectivePrincipal(), effectiveUserProvider.getEffectiveUser(), action.getName(), review);
  }

  /**
   * Grants first if the scheme allows the action on all reviews for p; only when that fails and a
   * review is given are p's roles on that review checked. With r null the role tier is never
   * reached.
   */
  public boolean canPrincipalDoAction(PermissionScheme scheme, Principal p, User cu, String actionName, Review r) {

    if (canPrincipalDoActionOnAllReviews(scheme, p, actionName)) {
      return true;
    }

    if (r != null) {

      // The passed user is used only when its user name equals the principal's; otherwise it is
      // reloaded, and anonymous principals are looked up with a null user.
      if (cu == null || !cu.getUsername().equals(p.getUserName())) {
        cu = Principal.Anonymous.isAnon(p) ? null : userManager.getActiveUser(p.getUserName());
      }

      List<Role> roles = r.getUsersRoles(cu);
      if (scheme.isAllowedByRole(roles, actionName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Batch form: the user and the review roles are resolved once, then each action is tested. Here
   * a role grant additionally requires that the action is not blocked by the licence check; the
   * result is a set, so repeated actions collapse.
   */
  public Collection<UserActionManager.Action> canPrincipalDoActions(PermissionScheme scheme, Principal p, Collection<UserActionManager.Action> actions, Review r) {
    Collection<UserActionManager.Action> allowedActions = new HashSet<UserActionManager.Action>();

    if (r != null) {
      User cu = Principal.Anonymous.isAnon(p) ? null : userManager.getActiveUser(p.getUserName());
      List<Role> roles = r.getUsersRoles(cu);
      for (UserActionManager.Action action : actions) {
        if (canPrincipalDoActionOnAllReviews(scheme, p, action.getName())) {
          allowedActions.add(action);
        } else if (!isActionPreventedByLicense(action.getName(), p) && scheme.isAllowedByRole(roles, action.getName())) { 
          allowedActions.add(action);
        }
      }
    } else {
      // Without a review only scheme-wide grants can allow an action.
      for (UserActionManager.Action action : actions) {
        if (canPrincipalDoActionOnAllReviews(scheme, p, action.getName())) {
          allowedActions.add(action);
        }
      }
    }
    return allowedActions;
  }

  /**
   * Collects the role ids of every role entry in the scheme whose action equals actionName; the
   * result is empty if no role entry names it.
   */
  public static Set<String> getSufficientRoles(PermissionScheme scheme, Principal p, String actionName) {
    HashSet<String> sufficientRoles = new HashSet<String>();
    for (RolePA rpa : scheme.getReviewRolePAs()) {
      if (rpa.getActionName().equals(actionName)) {
        sufficientRoles.add(rpa.getPid());
      }
    }
    return sufficientRoles;
  }

  /**
   * Order matters: a super user always passes; an anonymous principal passes only when both global
   * anonymous flags and the scheme's anonymous entry allow it, and never reaches the licence
   * check; everyone else is denied by the licence check before all-user, group and user grants are
   * tried in turn.
   */
  public boolean canPrincipalDoActionOnAllReviews(PermissionScheme scheme, Principal p, String actionName) {
    if (Principal.SuperUser.isSuperUser(p)) {
      return true;
    } else if (Principal.Anonymous.isAnon(p)) {
      RootConfig root = AppConfig.getsConfig();
      return root.getConfig().getSecurity().getAllowAnon() &&
              root.getConfig().getSecurity().getAllowCruAnon() &&
              scheme.isAnonymousAllowed(actionName);
    } else if (isActionPreventedByLicense(actionName, p)) {
      return false;
    } else {
      //all user
      if (scheme.isAllUserAllowed(actionName)) {
        return true;

      } else {
        //group
        try {
          // A DbException is logged and treated as no group grant, so the user-specific entry
          // still gets its chance.
          List<String> groups = userManager.getGroupsForUser(p.getUserName());
          if (groups != null && scheme.isAllowedByGroup(groups, actionName)) {
            return true;
          }
        } catch (DbException e) {
          Logs.APP_LOG.warn("Problem looking up groups, group based permission skipped (denied).", e);
        }
        //user
        if (scheme.isAllowedByUser(p.getUserName(), actionName)) {
          return true;

        } else {
          return false;
        }
      }
    }
  }

  /**
   * An action name not known to UserActionManager.Action is treated as licence-requiring, so a
   * misspelt name is denied to every user who is not Crucible-enabled.
   */
  public boolean isActionPreventedByLicense(String actionName, Principal p) {
    boolean crucLicenseRequired;
    Action action = UserActionManager.Action.getByName(actionName);
    if (action != null) {
      crucLicenseRequired = action.isCrucibleLicenseRequired();
    } else {
      //we don't know about this action so we have to assume it requires a crucible license
      //to use it.
      crucLicenseRequired = true;
      Logs.APP_LOG.warn("Unknown action '" + actionName + "'. Assuming a Crucible license is required to perform it.");
    }
    // Blocks only when the action needs a licence and the user is not enabled; licence-free
    // actions pass regardless of status.
    return crucLicenseRequired && !isCrucibleEnabledUser(p);
  }

  @Override
  public boolean isProjectVisible(Project project) {
    return isProjectVisible(effectiveUserProvider.getEffectivePrincipal(), project);
  }

  @Override
  public boolean isProjectVisible(Principal principal, Project project) {
    return canPrincipalDoActionOnAllReviews(project.getPermissionScheme(), principal, ACTION_VIEW);
  }

  @Override
  public boolean canPrincipalCreateIn(Principal principal, Project project) {
    return canPrincipalDoActionOnAllReviews(project.getPermissionScheme(), principal, ACTION_CREATE);
  }

  /**
   * A database error counts as not enabled, which denies licence-requiring actions for that user.
   */
  private boolean isCrucibleEnabledUser(Principal p) {
    boolean isCrucibleUser;
    try {
      isCrucibleUser = userManager.isCrucibleEnabled(p.getUserName());
    } catch (DbException e) {
      Logs.APP_LOG.error("unable to retrieve user's crucible status.", e);
      isCrucibleUser = false;
    }

    return isCrucibleUser;
  }

  /**
   * Static, so the project manager is fetched from the Spring context on every call instead of
   * being injected.
   */
  public static Set<Project> getProjectsPrincipalCanView(Principal principal) {
    SecureProjectManager secureProjectManager = (SecureProjectManager) SpringContext.getComponent("secureProjectManager");
    return Sets.newHashSet(secureProjectManager.getVisibleProjects(principal));
  }

  /**
   * An unknown action name yields an empty set after a warning, without consulting the project
   * manager.
   */
  public static Set<Project> getProjectsPrincipalCanDoActionIn(Principal principal, String actionName, GroupManager groupManager) {
    Action action = UserActionManager.Action.getByName(actionName);
    if (action == null) {
      Logs.APP_LOG.warn("Permission check for unknown action '" + actionName + "'");
      return Collections.emptySet();
    }
    SecureProjectManager secureProjectManager = (SecureProjectManager) SpringContext.getComponent("secureProjectManager");
    return Sets.newHashSet(secureProjectManager.getProjectsCanDoActionIn(principal, action));
  }

  /**
   * Joins each project to the role entries of its scheme and returns the ids of projects where the
   * named role has actionName; marked cacheable so repeated identical queries can use Hibernate's
   * query cache when enabled.
   */
  public Set<Integer> getProjectsRoleCanDoActionIn(Role role, String actionName) {
    Query q = session().createQuery("select p.id from Project p, RolePA r where r.ps = p.permissionScheme and r.actionName = :actionName and r.pid = :principalId");
    q.setCacheable(true);
    q.setString("actionName", actionName);
    q.setString("principalId", role.getName());
    return Sets.<Integer>newHashSet(q.list());
  }

  /**
   * Prefers a scheme named "agile" and falls back to id 1; returns null, after logging, when
   * neither exists.
   */
  public PermissionScheme getDefaultPermissionScheme() {
    PermissionScheme ps = findPermissionSchemeByName("agile");
    if (ps != null) {
      return ps;
    }

    ps = (PermissionScheme) session().get(PermissionScheme.class, 1);
    if (ps == null) {
      Logs.APP_LOG.error("No default permission scheme exists");
    }
    return ps;
  }

  /**
   * createPermissionScheme reuses an existing scheme of the same name, so copying into a taken
   * name adds ps's entries to that scheme rather than failing.
   */
  public PermissionScheme copyPermissionScheme(PermissionScheme ps, String name) {
    PermissionScheme newPS = createPermissionScheme(name);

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

  /**
   * The default scheme is refused; the child entries of all five kinds are bulk-deleted by HQL
   * first so none remain pointing at the scheme removed afterwards.
   */
  public void deletePermissionScheme(PermissionScheme ps) {
    if (getDefaultPermissionScheme().equals(ps)) {
      throw new IllegalArgumentException("Not allowed to delete default Permission Scheme");
    }

    session().createQuery("delete AllUserPA where ps = :ps").setEntity("ps", ps).executeUpdate();
    session().createQuery("delete AnonymousPA where ps = :ps").setEntity("ps", ps).executeUpdate();
    session().createQuery("delete UserPA where ps = :ps").setEntity("ps", ps).executeUpdate();
    session().createQuery("delete GroupPA where ps = :ps").setEntity("ps", ps).executeUpdate();
    session().createQuery("delete RolePA where ps = :ps").setEntity("ps", ps).executeUpdate();

    HibernateUtil.currentSession().delete(ps);
  }

  /**
   * Names come out in the order getPermissionSchemes returns them, after its sort.
   */
  public Iterable<String> getAllPermissionSchemeNames() {
    List<String> names = new ArrayList<String>();
    for (PermissionScheme pm : getPermissionSchemes()) {
      names.add(pm.getName());
    }
    return names;
  }

  /**
   * Adds one role entry per action for the role id pid.
   */
  private static void addReviewRoleActions(PermissionScheme ps, String pid, String[] actions) {
    for (String action : actions) {
      ps.addReviewRoleAction(pid, action);
    }
  }

  /**
   * The name is checked up front because createPermissionScheme would otherwise silently reuse an
   * existing scheme.
   */
  @Override
  public PermissionScheme createAgilePermissionSchemeWithName(String name) throws DuplicatePermissionSchemeNameException {
    PermissionScheme ps = findPermissionSchemeByName(name);
    if (ps != null) {
      throw new DuplicatePermissionSchemeNameException("A Permission scheme named '" + name + "' already exists.");
    }
    ps = createPermissionScheme(name);

    // ALL USER

    ps.addAllUsersAction(ACTION_VIEW);

    // REVIEWER ROLE

    final String[] commonActions = {
            ACTION_ABANDON,
            ACTION_APPROVE,
            ACTION_CLOSE,
            ACTION_COMMENT,
            ACTION_DELETE,
            ACTION_MOD_FILES,
            ACTION_RECOVER,
            ACTION_REJECT,
            ACTION_REOPEN,
            ACTION_SUBMIT,
            ACTION_SUMMARIZE,
            ACTION_VIEW
    };

    // Reviewers get the complete and uncomplete toggles, which the shared list lacks, but not
    // approve, reject, abandon, delete or submit.
    final String[] reviewerActions = {
            ACTION_CLOSE,
            ACTION_COMMENT,
            ACTION_COMPLETE,
            ACTION_MOD_FILES,
            ACTION_RECOVER,
            ACTION_REOPEN,
            ACTION_SUMMARIZE,
            ACTION_UNCOMPLETE,
            ACTION_VIEW
    };

    // Author, moderator and creator all receive the same shared action list.
    addReviewRoleActions(ps, AUTHOR.getName(), commonActions);
    addReviewRoleActions(ps, MODERATOR.getName(), commonActions);
    addReviewRoleActions(ps, CREATOR.getName(), commonActions);

    addReviewRoleActions(ps, REVIEWER.getName(), reviewerActions);

    // ALL USER

    ps.addAllUsersAction(ACTION_VIEW);
    // Any signed-in user may create reviews in projects that use this scheme.
    ps.addAllUsersAction(ACTION_CREATE);

    // ANONYMOUS

    ps.addAnonAction(ACTION_VIEW);

    return ps;
  }

  @Override
  public PermissionScheme createAgilePermissionScheme() throws DuplicatePermissionSchemeNameException {
    // Produces the first free name of the form "agile-N" before creating the scheme.
    return createAgilePermissionSchemeWithName(createDistinctName("agile"));
  }

  private String createDistinctName(String prefix) {
    Iterable<String> existingNames = getAllPermissionSchemeNames();
    return findUnusedName(existingNames, prefix, 0);
  }

  /**
   * Tries prefix-0, prefix-1 and so on: with "agile-0" and "agile-1" taken, returns "agile-2".
   * Each taken name adds one level of recursion.
   */
  private String findUnusedName(Iterable<String> existingNames, String prefix, int suffix) {
    String name = prefix + "-" + suffix;
    return Iterables.contains(existingNames, name) ? findUnusedName(existingNames, prefix, suffix+1) : name;
  }

  /**
   * Does nothing if a default scheme already exists; otherwise saves a scheme named "default" and
   * adds its role and all-user entries.
   */
  public static void checkAndCreateDefaultPS(PermissionManager permissionManager) {
    PermissionScheme ps = permissionManager.getDefaultPermissionScheme();
    if (ps != null) return;

    ps = permissionManager.getDefaultPermissionScheme();

    if (ps == null) {
      ps = new PermissionScheme("default");
      // Id 1 is set before saving so that getDefaultPermissionScheme's id fallback finds this
      // scheme.
      ps.setId(1);
      session().save(ps);

    }

    // REVIEWER ROLE
    final String[] authorActions = {
            ACTION_COMMENT,
            ACTION_VIEW
    };

    // Creators control the review lifecycle (submit, abandon, close, delete, recover) but, unlike
    // moderators, cannot approve, reject or summarize.
    final String[] creatorActions = {
            ACTION_ABANDON,
            ACTION_CLOSE,
            ACTION_DELETE,
            ACTION_MOD_FILES,
            ACTION_RECOVER,
            ACTION_SUBMIT,
            ACTION_VIEW
    };

    // Moderators drive approval and summary and may reopen, which creators here may not.
    final String[] moderatorActions = {
            ACTION_APPROVE,
            ACTION_COMMENT,
            ACTION_CLOSE,
            ACTION_MOD_FILES,
            ACTION_RECOVER,
            ACTION_REJECT,
            ACTION_REOPEN,
            ACTION_SUMMARIZE,
            ACTION_VIEW
    };

    // Reviewers only comment, view and toggle completion in the default scheme, narrower than in
    // the agile scheme.
    final String[] reviewerActions = {
            ACTION_COMMENT,
            ACTION_COMPLETE,
            ACTION_UNCOMPLETE,
            ACTION_VIEW
    };

    // Authors get just comment and view here, far less than the shared list they receive in the
    // agile scheme.
    addReviewRoleActions(ps, AUTHOR.getName(), authorActions);
    addReviewRoleActions(ps, CREATOR.getName(), creatorActions);
    addReviewRoleActions(ps, MODERATOR.getName(), moderatorActions);
    addReviewRoleActions(ps, REVIEWER.getName(), reviewerActions);

    // ALL USER

    ps.addAllUsersAction(ACTION_VIEW);
    // No anonymous entry is added here, so anonymous users get no grant from this scheme, unlike
    // the agile scheme.
    ps.addAllUsersAction(ACTION_CREATE);
  }
}
