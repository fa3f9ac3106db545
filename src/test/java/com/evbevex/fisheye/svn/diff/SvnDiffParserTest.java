package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.LineReader;
import com.evbevex.fisheye.io.ReaderLineReader;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.util.diff.SectionSpec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Parses the output of a real "svn diff" for a revision that changes a file's text and sets a
 * property.
 */
public class SvnDiffParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File wc;
    private String url;

    @Before
    public void setUp() throws Exception {
        Assume.assumeTrue(new File("/usr/bin/svn").canExecute() && new File("/usr/bin/svnadmin").canExecute());
        File repo = tmp.newFolder("repo");
        run(tmp.getRoot(), "svnadmin", "create", repo.getPath());
        url = repo.toURI().toString().replace("file:/", "file:///");
        wc = new File(tmp.getRoot(), "wc");
        run(tmp.getRoot(), "svn", "checkout", "-q", url, wc.getPath());
    }

    private String run(File dir, String... args) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(args).directory(dir).redirectErrorStream(true);
        pb.environment().put("LC_ALL", "C");
        Process p = pb.start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        assertEquals(Arrays.asList(args).toString(), 0, p.waitFor());
        return out.toString("UTF-8");
    }

    private void write(String name, String text) throws Exception {
        FileWriter w = new FileWriter(new File(wc, name));
        w.write(text);
        w.close();
    }

    @Test
    public void reportsFilesHunksLinesAndProperties() throws Exception {
        write("a.txt", "one\ntwo\nthree\n");
        run(wc, "svn", "add", "-q", "a.txt");
        run(wc, "svn", "commit", "-q", "-m", "first");
        write("a.txt", "one\nTWO\nthree\nfour\n");
        run(wc, "svn", "propset", "-q", "svn:eol-style", "native", "a.txt");
        run(wc, "svn", "commit", "-q", "-m", "second");
        String diff = run(wc, "svn", "diff", "-c", "2", url);

        List<String> events = new ArrayList<String>();
        SvnDiffParser parser = new SvnDiffParser(Locale.US, new RepositoryStatus("test"));
        parser.setContext(new File("diff.txt"), 2);
        parser.process(new ReaderLineReader(LineReader.Mode.MODE_MIXED, new StringReader(diff)), recorder(events));

        assertEquals("index a.txt", events.get(0));
        assertTrue(events.toString(), events.contains("-two"));
        assertTrue(events.contains("+TWO"));
        assertTrue(events.contains("+four"));
        assertTrue(events.contains("end"));
        assertTrue(events.contains("props a.txt"));
        assertTrue(events.toString(), events.indexOf("props a.txt") > events.indexOf("end"));
    }

    @Test(expected = SvnDiffParsingException.class)
    public void unexpectedTopLevelLineFails() throws Exception {
        new SvnDiffParser(Locale.US, new RepositoryStatus("test")).process(
                new ReaderLineReader(LineReader.Mode.MODE_MIXED, new StringReader("this is not a diff\n")),
                recorder(new ArrayList<String>()));
    }

    private static SvnDiffListener recorder(final List<String> events) {
        return new SvnDiffListener() {
            public void indexMark(Path path) { events.add("index " + path.getPath()); }
            public void fromHeader(Path path, String header) { }
            public void toHeader(Path path, String header) { }
            public void section(Path path, SectionSpec spec, long revision) {
                events.add("section " + spec.getFromCount() + "," + spec.getToCount() + " r" + revision);
            }
            public void addLine(Path path, String line) { events.add("+" + line); }
            public void removeLine(Path path, String line) { events.add("-" + line); }
            public void contextLine(Path path, String line) { }
            public void endSection() { }
            public void endFile() { events.add("end"); }
            public void propertyIndexMark(Path path) { events.add("props " + path.getPath()); }
            public void updateProperty(Path path, String name, String value) { events.add("set " + name); }
            public void removeProperty(Path path, String name, String value) { events.add("del " + name); }
            public void appendProperty(Path path, String name, String value) { events.add("append " + name); }
        };
    }
}
