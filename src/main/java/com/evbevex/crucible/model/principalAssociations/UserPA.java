package com.evbevex.crucible.model.principalAssociations;

import com.evbevex.crucible.model.PermissionScheme;

/**
 * A grant of an action to a user, by user name.
 */
public class UserPA extends PrincipalAssociation {
    public UserPA() {
    }

    public UserPA(PermissionScheme ps, String pid, String actionName) {
        super(ps, pid, actionName);
    }
}
