package com.evbevex.fisheye.perforce.client;

import com.atlassian.utils.process.Watchdog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole plain output stream of a p4 command.
 */
public abstract class P4OutputProcessor implements P4Processor {

    public String getFormatOption() {
        return null;
    }

    /**
     * @param watchdog reset while output arrives, so a long output is not timed out
     * @param encoding the charset of the output
     */
    public abstract void processOutput(Watchdog watchdog, InputStream is, String encoding) throws IOException, P4ClientException;

    /**
     * Called once the command has ended.
     */
    public void complete() throws P4ClientException {
    }
}
