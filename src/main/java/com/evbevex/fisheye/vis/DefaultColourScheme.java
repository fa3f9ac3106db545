package com.evbevex.fisheye.vis;

import java.awt.Color;

/**
 * Colours series by their index from the shared palette. A single series, or all series when
 * monochrome, take the first colour.
 */
public class DefaultColourScheme implements ColourScheme {
    private final boolean monochrome;
    private final Color background;

    public DefaultColourScheme(boolean monochrome, Color background) {
        this.monochrome = monochrome;
        this.background = background;
    }

    public DefaultColourScheme(Color background) {
        this(false, background);
    }

    /**
     * @param seriesCount the number of series; one series is drawn in the first colour
     */
    public DefaultColourScheme(int seriesCount, Color background) {
        this(seriesCount <= 1, background);
    }

    public Color getBackgroundColour() {
        return background;
    }

    public Color getLineColour(int series, Comparable key) {
        return LineCountChartUtils.getXYColour(monochrome ? 0 : series);
    }

    public Color getBarColour(int series, Comparable key) {
        return getLineColour(series, key);
    }

    public void addKey(String key) {
        // colours follow the index; keys need not be known
    }
}
