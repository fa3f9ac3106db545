/*
 * Exercises DiffTextCache on a changeset directory in three cases. An enabled cache sees diff
 * files already in its directory and removes the directory on delete. A cache whose directory has
 * vanished records no diff files for a revision. A disabled cache never creates its directory.
 */
package com.evbevex.fisheye.rep;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evbevex.fisheye.rep.impl.CommonChangeInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The diff text of a Subversion changeset is written by one pipeline phase and indexed by a later
 * one, each through its own DiffTextCache on the changeset's directory.
 */
public class DiffTextCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void changesetCacheKeepsDiffTextWrittenEarlierUntilDeleted() throws IOException {
        File dir = new File(tmp.getRoot(), "cs-42");
        // An enabled cache must create its directory, since the FileWriter below writes into it
        // without creating it.
        assertTrue(new DiffTextCache(dir, true).isEmpty());

        FileWriter w = new FileWriter(new File(dir, "added.txt"));
        w.write("+a line\n");
        w.close();

        // A second cache on the same directory sees the file written before it was built.
        DiffTextCache later = new DiffTextCache(dir, true);
        assertFalse(later.isEmpty());
        later.delete();
        assertFalse(dir.exists());
        assertTrue(later.isEmpty());
    }

    @Test
    public void revisionWhoseDiffFilesCannotBeMadeGetsNoneAndItsLinesAreDropped() {
        File dir = new File(tmp.getRoot(), "cs-44");
        DiffTextCache cache = new DiffTextCache(dir, true);
        // Removing the directory after construction leaves the cache unable to create its diff
        // files.
        assertTrue(dir.delete());

        CommonChangeInfo ci = new CommonChangeInfo() {};
        cache.startFileRevision(false, ci);
        cache.addLine("+a line\n");
        cache.removeLine("-a line\n");
        cache.finishFileRevision();
        assertNull(ci.getTmpDiffAddedFile());
        assertNull(ci.getTmpDiffRemovedFile());
    }

    @Test
    public void disabledCacheHoldsNothing() {
        File dir = new File(tmp.getRoot(), "cs-43");
        // A disabled cache reports empty and leaves the directory uncreated.
        assertTrue(new DiffTextCache(dir, false).isEmpty());
        assertFalse(dir.exists());
    }
}
