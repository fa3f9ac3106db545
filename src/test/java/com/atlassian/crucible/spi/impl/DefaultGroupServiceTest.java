package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.services.GroupService;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.fisheye.user.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The group service of the running program's context knows a group once the user manager has
 * it.
 */
public class DefaultGroupServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CrucibleTestInstance instance;

    @After
    public void tearDown() {
        instance.close();
    }

    @Test
    public void knowsAddedGroups() throws Exception {
        instance = new CrucibleTestInstance(tmp.newFolder("inst")).open();
        GroupService groups = (GroupService) instance.bean("groupService");
        assertFalse(groups.exist("developers"));
        instance.bean(UserManager.class).addBuiltInGroup("developers");
        assertTrue(groups.exist("developers"));
    }
}
