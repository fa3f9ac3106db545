/*
 * Covers the two readers of a unified patch. DiffDirectory lists each file entry of a patch file
 * on disk with its path, from revision and kind of change. UnifiedDiffParser streams one file's
 * headers, hunk headers and lines to a UnifiedDiffListener. The listeners here record each
 * callback as text, so the assertions compare strings shaped like the patch itself.
 */
package com.evbevex.crucible.revision.diff.unified;

import com.evbevex.crucible.revision.diff.DiffRevisionsInfo;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.LineReader;
import com.evbevex.fisheye.io.ReaderLineReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Reading the files of an uploaded patch, and one file's hunks.
 */
public class UnifiedDiffParserTest {
    /**
     * a.txt changes one line against revision 12; b.txt has an empty old side (-0,0) and revision
     * 0 on both headers, which the listing reports as an added file without a from revision.
     */
    private static final String PATCH =
            "Index: a.txt\n" +
            "===================================================================\n" +
            "--- a.txt\t(revision 12)\n" +
            "+++ a.txt\t(working copy)\n" +
            "@@ -1,3 +1,3 @@\n" +
            " one\n" +
            "-two\n" +
            "+TWO\n" +
            " three\n" +
            "Index: b.txt\n" +
            "===================================================================\n" +
            "--- b.txt\t(revision 0)\n" +
            "+++ b.txt\t(revision 0)\n" +
            "@@ -0,0 +1,2 @@\n" +
            "+new\n" +
            "+file\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsTheFilesOfAPatch() throws Exception {
        File file = tmp.newFile("p.diff");
        FileOutputStream out = new FileOutputStream(file);
        out.write(PATCH.getBytes("UTF-8"));
        out.close();

        // list reads the file in the given charset and returns one entry per file, in patch order.
        List<DiffRevisionsInfo> files = new DiffDirectory(file, "UTF-8").list();
        assertEquals(2, files.size());
        DiffRevisionsInfo changed = files.get(0);
        assertEquals(new Path("a.txt"), changed.getPath());
        assertEquals("12", changed.getFromRevisionName());
        assertTrue(changed.isChanged());
        DiffRevisionsInfo added = files.get(1);
        // Entries carry their zero-based position: b.txt, the second entry, has index 1.
        assertEquals(1, added.getIndex());
        // b.txt's revision 0 yields no from revision name, while a.txt's header yields "12".
        assertNull(added.getFromRevisionName());
        assertTrue(added.isAdded());
        assertFalse(added.isDeleted());
    }

    @Test
    public void reportsTheHunksOfTheRequestedFile() throws Exception {
        final List<String> events = new ArrayList<String>();
        UnifiedDiffListener listener = new UnifiedDiffListener() {
            public void fromFile(Path path) { events.add("from " + path); }
            public void fromTimeStamp(String revision) { events.add("fromRev " + revision); }
            public void toFile(Path path) { events.add("to " + path); }
            public void toTimeStamp(String revision) { events.add("toRev " + revision); }
            public void section(int fromLine, int numFromLines, int toLine, int numToLines) {
                events.add("@@ " + fromLine + "," + numFromLines + " " + toLine + "," + numToLines);
            }
            public void contextLine(String line) { events.add(" " + line); }
            public void addLine(String line) { events.add("+" + line); }
            public void removeLine(String line) { events.add("-" + line); }
        };
        // The last argument 0 asks for the first file entry; parsing stops before the next file.
        new UnifiedDiffParser().processRevision(
                new ReaderLineReader(LineReader.Mode.MODE_MIXED, new StringReader(PATCH)), listener, 0);

        // Headers come first: the old path, then the revision text, "12", without the surrounding
        // "(revision ...)".
        assertEquals("from a.txt", events.get(0));
        assertEquals("fromRev 12", events.get(1));
        assertTrue(events.contains("@@ 1,3 1,3"));
        assertTrue(events.contains("-two"));
        assertTrue(events.contains("+TWO"));
        // the next file's lines are not reported
        assertFalse(events.contains("+new"));
    }

    @Test
    public void readsABlankContextLineThatLostItsSpace() throws Exception {
        final List<String> lines = new ArrayList<String>();
        UnifiedDiffListener listener = new UnifiedDiffListener() {
            public void fromFile(Path path) { }
            public void fromTimeStamp(String revision) { }
            public void toFile(Path path) { }
            public void toTimeStamp(String revision) { }
            public void section(int fromLine, int numFromLines, int toLine, int numToLines) { }
            public void contextLine(String line) { lines.add(" " + line); }
            public void addLine(String line) { lines.add("+" + line); }
            public void removeLine(String line) { lines.add("-" + line); }
        };
        // The empty line inside the hunk is taken as a blank context line with empty text, and
        // parsing carries on to the removed and added lines after it.
        new UnifiedDiffParser().processRevision(new ReaderLineReader(LineReader.Mode.MODE_MIXED, new StringReader(
                "--- a.txt\n+++ a.txt\n@@ -1,3 +1,3 @@\n one\n\n-two\n+TWO\n")), listener, 0);
        assertEquals(Arrays.asList(" one", " ", "-two", "+TWO"), lines);
    }
}
