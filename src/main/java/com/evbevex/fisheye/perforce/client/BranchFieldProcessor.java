/*
 * Turns the View field of a branch form into mappings on the branch spec given at construction,
 * and ignores every other field. Each view line is split into paths by splitPaths. A line adds a
 * mapping only when it yields exactly two paths and the first has no leading "-"; a leading "+" is
 * removed from the source path.
 */
package com.evbevex.fisheye.perforce.client;

import com.evbevex.fisheye.perforce.P4BranchMapping;
import com.evbevex.fisheye.perforce.P4BranchSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the View of "p4 branch -o" into a branch spec. Each view line maps a source path to a
 * target path; paths with spaces are in double quotes; excluding lines ("-//...") map nothing.
 */
class BranchFieldProcessor extends P4FieldProcessor {

    private static final String VIEW = "View";

    private final P4BranchSpec branchSpec;

    BranchFieldProcessor(P4BranchSpec branchSpec) {
        this.branchSpec = branchSpec;
    }

    @Override
    public void processField(String fieldName, String fieldValue) {
        if (!VIEW.equals(fieldName)) {
            return;
        }
        // A multi-line field arrives with its lines joined by newlines, so each view line is
        // handled on its own; a line giving one path or three, such as an empty or malformed line,
        // fails the size check and is skipped.
        for (String line : fieldValue.split("\n")) {
            List<String> paths = splitPaths(line.trim());
            if (paths.size() == 2 && !paths.get(0).startsWith("-")) {
                branchSpec.addMapping(new P4BranchMapping(stripPlus(paths.get(0)), paths.get(1)));
            }
        }
    }

    private static String stripPlus(String path) {
        return path.startsWith("+") ? path.substring(1) : path;
    }

    /**
     * Scans left to right and skips spaces and tabs between paths. A quoted path runs to the next
     * double quote, or to the end of the line if the quote is unclosed, and drops the quotes. An
     * unquoted path runs to the next space or tab. For `"//a b/..." //c/...` this gives "//a
     * b/..." and "//c/...".
     */
    private static List<String> splitPaths(String line) {
        List<String> paths = new ArrayList<String>(2);
        int i = 0;
        while (i < line.length()) {
            if (line.charAt(i) == ' ' || line.charAt(i) == '\t') {
                i++;
            } else if (line.charAt(i) == '"') {
                int end = line.indexOf('"', i + 1);
                if (end == -1) {
                    end = line.length();
                }
                paths.add(line.substring(i + 1, end));
                // Moves past the closing quote; for an unclosed quote, end + 1 is past the line
                // length, so the loop stops.
                i = end + 1;
            } else {
                int end = i;
                while (end < line.length() && line.charAt(end) != ' ' && line.charAt(end) != '\t') {
                    end++;
                }
                paths.add(line.substring(i, end));
                i = end;
            }
        }
        return paths;
    }
}
