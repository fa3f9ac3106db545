package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.migration.BackupManager;
import com.atlassian.crucible.migration.NoOpProgressMonitor;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A backup of an instance with a scanned repository and a review, taken by the backup manager as
 * the server's backup command runs it, restored by the restore command into the emptied instance
 * folder; after a start the repository and the review are back. Behind the licence check: the
 * repository is started by {@link ScannedRepositoryInstance}.
 */
public class BackupRestoreTest {
    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void restoredInstanceHasItsRepositoryAndReview() throws Exception {
        fe.insertReview("check the greeting");

        BackupManager backupManager = (BackupManager) fe.getBean("backupManager");
        File zip = backupManager.createBackupAtLocation(new File(tmp.getRoot(), "backup.zip"),
                Arrays.asList("cache", "sql", "ao"), Collections.<String, String>emptyMap(), NoOpProgressMonitor.INSTANCE);
        List<String> entries = new ArrayList<String>();
        ZipFile archive = new ZipFile(zip);
        for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements();) {
            entries.add(e.nextElement().getName());
        }
        archive.close();
        assertTrue(entries.toString(), entries.contains("config/config.xml"));
        assertTrue(entries.toString(), entries.contains("sql/database.xml"));
        assertTrue(entries.toString(), entries.contains("backup.properties"));
        String repositoryCache = "cache/var/cache/" + ScannedRepositoryInstance.REPOSITORY_NAME + "/";
        assertTrue(entries.toString(), entries.toString().contains(repositoryCache));

        // stop as the server's shutdown does, then empty the instance folder
        fe.getHandle().tryStop(30000);
        AppConfig.getsConfig().getRepositoryManager().fullShutdown();
        fe.getDatabaseControl().stop();
        fe.getContext().close();
        File inst = fe.getInstanceDir();
        FileUtils.cleanDirectory(inst);

        assertEquals(0, new Restore().run("-q", "-f", zip.getPath()));
        assertTrue(new File(inst, "config.xml").isFile());
        assertTrue(new File(inst, "var/cache/" + ScannedRepositoryInstance.REPOSITORY_NAME).isDirectory());

        fe.restart();
        assertEquals("check the greeting", fe.findReviewName());
        // the restored cache (with its clone of the repository) scans on
        fe.commit("alice", "after.txt", "after the restore\n");
        fe.rescan();
        Disposer.pushThreadInstance();
        try {
            List<String> comments = new ArrayList<String>();
            for (ChangeSet cs : fe.getHandle().acquireEngine().getRevisionCache().findRecentChangeSets(new RecentChangesParams2())) {
                comments.add(cs.getComment().trim());
            }
            assertEquals("[change after.txt, rename readme, change feature.txt, second, first]", comments.toString());
        } finally {
            Disposer.popThreadInstance();
        }
    }
}
