package com.evbevex.fisheye.cvsrep;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Reads RCS files that a real cvs wrote and rebuilds the text and the line origins of trunk and
 * branch revisions.
 */
public class ChangeTreeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private File work;

    @Before
    public void setUp() throws Exception {
        // Skipped where no cvs binary exists at that path, although the commands themselves run
        // cvs found on the PATH.
        Assume.assumeTrue(new File("/usr/bin/cvs").canExecute());
        root = tmp.newFolder("cvsroot");
        work = tmp.newFolder("work");
        cvs(work, "-d", root.getPath(), "init");
        // The module folder is created by hand inside the repository so that the checkout produces
        // a working copy of it.
        File mod = new File(root, "mod");
        assertTrue(mod.mkdir());
        cvs(work, "-d", root.getPath(), "checkout", "mod");
    }

    private void cvs(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add("cvs");
        cmd.add("-Q");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        // Output is read to the end before waitFor so that a full pipe cannot stall cvs.
        while (in.read() != -1) {
            // drain
        }
        assertEquals("cvs " + cmd, 0, p.waitFor());
    }

    private void write(String text) throws Exception {
        FileWriter w = new FileWriter(new File(work, "mod/a.txt"));
        w.write(text);
        w.close();
    }

    /**
     * Joins without separators because each line keeps its own newline, as the expected texts
     * show.
     */
    private static String join(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line);
        }
        return sb.toString();
    }

    @Test
    public void rebuildsTrunkAndBranchRevisionsWithTheirLineOrigins() throws Exception {
        File mod = new File(work, "mod");
        write("one\ntwo\nthree\n");
        cvs(mod, "add", "a.txt");
        cvs(mod, "commit", "-m", "first", "a.txt");
        write("one\nTWO\nthree\nfour\n");
        cvs(mod, "commit", "-m", "second", "a.txt");
        cvs(mod, "tag", "-b", "br", "a.txt");
        cvs(mod, "update", "-r", "br", "a.txt");
        write("zero\none\nTWO\nthree\nfour\n");
        cvs(mod, "commit", "-m", "on branch", "a.txt");
        cvs(mod, "update", "-A", "a.txt");
        write("one\nTWO\nfour\n");
        cvs(mod, "commit", "-m", "third", "a.txt");

        File rcs = new File(root, "mod/a.txt,v");
        RCSParser.RcsFile parsed = RCSParser.parse(rcs, false);
        assertEquals("1.3", parsed.getHead());
        assertEquals("1.2.0.2", parsed.getSymbols().get("br"));
        assertEquals(4, parsed.getDeltas().size());

        ChangeTree tree = new ChangeTree(rcs, Charset.forName("UTF-8"));
        tree.initFileStream();
        try {
            assertEquals("one\ntwo\nthree\n", join(tree.getLines(new Revision("1.1"))));
            assertEquals("one\nTWO\nthree\nfour\n", join(tree.getLines(new Revision("1.2"))));
            assertEquals("one\nTWO\nfour\n", join(tree.getLines(new Revision("1.3"))));
            assertEquals("zero\none\nTWO\nthree\nfour\n", join(tree.getLines(new Revision("1.2.2.1"))));

            List<String> origins = new ArrayList<String>();
            tree.getLinesWithOrigins(new Revision("1.3"), origins);
            // Origins follow the lines of 1.3: one comes from 1.1, TWO from 1.2 and four from 1.2.
            assertEquals(Arrays.asList("1.1", "1.2", "1.2"), origins);

            origins.clear();
            tree.getLinesWithOrigins(new Revision("1.2.2.1"), origins);
            assertEquals(Arrays.asList("1.2.2.1", "1.1", "1.2", "1.1", "1.2"), origins);
        } finally {
            tree.closeFileStream();
        }
    }
}
