/*
 * Reads a process's output line by line for subclasses, using either the superclass's line
 * splitting or a Scanner-based reader that also breaks on Unicode line separators. Watchdogs added
 * with addOuterWatchdog are reset in the same call that resets the handler's own watchdog.
 */
package com.atlassian.fisheye.dvcs.client;

import com.atlassian.utils.process.LineOutputHandler;
import com.atlassian.utils.process.LineReadable;
import com.atlassian.utils.process.ProcessException;
import com.atlassian.utils.process.Watchdog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Line output handler that also resets any registered outer watchdogs whenever its own watchdog is reset
 * within the line processing loop, and can optionally split lines on Unicode line breaks.
 */
public abstract class DvcsLineOutputHandler extends LineOutputHandler {

    private Watchdog watchdog;
    /**
     * clearWatchdogs drops these outer watchdogs together with the stored watchdog reference.
     */
    private List<Watchdog> outerWatchdogs = new ArrayList<Watchdog>(2);

    private final boolean unicodeLineBreaks;

    protected DvcsLineOutputHandler(Charset encoding, boolean unicodeLineBreaks) {
        // A null encoding is passed on as null, and process then reads with the platform default
        // charset.
        super(encoding == null ? null : encoding.name());
        this.unicodeLineBreaks = unicodeLineBreaks;
    }

    @Override
    public void setWatchdog(Watchdog watchdog) {
        super.setWatchdog(watchdog);
        this.watchdog = watchdog;
    }

    public Watchdog getWatchdog() {
        return watchdog;
    }

    /**
     * Only forgets this class's references; the watchdog already given to the superclass through
     * setWatchdog is not cleared here.
     */
    public void clearWatchdogs() {
        this.watchdog = null;
        this.outerWatchdogs.clear();
    }

    public void addOuterWatchdog(Watchdog watchdog) {
        this.outerWatchdogs.add(watchdog);
    }


    @Override
    protected void resetWatchdog() {
        // The handler's own watchdog is reset first, then every outer one in the order added.
        super.resetWatchdog();

        for (Watchdog outerWatchdog : outerWatchdogs) {
            outerWatchdog.resetWatchdog();
        }

    }


    @Override
    public void process(InputStream output) throws ProcessException {

        // Scanner's nextLine treats Unicode separators such as U+2028 and U+0085 as line ends, in
        // addition to the usual carriage return and line feed.
        if (unicodeLineBreaks) {
            // create an appropriate LineReadable and call up to the super class
            if (null == getEncoding()) {
                process(new ScannerLineReader(new BufferedReader(new InputStreamReader(output))));
            } else {
                final BufferedReader bufferedReader;
                try {
                    bufferedReader = new BufferedReader(new InputStreamReader(output, getEncoding()));
                    process(new ScannerLineReader(bufferedReader));
                } catch (UnsupportedEncodingException e) {
                    // An unknown encoding name surfaces as ProcessException before any output is
                    // read.
                    throw new ProcessException(e);
                }
            }
        } else {
            // use default line reading with predefined characters for delimiting the lines
            super.process(output);
        }
    }

    private static class ScannerLineReader implements LineReadable {
        private final Scanner scanner;

        public ScannerLineReader(Readable reader) {
            this.scanner = new Scanner(reader);
        }

        public String readLine() throws IOException {
            // Null at end of input ends the line loop, matching BufferedReader.readLine.
            if (scanner.hasNextLine()) {
                return scanner.nextLine();
            } else {
                return null;
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the Scanner also closes the reader and the process stream beneath it.
            scanner.close();
        }
    }
}
