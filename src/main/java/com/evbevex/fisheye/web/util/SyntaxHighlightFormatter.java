package com.evbevex.fisheye.web.util;

import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.syntax.Region;
import com.evbevex.fisheye.syntax.RegionList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Formats lines of a file as HTML with its syntax regions marked: each region a span whose
 * class is the region's "class" property (or "type"), a region with an "href" a link. Give it
 * the regions and the (fully scanned) input, then ask for lines, numbered from 0 (as the diff's
 * line pairs number them).
 */
public class SyntaxHighlightFormatter {
    private List<Region> regions = new ArrayList<Region>();
    private CharSequence text = "";
    private final List<Integer> lineStarts = new ArrayList<Integer>();
    private int startLine = 0;
    private int endLine = Integer.MAX_VALUE;

    public void setRegions(RegionList regions) {
        this.regions = regions == null ? new ArrayList<Region>() : regions.asList();
    }

    public void setInput(IndexedLineReader reader) {
        text = reader.getCharSequence();
        lineStarts.clear();
        lineStarts.add(0);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lineStarts.add(i + 1);
            }
        }
    }

    /** the first line formatLine is asked for */
    public void setStartLine(int startLine) {
        this.startLine = startLine;
    }

    /** the last line formatLine is asked for */
    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }

    /**
     * @return the HTML of the line (without its line break); "" for a line outside the file or
     *         outside the start and end lines
     */
    public String formatLine(int line) {
        if (line < startLine || line > endLine || line < 0 || line >= lineStarts.size()) {
            return "";
        }
        int from = lineStarts.get(line);
        int to = line + 1 < lineStarts.size() ? lineStarts.get(line + 1) - 1 : text.length();
        if (to > from && text.charAt(to - 1) == '\r') {
            to--;
        }
        StringBuilder sb = new StringBuilder();
        Deque<Region> open = new ArrayDeque<Region>();
        // regions that began on an earlier line and still cover this one
        for (Region r : regions) {
            if (r.getStart() < from && r.getEnd() > from) {
                openTag(sb, r);
                open.push(r);
            }
        }
        for (int i = from; i < to; i++) {
            while (!open.isEmpty() && open.peek().getEnd() <= i) {
                closeTag(sb, open.pop());
            }
            for (Region r : regions) {
                if (r.getStart() == i && r.getEnd() > i) {
                    openTag(sb, r);
                    open.push(r);
                }
            }
            appendEscaped(sb, text.charAt(i));
        }
        while (!open.isEmpty()) {
            closeTag(sb, open.pop());
        }
        return sb.toString();
    }

    private static void openTag(StringBuilder sb, Region r) {
        Map<String, String> props = r.getProperties();
        String href = props == null ? null : props.get("href");
        String css = props == null ? null : (props.containsKey("class") ? props.get("class") : props.get("type"));
        if (href != null) {
            sb.append("<a href=\"").append(escapeAttribute(href)).append('"');
        } else {
            sb.append("<span");
        }
        if (css != null) {
            sb.append(" class=\"").append(escapeAttribute(css)).append('"');
        }
        sb.append('>');
    }

    private static void closeTag(StringBuilder sb, Region r) {
        Map<String, String> props = r.getProperties();
        sb.append(props != null && props.get("href") != null ? "</a>" : "</span>");
    }

    private static void appendEscaped(StringBuilder sb, char c) {
        switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            default: sb.append(c);
        }
    }

    private static String escapeAttribute(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
