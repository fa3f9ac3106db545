package com.evbevex.fisheye.vis;

/**
 * One legend entry of an annotation chart: its name, key (an author's position or an age) and
 * line count.
 */
public class LegendValue {
    private final String name;
    private final long key;
    private final int linesOfCode;
    private final String style;

    public LegendValue(String name, long key, int linesOfCode, String style) {
        this.name = name;
        this.key = key;
        this.linesOfCode = linesOfCode;
        this.style = style;
    }

    public String getName() {
        return name;
    }

    public long getKey() {
        return key;
    }

    public int getLinesOfCode() {
        return linesOfCode;
    }

    public String getStyle() {
        return style;
    }
}
