package com.evbevex.crucible.util;

import it.unimi.dsi.fastutil.ints.IntAVLTreeSet;

import java.util.Iterator;
import java.util.SortedSet;

/**
 * Line ranges as written in inline comments: comma separated lines and spans, e.g. "3-5,8".
 */
public class LineRangeUtil {
    private LineRangeUtil() {
    }

    /**
     * @param lines sorted line numbers, e.g. 3, 4, 5, 8
     * @return the range string, e.g. "3-5,8"; empty for no lines
     */
    public static String generateLineRange(SortedSet<Integer> lines) {
        StringBuilder sb = new StringBuilder();
        if (lines == null) {
            return "";
        }
        Iterator<Integer> it = lines.iterator();
        if (!it.hasNext()) {
            return "";
        }
        int start = it.next();
        int end = start;
        while (it.hasNext()) {
            int line = it.next();
            if (line == end + 1) {
                end = line;
            } else {
                appendSpan(sb, start, end);
                start = line;
                end = line;
            }
        }
        appendSpan(sb, start, end);
        return sb.toString();
    }

    private static void appendSpan(StringBuilder sb, int start, int end) {
        if (sb.length() > 0) {
            sb.append(',');
        }
        sb.append(start);
        if (end != start) {
            sb.append('-').append(end);
        }
    }

    /**
     * @return the range with everything but digits, '-' and ',' removed, or null for null
     */
    public static String filterLineString(String range) {
        return range == null ? null : range.replaceAll("[^0-9,\\-]", "");
    }

    /**
     * @return each line of the range, e.g. "3-5,8" gives 3, 4, 5, 8; parts that are not numbers
     * or spans are skipped
     */
    public static SortedSet<Integer> parseLineRange(String range) {
        SortedSet<Integer> lines = new IntAVLTreeSet();
        if (range == null) {
            return lines;
        }
        for (String part : filterLineString(range).split(",")) {
            if (part.length() == 0) {
                continue;
            }
            int dash = part.indexOf('-', 1);
            try {
                if (dash < 0) {
                    lines.add(Integer.parseInt(part));
                } else {
                    int from = Integer.parseInt(part.substring(0, dash));
                    int to = Integer.parseInt(part.substring(dash + 1));
                    for (int line = from; line <= to; line++) {
                        lines.add(line);
                    }
                }
            } catch (NumberFormatException e) {
                // not a line or span: skipped
            }
        }
        return lines;
    }
}
