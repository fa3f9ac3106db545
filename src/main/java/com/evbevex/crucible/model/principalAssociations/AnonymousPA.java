package com.evbevex.crucible.model.principalAssociations;

import com.evbevex.crucible.model.PermissionScheme;

/**
 * A grant of an action to anonymous users.
 */
public class AnonymousPA extends BasePrincipalAssociation {
    public AnonymousPA() {
    }

    public AnonymousPA(PermissionScheme ps, String actionName) {
        super(ps, actionName);
    }
}
