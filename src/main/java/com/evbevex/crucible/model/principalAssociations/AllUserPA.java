package com.evbevex.crucible.model.principalAssociations;

import com.evbevex.crucible.model.PermissionScheme;

/**
 * A grant of an action to every logged-in user.
 */
public class AllUserPA extends BasePrincipalAssociation {
    public AllUserPA() {
    }

    public AllUserPA(PermissionScheme ps, String actionName) {
        super(ps, actionName);
    }
}
