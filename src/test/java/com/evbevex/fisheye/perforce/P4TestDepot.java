package com.evbevex.fisheye.perforce;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * A small Perforce depot kept by the p4 stand-in (stubs/p4/p4), built with the stand-in as the
 * tests' own tool, all by "bob": changelist 1 adds //depot/main/a.txt and //depot/main/b.txt, 2
 * edits a.txt and fixes job000001 ("Crash on start"), 3 deletes b.txt, 4 branches a.txt to
 * //depot/rel/a.txt; the branch spec "rel" maps //depot/main/... to //depot/rel/...; the label
 * "v1" holds the depot as changelist 2 left it.
 */
public class P4TestDepot {

    private final File p4;
    private final File depot;

    /**
     * Builds the depot in the folder "depot" under dir (the submitted files are written to dir).
     *
     * @param editedA a.txt as changelist 2 leaves it (changelist 1 adds "one\ntwo\nthree\n")
     */
    public P4TestDepot(File dir, String editedA) throws Exception {
        File project = new File("").getAbsoluteFile();
        while (!new File(project, "stubs/p4/p4").isFile()) {
            project = project.getParentFile();
        }
        p4 = new File(project, "stubs/p4/p4");
        depot = new File(dir, "depot");
        depot.mkdirs();

        File a1 = write(dir, "a1", "one\ntwo\nthree\n");
        File a2 = write(dir, "a2", editedA);
        File b1 = write(dir, "b1", "bee\n");
        p4(null, "stub-submit", "-d", "First change", "add", "//depot/main/a.txt", a1.getPath(), "add", "//depot/main/b.txt", b1.getPath());
        p4(null, "stub-submit", "-d", "Edit a", "edit", "//depot/main/a.txt", a2.getPath());
        p4(null, "stub-submit", "-d", "Delete b", "delete", "//depot/main/b.txt");
        p4(null, "stub-submit", "-d", "Branch a", "branch", "//depot/main/a.txt", "//depot/rel/a.txt");
        p4("Branch: rel\nView:\n\t//depot/main/... //depot/rel/...\n", "branch", "-i");
        p4("Label: v1\nRevision: @2\nView:\n\t//depot/...\n", "label", "-i");
        p4("Job: job000001\nStatus: open\nDescription:\n\tCrash on start\n", "job", "-i");
        p4(null, "fix", "-c", "2", "job000001");
    }

    /** The stand-in's executable. */
    public File getP4() {
        return p4;
    }

    /** The depot folder, the server the stand-in is given. */
    public File getDepot() {
        return depot;
    }

    private static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        FileUtils.writeStringToFile(file, text, "UTF-8");
        return file;
    }

    /** Runs the stand-in on the depot. */
    private void p4(String input, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(p4.getPath(), "-p", depot.getPath() + ":1666", "-u", "bob"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (input != null) {
            process.getOutputStream().write(input.getBytes("UTF-8"));
        }
        process.getOutputStream().close();
        String output = IOUtils.toString(process.getInputStream(), "UTF-8");
        assertEquals(output, 0, process.waitFor());
    }
}
