/*
 * Hands each file's content from one combined p4 print stream to a callback as a stream of its
 * own. process reads a header line and checks it against HEADER and against the sizes map. It then
 * wraps the shared input in a BoundedStream limited to that file's size, so the callback cannot
 * read into the next header. Whatever the callback leaves unread is skipped afterwards, so the
 * next readHeader starts at the following header. The watchdog is reset after each header and each
 * bulk read.
 */
package com.evbevex.fisheye.perforce.client;

import com.atlassian.utils.process.Watchdog;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the output of "p4 -x - print" for many files into one stream per file. Each file starts
 * with a header line ("//depot/a.c#3 - edit change 12 (text)"); its content is as many bytes as
 * the size recorded for that file revision.
 */
public class P4InputDemuxer {

    /**
     * Takes the content of one file; the stream ends with the file.
     */
    public interface Callback {
        void processFile(P4FileSpec file, InputStream is);
    }

    /**
     * Group 1 is the depot path and group 2 the revision: "//depot/a.c#3 - edit change 12 (text)"
     * gives "//depot/a.c" and 3. The greedy path group ends at the last "#" that is followed by
     * digits and " - ".
     */
    private static final Pattern HEADER = Pattern.compile("(.+)#([0-9]+) - \\S+ change [0-9]+ \\(.*\\)");

    private final Watchdog watchdog;
    private final InputStream in;
    /**
     * The expected byte count of each file revision; it both limits each file's stream and lists
     * the only files that may appear.
     */
    private final Object2LongMap<P4FileSpec> sizes;
    private final Callback callback;

    public P4InputDemuxer(Watchdog watchdog, InputStream in, Object2LongMap<P4FileSpec> sizes, Callback callback) {
        this.watchdog = watchdog;
        this.in = in;
        this.sizes = sizes;
        this.callback = callback;
    }

    public void process() throws IOException, P4ClientException {
        String header;
        while ((header = readHeader()) != null) {
            // Blank lines, such as a newline after a file's content, are skipped and are not read
            // as headers.
            if (header.length() == 0) {
                continue;
            }
            Matcher matcher = HEADER.matcher(header);
            if (!matcher.matches()) {
                throw new P4ClientException("Unexpected line in p4 print output: " + header);
            }
            P4FileSpec file = new P4FileSpec(matcher.group(1), Integer.parseInt(matcher.group(2)));
            // Lookup uses P4FileSpec equality on path, start and end revision; a header always
            // gives equal start and end, so keys must be single-revision specs.
            if (!sizes.containsKey(file)) {
                throw new P4ClientException("p4 print returned a file that was not asked for: " + file);
            }
            BoundedStream content = new BoundedStream(sizes.getLong(file));
            callback.processFile(file, content);
            // Without this drain, unread content bytes would be read as the next header line.
            content.skipRest();
        }
    }

    /**
     * Reads byte by byte so that nothing past the newline is consumed, because the file content
     * that follows must stay on the shared stream.
     */
    private String readHeader() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        // Null only when the input ended with nothing read; a last line without a newline is still
        // returned.
        if (b == -1 && line.size() == 0) {
            return null;
        }
        if (watchdog != null) {
            watchdog.resetWatchdog();
        }
        String text = line.toString("UTF-8");
        // A CRLF ending loses its "\r".
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private class BoundedStream extends InputStream {
        private long remaining;

        BoundedStream(long size) {
            this.remaining = size;
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int b = in.read();
            if (b != -1) {
                remaining--;
            } else {
                // If the input ends before the size is reached, remaining drops to 0, so later
                // reads and skipRest stop at once.
                remaining = 0;
            }
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            // The length is capped at remaining, so a read never crosses into the next header; the
            // minimum is at most len, so it fits in an int.
            int n = in.read(buf, off, (int) Math.min(len, remaining));
            if (n == -1) {
                remaining = 0;
            } else {
                remaining -= n;
                if (watchdog != null) {
                    watchdog.resetWatchdog();
                }
            }
            return n;
        }

        /**
         * Does nothing, so a callback that closes its stream leaves the shared input open for
         * later files.
         */
        @Override
        public void close() {
        }

        /**
         * Goes through the bounded read, so it stops at the size limit or at the end of the input.
         */
        void skipRest() throws IOException {
            byte[] buf = new byte[8192];
            while (read(buf, 0, buf.length) != -1) {
                // drained
            }
        }
    }
}
