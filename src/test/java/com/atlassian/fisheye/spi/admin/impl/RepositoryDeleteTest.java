package com.atlassian.fisheye.spi.admin.impl;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Deleting a stopped repository through the admin service removes it from config.xml and the
 * repository list, deletes its cache, and its dependants let go of it (a project's default
 * repository is cleared).
 */
public class RepositoryDeleteTest {

    private static final String NAME = ScannedRepositoryInstance.REPOSITORY_NAME;

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void deleteRemovesConfigCacheAndProjectDefault() throws Exception {
        final ProjectManager projectManager = (ProjectManager) fe.getBean("projectManager");
        TxTemplate txTemplate = (TxTemplate) fe.getBean("txTemplate");
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                projectManager.getDefaultProject().setDefaultRepositoryName(NAME);
                return null;
            }
        });
        File cacheDir = fe.getHandle().getCfg().getCacheDir();
        assertTrue(cacheDir.isDirectory());
        assertTrue(fe.getHandle().tryStop(10000));

        EffectiveUserProvider users = fe.getContext().getBean(EffectiveUserProvider.class);
        users.pushEffectivePrincipal(Principal.SuperUser.INSTANCE, null);
        try {
            ((RepositoryAdminService) fe.getBean("repositoryAdminService")).delete(NAME);
        } finally {
            users.popEffectivePrincipal();
        }

        assertFalse(cacheDir.exists());
        assertNull(AppConfig.getsConfig().getRepositoryManager().getRepository(NAME));
        assertEquals(0, AppConfig.getsConfig().getConfig().getRepositoryArray().length);
        assertFalse(FileUtils.readFileToString(new File(fe.getInstanceDir(), "config.xml"), "UTF-8").contains(NAME));
        assertNull(txTemplate.execute(new TxCallback<String>() {
            public String doInTransaction(TransactionStatus status) {
                return projectManager.getDefaultProject().getDefaultRepositoryName();
            }
        }));
    }
}
