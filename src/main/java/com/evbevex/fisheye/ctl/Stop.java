/*
 * Command-line entry that sends the single command "stop" to the running instance; it takes no
 * arguments of its own.
 */
package com.evbevex.fisheye.ctl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Stops the running instance through its control port.
 */
public class Stop extends BaseRemoteCommand {

    /**
     * overrideFishEyeInst works on a copy of the arguments, and the remaining list is passed on; a
     * false result exits with FAILURE before any connection is made.
     */
    public static void main(String[] args) {
        final List<String> argsCopy = new LinkedList<String>(Arrays.asList(args));
        if (!overrideFishEyeInst(argsCopy, System.err)) {
            System.exit(FAILURE);
        }
        System.exit(new Stop().mainImpl(argsCopy.toArray(new String[argsCopy.size()])));
    }

    /**
     * Any argument left after the common ones is reported, and the command fails.
     */
    protected boolean processArgs() {
        if (!args.isEmpty()) {
            reportBadArgument(args);
            System.err.println("Usage: stop");
            return false;
        }
        return true;
    }

    protected void sendCommand(OutputStream out) throws IOException {
        out.write("stop\r\n".getBytes());
    }
}
