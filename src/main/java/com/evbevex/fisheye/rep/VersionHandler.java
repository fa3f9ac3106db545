package com.evbevex.fisheye.rep;

import com.atlassian.utils.process.LineOutputHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the output of a "--version" command and keeps the version found by the pattern's first
 * group in the first matching line.
 */
public class VersionHandler extends LineOutputHandler {

    private final Pattern pattern;
    private String versionString;

    public VersionHandler(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    @Override
    protected void processLine(int lineNum, String line) {
        if (versionString == null) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                versionString = matcher.group(1);
            }
        }
    }

    /**
     * @return the version found, null when no line matched
     */
    public String getVersionString() {
        return versionString;
    }
}
