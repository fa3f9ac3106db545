package com.evbevex.crucible.model.principalAssociations;

import com.evbevex.crucible.model.PermissionScheme;

/**
 * A grant of an action to a named principal: a user, a group or a review role.
 */
public abstract class PrincipalAssociation extends BasePrincipalAssociation {
    private String pid;

    protected PrincipalAssociation() {
    }

    protected PrincipalAssociation(PermissionScheme ps, String pid, String actionName) {
        super(ps, actionName);
        this.pid = pid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    @Override
    protected String principalId() {
        return pid;
    }
}
