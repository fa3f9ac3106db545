/*
 * Holds a named permission scheme as five sets of grants: anonymous visitors, all users, named
 * users, groups and review roles, each grant recording an action name and, for the last three, a
 * principal id. Add and remove methods change both the in-memory set and the current Hibernate
 * session, so they must run with a session open. The is...Allowed methods each check one grant
 * kind for one action. The moderator calculation combines these sets with the action list from
 * UserActionManager. Equality and hashing depend only on the database id.
 */
package com.evbevex.crucible.model;

import com.atlassian.crucible.actions.admin.permschemes.ActionData;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.model.managers.UserActionManager.Action;
import com.evbevex.crucible.model.principalAssociations.AllUserPA;
import com.evbevex.crucible.model.principalAssociations.AnonymousPA;
import com.evbevex.crucible.model.principalAssociations.BasePrincipalAssociation;
import com.evbevex.crucible.model.principalAssociations.GroupPA;
import com.evbevex.crucible.model.principalAssociations.RolePA;
import com.evbevex.crucible.model.principalAssociations.UserPA;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import static com.evbevex.crucible.hibernate.HibernateUtil.currentSession;
import static com.evbevex.crucible.model.managers.ReviewManager.MODERATOR;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang.StringUtils.defaultString;

public class PermissionScheme implements Comparable<PermissionScheme>, Serializable {
    private Integer id;
    private String name;
    /**
     * Private setters can replace these sets, so the add methods replace a null set first, but the
     * is...Allowed checks iterate the sets with no null test.
     */
    private Set<AnonymousPA> anonymousPAs = new HashSet<AnonymousPA>();
    private Set<AllUserPA> allUsersPAs = new HashSet<AllUserPA>();
    private Set<UserPA> userPAs = new HashSet<UserPA>();
    private Set<GroupPA> groupPAs = new HashSet<GroupPA>();
    private Set<RolePA> reviewRolePAs = new HashSet<RolePA>();

    public PermissionScheme() {
    }

