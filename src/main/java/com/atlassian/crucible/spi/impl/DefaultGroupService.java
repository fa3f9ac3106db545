/*
 * Reports whether a named group exists by asking UserManager for its group info.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.services.GroupService;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.fisheye.user.UserManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("groupService")
@AvailableToPlugins
public class DefaultGroupService implements GroupService
{

    private UserManager userManager;

    @Autowired
    public DefaultGroupService(UserManager userManager)
    {
        this.userManager = userManager;
    }

    public boolean exist(String groupName)
    {
        // Any non-null group info counts as existing; nothing else about the group is checked.
        return userManager.getGroupInfo(groupName)!=null;
    }
}
