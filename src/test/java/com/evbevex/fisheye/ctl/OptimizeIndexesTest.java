/*
 * Commits and rescans so that some index has several segments. It then stops the in-process
 * instance so that no index stays open, sets the optimize flag in config.xml, and starts and stops
 * a separate server process through RunTest's helpers. The unoptimized helper opens each Lucene
 * index read-only and names those that hold documents but more than one segment. It must report
 * some before the start and none after, and the saved config must no longer carry the flag.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The start ("FishEyeCtl run", see RunTest) with the "optimize on next startup" flag set: the
 * repository and cross-repository indexes of the stopped instance end up in one segment and the
 * flag is cleared.
 */
public class OptimizeIndexesTest {
    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    /**
     * Empty indexes (maxDoc 0) are skipped. Each name is reported as parent/index, for example
     * globalfe/idx1 for cache/globalfe/idx1.
     */
    private List<String> unoptimized(List<File> indexes) throws Exception {
        List<String> found = new ArrayList<String>();
        for (File index : indexes) {
            IndexReader reader = IndexReader.open(FSDirectory.open(index), true);
            try {
                if (reader.maxDoc() > 0 && !reader.isOptimized()) {
                    found.add(index.getParentFile().getName() + "/" + index.getName());
                }
            } finally {
                reader.close();
            }
        }
        return found;
    }

    @Test
    public void theStartOptimizesEveryIndex() throws Exception {
        fe.commit("alice", "more.txt", "more\n");
        fe.rescan();
        // stopped, as at the start that optimizes: the indexes are not held open
        fe.getHandle().tryStop(30000);
        AppConfig.getsConfig().getRepositoryManager().fullShutdown();
        fe.getContext().close();
        AppConfig.getsConfig().getCrossRepLuceneIndex().close();

        List<File> indexes = new ArrayList<File>();
        // Only folders named idx plus one digit that actually hold a Lucene index are collected,
        // from the repository's cache and the cross-repository cache.
        for (String root : new String[] {"var/cache/" + ScannedRepositoryInstance.REPOSITORY_NAME, "cache/globalfe"}) {
            for (File index : new File(fe.getInstanceDir(), root).listFiles()) {
                if (index.getName().matches("idx\\d") && IndexReader.indexExists(FSDirectory.open(index))) {
                    indexes.add(index);
                }
            }
        }
        assertTrue(indexes.toString(), indexes.size() >= 2);
        assertTrue("some index has more than one segment", !unoptimized(indexes).isEmpty());

        ConfigDocument.Config config = AppConfig.getsConfig().getConfig();
        config.addNewIndexingOptions().setOptimizeIndexesOnNextStartup(true);
        // Fresh loopback ports keep the launched server from clashing with anything this JVM has
        // bound.
        config.setControlBind("127.0.0.1:" + RunTest.freePort());
        config.getWebServer().getHttp().setBind("127.0.0.1:" + RunTest.freePort());
        AppConfig.getsConfig().saveConfig();
        File home = CrucibleTestInstance.findProjectDir("src/main/home");
        Process server = RunTest.launch(home, fe.getInstanceDir(), "run", "server.out");
        try {
            RunTest.awaitStart(server, fe.getInstanceDir());
            RunTest.stop(server, home, fe.getInstanceDir());
        } finally {
            // destroy in finally ends the process if awaitStart or stop failed; after a clean stop
            // the process has already exited.
            server.destroy();
        }
        assertEquals("[]", unoptimized(indexes).toString());
        assertFalse(FileUtils.readFileToString(AppConfig.getConfigurationFile(), "UTF-8").contains("optimize-indexes-on-next-startup"));
    }
}
