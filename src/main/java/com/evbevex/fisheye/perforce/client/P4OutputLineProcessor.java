/*
 * Reads a command's output as text lines and hands each line, without its line ending, to
 * processLine with a count that starts at 0. A null encoding falls back to the platform default
 * charset. The watchdog is reset once per line.
 */
package com.evbevex.fisheye.perforce.client;

import com.atlassian.utils.process.Watchdog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the plain output of a p4 command line by line.
 */
public abstract class P4OutputLineProcessor extends P4OutputProcessor {

    @Override
    public void processOutput(Watchdog watchdog, InputStream is, String encoding) throws IOException, P4ClientException {
        BufferedReader reader = new BufferedReader(encoding == null ? new InputStreamReader(is) : new InputStreamReader(is, encoding));
        String line;
        int count = 0;
        // readLine accepts "\n", "\r" or "\r\n" endings and strips them.
        while ((line = reader.readLine()) != null) {
            if (watchdog != null) {
                watchdog.resetWatchdog();
            }
            processLine(line, count++);
        }
    }

    /**
     * @param count the line's number, from 0
     */
    public abstract void processLine(String line, int count) throws P4ClientException;
}
