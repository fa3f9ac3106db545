package com.atlassian.fisheye.spi.rpc;

import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Pair;

import java.util.Date;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The last-change marker that conditional GETs of the remote API share (FeGlobalConditionalGet, the
 * base of the API's resources), over a scanned repository: the latest time a scan changed any
 * repository, and a tag that stays until a newer change is scanned.
 */
public class FeGlobalConditionalGetTest {

    /** The repository last-modified time is cached this long (RepositoryHandle.getLastModified). */
    private static final long LAST_MODIFIED_CACHE_MS = 5000;

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void lastChangeMovesOnlyWhenAScanChangesARepository() throws Exception {
        FeGlobalConditionalGet<Object> resource = new FeGlobalConditionalGet<Object>() {
        };
        Pair<Date, String> first = resource.getLastChange();
        // the time the scan last wrote to the repository's cache
        long scanned = fe.getHandle().getLastModified();
        assertTrue(scanned > 0);
        assertEquals(new Date(scanned), first.getFirst());
        assertTrue(first.getSecond(), first.getSecond().matches(scanned + "-\\d+"));
        assertSame(first, resource.getLastChange());

        fe.commit("bob", "later.txt", "later\n");
        fe.rescan();
        Thread.sleep(LAST_MODIFIED_CACHE_MS);
        Pair<Date, String> second = resource.getLastChange();
        assertTrue(second.getFirst().after(first.getFirst()));
        assertNotEquals(first.getSecond(), second.getSecond());
    }
}
