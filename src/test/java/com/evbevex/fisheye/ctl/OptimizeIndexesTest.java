package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Optimizing the indexes as the start does when the "optimize on next startup" flag is set: the
 * repository and cross-repository indexes of the stopped instance end up in one segment.
 */
public class OptimizeIndexesTest {
    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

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
    public void everyIndexIsOptimized() throws Exception {
        fe.commit("alice", "more.txt", "more\n");
        fe.rescan();
        // stopped, as at the start that optimizes: the indexes are not held open
        fe.getHandle().tryStop(30000);
        AppConfig.getsConfig().getRepositoryManager().fullShutdown();
        fe.getContext().close();
        AppConfig.getsConfig().getCrossRepLuceneIndex().close();

        List<File> indexes = new ArrayList<File>();
        for (String root : new String[] {"var/cache/" + ScannedRepositoryInstance.REPOSITORY_NAME, "cache/globalfe"}) {
            for (File index : new File(fe.getInstanceDir(), root).listFiles()) {
                if (index.getName().matches("idx\\d") && IndexReader.indexExists(FSDirectory.open(index))) {
                    indexes.add(index);
                }
            }
        }
        assertTrue(indexes.toString(), indexes.size() >= 2);
        assertTrue("some index has more than one segment", !unoptimized(indexes).isEmpty());

        new OptimizeIndexes().run();
        assertEquals("[]", unoptimized(indexes).toString());
    }
}
