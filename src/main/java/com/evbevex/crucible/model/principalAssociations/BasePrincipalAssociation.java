package com.evbevex.crucible.model.principalAssociations;

import com.evbevex.crucible.model.PermissionScheme;

import java.io.Serializable;

/**
 * A grant of an action in a permission scheme to a kind of principal. The scheme and action (and
 * the principal id, for named principals) are the association's identity.
 */
public abstract class BasePrincipalAssociation implements Serializable {
    private PermissionScheme ps;
    private String actionName;

    protected BasePrincipalAssociation() {
    }

    protected BasePrincipalAssociation(PermissionScheme ps, String actionName) {
        this.ps = ps;
        this.actionName = actionName;
    }

    public PermissionScheme getPs() {
        return ps;
    }

    public void setPs(PermissionScheme ps) {
        this.ps = ps;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    /**
     * @return the principal's id: a user or group name, or a review role name; null for
     * anonymous and all users
     */
    protected String principalId() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        BasePrincipalAssociation other = (BasePrincipalAssociation) o;
        return same(schemeId(), other.schemeId()) && same(actionName, other.actionName)
                && same(principalId(), other.principalId());
    }

    private Integer schemeId() {
        return ps == null ? null : ps.getId();
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int h = getClass().getName().hashCode();
        h = 31 * h + (schemeId() == null ? 0 : schemeId());
        h = 31 * h + (actionName == null ? 0 : actionName.hashCode());
        h = 31 * h + (principalId() == null ? 0 : principalId().hashCode());
        return h;
    }

    public String toString() {
        return getClass().getSimpleName() + "{" + schemeId() + ", " + actionName
                + (principalId() == null ? "" : ", " + principalId()) + "}";
    }
}
