package com.evbevex.crucible.model.managers.impl;

import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.GroupManager;
import com.evbevex.fisheye.user.UserManager;

import java.util.Collections;
import java.util.List;

/**
 * The "groupManager" bean: a principal's groups as the user manager knows them; none for the
 * anonymous user.
 */
public class DefaultGroupManager implements GroupManager {
    private final UserManager userManager;

    public DefaultGroupManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public List<String> getPrincipalGroups(Principal principal) {
        if (Principal.Anonymous.isAnon(principal) || principal.getUserName() == null) {
            return Collections.emptyList();
        }
        return userManager.getGroupsForUser(principal.getUserName());
    }
}
