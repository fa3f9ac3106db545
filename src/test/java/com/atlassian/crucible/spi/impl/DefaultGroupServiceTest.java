package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.services.GroupService;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.fisheye.user.UserManager;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The group service of the running program's context knows a group once the user manager has
 * it.
 */
public class DefaultGroupServiceTest {
    @Rule
    public CrucibleTestInstance instance = new CrucibleTestInstance();

    @Test
    public void knowsAddedGroups() throws Exception {
        GroupService groups = (GroupService) instance.bean("groupService");
        assertFalse(groups.exist("developers"));
        instance.bean(UserManager.class).addBuiltInGroup("developers");
        assertTrue(groups.exist("developers"));
    }
}