    public PermissionScheme(String name) {
        this.name = name;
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

    public Set<AnonymousPA> getAnonymousPAs() {
        return anonymousPAs;
    }

    private void setAnonymousPAs(Set<AnonymousPA> anonymousPAs) {
        this.anonymousPAs = anonymousPAs;
    }

    /**
     * A fresh AnonymousPA is built and looked up through its own equality, so it is saved only
     * when no equal grant exists: true means added, false means already present.
     */
    public boolean addAnonAction(String actionName) {
        if (anonymousPAs == null) anonymousPAs = new HashSet<AnonymousPA>();

        AnonymousPA pa = new AnonymousPA(this, actionName);
        if (!anonymousPAs.contains(pa)) {
            currentSession().save(pa);
            anonymousPAs.add(pa);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches on action name alone and returns straight after removing, so the for-each loop never
     * continues over the set it just changed, which would throw ConcurrentModificationException.
     */
    public boolean removeAnonAction(String actionName) {
        if (anonymousPAs == null) return false;

        for (AnonymousPA pa : anonymousPAs) {
            if (actionName.equals(pa.getActionName())) {
                currentSession().delete(pa);
                anonymousPAs.remove(pa);
                return true;
            }
        }
        return false;
    }

    public Set<AllUserPA> getAllUsersPAs() {
        return allUsersPAs;
    }

    private void setAllUsersPAs(Set<AllUserPA> allUsersPAs) {
        this.allUsersPAs = allUsersPAs;
    }

    public boolean addAllUsersAction(String actionName) {
        if (allUsersPAs == null) allUsersPAs = new HashSet<AllUserPA>();

        AllUserPA pa = new AllUserPA(this, actionName);
        if (!allUsersPAs.contains(pa)) {
            currentSession().save(pa);
            allUsersPAs.add(pa);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same name-only match as removeAnonAction, but the result comes from the set removal itself.
     */
    public boolean removeAllUsersAction(String actionName) {
        if (allUsersPAs == null) return false;

        for (AllUserPA pa : allUsersPAs) {
            if (actionName.equals(pa.getActionName())) {
                currentSession().delete(pa);
                return allUsersPAs.remove(pa);
            }
        }
        return false;
    }

    public Set<UserPA> getUserPAs() {
        return userPAs;
    }

    private void setUserPAs(Set<UserPA> userPAs) {
        this.userPAs = userPAs;
    }

    /**
     * The entity is a newly built object equal to a stored grant, so set.remove finds the stored
     * one by equality; merge then yields the session's attached instance, which is what gets
     * deleted. A null set gives false; a null entity throws NullPointerException from
     * checkNotNull.
     */
    private static <E> boolean removeDetachedEntityFromSet(E entity, @Nullable Set<E> set) {
        checkNotNull(entity);
        if (set == null) {return false;}

        if (set.remove(entity)) {
            currentSession().delete(currentSession().merge(entity));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both arguments must be non-null, so addGroupAction and addReviewRoleAction, which pass their
     * field without a null guard, need those sets initialised; the entity is saved before joining
     * the set.
     */
    private static <E> boolean addDetachedEntityToSet(E entity, Set<E> set) {
        checkNotNull(entity);
        checkNotNull(set);

        if (!set.contains(entity)) {
            currentSession().save(entity);
            set.add(entity);
            return true;
        } else {
            return false;
        }
    }

    public boolean addUserAction(String pid, String actionName) {
        if (userPAs == null) userPAs = new HashSet<UserPA>();

        return addDetachedEntityToSet(new UserPA(this, pid, actionName), userPAs);
    }

    public boolean removeUserAction(String pid, String actionName) {
        return removeDetachedEntityFromSet(new UserPA(this, pid, actionName), userPAs);
    }

    public void clearUserAction(String actionName) {
        clearAction(actionName, userPAs);
    }

    public Set<GroupPA> getGroupPAs() {
        return groupPAs;
    }

    private void setGroupPAs(Set<GroupPA> groupPAs) {
        this.groupPAs = groupPAs;
    }

    public boolean addGroupAction(String pid, String actionName) {
        return addDetachedEntityToSet(new GroupPA(this, pid, actionName), groupPAs);
    }

    public boolean removeGroupAction(String pid, String actionName) {
        return removeDetachedEntityFromSet(new GroupPA(this, pid, actionName), groupPAs);
    }

    public void clearGroupAction(String actionName) {
        clearAction(actionName, groupPAs);
    }

    public Set<RolePA> getReviewRolePAs() {
        return reviewRolePAs;
    }

    private void setReviewRolePAs(Set<RolePA> reviewRolePAs) {
        this.reviewRolePAs = reviewRolePAs;
    }

    public boolean addReviewRoleAction(String pid, String actionName) {
        return addDetachedEntityToSet(new RolePA(this, pid, actionName), reviewRolePAs);
    }

    public boolean removeReviewRoleAction(String pid, String actionName) {
        return removeDetachedEntityFromSet(new RolePA(this, pid, actionName), reviewRolePAs);
    }

    public void clearReviewRoleAction(String actionName) {
        clearAction(actionName, reviewRolePAs);
    }

    /**
     * Matches are gathered and removed after the loop because removing inside the for-each would
     * throw ConcurrentModificationException; every element must be a BasePrincipalAssociation or
     * the cast fails.
     */
    private void clearAction(String actionName, Collection pas) {
        if (pas == null) return;

        Set<BasePrincipalAssociation> removed = new HashSet<BasePrincipalAssociation>();
        for (Object pa : pas) {
            BasePrincipalAssociation bpa = (BasePrincipalAssociation)pa;
            if (actionName.equals(bpa.getActionName())) {
                currentSession().delete(currentSession().merge(pa));
                removed.add(bpa);
            }
        }
        pas.removeAll(removed);
    }

    /**
     * An action unknown to UserActionManager (null) still falls through to the grant check, while
     * a known action that disallows anonymous use returns false even when a grant exists.
     */
    public boolean isAnonymousAllowed(String actionName) {
        Action action = UserActionManager.getInstance().getAction(actionName);
        if (action != null && !action.allowsAnonymousPermission()) {
            return false;
        }

        for (AnonymousPA pa : anonymousPAs) {
            if (pa.getActionName().equals(actionName)) return true;
        }
        return false;
    }

    public boolean isAllUserAllowed(String actionName) {
        for (AllUserPA pa : allUsersPAs) {
            if (pa.getActionName().equals(actionName)) return true;
        }
        return false;
    }

    /**
     * Relies on GroupPA equality matching scheme, group and action; an empty group list returns
     * false.
     */
    public boolean isAllowedByGroup(List<String> groups, String actionName) {
        for (String group : groups) {
            if (groupPAs.contains(new GroupPA(this, group, actionName))) {
                return true;
            }
        }
        return false;
    }

    public boolean isAllowedByUser(String userName, String actionName) {
        for (UserPA pa : userPAs) {
            if (pa.getActionName().equals(actionName) && pa.getPid().equals(userName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares every role name against every role grant's principal id for this action; the first
     * hit returns true.
     */
    public boolean isAllowedByRole(List<Role> roles, String actionName) {
        for (Role role : roles) {
            for (RolePA pa : reviewRolePAs) {
                if (pa.getActionName().equals(actionName) && pa.getPid().equals(role.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // A scheme with no id yet equals only itself, and two saved schemes are equal when their
        // ids match, whatever their names.
        if (this == o) return true;
        if (id == null) return false;

        if (o == null || !(o instanceof PermissionScheme)) return false;

        final Integer oid = ((PermissionScheme) o).getId();
        return oid != null && id.equals(oid);
    }

    @Override
    public int hashCode() {
        // An unsaved scheme must not be hashed, so it needs an id before going into any hash-based
        // collection.
        if (id == null) throw new IllegalStateException("Called hashCode with null id");
        return id;
    }

    public int compareTo(PermissionScheme o) {
        // Null names count as the empty string; ordering is by name while equality is by id, so
        // distinct schemes with the same name compare as 0.
        return defaultString(getName()).compareTo(defaultString(o.getName()));
    }

    public boolean getRequiresModerator() {
        // Passing null makes the calculation return at the first moderator-only action instead of
        // listing them all.
        return calculateRequiresModerator(null);
    }

    /**
     * Fills a list with the display name of every action that only the moderator role can perform.
     */
    public List<String> getModeratorPermissionConflicts() {
        List<String> conflicts = new ArrayList<String>();
        calculateRequiresModerator(conflicts);
        return conflicts;
    }

    public String toString() {
        return "PermissionScheme{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }

    /**
     * A LinkedHashMap keeps UserActionManager's action order, so conflicts are listed in that
     * order. Example: an action granted only to the moderator role is a conflict; one also granted
     * to another role, or to any user, group, anonymous or all-users grant, is not. Role grants
     * naming actions unknown to the manager are ignored.
     */
    private boolean calculateRequiresModerator(List<String> conflicts) {
        Map<String, ActionData> actionMap = new LinkedHashMap<String, ActionData>();
        for (Action action : UserActionManager.getInstance().getActions()) {
            actionMap.put(action.getName(), new ActionData(action));
        }

        // put roles in action objects 
        for (RolePA pa : getReviewRolePAs()) {
            ActionData ad = actionMap.get(pa.getActionName());
            if (ad != null) ad.addRole(pa.getPid());
        }

        // remove actions that are also granted other than by role
        for (AllUserPA pa : getAllUsersPAs()) {
            actionMap.remove(pa.getActionName());
        }
        for (AnonymousPA pa : getAnonymousPAs()) {
            actionMap.remove(pa.getActionName());
        }
        for (UserPA pa : getUserPAs()) {
            actionMap.remove(pa.getActionName());
        }
        for (GroupPA pa : getGroupPAs()) {
            actionMap.remove(pa.getActionName());
        }

        // find remaining actions whose only role is the moderator
        boolean requiresModerator = false;
        for (ActionData ad : actionMap.values()) {
            Set<String> roles = ad.getRoles();
            // Actions with no role grants have an empty role set and are skipped, as are those
            // shared by two or more roles.
            if (roles.size() == 1) {
                String role = roles.iterator().next();
                if (role.equals(MODERATOR.getName())) {
                    if (conflicts != null) {
                        String conflict = UserActionManager.getInstance().getAction(ad.getName()).getDisplayName();
                        conflicts.add(conflict);
                        // Only the list-collecting path sets this flag; the other path has already
                        // returned.
                        requiresModerator = true;
                    } else {
                        // short circuit - do not have to identify all actions
                        return true;
                    }
                }
            }
        }
        return requiresModerator;
    }
}
