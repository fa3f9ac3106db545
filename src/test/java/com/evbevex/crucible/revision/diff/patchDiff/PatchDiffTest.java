/*
 * Writes a two-hunk patch to a temporary file, wraps it in an UploadItem and a Patch, and builds a
 * PatchDiff for a given revision string. The tests then read the section views and the counts of
 * added and removed lines. The revision string decides which side of the patch the views show, as
 * the two tests compare.
 */
package com.evbevex.crucible.revision.diff.patchDiff;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.fisheye.util.Pair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PatchDiffTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String PATCH =
            "Index: src/A.java\n" +
            "--- src/A.java\t(revision 4)\n" +
            "+++ src/A.java\t(working copy)\n" +
            "@@ -1,4 +1,4 @@\n" +
            " one\n" +
            "-two\n" +
            "+TWO\n" +
            " three\n" +
            " four\n" +
            "@@ -10,2 +10,3 @@\n" +
            " ten\n" +
            "+ten and a half\n" +
            " eleven\n";

    private PatchDiff diff(String revision) throws Exception {
        // newFile throws if p.diff already exists, so diff can be called only once per test.
        final File file = tmp.newFile("p.diff");
        FileOutputStream out = new FileOutputStream(file);
        out.write(PATCH.getBytes("UTF-8"));
        out.close();
        // Only getItemFile is overridden; it points at the file just written, which holds the
        // patch text.
        UploadItem item = new UploadItem() {
            @Override
            public File getItemFile() {
                return file;
            }
        };
        Patch patch = new Patch();
        patch.setUploadItem(item);
        CrucibleRevision rev = new CrucibleRevision();
        rev.setRevision(revision);
        return new PatchDiff(rev, patch, null);
    }

    @Test
    public void patchHunksBecomeSections() throws Exception {
        PatchDiff diff = diff("7:0:T");
        List<PatchSectionView> views = diff.getSectionViews(-1);
        assertEquals(2, views.size());
        // Ranges print zero-based: the hunk header "-1,4 +1,4" shows as "-0,4 +0,4".
        assertEquals("-0,4 +0,4", views.get(0).getSection().toString());
        // getFromLine(1) is the second line on the hunk's old side, the removed "two".
        assertEquals("two\n", views.get(0).getFromLine(1).toString());
        assertEquals("one\nTWO\nthree\nfour\n", views.get(0).getToLines().toString());
        // Lines between the two hunks are not in the patch, so the second section is flagged as
        // skipping the lines before it.
        assertTrue(views.get(1).getSection().isSkippedPrevious());
        Pair<Integer, Integer> addedRemoved = diff.getLinesAddedRemoved();
        // The pair holds added lines first (2), then removed lines (1).
        assertEquals(Integer.valueOf(2), addedRemoved.getFirst());
        assertEquals(Integer.valueOf(1), addedRemoved.getSecond());
    }

    @Test
    public void fromSideShowsTheOldLines() throws Exception {
        PatchDiff diff = diff("7:0:F");
        // With "7:0:F", the views show the old text, "two" in place of "TWO", and the added count
        // is 0.
        assertEquals("one\ntwo\nthree\nfour\n", diff.getSectionViews(-1).get(0).getToLines().toString());
        assertEquals(Integer.valueOf(0), diff.getLinesAddedRemoved().getFirst());
    }
}
