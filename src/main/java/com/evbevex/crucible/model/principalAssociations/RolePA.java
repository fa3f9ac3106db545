package com.evbevex.crucible.model.principalAssociations;

import com.evbevex.crucible.model.PermissionScheme;

/**
 * A grant of an action to a review role (author, moderator, reviewer, creator), by role name.
 */
public class RolePA extends PrincipalAssociation {
    public RolePA() {
    }

    public RolePA(PermissionScheme ps, String pid, String actionName) {
        super(ps, pid, actionName);
    }
}
