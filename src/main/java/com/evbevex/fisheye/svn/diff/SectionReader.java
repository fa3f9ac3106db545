package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.util.diff.SectionSpec;

import java.io.IOException;

/**
 * Reads the lines of one unified diff hunk whose header has been read.
 */
class SectionReader {

    /**
     * Context lines count on both sides. Lines starting with a backslash ("\ No newline at end of
     * file") carry nothing. Any other line ends the hunk, and is pushed back, once both counts are
     * reached or one is passed, or when the callback says it is terminal; before that it is
     * skipped.
     */
    void process(PushbackLineReader reader, SectionSpec spec, SectionCallback callback) throws IOException {
        callback.startSection(spec);
        int fromCount = 0;
        int toCount = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("+")) {
                callback.addLine(line.substring(1));
                toCount++;
            } else if (line.startsWith("-")) {
                callback.removeLine(line.substring(1));
                fromCount++;
            } else if (line.startsWith(" ")) {
                callback.contextLine(line.substring(1));
                fromCount++;
                toCount++;
            } else if (line.startsWith("\\")) {
                // no content
            } else if (callback.isTerminalLine(line)
                    || (fromCount == spec.getFromCount() && toCount == spec.getToCount())
                    || fromCount > spec.getFromCount() || toCount > spec.getToCount()) {
                reader.pushBack(line);
                break;
            }
        }
        callback.endSection();
    }
}
