package com.atlassian.fisheye.repomgmt.service;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Creates, lists and deletes a managed Git repository through the Spring bean, as the super user,
 * over a fresh instance. The licence check stays in force, so the new repository is made and
 * registered but not started.
 */
public class ManagedRepositoryServiceImplTest {
    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void createListAndDeleteAManagedRepository() throws Exception {
        ManagedRepositoryService service = (ManagedRepositoryService) fe.getBean("managedRepositoryService");
        EffectiveUserProvider users = (EffectiveUserProvider) fe.getBean("effectiveUserProvider");
        File root = new File(fe.getInstanceDir(), "data/managed-repos/team.git");
        users.pushEffectivePrincipal(Principal.SuperUser.INSTANCE, null);
        try {
            // made and registered on the pool thread as the caller; starting it is refused by the licence check
            try {
                service.createManaged(ScmType.GIT, "team", "the team's").get();
                fail("started without a licence");
            } catch (ExecutionException e) {
                assertEquals("Could not start the repository team", e.getCause().getMessage());
                assertTrue(e.getCause().getCause().getCause() instanceof LicensePolicyException);
            }
            assertTrue(new File(root, "HEAD").isFile());
            assertTrue(service.isManaged("team"));
            assertFalse(service.isManaged(ScannedRepositoryInstance.REPOSITORY_NAME));
            assertEquals(Collections.singletonList("team"), service.listManaged());
            assertTrue(service.getUrl("team"), service.getUrl("team").endsWith("/git/team.git"));

            assertNull(service.deleteManaged("team").get().getUrl());
            assertFalse(root.exists());
            assertFalse(service.listManaged().iterator().hasNext());
            assertNull(service.getUrl("team"));
        } finally {
            users.popEffectivePrincipal();
        }
    }
}
