/*
 * Checks that DiffTextIndexer.diff writes into its two builders only the lines left unmatched
 * between the old and new lists, keeping their order.
 */
package com.evbevex.fisheye.cvsrep.cache;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DiffTextIndexerTest {

    @Test
    public void matchedLinesAreNeitherAddedNorRemoved() {
        StringBuilder added = new StringBuilder();
        StringBuilder removed = new StringBuilder();
        // a, c and e match; b and d exist only in the old list, x and y only in the new one.
        DiffTextIndexer.diff(Arrays.asList("a\n", "b\n", "c\n", "d\n", "e\n"),
                Arrays.asList("a\n", "x\n", "c\n", "e\n", "y\n"), added, removed);
        assertEquals("x\ny\n", added.toString());
        assertEquals("b\nd\n", removed.toString());
    }
}
