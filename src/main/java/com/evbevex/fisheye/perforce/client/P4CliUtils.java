package com.evbevex.fisheye.perforce.client;

import com.evbevex.fisheye.logging.Logs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helpers for building p4 command lines and reading p4's output.
 */
final class P4CliUtils {

    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    private static final String DAY_FORMAT = "yyyy/MM/dd";

    private P4CliUtils() {
    }

    /**
     * Splits a command at white space. Text in double quotes stays one argument (without the
     * quotes); an escaped quote (\") is kept as a quote character in the argument.
     */
    static List<String> tokenizeCommand(String command) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        boolean inToken = false;
        boolean quoted = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '\\' && i + 1 < command.length() && command.charAt(i + 1) == '"') {
                token.append('"');
                inToken = true;
                i++;
            } else if (c == '"') {
                quoted = !quoted;
                inToken = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inToken) {
                    tokens.add(token.toString());
                    token.setLength(0);
                    inToken = false;
                }
            } else {
                token.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            tokens.add(token.toString());
        }
        return tokens;
    }

    static List<String> getLineElements(String line) {
        List<String> elements = new ArrayList<String>();
        for (String element : line.trim().split("\\s+")) {
            if (element.length() > 0) {
                elements.add(element);
            }
        }
        return elements;
    }

    /**
     * The first word, e.g. "copy" of "copy from".
     */
    static String getWord(String text) {
        String trimmed = text.trim();
        int space = trimmed.indexOf(' ');
        return space == -1 ? trimmed : trimmed.substring(0, space);
    }

    /**
     * Reads a date as p4 prints it ("2011/03/04 05:06:07", or just the day), in the local time of
     * the server, taken to be this machine's.
     */
    static Date parseP4DateString(String date) {
        String d = date.trim();
        try {
            return new SimpleDateFormat(d.length() > DAY_FORMAT.length() ? DATE_FORMAT : DAY_FORMAT).parse(d);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a p4 date: " + date, e);
        }
    }

    /**
     * A date in milliseconds; p4 gives either seconds since 1970 (tagged output) or a date string.
     * 0 for a missing date.
     */
    static long parseP4DateToTime(String date) {
        if (date == null || date.trim().length() == 0) {
            return 0;
        }
        String d = date.trim();
        if (d.matches("[0-9]+")) {
            return Long.parseLong(d) * 1000;
        }
        return parseP4DateString(d).getTime();
    }

    static void dumpCommandLine(String prefix, List<String> args) {
        dumpCommandLine(prefix, args, null);
    }

    /**
     * Logs the command at debug level, with its standard input if it has any.
     */
    static void dumpCommandLine(String prefix, List<String> args, String input) {
        if (Logs.APP_LOG.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(prefix).append(" running:");
            for (String arg : args) {
                sb.append(' ').append(arg);
            }
            if (input != null) {
                sb.append(" < [").append(input.replace('\n', ' ').trim()).append(']');
            }
            Logs.APP_LOG.debug(sb.toString());
        }
    }
}
