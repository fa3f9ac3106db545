package com.evbevex.crucible.model.principalAssociations;

import com.evbevex.crucible.model.PermissionScheme;

/**
 * A grant of an action to the members of a group, by group name.
 */
public class GroupPA extends PrincipalAssociation {
    public GroupPA() {
    }

    public GroupPA(PermissionScheme ps, String pid, String actionName) {
        super(ps, pid, actionName);
    }
}
