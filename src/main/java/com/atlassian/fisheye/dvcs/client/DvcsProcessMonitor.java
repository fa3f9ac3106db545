package com.atlassian.fisheye.dvcs.client;

import com.atlassian.utils.process.LoggingProcessMonitor;
import com.atlassian.utils.process.StringObfuscator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Logs every VCS command as it starts and ends, with credentials hidden by the obfuscator.
 */
public class DvcsProcessMonitor extends LoggingProcessMonitor {

    public DvcsProcessMonitor(Logger logger, Level level, StringObfuscator obfuscator) {
        super(logger, level, obfuscator);
    }
}
