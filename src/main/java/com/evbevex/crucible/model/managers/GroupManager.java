package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.rep.DbException;

import java.util.List;

/**
 * The groups a principal belongs to, for group permissions.
 */
public interface GroupManager {
    List<String> getPrincipalGroups(Principal principal) throws DbException;
}
