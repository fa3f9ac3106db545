package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.client.P4ChangePath;
import com.evbevex.fisheye.perforce.client.P4FileSpec;
import com.evbevex.fisheye.rep.DiffTextCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the output of "p4 -x - print" for the files a changelist added and counts the lines of
 * each, handing the count to the visitor when the file ends; the lines also go to the diff text
 * cache as added text. Each file starts with a header line naming it
 * ("//depot/a.c#1 - add change 12 (text)").
 */
public class P4MultiLineCountStream extends OutputStream {

    /**
     * Told the line count of each file when its text has ended.
     */
    public interface CountVisitor {
        void visit(P4FileSpec file, int count);
    }

    private static final Pattern HEADER = Pattern.compile("(.+)#([0-9]+) - \\S+ change [0-9]+ \\(.*\\)");

    private final Map<P4FileSpec, P4ChangePath> files;
    private final DiffTextCache diffTextCache;
    private final long changeListId;
    private final CountVisitor visitor;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    private P4FileSpec current;
    private int count;
    private boolean closed;

    public P4MultiLineCountStream(Map<P4FileSpec, P4ChangePath> files, DiffTextCache diffTextCache, long changeListId, CountVisitor visitor) {
        this.files = files;
        this.diffTextCache = diffTextCache;
        this.changeListId = changeListId;
        this.visitor = visitor;
    }

    @Override
    public void write(int b) throws IOException {
        if (b == '\n') {
            endLine();
        } else {
            line.write(b);
        }
    }

    private void endLine() throws UnsupportedEncodingException {
        String text = line.toString("UTF-8");
        line.reset();
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        Matcher matcher = HEADER.matcher(text);
        if (matcher.matches()) {
            P4FileSpec file = new P4FileSpec(matcher.group(1), Integer.parseInt(matcher.group(2)));
            if (files.containsKey(file)) {
                startFile(file);
                return;
            }
        }
        if (current != null) {
            count++;
            if (diffTextCache != null) {
                diffTextCache.addLine(text);
            }
        }
    }

    private void startFile(P4FileSpec file) {
        endFile();
        current = file;
        count = 0;
        if (diffTextCache != null) {
            diffTextCache.startFileRevision(false, files.get(file));
        }
    }

    private void endFile() {
        if (current != null) {
            visitor.visit(current, count);
            if (diffTextCache != null) {
                diffTextCache.finishFileRevision();
            }
            current = null;
        }
    }

    /**
     * Counts a last line without a line end and reports the last file. Its diff text is left for
     * the caller to finish.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (line.size() > 0) {
            endLine();
        }
        if (current != null) {
            visitor.visit(current, count);
            current = null;
        }
        Logs.APP_LOG.debug("Counted lines of the files added by change " + changeListId);
    }
}
